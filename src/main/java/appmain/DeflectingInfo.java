package appmain;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Whether focus last moved inside a deflecting component, and when.
 */
class DeflectingInfo {
    final AtomicBoolean focusedInside = new AtomicBoolean();
    final AtomicLong timestamp = new AtomicLong();
}
