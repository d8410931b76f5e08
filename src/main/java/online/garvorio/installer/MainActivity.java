/*
 * Hosts a bundled web page in a WebView and drives, from native code, signing in through Discord
 * or Google, getting or picking a base game package, preparing a build for this device, and
 * installing or launching it. A JsBridge is exposed to the page as XDL. Actions such as
 * onPrimaryAction and startSignIn check the genuine flag, the stored sign-in key or the busy flag
 * before they start helper tasks on new threads. The public fields and the "xdl" SharedPreferences
 * hold the shared state, and pushStateToWeb sends a snapshot of it to the page's app.state
 * function as one JSON object. onCreate must run first, since it loads the config and preferences
 * and sets genuine, which later steps read. onResume refreshes server state and schedules
 * refreshTask while the screen is visible.
 */
package online.garvorio.installer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AccountTask;
import unnamed.ApkInfo;
import unnamed.HttpResult;
import unnamed.InstallTask;
import unnamed.JsBridge;
import unnamed.LauncherTask;
import unnamed.MainActivityTask;
import unnamed.MainWebViewClient;
import unnamed.PatchManifest;
import unnamed.PatchUtils;
import unnamed.PollTask;
import unnamed.ProgressReporter;
import unnamed.SignOutTask;
import unnamed.SigningKeys;
import unnamed.UpdateChecker;
import unnamed.UpdateInfo;
import unnamed.XdlApkInstaller;
import unnamed.XdlConfig;

/**
 * State is kept in public fields so code outside this class can read and change it; nothing here
 * synchronizes them, and methods in this class read them on whatever thread calls them.
 */
public class MainActivity extends Activity {

    /**
     * Used for the status bar, the navigation bar and the WebView background, so the page's
     * unpainted area matches the system bars.
     */
    public static final int BACKGROUND_COLOR = Color.rgb(0x0f, 0x0d, 0x0a);

    public XdlConfig config;
    public SharedPreferences prefs;

    public WebView webView;
    /**
     * Until this is true, pushStateToWeb returns without doing anything and the back key falls
     * through to the default Activity handling.
     */
    public boolean webReady;

    /**
     * When non-null, the primary action installs this file, and the page is told ready=true with
     * action "install".
     */
    public File pendingApk;
    public int pendingPatch;

    public String progressText;
    /**
     * Starts at -1; it reaches the page only inside the progress object, which is sent only while
     * progressText is non-null.
     */
    public int progressPct = -1;
    public String errorMessage;
    public String noticeText;

    public String bannerText;
    public boolean bannerBusy;

    public boolean signingIn;
    public boolean updating;
    public boolean fetchingServer;
    /**
     * While set, onPrimaryAction and startSignIn return immediately, so a second tap cannot start
     * overlapping work.
     */
    public boolean busy;
    public boolean signingOut;
    public boolean checkingUpdate;
    /**
     * Set once in onCreate from the signing-certificate check; when false, the prepare, sign-in
     * and primary actions stop with an error.
     */
    public boolean genuine;
    public boolean linkPending;
    public boolean googleEnabled;
    public String linkingVia;
    public UpdateInfo serverState;
    /**
     * onResume compares this with SystemClock.elapsedRealtime(), so it must be stored in that
     * clock's milliseconds, not in wall-clock time.
     */
    public long lastOnlineCheck;
    /**
     * Sent to the page only while signed in, and replaced with an empty array by handleExpiredKey.
     */
    public JSONArray providers = new JSONArray();

    /**
     * Bound to the main looper, so refreshTask posted here runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A null result means signed out; sign-in, prepare and primary-action paths branch on it.
     */
    public final String getSignInKey() {
        return prefs.getString("key", null);
    }

    /**
     * Resolves the on-disk package of the installed target app; returns null when it is not
     * installed, reports no source path, or the file cannot be read.
     */
    public final File findApkFile() {
        PackageInfo packageInfo = getInstalledPackageInfo();
        if (packageInfo == null || packageInfo.applicationInfo == null
          || packageInfo.applicationInfo.sourceDir == null) return null;

        File apk = new File(packageInfo.applicationInfo.sourceDir);

        return (apk.isFile() && apk.canRead()) ? apk : null;
    }

