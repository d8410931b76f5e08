/*
 * Robolectric tests of the account flow: Discord and Google sign-in, the poll that finishes a
 * pending sign-in, linking a second provider, expired keys and queued sign-out revokes. Each test
 * acts through page or onNewIntent and lets stub answer the HTTP calls. It then asserts on the
 * started intents, the activity's prefs and fields, and the JSON from state().
 */
package online.garvorio.installer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Harness {

    /** Plays the browser step at the stand-in: finishes sign-in or linking for the state. */
    void browse(String via, String state) throws Exception {
        // Calls stub's done endpoint for this state with the name Ana; the 200 check makes a
        // failure show up here.
        URL url = new URL("https://127.0.0.1:8190/auth/" + via + "/done?state=" + state + "&name=Ana");
        assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }

    Intent opened() throws Exception {
        // Waits until the activity starts another activity, then takes that intent so the next
        // call sees only newer ones.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    String pref(String name) {
        return activity.prefs.getString(name, null);
    }

    void account(String key, String... providers) throws Exception {
        // Registers the account and its providers on stub before signing in, so later calls with
        // this key find it.
        stub.accounts.put(key, new JSONObject().put("name", "Ana").put("providers", new JSONArray(providers)));
        signIn(key, "Ana");
    }

    @Test public void discordSignInOpensTheAppOrTheBrowserAndLoadsTheAccount() throws Exception {
        page.signIn();
        Intent app = opened();
        assertEquals("com.discord", app.getPackage());
        // Until checkActivities is turned on, Robolectric starts intents without resolving them,
        // so the Discord app intent goes out first, carrying the saved state.
        assertEquals("discord://action/oauth2/authorize?client_id=1&state=" + pref("state"), app.getDataString());
        // Without the Discord app, the browser opens the sign-in page.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Only this https VIEW filter is registered, so the browser is the one match for the web
        // URL.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        page.signIn();
        Intent web = opened();
        String state = pref("state");
        // No package is set, so any matching browser can take the URL.
        assertNull(web.getPackage());
        assertEquals("https://127.0.0.1:8190/auth/discord?state=" + state + "&lang=en", web.getDataString());

        browse("discord", state);
        // After this empty intent, the test waits for history, player stats and the end of
        // signingIn.
        activity.onNewIntent(new Intent());
        waitFor(() -> activity.history != null && activity.playerStats != null && !activity.signingIn);
        // The saved key is the one stub issued for this state, and the state pref is cleared once
        // used.
        assertEquals(stub.states.get(state), pref("key"));
        assertEquals("Ana", pref("name"));
        assertNull(pref("state"));
        JSONObject s = state();
        assertEquals("Signed in as Ana.", s.getString("notice"));
        assertEquals("[\"discord\"]", s.getJSONArray("providers").toString());
        assertEquals("1.5", s.getJSONArray("history").getJSONObject(0).getString("version"));
        assertEquals(12, s.getInt("players"));
    }

    @Test public void aPendingPollGivesUpAfterEightRetriesAndAnOldStateIsDropped() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        stub.http.createContext("/auth/discord/poll", exchange -> { polls.incrementAndGet(); stub.handle(exchange); });
        page.signIn();
        opened();
        activity.onNewIntent(new Intent());
        // Up to 100 rounds, each moving the main looper 1.5 seconds ahead so retry delays pass
        // without real waiting.
        for (int i = 0; i < 100 && activity.signingIn; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        assertFalse(activity.signingIn);
        // Nine polls: the first one plus eight retries.
        assertEquals(9, polls.get());
        assertFalse(state().getBoolean("signingIn"));

        // Backdates the saved state by 11 minutes; the next return to the app drops it without
        // polling, so the count stays at 9.
        activity.prefs.edit().putLong("state_at", System.currentTimeMillis() - 11 * 60 * 1000).apply();
        activity.onNewIntent(new Intent());
        waitFor(() -> true);
        assertNull(pref("state"));
        assertFalse(activity.signingIn);
        assertEquals(9, polls.get());
    }

    @Test public void googleIsOfferedOnlyWhenTheServerSaysSo() throws Exception {
        page.signInGoogle();
        waitFor(() -> true);
        // Before a check reports Google, the tap starts nothing and saves no state.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(pref("state"));
        page.check();
        waitFor(() -> activity.googleEnabled && !activity.checkingUpdate);
        assertTrue(state().getBoolean("google"));
        page.signInGoogle();
        String url = opened().getDataString();
        // The device parameter must be 64 lowercase hex characters.
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1:8190/auth/google\\?state=" + pref("state")
                + "&lang=en&device=[0-9a-f]{64}"));
        assertEquals("google", pref("state_via"));
        // Once stub stops offering Google, the next check turns googleEnabled off again.
        stub.google = false;
        page.check();
        waitFor(() -> !activity.googleEnabled);
    }

    @Test public void linksTheOtherProviderAndASecondTapCancels() throws Exception {
        account("a1", "discord");
        // Set directly so linking Google needs no server check first.
        activity.googleEnabled = true;
        page.link("google");
        String url = opened().getDataString();
        String state = pref("state");
        // The link page URL carries the account key a1.
        assertEquals("https://127.0.0.1:8190/k/a1/auth/link/google/page?state=" + state, url);
        assertEquals("google", state().getString("linking"));

        browse("google", state);
        activity.onNewIntent(new Intent());
        waitFor(() -> activity.providers.length() == 2);
        JSONObject s = state();
        assertEquals("Google is now linked to your account.", s.getString("notice"));
        assertTrue(s.isNull("linking"));
        assertEquals("[\"discord\",\"google\"]", s.getJSONArray("providers").toString());
        assertEquals("a1", pref("key"));
        assertNull(pref("link_poll"));

        page.link("google");
        opened();
        // A second tap while the link is pending cancels it, clearing linkingVia, the state,
        // link_poll and linking.
        page.link("google");
        waitFor(() -> activity.linkingVia == null);
        assertNull(pref("state"));
        assertNull(pref("link_poll"));
        assertTrue(state().isNull("linking"));
    }

    @Test public void anUnknownKeyExpiresOnLinkAndOnLoadingTheAccount() throws Exception {
        // The key gone was never put in stub.accounts, so stub treats it as unknown.
        signIn("gone", "Ana");
        activity.googleEnabled = true;
        page.link("google");
        waitFor(() -> pref("key") == null);
        assertEquals("Your sign-in key has expired. Sign in again.", state().getString("error"));
        assertTrue(state().isNull("linking"));
        // The expired key stops the link before any browser intent is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        signIn("gone", "Ana");
        activity.errorMessage = null;
        // Loading the account with the same unknown key also drops the key and sets an error.
        activity.loadHistory();
        waitFor(() -> pref("key") == null && activity.errorMessage != null);
        assertFalse(state().getBoolean("signedIn"));
    }

    @Test public void signOutKeepsTheOldKeyUntilItIsRevoked() throws Exception {
        account("b2", "discord");
        // A key from an earlier sign-out is already queued.
        activity.prefs.edit().putString("signout_keys", "gone").apply();
        synchronized (stub) {
            // The stand-in answers nothing while this holds it, so the revoke waits.
            page.signOut();
            waitFor(() -> activity.signingOut);
            // The current key b2 is appended to the space-separated queue, and the signed-in state
            // is cleared before the revoke completes.
            assertEquals("gone b2", pref("signout_keys"));
            assertNull(pref("key"));
            assertFalse(state().getBoolean("signedIn"));
            assertEquals(0, state().getJSONArray("providers").length());
        }
        waitFor(() -> !activity.signingOut);
        // Once stub answers, every queued key is drained, leaving an empty string, and b2 is gone
        // from stub.
        assertEquals("", pref("signout_keys"));
        assertFalse(stub.accounts.containsKey("b2"));
    }
}
