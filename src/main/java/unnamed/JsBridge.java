/*
 * Exposes methods that JavaScript in the page can call. Each one posts an ActionTask or
 * StringActionTask with an action code to the activity's handler, so the work runs on that
 * handler's thread rather than on the thread that invoked the method. String arguments are passed
 * through unchanged.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import online.garvorio.installer.MainActivity;

public final class JsBridge {

	public final MainActivity activity;

	public JsBridge(MainActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void play() {
		activity.handler.post(new ActionTask(this, 11));
	}

	@JavascriptInterface
	public void check() {
		activity.handler.post(new ActionTask(this, 1));
	}

	@JavascriptInterface
	public void ready() {
		activity.handler.post(new ActionTask(this, 5));
	}

	@JavascriptInterface
	public void primary() {
		activity.handler.post(new ActionTask(this, 6));
	}

	@JavascriptInterface
	public void reinstall() {
		// Code 12 has no case of its own and runs ActionTask's default branch.
		activity.handler.post(new ActionTask(this, 12));
	}

	@JavascriptInterface
	public void forgetBase() {
		activity.handler.post(new ActionTask(this, 2));
	}

	@JavascriptInterface
	public void dismiss() {
		activity.handler.post(new ActionTask(this, 3));
	}

	@JavascriptInterface
	public void signIn() {
		activity.handler.post(new ActionTask(this, 7));
	}

	@JavascriptInterface
	public void signInGoogle() {
		activity.handler.post(new ActionTask(this, 8));
	}

	@JavascriptInterface
	public void signOut() {
		activity.handler.post(new ActionTask(this, 9));
	}

	@JavascriptInterface
	public void link(String provider) {
		// The codes 2, 1 and 0 here select StringActionTask branches, not the ActionTask cases
		// with the same numbers.
		activity.handler.post(new StringActionTask(this, provider, 2));
	}

	@JavascriptInterface
	public void url(String url) {
		activity.handler.post(new StringActionTask(this, url, 1));
	}

	@JavascriptInterface
	public void pickFile() {
		activity.handler.post(new ActionTask(this, 10));
	}

	@JavascriptInterface
	public void lang(String code) {
		activity.handler.post(new StringActionTask(this, code, 0));
	}

	@JavascriptInterface
	public void back() {
		activity.handler.post(new ActionTask(this, 4));
	}

	@JavascriptInterface
	public void updateInstaller() {
		activity.handler.post(new ActionTask(this, 0));
	}
}
