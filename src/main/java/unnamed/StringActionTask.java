/*
 * Runs one web-page command that carries a string, on the handler's thread. Code 0 sets the
 * language, code 1 passes a link to MainActivity.openAllowedLink, and any other code starts or
 * cancels linking a second sign-in provider.
 */
package unnamed;

import java.security.SecureRandom;

import online.garvorio.installer.MainActivity;

public final class StringActionTask implements Runnable {
    public final String arg;
    public final int action;
    public final JsBridge bridge;

    public StringActionTask(JsBridge bridge, String arg, int action) {
        this.action = action;
        this.bridge = bridge;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                MainActivity activity = bridge.activity;
                // Any argument other than exactly "id", null included, selects English.
                XdlApkInstaller.english = !"id".equals(arg);
                activity.prefs.edit().putString("lang", XdlApkInstaller.localeCode()).apply();
                activity.pushStateToWeb();
                return;
            }

            case 1:
                MainActivity.openAllowedLink(bridge.activity, arg);
                return;

            default: {
                MainActivity activity = bridge.activity;
                String provider = arg;
                boolean isGoogle = "google".equals(provider);
                // Only the "google" and "discord" provider strings are accepted; anything else is
                // ignored.
                if (!isGoogle && !"discord".equals(provider)) {
                    return;
                }
                // A call made while a link is pending cancels it, whatever provider is passed:
                // stored link state is removed and the page updated.
                if (activity.linkingVia != null) {
                    activity.prefs.edit()
                            .remove("state")
                            .remove("state_via")
                            .remove("link_poll")
                            .remove("state_at")
                            .apply();
                    activity.linkingVia = null;
                    activity.signingIn = false;
                    activity.pushStateToWeb();
                    return;
                }
                // A new link needs genuine set, no running job, Google sign-in enabled if that
                // provider is chosen, and a sign-in key.
                if (!activity.genuine || activity.busy) {
                    return;
                }
                if (isGoogle && !activity.googleEnabled) {
                    return;
                }
                String key = activity.getSignInKey();
                if (key == null) {
                    return;
                }
                // 16 random bytes become a 32-character hex nonce for this attempt.
                byte[] nonceBytes = new byte[16];
                new SecureRandom().nextBytes(nonceBytes);
                String nonce = PatchUtils.toHex(nonceBytes);
                activity.errorMessage = null;
                activity.noticeText = null;
                // linkingVia is set before the thread starts, so a repeated tap takes the cancel
                // path above.
                activity.linkingVia = provider;
                activity.pushStateToWeb();
                new Thread(new LinkTask(activity, key, provider, nonce, isGoogle)).start();
            }
        }
    }
}
