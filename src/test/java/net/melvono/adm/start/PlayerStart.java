/*
 * Builds VideoPlayer2Activity under Robolectric from system properties, with MediaHost registered
 * as a shadow. It prints the action bar, the source and headers MediaHost last recorded, the
 * player's position and state, and any dialog shown, then renders the window into a PNG. NATIVE
 * graphics mode makes Robolectric draw real pixels, so the screenshot is not blank.
 */
package net.melvono.adm.start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.FileOutputStream;
import java.io.OutputStream;

import net.melvono.adm.MediaHost;
import net.melvono.adm.activity.VideoPlayer2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the player screen with Robolectric as the host; not a test (see the README). The Intent's
 * extras are the system properties of the same names: VIDEO_FILE_NAME for a local file, or
 * VIDEO_FILE_URL with VIDEO_FILE_SERVER, VIDEO_FILE_REFERER and VIDEO_FILE_NAME_READABLE for a
 * stream. -Dduration (ms, default 60000) is the video's length, which Robolectric's media backend
 * must be told; -Dscreenshot is the PNG file written (default target/player.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerStart {

    private static final String[] EXTRAS = {"VIDEO_FILE_NAME", "VIDEO_FILE_URL", "VIDEO_FILE_SERVER", "VIDEO_FILE_REFERER", "VIDEO_FILE_NAME_READABLE"};

    @Test
    public void start() throws Exception {
        // Integer.getInteger falls back to 60000 when the property is absent or not a number. This
        // runs before the activity is built, so MediaHost's state is in place for the media calls
        // made during setup.
        MediaHost.install(Integer.getInteger("duration", 60000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer2Activity.class);
        for (String extra : EXTRAS) {
            if (System.getProperty(extra) != null) intent.putExtra(extra, System.getProperty(extra));
        }
        // setup() drives the activity through create, start, resume and becoming visible.
        VideoPlayer2Activity activity = Robolectric.buildActivity(VideoPlayer2Activity.class, intent).setup().get();
        // Runs tasks posted to the main looper during setup, so callbacks queued then have fired
        // before any state is read.
        shadowOf(getMainLooper()).idle();

        ActionBar bar = activity.getSupportActionBar();
        System.out.println("title:    " + bar.getTitle());
        System.out.println("subtitle: " + bar.getSubtitle() + (bar.isShowing() ? "" : " (action bar hidden)"));
        // The player lines are skipped when MediaHost recorded no player.
        if (MediaHost.last != null) {
            System.out.println("source:   " + MediaHost.last.getSourceUri());
            System.out.println("headers:  " + MediaHost.last.headers);
            System.out.println("position: " + activity.videoPlayer.getCurrentPosition() + " ms of " + activity.videoPlayer.getDuration() + " ms, playing: " + activity.videoPlayer.isPlaying()
                    + ", controls shown: " + activity.videoPlayer.isControlsShown());
        }
        // The dialog is read as an AlertDialog through android.R.id.message and is printed only if
        // it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:   " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }

        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws if the decor view was laid out with zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory. Its parent must exist, or
        // FileOutputStream throws FileNotFoundException.
        String screenshot = System.getProperty("screenshot", "target/player.png");
        try (OutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + screenshot);
    }
}
