package appmain;

/**
 * Hears a download's progress in percent, or -1 when the length is unknown.
 */
public interface ProgressListener {
    void onProgress(int percentComplete);
}
