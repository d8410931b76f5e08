// Starts the launcher (MainActivity under Robolectric, its host here) against the stand-in server
// and prints each state the page is sent. Run: mvn test -Dtest=LauncherRun -Drun.seconds=20
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import online.garvorio.installer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.JsBridge;

@RunWith(RobolectricTestRunner.class)
public final class LauncherRun {
    @Test public void run() throws Exception {
        StubServer stub = new StubServer().start();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            stub.pointAt(controller.get());
            controller.start().resume();
            MainActivity activity = controller.get();
            ((JsBridge) shadowOf(activity.webView).getJavascriptInterface("XDL")).ready();
            String shown = null;
            long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 20);
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
                if (js != null && !js.equals(shown)) System.out.println(shown = js);
                Thread.sleep(50);
            }
        } finally {
            stub.stop();
        }
    }
}
