package unnamed;

import online.garvorio.installer.MainActivity;

/**
 * Carries progress from a worker thread to the screen: update posts a copy of kind 2 that shows it
 * on the UI thread. Kind 0 reports for InstallTask, kind 1 for LauncherTask.
 */
public final class ProgressReporter implements ProgressListener, Runnable {
    public final MainActivity activity;
    public final int kind;
    public String text;
    public int percent;

    public ProgressReporter(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public void update(String text, int percent) {
        ProgressReporter shown = new ProgressReporter(activity, 2);
        shown.text = text;
        shown.percent = percent;
        activity.handler.post(shown);
    }

    @Override
    public void onProgress(String text, int percent) {
        update(text, percent);
    }

    @Override
    public void run() {
        activity.setProgress(text, percent);
    }
}
