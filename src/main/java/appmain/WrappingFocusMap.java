/*
 * Wraps a map of most recent focus owners so that every put, remove and putAll goes to the wrapped
 * map and then to each listener with the key and the new value, null for a removal. Reads, clear
 * and the key, value and entry views go straight to the wrapped map and notify no listener.
 */
package appmain;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every call on to the wrapped map and tells its listeners of each put and remove.
 */
class WrappingFocusMap implements Map {

    final Map map;
    /**
     * A copy-on-write list lets a listener add listeners during a notification without breaking
     * the loop in progress.
     */
    final List<MostRecentFocusListener> listeners = new CopyOnWriteArrayList<>();

    private WrappingFocusMap(Map map) {
        this.map = map;
    }

    static WrappingFocusMap wrap(Map map) {
        return new WrappingFocusMap(map);
    }

    void addListener(MostRecentFocusListener listener) {
        listeners.add(listener);
    }

    @Override
    public Object put(Object key, Object value) {
        Object old = map.put(key, value);
        for (MostRecentFocusListener l : listeners) {
            // Listeners hear every put, even one storing the value already there.
            l.focusOwnerChanged(key, value);
        }
        return old;
    }

    @Override
    public Object remove(Object key) {
        Object old = map.remove(key);
        for (MostRecentFocusListener l : listeners) {
            // Listeners hear a removal even when the key was absent.
            l.focusOwnerChanged(key, null);
        }
        return old;
    }

    @Override
    public void putAll(Map m) {
        for (Object e : m.entrySet()) {
            // Each entry goes through put, so every entry notifies the listeners.
            put(((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
        }
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public void clear() {
        // Clearing and changes through the views below reach the wrapped map without notifying any
        // listener.
        map.clear();
    }

    @Override
    public Set keySet() {
        return map.keySet();
    }

    @Override
    public Collection values() {
        return map.values();
    }

    @Override
    public Set entrySet() {
        return map.entrySet();
    }
}
