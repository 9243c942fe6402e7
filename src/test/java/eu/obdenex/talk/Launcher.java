package eu.obdenex.talk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host (README, "Run"): the launcher intent with the account of
 * -Daccount=user:password, the host's part for RegisterService, a few seconds of work, then the
 * screen saved as target/screen.png and the texts shown printed. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        String account = System.getProperty("account", "");
        int colon = account.indexOf(':');
        if (colon > 0) {
            Host.account(account.substring(0, colon), account.substring(colon + 1));
            Host.createService();
        }
        shadowOf(Host.app()).grantPermissions(MainActivity.perms);
        MainActivity a = Host.launch().get();
        Host.await(Long.getLong("seconds", 5) * 1000, () -> false);
        View screen = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("service started: " + (Host.service != null));
        System.out.println("screen shows: " + Host.screen(a));
        if (Host.service != null) Host.service.onDestroy();
    }
}
