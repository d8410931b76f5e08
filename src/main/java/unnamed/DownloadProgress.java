/*
 * Routes progress text and percent to the object that started a download, whatever its type.
 */
package unnamed;

import online.garvorio.installer.MainActivity;

/** Tells download progress to whatever owns the download: a task, or another DownloadProgress. */
public final class DownloadProgress {
    public final Object owner;

    public DownloadProgress(Object owner) {
        this.owner = owner;
    }

    public void update(String text, int percent) {
        // Only one level of wrapping is undone, so a DownloadProgress built around another reports
        // to the inner one's owner.
        Object task = owner instanceof DownloadProgress ? ((DownloadProgress) owner).owner : owner;
        if (task instanceof InstallTask) ((InstallTask) task).status.update(text, percent);
        else if (task instanceof LauncherTask) ((ProgressReporter) ((LauncherTask) task).third).update(text, percent);
        else new ProgressReporter((MainActivity) ((MainActivityTask) task).target, 0).update(text, percent);
    }
}