    /**
     * GET_SIGNATURES is requested so installApk can compare the installed copy's certificates;
     * NameNotFoundException maps to null, which callers treat as "not installed".
     */
    public final PackageInfo getInstalledPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(config.packageName, PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * With no server state, the installed build counts as current. Otherwise the stored
     * installed_patch is compared with the bundle's patch, or with installedVersion when there is
     * no bundle: installed_patch 5 against bundle patch 7 gives false.
     */
    public final boolean isPatchCurrent() {
        if (serverState == null) return true;
        return prefs.getInt("installed_patch", 0)
          >= (serverState.bundle != null ? serverState.bundle.patch : serverState.installedVersion);
    }

    /**
     * Walks history in order and returns the version of the first entry whose scope is not "game",
     * or that is a game entry with patch at or below patchVersion (a missing patch counts as 0).
     * For example, entries game/9/"1.3" then game/7/"1.2" with patchVersion 8 skip the first and
     * return "1.2". It returns "" when history is null or nothing matches.
     */
    public final String getVersionFor(int patchVersion) {

        // The loop has no exit condition of its own; it ends only through one of its returns, and
        // the length check guarantees one is reached.
        for (int i = 0; ; i++) {
            if (history == null || i >= history.length()) {
                return "";
            }
            JSONObject o = history.optJSONObject(i);
            if (o != null
              && (!"game".equals(o.optString("scope"))
              || o.optInt("patch", 0) <= patchVersion)) {
                return o.optString("version");
            }
        }
    }

    /**
     * Starts preparation from a local base package URI, but only when the server offers no bundle;
     * if a bundle exists it defers to prepareFromServer and base is ignored. A sign-in key and a
     * server state are required first.
     */
    public final void prepareFromUri(Uri base) {
        if (!genuine) {
            errorMessage = XdlApkInstaller.tr("This is not the real Lumen Isles Launcher (someone changed it). Uninstall it, then get the real one from lumenisles.example/dl/LumenIslesInstaller.apk",
                                              "Aplikasi ini bukan Lumen Isles Launcher yang asli (sudah diubah orang lain). Hapus, lalu unduh yang asli dari lumenisles.example/dl/LumenIslesInstaller.apk");
            pushStateToWeb();
            return;
        }
        if (serverState == null || serverState.bundle == null) {
            String key = getSignInKey();
            if (key == null) {
                errorMessage = XdlApkInstaller.tr("Sign in first.", "Masuk dulu.");
                pushStateToWeb();
                return;
            }
            // Without server state, a fetch is kicked off and the user is told to retry, so the
            // next attempt can find a connection.
            if (serverState == null) {
                errorMessage = XdlApkInstaller.tr("Not connected to the Lumen Isles server yet. Check your internet, then open the launcher again.",
                                                  "Belum terhubung ke server Lumen Isles. Cek internet, lalu buka lagi.");
                fetchServerState();
                pushStateToWeb();
                return;
            }
            errorMessage = null;
            busy = true;
            // Keeping the screen on stops the device from sleeping partway through a long
            // preparation.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setProgress(XdlApkInstaller.tr("Preparing Lumen Isles", "Menyiapkan Lumen Isles"), 0);

            // serverState is read once into a local, so the task gets the object seen here even if
            // the field is replaced meanwhile.
            final UpdateInfo server = serverState;
            ProgressReporter reporter = new ProgressReporter(this, 0);
            new Thread(new InstallTask(MainActivity.this, server, key, reporter, base)).start();
            return;
        }

        prepareFromServer();
    }

    /**
     * Prepares the server-provided bundle for this device. It returns without any message when
     * server state or the bundle is missing, so callers such as onPrimaryAction check for a bundle
     * before calling it.
     */
    public final void prepareFromServer() {
        if (!genuine) {
            errorMessage = XdlApkInstaller.tr("This is not the real Lumen Isles Launcher (someone changed it). Uninstall it, then get the real one from lumenisles.example/dl/LumenIslesInstaller.apk",
                                              "Aplikasi ini bukan Lumen Isles Launcher yang asli (sudah diubah orang lain). Hapus, lalu unduh yang asli dari lumenisles.example/dl/LumenIslesInstaller.apk");
            pushStateToWeb();
            return;
        }
        String key = getSignInKey();
        if (key == null) {
            errorMessage = XdlApkInstaller.tr("Sign in first.", "Masuk dulu.");
            pushStateToWeb();
            return;
        }

        UpdateInfo current = serverState;
        if (current == null) return;

        ApkInfo targetApk = current.bundle;
        if (targetApk == null) return;

        // An empty bundle package name accepts any launcher; otherwise it must equal
        // config.packageName, so a bundle naming another package is refused with an error.
        if (!targetApk.packageName.isEmpty() && !targetApk.packageName.equals(config.packageName)) {
            errorMessage = XdlApkInstaller.tr("This Lumen Isles version is not for this launcher. Update the launcher, or tell us on Discord.",
                                              "Versi Lumen Isles ini bukan untuk launcher ini. Perbarui launcher, atau kabari kami di Discord.");
            pushStateToWeb();
            return;
        }
        errorMessage = null;
        busy = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setProgress(XdlApkInstaller.tr("Preparing Lumen Isles", "Menyiapkan Lumen Isles"), 0);

        ProgressReporter reporter = new ProgressReporter(this, 1);
        new Thread(new LauncherTask(MainActivity.this, key, targetApk, reporter, 0)).start();
    }

    /**
     * Starts downloading the base game; with no server state it only triggers a fetch and reports
     * the error.
     */
    public final void downloadBase() {
        if (serverState == null) {
            errorMessage = XdlApkInstaller.tr("Not connected to the Lumen Isles server yet. Check your internet, then open the launcher again.",
                                              "Belum terhubung ke server Lumen Isles. Cek internet, lalu buka lagi.");
            fetchServerState();
            pushStateToWeb();
            return;
        }
        errorMessage = null;
        busy = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setProgress(XdlApkInstaller.tr("Getting the base game download ready", "Menyiapkan unduhan game dasar"), 0);

        new Thread(new MainActivityTask(this, 1)).start();
    }

    /**
     * Re-entry guard: until fetchingServer is reset, further calls return immediately without
     * starting another thread.
     */
    public final void fetchServerState() {
        if (fetchingServer) return;
        fetchingServer = true;

        new Thread(new MainActivityTask(this, 2)).start();
    }

    public final void loadHistory() {
        String key = getSignInKey();
        if (key == null) return;

        new Thread(new AccountTask(this, key, 0)).start();
    }

    /**
     * Guarded by checkingUpdate the same way, then starts two threads: a MainActivityTask with
     * mode 3 and an UpdateChecker. Only a user-initiated check shows the "Checking..." notice.
     */
    public final void checkForUpdates(boolean userInitiated) {
        if (checkingUpdate) return;
        checkingUpdate = true;
        new Thread(new MainActivityTask(this, 3)).start();
        if (userInitiated) {
            noticeText = XdlApkInstaller.tr("Checking...", "Memeriksa...");
            pushStateToWeb();
        }
        new Thread(new UpdateChecker(this, userInitiated, 0)).start();
    }

    public final void revokeSignOutKeys() {
        // Keys are stored as one space-separated string; trimming first keeps split from yielding
        // a leading empty item, so " a  b " becomes ["a","b"], while an empty store gives [""],
        // caught by keys[0].isEmpty().
        String[] keys = prefs.getString("signout_keys", "").trim().split(" +");
        if (keys[0].isEmpty() || signingOut) return;
        signingOut = true;

        new Thread(new SignOutTask(this, keys, 2)).start();
    }

    /**
     * Begins an OAuth sign-in. A random state value, the provider and a timestamp are saved so
     * checkPendingSignIn can later poll for the result and expire it. Google is used only when
     * googleEnabled; any other via value means Discord.
     */
    public final void startSignIn(String via) {
        if (!genuine) {
            errorMessage = XdlApkInstaller.tr("This is not the real Lumen Isles Launcher (someone changed it). Uninstall it, then get the real one from lumenisles.example/dl/LumenIslesInstaller.apk",
                                              "Aplikasi ini bukan Lumen Isles Launcher yang asli (sudah diubah orang lain). Hapus, lalu unduh yang asli dari lumenisles.example/dl/LumenIslesInstaller.apk");
            pushStateToWeb();
            return;
        }
        if (busy) return;
        boolean google = "google".equals(via);
        if (google && !googleEnabled) return;
        errorMessage = null;
        linkingVia = null;

        // 16 random bytes give a 32-character hex state; any old link_poll is removed so polling
        // starts fresh for this attempt.
        byte[] state = new byte[16];
        new SecureRandom().nextBytes(state);
        prefs.edit()
          .putString("state", PatchUtils.toHex(state))
          .putString("state_via", google ? "google" : "discord")
          .remove("link_poll")
          .putLong("state_at", System.currentTimeMillis())
          .apply();

        String url = config.authUrl + "/auth/" + (google ? "google" : "discord") + "?state=" + PatchUtils.toHex(state) + "&lang=" + XdlApkInstaller.localeCode();
        if (google) {
            // The device parameter is the SHA-256 hex of a fixed prefix plus ANDROID_ID, so the
            // raw ID is not sent; a null ID hashes as empty, and any failure sends an empty value.
            String deviceHash = "";
            try {
                String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                deviceHash = PatchUtils.toHex(MessageDigest.getInstance("SHA-256")
                  .digest(("garvorio-launcher-device-1:" + (id == null ? "" : id)).getBytes("UTF-8")));
            }
            catch (Exception ignored) { }
            url += "&device=" + deviceHash;
        }

        // Set before the page is opened, so the UI shows signing in (signingIn is true while
        // linkingVia is null).
        linkPending = true;
        pushStateToWeb();

        if (google) openSignInPage(url, null);
        else {

            // The Discord URL is not opened here; it is handed to an AccountTask on a new thread.
            new Thread(new AccountTask(this, url, 1)).start();
        }
    }

    /**
     * Tries the Discord app first when discordUrl is given, limiting the intent to that package;
     * any failure falls back to httpsUrl in a browser. If no browser can open it, state and
     * link_poll are removed, so checkPendingSignIn stops at its null-state check.
     */
    public final void openSignInPage(String httpsUrl, String discordUrl) {
        if (discordUrl != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(discordUrl)).setPackage("com.discord"));
                return;
            }
            catch (Exception ignored) {
                // Discord app missing: fall back to the browser
            }
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(httpsUrl)));
        }
        catch (Exception e) {
            linkPending = false;
            linkingVia = null;
            prefs.edit()
              .remove("state")
              .remove("link_poll")
              .apply();
            errorMessage = XdlApkInstaller.tr("No browser to open the sign-in page with.", "Tidak ada browser untuk membuka halaman masuk.");
            pushStateToWeb();
        }
    }

    /**
     * Returns the updated list string without saving it. Padding both sides with spaces makes the
     * check match whole tokens only: "ab cd" with token "b" is not a match and becomes "ab cd b";
     * an empty list becomes just the token.
     */
    public final String addSignOutKey(String token) {
        String keys = prefs.getString("signout_keys", "");
        boolean present = (" " + keys + " ").contains(" " + token + " ");
        return present ? keys : (keys + " " + token).trim();
    }

    /**
     * Polls for the result of a sign-in started by startSignIn. tries 0 marks a fresh call from
     * onNewIntent or onResume and is skipped while a poll is already running; calls with tries
     * above 0 still pass.
     */
    public final void checkPendingSignIn(int tries) {
        String state = prefs.getString("state", null);
        if (state == null) return;
        if (signingIn && tries == 0) return;
        // Sign-in states older than 10 minutes (600000 ms) are dropped with all related keys; a
        // missing state_at reads as 0, so such a state always counts as expired.
        if (System.currentTimeMillis() - prefs.getLong("state_at", 0) > 10 * 60 * 1000) {
            prefs.edit().remove("state").remove("state_via").remove("link_poll").remove("state_at").apply();
            linkingVia = null;
            linkPending = false;
            pushStateToWeb();
            return;
        }
        signingIn = true;
        String poll = prefs.getString("link_poll", null);

        String via = "google".equals(prefs.getString("state_via", null)) ? "google" : "discord";
        // linkingVia is set only once a poll handle exists, which switches the page from "signing
        // in" to "linking".
        if (poll != null) linkingVia = via;
        pushStateToWeb();

        new Thread(new PollTask(this, poll, via, state, tries)).start();
    }

    /**
     * Main button handler, checked in order: sign in, install a ready package, launch if current,
     * prepare a server bundle, report a 32-bit device, reuse a downloaded base, reuse a picked
     * source, otherwise download the base.
     */
    public final void onPrimaryAction() {
        if (busy) return;
        if (!genuine) {
            errorMessage = XdlApkInstaller.tr("This is not the real Lumen Isles Launcher (someone changed it). Uninstall it, then get the real one from lumenisles.example/dl/LumenIslesInstaller.apk",
                                              "Aplikasi ini bukan Lumen Isles Launcher yang asli (sudah diubah orang lain). Hapus, lalu unduh yang asli dari lumenisles.example/dl/LumenIslesInstaller.apk");
            pushStateToWeb();
            return;
        }
        if (getSignInKey() == null) { startSignIn("discord"); return; }

        if (pendingApk != null) { installApk(pendingApk, config.packageName, false); return; }

        boolean installed = getInstalledPackageInfo() != null;
        // Installed but with installed_patch 0 counts as stale while online, so it falls through
        // to an update; offline, an installed app launches as long as isPatchCurrent holds, which
        // it does with no server state.
        boolean freshEnough = installed && isPatchCurrent()
          && (prefs.getInt("installed_patch", 0) != 0 || serverState == null);
        if (freshEnough) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(config.packageName);
            if (launch != null) startActivity(launch);
            return;
        }

        UpdateInfo current = serverState;
        if (current != null && current.bundle != null) {
            prepareFromServer();
            return;
        }

        // Reached only when the server offered no bundle; hasBackup then leads to the 32-bit
        // message instead of a base download.
        if (current != null && current.hasBackup) {
            errorMessage = XdlApkInstaller.tr("This phone is 32-bit. Lumen Isles for 32-bit phones is on its way: watch Discord for news, then open this launcher again.",
                                              "HP ini 32-bit. Lumen Isles untuk HP 32-bit sedang disiapkan: tunggu kabar di Discord, lalu buka lagi launcher ini.");
            pushStateToWeb();
            return;
        }
        if (XdlApkInstaller.isBaseDownloaded(this)) {
            prepareFromUri(Uri.fromFile(XdlApkInstaller.baseApkFile(this)));
            return;
        }
        // The source URI saved by onActivityResult is reused only if opening a stream on it still
        // works; the stream is closed right away since only openability is tested.
        String source = prefs.getString("source", null);
        if (source != null) {
            Uri uri = Uri.parse(source);
            // Only reuse the picked source if it can still be opened
            boolean readable = false;
            try {
                InputStream stream = getContentResolver().openInputStream(uri);
                if (stream != null) {
                    stream.close();
                    readable = true;
                }
            }
            catch (Exception ignored) {

            }
            if (readable) {
                prepareFromUri(uri);
                return;
            }
        }

        downloadBase();
    }

    /**
     * Opens a link only over https and only when its lowercased host equals a configured allowed
     * host or is a subdomain of one, or is exactly discord.gg or discord.com. With allowed host h,
     * both h and x.h pass but xh does not; entries must be lowercase to match.
     */
    public static void openAllowedLink(MainActivity activity, String link) {
        if (link == null) return;
        Uri uri = Uri.parse(link);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        if (!"https".equals(uri.getScheme())) return;
        boolean allowed = false;
        for (String allowedHost : activity.config.allowedHosts) {
            allowed |= host.equals(allowedHost) || host.endsWith("." + allowedHost);
        }
        if (!allowed && !host.equals("discord.gg") && !host.equals("discord.com")) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        catch (Exception ignored) { }
    }

    // Lets helper classes bypass the web UI's own back handling.
    public static void callSuperBackPressed(MainActivity activity) {
        activity.superOnBackPressed();
    }

    /**
     * Returns 0 if the package lookup fails for any reason.
     */
    public static int getVersionCode(MainActivity activity) {
        try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    /**
     * Stores the progress and pushes it to the page at once.
     */
    public final void setProgress(String text, int percent) {
        progressText = text;
        progressPct = percent;
        pushStateToWeb();
    }

    /**
     * Rebuilds the page's whole view state from fields and preferences on each call; any exception
     * is swallowed, so a failed push leaves the page as it was.
     */
    public final void pushStateToWeb() {
        if (!webReady || webView == null) return;
        try {
            boolean signedIn = getSignInKey() != null;
            boolean installed = getInstalledPackageInfo() != null;
            // Work is needed when the app is missing, the patch is behind, or a signed-in user has
            // installed_patch 0 while the server is reachable.
            boolean needsWork = !installed || !isPatchCurrent()
              || (signedIn && prefs.getInt("installed_patch", 0) == 0 && serverState != null);
            ApkInfo apk = serverState == null ? null : serverState.bundle;

            // With a bundle, "kept" means the target build is already ready in the files
            // directory; without one it means the base package is downloaded.
            boolean baseKept = (apk != null) ? XdlApkInstaller.isTargetReady(getFilesDir(), apk)
              : XdlApkInstaller.isBaseDownloaded(this);
            long baseBytes = apk != null ? apk.sizeBytes : XdlApkInstaller.pickEdition(this).sizeBytes;
            // Bytes to show: the edition size with no bundle, the full bundle size once it is
            // ready, otherwise only the bytes still to download given the installed package.
            long baseMb = (apk == null) ? baseBytes
              : (baseKept ? apk.sizeBytes : XdlApkInstaller.downloadBytesNeeded(getFilesDir(), apk, findApkFile()));
            JSONObject s = new JSONObject();
            s.put("lang", XdlApkInstaller.localeCode());
            s.put("genuine", genuine);
            s.put("signedIn", signedIn);
            s.put("name", prefs.getString("name", ""));
            // True only while signing in and not yet linking, so the two page states never show
            // together.
            s.put("signingIn", (linkPending || signingIn) && linkingVia == null);
            s.put("via", prefs.getString("state_via", "discord"));
            s.put("google", googleEnabled);
            s.put("providers", signedIn ? providers : new JSONArray());
            s.put("linking", linkingVia == null ? JSONObject.NULL : linkingVia);
            s.put("installed", installed);
            s.put("ready", pendingApk != null);
            s.put("needsWork", needsWork);
            s.put("busy", busy);
            s.put("online", serverState != null);
            // Step 1 is sign-in, 2 is install or update work, 3 is play; action follows the same
            // order, e.g. signed in, not installed, no pending file gives "install-new".
            s.put("step", !signedIn ? 1 : (needsWork || pendingApk != null) ? 2 : 3);
            s.put("action", !signedIn ? "signin" : pendingApk != null ? "install" : needsWork ? (installed ? "update" : "install-new") : "play");
            s.put("baseKept", baseKept);
            // Integer division floors to whole mebibytes: 157286400 bytes becomes 150.
            s.put("baseMb", baseMb / (1024 * 1024));
            s.put("apk", apk != null);
            s.put("abi32", XdlApkInstaller.prefers32Bit(this));
            if (progressText != null) {
                JSONObject p = new JSONObject();
                p.put("text", progressText);
                p.put("pct", progressPct);
                s.put("progress", p);
            }
            s.put("error", errorMessage == null ? JSONObject.NULL : errorMessage);
            s.put("notice", noticeText == null ? JSONObject.NULL : noticeText);
            s.put("banner", bannerText == null ? JSONObject.NULL : bannerText);
            s.put("bannerBusy", bannerBusy);
            s.put("version", getVersionFor(prefs.getInt("installed_patch", 0)));
            // Offline, Integer.MAX_VALUE lets getVersionFor accept any game entry's patch, so the
            // newest listed version is shown as latest.
            s.put("latest", getVersionFor(serverState == null ? Integer.MAX_VALUE
              : (apk != null ? apk.patch : serverState.installedVersion)));
            s.put("upToDate", installed && isPatchCurrent());
            // -1 is sent when no player stats are loaded or they lack an "online" value.
            s.put("players", playerStats != null ? playerStats.optInt("online", -1) : -1);
            String installer = "";
            try { installer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception ignored) { }
            s.put("installer", installer);
            if (history != null) s.put("history", history);
            // The "window.app &&" guard makes the call do nothing if the page has not defined app
            // yet.
            webView.evaluateJavascript("window.app && app.state(" + s.toString() + ")", null);
        }
        catch (Exception ignored) { }
    }

    public JSONObject playerStats;

    public JSONArray history;

    /**
     * GETs a URL with 8-second connect and read timeouts; any non-200 status, network error or
     * invalid JSON all return null, so callers cannot tell them apart.
     */
    public static JSONObject fetchJson(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return new JSONObject(PatchManifest.readAll(connection.getInputStream()));
        }
        catch (Exception e) {
            return null;
        }
    }

    public static String resolveDiscordRedirect(String httpsUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(httpsUrl).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            String prefix = "https://discord.com/oauth2/authorize?";
            if (location != null && location.startsWith(prefix)) {
                return "discord://action/oauth2/authorize?" + location.substring(prefix.length());
            }
        }
        catch (Exception ignored) { }
        return null;
    }

    /**
     * Unlike fetchJson, keeps the status code, and for codes of 400 or more reads the error stream
     * so a JSON error body is still available. statusCode stays -1 when no response arrives, and
     * body stays null when it is missing or not JSON.
     */
    public static HttpResult fetchResponse(String url) {
        HttpResult out = new HttpResult();
        out.statusCode = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            out.statusCode = connection.getResponseCode();
            InputStream in = out.statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) out.body = new JSONObject(PatchManifest.readAll(in));
        }
        catch (Exception ignored) { }
        return out;
    }

    public static void handleExpiredKey(MainActivity main) {
        // Resetting installed_patch to 0 means that after the next sign-in, needsWork is true
        // while online, so the game is prepared again.
        main.prefs.edit().remove("key").remove("name").putInt("installed_patch", 0).apply();
        main.providers = new JSONArray();
        main.errorMessage = XdlApkInstaller.tr("Your sign-in key has expired. Sign in again.", "Kunci masukmu sudah tidak berlaku. Masuk lagi.");
        main.pushStateToWeb();
    }

    public final void handleUpdateIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"garvorio".equals(data.getScheme()) || !"update".equals(data.getHost())) return;
        intent.setData(null);
        checkForUpdates(false);
        errorMessage = getSignInKey() == null
          ? XdlApkInstaller.tr("Sign in first, then reinstall Lumen Isles.", "Masuk dulu, lalu pasang ulang Lumen Isles.")
          : XdlApkInstaller.tr("Lumen Isles needs an update: tap Update.", "Lumen Isles perlu diperbarui: tekan Perbarui.");
        pushStateToWeb();
    }

    public final void installApk(File apk, String packageName, boolean sameSignatureRequired) {
        if (apk == null || !apk.exists()) return;
        errorMessage = null;

        // From API 26 the user must allow this app to install packages; the message names the
        // button to tap on return, which depends on whether this is an update.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            errorMessage = XdlApkInstaller.tr("One more permission: allow \"Lumen Isles Launcher\" to install apps, then come back here and tap ",
                                              "Satu izin lagi: izinkan \"Lumen Isles Launcher\" memasang aplikasi, lalu kembali ke sini dan tekan ")
              + (sameSignatureRequired ? XdlApkInstaller.tr("Update.", "Perbarui.") : XdlApkInstaller.tr("Install now.", "Pasang sekarang."));
            pushStateToWeb();
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getPackageName())));
            return;
        }

        // A fresh install is refused while a copy signed with another certificate exists. The
        // installed signatures are compared byte for byte with the encoded form of the first key
        // from SigningKeys; any failure leaves same false and leads to the uninstall prompt.
        if (!sameSignatureRequired) {
            PackageInfo existing = getInstalledPackageInfo();
            if (existing != null) {
                // An installed copy signed with another certificate has to be removed first
                boolean same = false;
                try {
                    byte[] ours = SigningKeys.loadOrCreateKeys(this)
                      .first.getEncoded();
                    if (existing.signatures != null) {
                        for (Signature signature : existing.signatures) {
                            if (Arrays.equals(signature.toByteArray(), ours)) { same = true; break; }
                        }
                    }
                }
                catch (Exception ignored) { }
                if (!same) {
                    errorMessage = XdlApkInstaller.tr("There is an old Lumen Isles on this phone. Uninstall it first, then tap Install now again.",
                                                      "Ada Lumen Isles versi lama di HP ini. Copot dulu, lalu tekan Pasang sekarang lagi.");
                    pushStateToWeb();
                    startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + config.packageName)));
                    return;
                }
            }
            // The 100% progress is set only on the fresh-install path.
            setProgress(XdlApkInstaller.tr("Installing Lumen Isles", "Memasang Lumen Isles"), 100);
        }
        installBytes(apk, packageName, sameSignatureRequired);
    }

    /**
     * Streams the file into a PackageInstaller session and commits it; the result arrives
     * asynchronously as a broadcast to InstallReceiver, and update is recorded in updating before
     * anything else.
     */
    private void installBytes(File apk, String packageName, boolean update) {
        updating = update;
        PackageInstaller installer = null;
        int sessionId = -1;
        try {
            installer = getPackageManager().getPackageInstaller();

            // This app's leftover sessions are abandoned first so they do not pile up across
            // retries.
            for (PackageInstaller.SessionInfo stale : installer.getMySessions()) {
                try { installer.abandonSession(stale.getSessionId()); }
                catch (Exception ignored) { }
            }

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
              PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            try (OutputStream out = session.openWrite("app.apk", 0, apk.length());
                 InputStream in = new FileInputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                session.fsync(out);
            }

            // FLAG_MUTABLE is required from API 31 because the installer adds its status extras to
            // this intent; sessionId as the request code gives each session its own PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
              | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent result = PendingIntent.getBroadcast(this, sessionId,
              new Intent(this, InstallReceiver.class), flags);
            session.commit(result.getIntentSender());
            session.close();
        }
        catch (Exception e) {
            // A created but uncommitted session is abandoned so its reserved space is released.
            if (installer != null && sessionId >= 0) {
                try { installer.abandonSession(sessionId); } catch (Exception ignored) { }
            }
            progressText = null;
            String msg = e.getMessage();
            // An exception message containing "allocat" is shown as a storage shortage; any other
            // failure shows the raw message.
            errorMessage = (msg != null && msg.contains("allocat"))
              ? XdlApkInstaller.tr("Not enough free storage on this phone to install. Free at least 1 GB (videos, photos, unused apps), then tap Install again.",
                                   "Ruang penyimpanan HP kurang untuk memasang. Kosongkan minimal 1 GB (video, foto, aplikasi yang jarang dipakai), lalu tekan Pasang lagi.")
              : XdlApkInstaller.tr("Install failed: ", "Gagal memasang: ") + msg;
            pushStateToWeb();
        }
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The config comes from the app's assets; failure here is rethrown and stops the
            // activity.
            config = new XdlConfig(getAssets());
        }
        catch (Exception impossible) {
            throw new RuntimeException(impossible);
        }
        prefs = getSharedPreferences("xdl", MODE_PRIVATE);
        // Any saved language other than "id" selects English.
        XdlApkInstaller.english = !"id".equals(prefs.getString("lang", "en"));
        // The app counts as genuine only if one of its signing certificates has the expected SHA-256
        boolean ok = false;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // genuine becomes true only if the SHA-256 of at least one signing certificate matches
            // the fixed value; an exception leaves it false.
            for (byte[] sig : XdlApkInstaller.getSignatureBytes(this)) {
                if (PatchUtils.toHex(sha.digest(sig)).equalsIgnoreCase("20b8909541ec176974dbfbfaeaec5793685654017b9313ecd3e3af9cc4cff27b")) { ok = true; break; }
            }
        }
        catch (Exception ignored) { }
        genuine = ok;
        // Static reference so InstallReceiver can reach the current activity; onResume sets it
        // again.
        InstallReceiver.activity = this;
        getWindow().setStatusBarColor(BACKGROUND_COLOR);
        getWindow().setNavigationBarColor(BACKGROUND_COLOR);

        if (config.webviewDebug) WebView.setWebContentsDebuggingEnabled(true);

        webView = new WebView(this);
        webView.setBackgroundColor(BACKGROUND_COLOR);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportZoom(false);

        // Fixing text zoom at 100 stops the system font scale from resizing the page layout.
        settings.setTextZoom(100);
        webView.addJavascriptInterface(new JsBridge(this), "XDL");
        webView.setWebViewClient(new MainWebViewClient(this));
        setContentView(webView);
        webView.loadUrl("file:///android_asset/ui/index.html");

        // A modified build gets the error before the page loads, and the update check, history
        // load, sign-out and update-intent handling are all skipped.
        if (!genuine) {
            errorMessage = XdlApkInstaller.tr("This is not the real Lumen Isles Launcher (someone changed it). Uninstall it, then get the real one from lumenisles.example/dl/LumenIslesInstaller.apk",
                                              "Aplikasi ini bukan Lumen Isles Launcher yang asli (sudah diubah orang lain). Hapus, lalu unduh yang asli dari lumenisles.example/dl/LumenIslesInstaller.apk");
            return;
        }
        checkForUpdates(false);
        loadHistory();
        revokeSignOutKeys();
        handleUpdateIntent(getIntent());
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Called when the app is reopened, such as by the sign-in redirect; polling resumes only
        // while a saved state exists.
        if (prefs.getString("state", null) != null) checkPendingSignIn(0);
        handleUpdateIntent(intent);
    }

    @Override public final void onResume() {
        super.onResume();
        InstallReceiver.activity = this;

        if (prefs.getString("state", null) != null) checkPendingSignIn(0);

        // Server state is fetched again if missing or if the last check was over 60 seconds ago.
        if (serverState == null || SystemClock.elapsedRealtime() - lastOnlineCheck > 60000) {
            fetchServerState();
        }

        // Removing first ensures only one pending refreshTask is queued, 120 seconds out, however
        // often onResume runs.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 120000);
        pushStateToWeb();
    }

    /**
     * A field initializer, so it exists before onCreate runs; posted on resume and removed on
     * pause.
     */
    public final MainActivityTask refreshTask = new MainActivityTask(this, 0);

    @Override public final void onPause() {
        super.onPause();
        // Stops the scheduled refresh while the activity is not visible.
        handler.removeCallbacks(refreshTask);
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 7 carries a picked file; any other request, a cancel or a missing URI is
        // ignored.
        if (requestCode == 7 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri sourceUri = data.getData();
            try {
                // Persisting read permission lets the saved URI still open after a restart;
                // providers that refuse are ignored, and the openability check in onPrimaryAction
                // covers that case.
                getContentResolver().takePersistableUriPermission(sourceUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            catch (Exception ignored) { }
            prefs.edit().putString("source", sourceUri.toString()).apply();
            prepareFromUri(sourceUri);
        }
    }

    @Override public final void onBackPressed() {
        // Once the page is ready, back presses go to the page's app.back(); callSuperBackPressed
        // lets code return to the default behaviour.
        if (webReady) webView.evaluateJavascript("window.app && app.back()", null);
        else super.onBackPressed();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
