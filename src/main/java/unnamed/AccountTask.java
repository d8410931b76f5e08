/*
 * Runs the account screen's network calls on a worker and sends each answer back to the UI thread
 * inside a new AccountTask of a UI kind. The worker kinds build the posted copy with the same
 * activity and text, set its result, and post it. The UI kinds read that result back with a cast.
 * Kind 0 also runs a StatusTask inline on the same worker, so the status fetch starts only after
 * the providers answer is queued.
 */
package unnamed;

import online.garvorio.installer.MainActivity;

import org.json.JSONArray;

/**
 * Kind 0 (worker) loads the account's linked providers, then the history and status; kind 1
 * (worker) turns the Discord sign-in page into the Discord app's link. Kinds 2 and 3 bring their
 * answers to the UI thread.
 */
public final class AccountTask implements Runnable {

    public final MainActivity activity;
    public final String text;
    public final int kind;
    /**
     * Set only on the copies posted to the UI thread: an HttpResult for kind 2, the resolved link
     * String for kind 3.
     */
    public Object result;

    public AccountTask(MainActivity activity, String text, int kind) {
        this.activity = activity;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AccountTask done = new AccountTask(activity, text, 2);
                done.result = MainActivity.fetchResponse("https://" + activity.config.server + ":8190/k/" + text
                        + "/account?lang=" + XdlApkInstaller.localeCode());
                activity.handler.post(done);
                // Runs synchronously rather than being posted, so the history and status fetch
                // stays on this worker after the providers answer.
                new StatusTask(activity, false, 0).run();
                break;
            }
            case 1: {
                AccountTask open = new AccountTask(activity, text, 3);
                open.result = MainActivity.resolveDiscordRedirect(text);
                activity.handler.post(open);
                break;
            }
            case 2: {
                HttpResult response = (HttpResult) result;
                // A 401 means the key held in text is no longer accepted, and the body is then
                // ignored.
                if (response.statusCode == 401) {
                    MainActivity.handleExpiredKey(activity);
                } else if (response.body != null) {
                    JSONArray providers = response.body.optJSONArray("providers");
                    // A response without a providers array keeps the previous list, but the web
                    // view is still refreshed.
                    if (providers != null) activity.providers = providers;
                    activity.pushStateToWeb();
                }
                break;
            }
            // Every kind other than 0, 1 and 2 lands here, so kind 3 hands the original text and
            // the resolved link to the sign-in page.
            default:
                activity.openSignInPage(text, (String) result);
                break;
        }
    }
}
