/*
 * Keeps keyboard focus on a suitable component when nothing focusable owns it, and sends Tab
 * traversal through a chain of deflection strategies before the default next/previous behavior.
 * deflectFocusNow gathers candidates from the caller, from registered focus entries in visible
 * windows and from the active window's default component, drops those in ignored windows and runs
 * a FocusRequestRunnable. While the app is in the background, requests are kept as weak references
 * and replayed on return. The static initializer installs AWT listeners, a one-second deflection
 * timer and a reflective wrapper over KeyboardFocusManager's private most-recent-owner map that
 * drives pendingFocusOwner.
 */
package appmain;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public class DeflectingKeyboardFocusManager extends DefaultKeyboardFocusManager {

    /**
     * Read from a JFrame's root pane: Boolean.TRUE there makes isFocusableComponent reject every
     * component in that frame.
     */
    public static final String unfocusableFrameKey = DeflectingKeyboardFocusManager.class.getName() + "#unfocusableFrame";
    /**
     * Client-property key holding the Boolean read by isDeflecting and written by setDeflecting.
     */
    private static final String deflectingKey = String.valueOf(DeflectingKeyboardFocusManager.class) + "#isDeflecting";
    
    
    /**
     * Weak references to components requested while the app was in the background; every access
     * synchronizes on this list, and the foreground listener drains it.
     */
    static final List pendingComponents = new LinkedList();
    /**
     * Key code to pressed flag: true after KEY_PRESSED, false after KEY_RELEASED, written in
     * dispatchEvent on every key event before key filters run.
     */
    private static final Map keyPressedStates = new ConcurrentHashMap();
    /**
     * Set by FocusOwnerTracker while a component recorded as most recent focus owner has not yet
     * gained focus; while non-null, deferring calls to deflectFocusNow hand off to FocusRetryTask.
     */
    static Component pendingFocusOwner = null;

    /**
     * Weak references to components marked by setDeflecting, guarded by synchronizing on the list;
     * getLiveComponents prunes cleared entries.
     */
    static final List deflectingComponents;

    /**
     * Client-property key for the DeflectingInfo that the focus-lost listener updates and the
     * hierarchy listener reads.
     */
    private static final String deflectingInfoKey;

    /**
     * Time in milliseconds of the latest focusNextComponent or focusPreviousComponent call, -1
     * until one happens; the timer skips deflection within 1000 ms of it.
     */
    private static long lastTraversalTime;

    static boolean enabled;

    /**
     * Requests keyboard focus for one of the given components, unless a focusable
     * component already owns focus.
     */
    public static void deflectFocus(Component... components) {
        // Public entry always allows deferring behind a pending focus owner.
        deflectFocusNow(true, components);
    }

    /**
     * mayDefer false skips waiting on pendingFocusOwner; FocusRetryTask passes it after giving up.
     */
    static void deflectFocusNow(boolean mayDefer, Component... components) {
        {
            // A focusable owner ends the call at once, so a showing, enabled 100x20 text field
            // that has focus keeps it and no request is made.
            Component focusedComponent = getCurrentKeyboardFocusManager()
                    .getFocusOwner();
            if (isFocusableComponent(focusedComponent)) {
                // It's already deflected
                return;
            }

        }

        if (!AppStateMonitor.isAppInForeground()) {
            // while the app is in the background, remember the components
            // so they can be focused once it returns to the foreground.
            synchronized(pendingComponents) {
                // Earlier entries for any of the given components are dropped first, so
                // re-requesting a component moves it rather than storing it twice.
                for (Iterator i = pendingComponents.iterator(); i.hasNext();) {
                    WeakReference r = (WeakReference)i.next();
                    Component comp = (Component) r.get();
                    for (Component c : components) {
                        if (c == comp) {
                            i.remove();
                            break;
                        }
                    }
                }
                // Appended from last to first with nulls skipped: for (a, null, b) the list gains
                // b then a, and nothing is focused now.
                for (int i = components.length - 1; i >= 0; i--) {
                    Component c = components[i];
                    if (c != null) {
                        pendingComponents.add(new WeakReference(c));
                    }
                }
                
                return;
            }
            
        }
        // Only deferring calls wait; FocusRetryTask re-enters here through deflectFocus and, after
        // giving up, through the non-deferring path.
        if (mayDefer) {
            if (pendingFocusOwner != null) {
                // we're in the middle of asynchronously establishing a focus owner,
                // so retry later.
                EventQueue.invokeLater(new FocusRetryTask(components));
                return;
            }
            
        }
        // Candidate order: the caller's components (or a container's focusable default child),
        // then focus entries found in visible windows, then the active window's default component.
        LinkedList<Component> comps = new LinkedList<Component>();

        if (components != null) {
            for (int i = 0; i < components.length; i++) {
                // A component that is neither focusable nor a Container is skipped, and a
                // container whose default child is null or unfocusable adds nothing; a null array
                // adds no caller candidates.
                if (isFocusableComponent(components[i])) {
                    comps.add(components[i]);
                } else if (components[i] instanceof Container) {
                    // for supplied containers we'll grab their default focusable component
                    Container defContainer = (Container) components[i];
                    FocusTraversalPolicy policy = defContainer.getFocusTraversalPolicy();
                    Component defChild = policy == null ? null : policy.getDefaultComponent(defContainer);
                    if (isFocusableComponent(defChild)) {
                        comps.add(defChild);
                    }
                }
            }
        }
        boolean noActiveWindow = getCurrentKeyboardFocusManager().getActiveWindow() == null;
        List<Window> visibleWindows = getVisibleWindows();
        // Each entry is looked up in every visible window, so one entry can add one component per
        // window in which findComponent finds it.
        for (FocusEntry fe : focusEntries) {
            for (Window window : visibleWindows) {
                // entries not marked alwaysApply are only used while a window is active
                if (!fe.alwaysApply && noActiveWindow) {
                    continue;
                }
                Component component = AppStateMonitor.findComponent(fe.component, window);
                if (component != null) {
                    comps.add(component);
                }
            }
        }
        // with an active window, its default component is added as a fallback
        Window aw = getCurrentKeyboardFocusManager().getActiveWindow();
        FocusTraversalPolicy policy = aw == null ? null : aw.getFocusTraversalPolicy();
        if (policy != null && !noActiveWindow) {
            Component c = policy.getDefaultComponent(aw);
            if (c != null) {
                comps.add(c);
            }
        }
        // Removal walks an array copy because removing from comps while iterating it would throw
        // ConcurrentModificationException; a component listed twice is removed on each pass.
        List ignorable = Arrays.asList(AppStateMonitor.ignoredWindows());
        Component[] arr = comps.toArray(new Component[0]);
        for (Component comp : arr) {
            Window w = comp instanceof Window ? (Window) comp
                    : SwingUtilities.getWindowAncestor(comp);
            if (ignorable.contains(w)) {
                comps.remove(comp);
            }
        }

        // Runs synchronously on the caller's thread with the filtered list, which may be empty.
        new FocusRequestRunnable(comps).run();
    }
    
    /**
     * Gives focus to a component and runs onSuccess afterwards.
     */
    public static void focusComponent(Component component, Runnable onSuccess) {
        // No failure callback is passed.
        focusComponentWithCallbacks(component, onSuccess, null);
    }

    /**
     * Like focusComponent(), but with a separate failure callback.
     */
    public static void focusComponentWithCallbacks(Component c, Runnable success, Runnable failure) {
        // Requests with a null cause, so focus is asked for as UNKNOWN, and retrying stays
        // allowed.
        doFocus(c, null, success, failure, true);
    }

    /**
     * A null component does nothing and runs neither callback; otherwise the window is made
     * focusable if needed, recorded as holding c, focus is requested, and the outcome is settled
     * by a FocusCompletionTask queued on the event thread.
     */
    private static void doFocus(Component c, FocusEvent.Cause cause, Runnable success, Runnable failure, boolean allowRetry) {
        if (null == c) {
            return;
        }
        // requestForeground(false) asks for the app to be raised without all its windows, and only
        // where Desktop supports that action.
        if (FocusEvent.Cause.MOUSE_EVENT.equals(cause)) {
            // a mouse-caused request brings a background app to the foreground
            if (!AppStateMonitor.isAppInForeground()) {
                if (Desktop.getDesktop().isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) {
                    Desktop.getDesktop().requestForeground(false);
                }
            }
        }
        Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        // state is null exactly when w is null, so the KEYBOARD_FOCUSABLE check below never
        // dereferences a null window.
        FocusableWindowState state = w == null ? null
                : w instanceof RootPaneContainer
                        ? FocusableWindowState.stateOf((RootPaneContainer) w)
                        : FocusableWindowState.stateOf(w);

        Runnable onComplete = success;
        // A window of this state that is currently unfocusable is switched on just for this
        // request; the wrapped callback switches it off again before running success, so success
        // never sees it left focusable.
        if (state == FocusableWindowState.KEYBOARD_FOCUSABLE && !w.getFocusableWindowState()) {
            w.setFocusableWindowState(true);
            onComplete = () -> {
                // we temporarily turned on focusable mode.
                w.setFocusableWindowState(false);
                if (success != null) {
                    success.run();
                }
            };

        }

        // record the target as the window's most recent focus owner through the private API
        try {
            // Any failure of the reflective call, such as access being refused, is only printed
            // and the focus request still goes ahead.
            Method setMostRecentFocusOwner = KeyboardFocusManager.class.getDeclaredMethod("setMostRecentFocusOwner", Window.class, Component.class);
            setMostRecentFocusOwner.setAccessible(true);
            setMostRecentFocusOwner.invoke(null, w, c);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        c.requestFocus(cause == null ? FocusEvent.Cause.UNKNOWN : cause);

        // The listener carries the failure callback and is handed, with onComplete, to the
        // completion task, which runs on a later event-queue turn.
        OneShotFocusListener l = new OneShotFocusListener(failure);
        c.addFocusListener(l);

        SwingUtilities.invokeLater(new FocusCompletionTask(c, l, allowRetry, cause, onComplete));
    }

    /**
     * A missing property counts as not deflecting.
     */
    public static boolean isDeflecting(JComponent c) {
        Boolean val = (Boolean) c.getClientProperty(deflectingKey);
        if (val == null) {
            return false;
        }
        return val;
    }

    /**
     * Marks a component as deflecting, or no longer: once focus has moved inside it, a hierarchy
     * change inside it within 500 ms gives it focus.
     */
    public static void setDeflecting(JComponent c, boolean deflecting) {
        // Each call installs a new DeflectingInfo, discarding any focus state recorded for c
        // before.
        c.putClientProperty(deflectingKey, deflecting);
        c.putClientProperty(deflectingInfoKey, new DeflectingInfo());
        synchronized (deflectingComponents) {
            // Old references to c are removed first, so the list holds c at most once and holds it
            // only while deflecting is true.
            deflectingComponents.removeIf((r) -> ((WeakReference) r).get() == c);
            if (deflecting) {
                deflectingComponents.add(new WeakReference(c));
            }
        }
    }

    /**
     * Returns strong references as a snapshot, so listeners iterate it without holding the lock;
     * cleared entries are removed as a side effect.
     */
    private static List<JComponent> getLiveComponents() {
        List<JComponent> result;
        synchronized (deflectingComponents) {
            result = new ArrayList<JComponent>(deflectingComponents.size());
            for (Iterator<WeakReference> i = deflectingComponents.iterator(); i.hasNext();) {
                WeakReference ref = i.next();
                JComponent c = (JComponent) ref.get();
                if (c == null) {
                    i.remove();
                } else {
                    result.add(c);
                }
            }
        }
        return result;
    }

    /**
     * A component can take focus if its frame is neither iconified nor marked
     * unfocusable, it is enabled, showing, focusable and larger than 3x3 pixels,
     * and no filtering traversal policy of an ancestor rejects it.
     */
    public static boolean isFocusableComponent(Component c) {
        if (c == null) {
            return false;
        }
        Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        if (w instanceof Frame) {
            Frame frame = (Frame) w;
            // Bit test on the frame state; a minimized frame rejects all of its components.
            if ((frame.getState() & Frame.ICONIFIED) > 0) {
                return false;
            }
            if (frame instanceof JFrame) {
                Boolean unfocusable = (Boolean) ((JFrame) frame).getRootPane().getClientProperty(unfocusableFrameKey);
                if (unfocusable != null && unfocusable) {
                    return false;
                }
            }
        }
        // Both sides must exceed 3 pixels: 4x4 passes, while 4x3 or 3x100 fail.
        boolean focusable = c.isEnabled() && c.isShowing() && c.isFocusable()
                && c.getWidth() > 3 && c.getHeight() > 3;
        if (focusable) {
            // Every ancestor is checked, and any FilteringFocusTraversalPolicy that does not
            // accept c vetoes it; the walk runs only when the basic test passed.
            for (Container parent = c.getParent(); parent != null; parent = parent.getParent()) {
                FocusTraversalPolicy policy = parent.getFocusTraversalPolicy();
                if (policy instanceof FilteringFocusTraversalPolicy
                        && !((FilteringFocusTraversalPolicy) policy).accepts(c)) {
                    return false;
                }
            }
        }
        return focusable;
    }

    static {
        // On return to the foreground, pending components are retried; they are copied and cleared
        // under the lock so deflectFocusNow runs without holding it.
        AppStateMonitor.addListener((evt) -> {
            // Only a change of appInForeground to true replays; cleared references are dropped,
            // and the replay may still defer behind a pending focus owner.
            if ("appInForeground".equals(evt.getPropertyName()) && Boolean.TRUE.equals(evt.getNewValue())) {
                List<Component> comps;
                synchronized (pendingComponents) {
                    comps = new ArrayList<Component>(pendingComponents.size());
                    for (Iterator i = pendingComponents.iterator(); i.hasNext();) {
                        WeakReference r = (WeakReference) i.next();
                        Component c = (Component) r.get();
                        if (c != null) {
                            comps.add(c);
                        }
                    }
                    pendingComponents.clear();
                }
                deflectFocusNow(true, comps.toArray(new Component[0]));
            }
        });
        // Registered with FOCUS_EVENT_MASK, so the cast holds; only FOCUS_GAINED events act.
        Toolkit.getDefaultToolkit().addAWTEventListener((AWTEvent event) -> {
            FocusEvent fe = (FocusEvent) event;
            if (fe.getID() != FocusEvent.FOCUS_GAINED) {
                return;
            }
            // other keyboard-focusable windows lose their focusable state
            Component c = fe.getComponent();
            Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
            Window[] arr = Window.getWindows();
            for (Window other : arr) {
                if (other != w
                        && other instanceof RootPaneContainer
                        && FocusableWindowState.stateOf((RootPaneContainer) other)
                        == FocusableWindowState.KEYBOARD_FOCUSABLE) {
                    other.setFocusableWindowState(false);
                }
            }
        }, AWTEvent.FOCUS_EVENT_MASK);
        
        /**
         * Wrap KeyboardFocusManager's private map of most recent focus owners
         * so that changes to it are reported to a FocusOwnerTracker.
         */
        WrappingFocusMap wrapper;
        // A missing or inaccessible field aborts class initialization through the
        // RuntimeException, surfacing as ExceptionInInitializerError.
        try {
            Field field = KeyboardFocusManager.class.getDeclaredField("mostRecentFocusOwners");
            field.setAccessible(true);
            wrapper = WrappingFocusMap.wrap((Map) field.get(null));
            wrapper.addListener(new FocusOwnerTracker());
            field.set(null, wrapper);
        } catch (IllegalAccessException | NoSuchFieldException ex) {
            throw new RuntimeException(ex);
        }

        deflectingComponents = new ArrayList();
        // Assigned here so the listeners installed below, which read both fields, never see them
        // unset.
        deflectingInfoKey = DeflectingKeyboardFocusManager.class.getName() + "#deflectingInfo";
        // on focus loss, record for each deflecting component whether focus moved inside it, and when
        Toolkit.getDefaultToolkit().addAWTEventListener((AWTEvent event) -> {
            FocusEvent ev = (FocusEvent) event;
            if (ev.getID() != FocusEvent.FOCUS_LOST) {
                return;
            }
            for (JComponent c : getLiveComponents()) {
                DeflectingInfo di = (DeflectingInfo) c.getClientProperty(deflectingInfoKey);
                // The opposite component is where focus went; moving within or into c records
                // true, and a null opposite or a move elsewhere records false.
                if (ev.getOppositeComponent() != null
                        && SwingUtilities.isDescendingFrom(ev.getOppositeComponent(), c)) {
                    di.focusedInside.set(true);
                } else {
                    di.focusedInside.set(false);
                }
                // Every live deflecting component gets a fresh timestamp on every focus loss
                // anywhere, not only losses inside it.
                di.timestamp.set(System.currentTimeMillis());
            }
        }, AWTEvent.FOCUS_EVENT_MASK);

        // Each hierarchy event anywhere is checked against every live deflecting component.
        Toolkit.getDefaultToolkit().addAWTEventListener((AWTEvent event) -> {
            HierarchyEvent ev = (HierarchyEvent) event;
            for (JComponent c : getLiveComponents()) {
                DeflectingInfo di = (DeflectingInfo) c.getClientProperty(deflectingInfoKey);
                long now = System.currentTimeMillis();
                // Time since the last focus loss: focus moves between two children of c at t=1000,
                // a child is re-parented at t=1300, wait is 300, below 500, so c is refocused.
                long wait = now - di.timestamp.get();
                /*Refocus the deflecting component after a recent hierarchy change
                    inside it, unless the change comes from a cell renderer.*/
                if (!(ev.getChangedParent() instanceof CellRendererPane)
                        && SwingUtilities.isDescendingFrom(ev.getComponent(), c)
                        && di.focusedInside.get()
                        && wait < 500) {
                    DeflectingKeyboardFocusManager.focusComponent(c, null);
                    
                }
            }
        }, AWTEvent.HIERARCHY_EVENT_MASK);

        /**
         * Once a second without a focus traversal, focus deflection runs again.
         */
        lastTraversalTime = -1;

        // Repeating Swing timer on the event thread: after a traversal at t=0, a tick at 600 is
        // skipped and a tick at 1600 runs deflectFocus with no components, relying on focus
        // entries and the active window's default.
        javax.swing.Timer t = new javax.swing.Timer(1000, (evt) -> {
            if ((System.currentTimeMillis() - lastTraversalTime) < 1000) {
                return;
            }
            DeflectingKeyboardFocusManager.deflectFocus();
        });
        t.start();
    
    enabled = false;
    focusEntryList = new ArrayList(); 
    focusEntries = new ArrayList();

    
    /**
     * Last component to receive keyboard focus
     *
     */
    lastFocusRecord = null;
        // Deflecting components are skipped, so lastFocusRecord keeps the last non-deflecting
        // component to gain focus and its window.
        Toolkit.getDefaultToolkit().addAWTEventListener((AWTEvent event) -> {
            FocusEvent fe = (FocusEvent) event;
            if (fe.getID() != FocusEvent.FOCUS_GAINED) {
                return;
            }
            Component c = fe.getComponent();
            if (c instanceof JComponent && DeflectingKeyboardFocusManager.isDeflecting((JComponent) c)) {
                return;
            }
            Window w;
            if (c instanceof Window) {
                w = (Window) c;
            } else {
                w = SwingUtilities.getWindowAncestor(c);
            }
            // Written under the class lock, the lock guarding lastFocusRecord.
            synchronized (DeflectingKeyboardFocusManager.class) {
                lastFocusRecord = new WeakReference(new FocusRecord(c, w));
            }
        }, AWTEvent.FOCUS_EVENT_MASK);
    
        // Both start at -1, so the first focus gain never counts as following a Tab.
        lastTabTime = -1;
        focusAfterTabTime = -1;
        keyFilters = new CopyOnWriteArrayList();
    }

    @Override
    public void clearGlobalFocusOwner() {
        // Queued before the super call, but the task only runs on a later event-queue turn.
        SwingUtilities.invokeLater(clearFocusTask);
        super.clearGlobalFocusOwner();
    }

    /**
     * Runs on the event queue after the global focus owner is cleared.
     */
    ClearFocusTask clearFocusTask = new ClearFocusTask();

    /**
     * Set from the Tab key event's own timestamp in dispatchEvent.
     */
    private static long lastTabTime;
    /**
     * Set to the current time when focus is gained within 500 ms of a Tab press.
     */
    private static long focusAfterTabTime;

    /**
     * Key state is recorded before filters run, so even filtered keys update it; a filter
     * returning true consumes the event and super never sees it.
     */
    @Override
    public boolean dispatchEvent(AWTEvent e) {
        // track which keys are currently pressed
        if (e instanceof KeyEvent) {
            KeyEvent ke = (KeyEvent) e;
            if (ke.getID() == KeyEvent.KEY_PRESSED) {
                keyPressedStates.put(ke.getKeyCode(), true);
            }
            if (ke.getID() == KeyEvent.KEY_RELEASED) {
                keyPressedStates.put(ke.getKeyCode(), false);
            }
        }

        if (e instanceof KeyEvent) {
            // Filters are asked in registration order and the first to return true stops the rest.
            for (Function<KeyEvent, Boolean> f : keyFilters.toArray(new Function[0])) {
                if (f.apply((KeyEvent) e)) {
                    return true;
                }
            }
        }

        if (e instanceof KeyEvent && e.getID() == KeyEvent.KEY_PRESSED) {
            KeyEvent ke = (KeyEvent) e;
            if (ke.getKeyCode() == KeyEvent.VK_TAB) {
                lastTabTime = ke.getWhen();
            }
        } else if (e.getID() == FocusEvent.FOCUS_GAINED) {
            long now = System.currentTimeMillis();
            // Tab at 10000 and focus gained at 10200 gives 200 < 500, so focusAfterTabTime becomes
            // 10200; gained at 10600 it stays unchanged.
            if (now - lastTabTime < 500) {
                focusAfterTabTime = now;
            }
        }

        return super.dispatchEvent(e);
    }

    @Override
    public void focusNextComponent(Component focusOwner) {
        traverseFocus(focusOwner, () -> {
            focusNextDefault(focusOwner);
        }, FocusDirection.FORWARD);
    }

    private void traverseFocus(Component focusOwner, Runnable defaultTask, FocusDirection direction) {
        // Stamped before any deflector runs, pausing timer-driven deflection for the next second.
        lastTraversalTime = System.currentTimeMillis();
        DeflectionStrategy[] deflectors = createDeflectors();
        Runnable task = defaultTask;
        // Built backwards so deflectors[0] runs first: with the default array the order is tabbed
        // pane, popup trigger, container, root pane, then super's traversal, each reached only
        // when the one before runs its fallback.
        for (int i = deflectors.length - 1; i >= 0; i--) {
            // chain the deflectors; each one gets the rest of the chain as its fallback
            final DeflectionStrategy deflector = deflectors[i];
            final Runnable prevTask = task;
            task = () -> {
                deflector.deflect(focusOwner, direction, prevTask);
            };
        }
        task.run();
    }

    private void focusNextDefault(Component focusOwner) {
        super.focusNextComponent(focusOwner);
    }

    @Override
    public void focusPreviousComponent(Component focusOwner) {
        traverseFocus(focusOwner, () -> {
            focusPreviousDefault(focusOwner);
        }, FocusDirection.BACKWARD);
    }

    private void focusPreviousDefault(Component focusOwner) {
        super.focusPreviousComponent(focusOwner);
    }

    /**
     * Fresh instances on every traversal; subclasses can override to change or reorder the chain.
     */
    protected DeflectionStrategy[] createDeflectors() {
        return new DeflectionStrategy[]{
            new TabbedPaneDeflector(),
            new PopupTriggerDeflector(),
            new ContainerDeflector(),
            new RootPaneDeflector()
        };
    }
    /**
     * Copy-on-write so filters can be added while an event is being dispatched.
     */
    static private List<Function<KeyEvent, Boolean>> keyFilters; // true if consumed

    /**
     * Same entries as focusEntries; exposed read-only through getFocusEntryList.
     */
    static List<FocusEntry> focusEntryList;
    /**
     * Iterated by deflectFocusNow and copied into an array by getFocusEntries; both lists are
     * filled only through addFocusEntry.
     */
    static List<FocusEntry> focusEntries;

    private static WeakReference lastFocusRecord;

    public static void addKeyFilter(Function<KeyEvent, Boolean> filter) {
        keyFilters.add(filter);
    }

    public static void addFocusEntry(FocusEntry entry) {
        focusEntryList.add(entry);
        focusEntries.add(entry);
    }

    public static FocusEntry[] getFocusEntries() {
        return focusEntries.toArray(new FocusEntry[0]);
    }

    public static List getFocusEntryList() {
        return Collections.unmodifiableList(focusEntryList);
    }

    /**
     * Works on a copy of Window.getWindows and removes iconified frames and invisible windows.
     */
    static List<Window> getVisibleWindows() {
        List<Window> windows = new ArrayList<>(Arrays.asList(Window.getWindows()));
        for (Iterator<Window> i = windows.iterator(); i.hasNext();) {
            Window w = i.next();
            if (w instanceof Frame) {
                Frame f = (Frame)w;
                if (f.getState() ==  Frame.ICONIFIED) {
                    i.remove();
                    continue;
                }
            }
            if (!w.isVisible()) {
                i.remove();
            }
        }
        return windows;
    }
}
