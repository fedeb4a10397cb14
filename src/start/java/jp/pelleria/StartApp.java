/*
 * Drives MainActivity under Robolectric with native graphics. It starts GameServer, gives the
 * emulated data folder free space, and lets the main looper run. It then taps the start button
 * with synthesized touches and prints the WebView's last loaded URL, its last evaluated script and
 * whether the startup layout is gone. PNG pictures of the window are saved before and after the
 * tap, as target/start-screen.png and target/game.png.
 */
package jp.pelleria;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.pelleria.activities.MainActivity;
import jp.tormetia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app as a user would, under Robolectric, against the game-server stand-in: launches
 * MainActivity, taps the start button, prints what the game WebView was asked to load and writes
 * a picture of the window to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start();
        File data = Environment.getDataDirectory();
        // Registers the data folder with Robolectric's StatFs: 1 << 20 blocks in total, and the
        // working folder's usable bytes shifted right by 12 (4096-byte blocks) as both free and
        // available. With 8 GiB usable, that gives 2097152 blocks.
        ShadowStatFs.registerStats(data, 1 << 20, (int) (new File(".").getUsableSpace() >> 12),
                (int) (new File(".").getUsableSpace() >> 12));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's paused looper runs nothing until told to; idling one simulated second lets
        // posted startup work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Takes the first child of mainLayout as the game WebView; if another view comes first,
        // the cast fails.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.mainLayout)).getChildAt(0);
        System.out.println("Start screen shown; start URL requested: " + shadowOf(webView).getLastLoadedUrl());
        picture(activity, "start-screen");

        View start = activity.findViewById(R.id.startButton);
        int[] at = new int[2];
        start.getLocationOnScreen(at);
        // The button's centre in screen coordinates, where a real tap would land.
        float x = at[0] + start.getWidth() / 2f, y = at[1] + start.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a click, and both go through the
        // activity's normal touch dispatch.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click handler and any work it posts run before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Start tapped; startup screen "
                + (activity.findViewById(R.id.startUpLayout).getVisibility() == View.GONE ? "gone" : "still shown")
                + ", game WebView " + (webView.isShown() ? "shown" : "hidden"));
        System.out.println("Game WebView was asked to load: " + shadowOf(webView).getLastLoadedUrl());
        // Only the most recent script is shown; earlier evaluateJavascript calls are not printed.
        System.out.println("Game page was sent: " + shadowOf(webView).getLastEvaluatedJavascript());

        picture(activity, "game");
        server.stop();
    }

    private static void picture(MainActivity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working folder; the target folder must already exist, or
        // FileOutputStream throws.
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getAbsolutePath());
    }
}
