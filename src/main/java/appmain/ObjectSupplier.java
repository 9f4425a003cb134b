/*
 * A raw Supplier under its own name, adding no members.
 */
package appmain;

import java.util.function.Supplier;

public interface ObjectSupplier extends Supplier {
}
