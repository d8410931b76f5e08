package online.garvorio.installer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("ABIS64=" + java.util.Arrays.toString(Build.SUPPORTED_64_BIT_ABIS) + " ABIS=" + java.util.Arrays.toString(Build.SUPPORTED_ABIS));
        System.out.println("url=" + shadowOf(a.webView).getLastLoadedUrl() + " genuine=" + a.genuine + " err=" + a.errorMessage + " pkg=" + a.getPackageName() + " vc=" + MainActivity.getVersionCode(a));
        System.out.println("files=" + a.getFilesDir());
    }
}
