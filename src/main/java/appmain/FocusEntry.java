package appmain;

/**
 * Names a component that deflectFocus falls back to in every visible window; unless alwaysApply,
 * only while a window is active.
 */
public class FocusEntry {

    public final String component;
    public final boolean alwaysApply;

    public FocusEntry(String component, boolean alwaysApply) {
        this.component = component;
        this.alwaysApply = alwaysApply;
    }
}
