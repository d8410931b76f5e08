/*
 * Callback for progress text and a percent; ProgressReporter implements it by posting the values
 * to the UI thread.
 */
package unnamed;

public interface ProgressListener {
    void onProgress(String text, int percent);
}
