/*
 * The app's start under Robolectric (not a test; start.sh runs it by name): starts the stand-in talk
 * server through unnamed.StubServer, which points this JVM at it, launches the launcher activity
 * through the MAIN/LAUNCHER intent that Android resolves from the manifest, hands the services the app
 * asks for to Robolectric as Android would, lets TalkService come up, and writes the first screen to
 * the PNG file named by -Dstart.png.
 */
package app.britetro.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import unnamed.StubServer;
import unnamed.TalkApiClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        int port = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TalkActivity a = Robolectric.buildActivity(TalkActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records startService: create and start what the app asked for.
        TalkService s = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (TalkService.class.getName().equals(i.getComponent().getClassName())) {
                s = Robolectric.buildService(TalkService.class, i).create().startCommand(0, 1).get();
            }
        }
        for (int n = 0; n < 400 && s != null && s.engine == null; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View decor = a.getWindow().getDecorView();
        int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png", "home.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("talk start: stand-in server on localhost:" + port + ", app pointed at " + TalkApiClient.base + "; " + launcher.getComponent().getClassName()
                + " launched, screen " + a.screen + "; TalkService " + (s != null && TalkService.instance == s && s.engine != null ? "up, engine started" : "not up")
                + (s != null && shadowOf(s).isStoppedBySelf() ? ", then stops itself: nothing to listen for yet" : ""));
    }
}
