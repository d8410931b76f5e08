package online.garvorio.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import unnamed.InstallResultTask;

/**
 * Receives the install session's status. The system's confirmation screen is started when it asks
 * for the user; any other status goes to the current activity as an InstallResultTask.
 */
public class InstallReceiver extends BroadcastReceiver {

    public static MainActivity activity;

    @Override public final void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        if (activity == null) return;
        activity.handler.post(new InstallResultTask(activity, status == PackageInstaller.STATUS_SUCCESS, status,
          intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
    }
}
