package appmain;

/**
 * Hears each change of the map of most recent focus owners; value is null after a removal.
 */
interface MostRecentFocusListener {
    void focusOwnerChanged(Object key, Object value);
}
