package appmain;

/**
 * A per-thread setting that falls back to a default value while this thread has set none.
 */
class ThreadLocalSetting {

    final Object defaultValue;
    final ThreadLocal<Object> values = new ThreadLocal<>();

    ThreadLocalSetting(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    void set(Object value) {
        values.set(value);
    }

    Object value() {
        Object value = values.get();
        return value != null ? value : defaultValue;
    }

    void remove() {
        values.remove();
    }
}
