/*
 * Connects the launcher's WebView to the activity. It marks the page ready when loading finishes
 * and sends every navigation request to the activity's link handler instead of the WebView.
 */
package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import online.garvorio.installer.MainActivity;

public final class MainWebViewClient
        extends WebViewClient {

    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view,
            String url) {
        // webReady is set before pushing, so the state goes to the page as soon as it can receive
        // it.
        activity.webReady = true;
        activity.pushStateToWeb();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(
            WebView webView,
            WebResourceRequest request) {
        String url = request.getUrl().toString();
        MainActivity.openAllowedLink(activity, url);
        // Returning true keeps the WebView from loading the URL itself, even when openAllowedLink
        // does nothing with it.
        return true;
    }
}
