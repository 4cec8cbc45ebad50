/*
 * Drives VideoPlayer2Activity under Robolectric with MediaHost as the media player's shadow,
 * checking playback, resume, request headers, menu settings and dialogs. Each test opens the
 * screen through start(), which idles the main looper so the player has prepared before any check.
 * Player state is read through MediaHost.last, the most recently created player. Settings are
 * seeded into or read back from the default shared preferences, and a second start() on the same
 * intent shows what a fresh screen picks up from stored state. setUp reinstalls MediaHost before
 * each test, so last starts null and every source reports DURATION.
 */
package net.melvono.adm.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import net.melvono.adm.MediaHost;
import net.melvono.adm.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.class)
public class VideoPlayer2ActivityTest {

    /**
     * Every source is reported to last 120000 ms, two minutes, by MediaHost.install; the
     * end-of-file seek checks count back from this value.
     */
    private static final int DURATION = 120000;
    private static final String FILE = "/sdcard/Download/Show 01.mp4";
    private static final String URL = "http://127.0.0.1:18453/video/ep1.mp4";
    /**
     * Step menu items, in the same order that the step, label and seek arrays of the submit test
     * follow, index for index.
     */
    private static final int[] STEP_ITEMS = {R.id.action_forward_5sec, R.id.action_rewind_5sec, R.id.action_forward_30sec, R.id.action_rewind_30sec};

    private Application app;
    private SharedPreferences prefs;

    /**
     * install clears MediaHost.last, so a test that never creates a player sees null, and it sets
     * DURATION for every source.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MediaHost.install(DURATION);
    }

    private Intent file() {
        return new Intent(app, VideoPlayer2Activity.class).putExtra("VIDEO_FILE_NAME", FILE);
    }

    private Intent stream(String server) {
        return new Intent(app, VideoPlayer2Activity.class).putExtra("VIDEO_FILE_URL", URL).putExtra("VIDEO_FILE_SERVER", server);
    }

    /**
     * setup() takes the screen through create, start and resume; idling the main looper then runs
     * the posted work, so the player has prepared and started before any assertion.
     */
    private ActivityController<VideoPlayer2Activity> start(Intent intent) {
        ActivityController<VideoPlayer2Activity> controller = Robolectric.buildActivity(VideoPlayer2Activity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static Menu menu(VideoPlayer2Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Fires the menu item through the toolbar menu, as a tap would, then idles so the screen's
     * handling has finished.
     */
    private static void select(VideoPlayer2Activity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    private static void seek(VideoPlayer2Activity activity, int position) {
        activity.videoPlayer.seekTo(position);
        shadowOf(getMainLooper()).idle();
    }

    /** Playback advances only as the host's clock does, so a position is checked to within a moment. */
    private static void assertPosition(int expected, VideoPlayer2Activity activity) {
        shadowOf(getMainLooper()).idle();
        int position = activity.videoPlayer.getCurrentPosition();
        // Accepts the half-open window from expected to expected + 500 ms, so a resume at 12000
        // passes for any reading from 12000 to 12499.
        assertTrue("position " + position + ", expected " + expected, position >= expected && position < expected + 500);
    }

    /**
     * Depth-first search for the first Button whose text equals the given text exactly; returns
     * null when none matches.
     */
    private static Button button(View view, CharSequence text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The player's first direct FrameLayout child, which is the view the touch tests press; null
     * when there is none.
     */
    private static FrameLayout videoSurface(VideoPlayer2Activity activity) {
        for (int i = 0; i < activity.videoPlayer.getChildCount(); i++) {
            if (activity.videoPlayer.getChildAt(i) instanceof FrameLayout) return (FrameLayout) activity.videoPlayer.getChildAt(i);
        }
        return null;
    }

    /**
     * The up event carries a time heldMillis after the down, and the real sleep lets the clock
     * advance by the same amount. In these tests 600 ms counts as a long press and 0 ms as a tap.
     * Both events hit the same point, and the idle afterwards runs any work the gesture handling
     * posted.
     */
    private static void touch(View view, long heldMillis) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(heldMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMillis, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void localFileResumesFromThePositionSavedOnStop() {
        // Stopping saves the position for the file path, so a new screen on the same intent
        // resumes at 12000 instead of 0.
        ActivityController<VideoPlayer2Activity> controller = start(file());
        VideoPlayer2Activity activity = controller.get();
        assertEquals("Show 01.mp4", activity.getSupportActionBar().getTitle());
        assertEquals(Uri.fromFile(new File(FILE)), MediaHost.last.getSourceUri());
        assertTrue(activity.videoPlayer.isPlaying());
        assertPosition(0, activity);
        assertFalse("no picture-in-picture on a device without it", menu(activity).findItem(R.id.action_picture_in_picture).isVisible());

        seek(activity, 12000);
        controller.pause().stop();
        assertPosition(12000, start(file()).get());
    }

    @Test
    public void homeSavesThePositionAndLeaves() {
        VideoPlayer2Activity activity = start(file()).get();
        seek(activity, 20000);
        // The toolbar's home item saves the position, stops playback and finishes the screen; a
        // fresh screen then resumes at 20000.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertFalse(activity.videoPlayer.isPlaying());
        assertPosition(20000, start(file()).get());
    }

    @Test
    public void streamOpensWithRefererAndTheServersUserAgent() {
        // The test server is one the registry knows, so its own User-Agent, TestAgent/1.0, is
        // expected. The title shows the URL, and the readable name becomes the subtitle.
        VideoPlayer2Activity activity = start(stream("test").putExtra("VIDEO_FILE_REFERER", "http://127.0.0.1:18453/show/1")
                .putExtra("VIDEO_FILE_NAME_READABLE", "Show - Episode 1")).get();
        assertEquals(URL, activity.getSupportActionBar().getTitle());
        assertEquals("Show - Episode 1", activity.getSupportActionBar().getSubtitle());
        assertEquals(Uri.parse(URL), MediaHost.last.getSourceUri());
        assertEquals("http://127.0.0.1:18453/show/1", MediaHost.last.headers.get("Referer"));
        assertEquals("TestAgent/1.0", MediaHost.last.headers.get("User-Agent"));
        assertTrue(activity.videoPlayer.isPlaying());
    }

    @Test
    public void streamOfAnUnknownServerSendsTheDefaultUserAgentAndNoReferer() {
        // nowhere names no known server, so the default User-Agent is expected. No referer extra
        // is given, so no Referer header is sent at all.
        start(stream("nowhere"));
        assertEquals(unnamed.Utils.DEFAULT_USER_AGENT, MediaHost.last.headers.get("User-Agent"));
        assertFalse(MediaHost.last.headers.containsKey("Referer"));
    }

    @Test
    public void noSourceOrAPlaybackErrorShowsAnErrorWhoseClosingClosesTheScreen() {
        // An intent with neither a file nor a URL shows the error dialog without ever creating a
        // player, which is why MediaHost.last is still null.
        VideoPlayer2Activity noSource = start(new Intent(app, VideoPlayer2Activity.class)).get();
        Dialog noSourceDialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.vp_error), ((TextView) noSourceDialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(MediaHost.last);

        VideoPlayer2Activity failing = start(file()).get();
        // 1 and -1004 are MediaPlayer's unknown-error code and its I/O error extra; an error
        // dialog is expected to follow.
        MediaHost.last.invokeErrorListener(1, -1004);
        Dialog errorDialog = ShadowDialog.getLatestDialog();
        assertTrue(errorDialog.isShowing());

        // Both screens stay open until their dialogs go away; a plain dismissal, with no button
        // pressed, is enough to finish them.
        assertClosingLeaves(noSourceDialog, noSource);
        assertClosingLeaves(errorDialog, failing);
    }

    private static void assertClosingLeaves(Dialog dialog, VideoPlayer2Activity activity) {
        // Checked first, so that the finishing seen afterwards can only come from the dismissal.
        assertFalse(activity.isFinishing());
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void submitSeeksByTheStepChosenInTheMenuNeverToTheEnd() {
        VideoPlayer2Activity activity = start(stream("test")).get();
        // The submit control is found by its label; the default step is +5, and its menu item
        // starts checked.
        Button submit = button(activity.videoPlayer, "+5 s");
        assertTrue(menu(activity).findItem(R.id.action_forward_5sec).isChecked());
        String[] steps = {"+5", "-5", "+30", "-30"};
        int[] labels = {R.string.action_forward_5sec, R.string.action_rewind_5sec, R.string.action_forward_30sec, R.string.action_rewind_30sec};
        int[] seeks = {5000, -5000, 30000, -30000};
        // Each round stores the step as a string such as -30, checks only that item and relabels
        // the button. It then seeks to 40000 and moves by the step, for example 40000 - 30000 =
        // 10000.
        for (int i = 0; i < STEP_ITEMS.length; i++) {
            select(activity, STEP_ITEMS[i]);
            assertEquals(steps[i], prefs.getString("settings_custom_action", null));
            assertTrue(menu(activity).findItem(STEP_ITEMS[i]).isChecked());
            assertEquals(app.getString(labels[i]), submit.getText().toString());
            seek(activity, 40000);
            submit.performClick();
            assertPosition(40000 + seeks[i], activity);
        }

        // From 90000, a 30 s forward step would land exactly on the 120000 end, so the position
        // stays at 90000. From 85000 it lands at 115000, and the seek happens.
        select(activity, R.id.action_forward_30sec);
        seek(activity, DURATION - 30000);
        submit.performClick();
        assertPosition(DURATION - 30000, activity);
        seek(activity, DURATION - 35000);
        submit.performClick();
        assertPosition(DURATION - 5000, activity);
    }

    @Test
    public void unknownStoredStepChecksNoneAndRewinds30s() {
        // +10 matches no step item, so none is checked and the button keeps its +5 s label, yet a
        // click goes back 30 s, from 40000 to 10000.
        prefs.edit().putString("settings_custom_action", "+10").commit();
        VideoPlayer2Activity activity = start(stream("test")).get();
        for (int id : STEP_ITEMS) {
            assertFalse(menu(activity).findItem(id).isChecked());
        }
        seek(activity, 40000);
        button(activity.videoPlayer, "+5 s").performClick();
        assertPosition(10000, activity);
    }

    @Test
    public void speedIsStoredCheckedAndAppliedNowAndOnEveryStart() {
        // Speed is stored as a percent string, so 175 gives a playback speed of 1.75.
        prefs.edit().putString("settings_video_speed", "175").commit();
        VideoPlayer2Activity activity = start(file()).get();
        assertTrue(menu(activity).findItem(R.id.action_speed).isVisible());
        assertTrue(menu(activity).findItem(R.id.action_speed175).isChecked());
        assertEquals(1.75f, MediaHost.last.speed, 0);

        select(activity, R.id.action_speed150);
        assertEquals("150", prefs.getString("settings_video_speed", null));
        assertTrue(menu(activity).findItem(R.id.action_speed150).isChecked());
        assertEquals(1.5f, MediaHost.last.speed, 0);

        // After the recorded speed is reset to 1, starting again brings back 1.5, so the chosen
        // speed is set on each start and not only when picked.
        activity.videoPlayer.pause();
        MediaHost.last.speed = 1f;
        activity.videoPlayer.start();
        assertEquals(1.5f, MediaHost.last.speed, 0);
    }

    @Test
    public void startFiveSecondsInAndHideOnPlayAreStoredCheckedAndReadAtStart() {
        // By default the start-5-seconds-in option is off and hide-on-play is on, so once playback
        // starts both the action bar and the controls are hidden.
        VideoPlayer2Activity activity = start(stream("test")).get();
        assertFalse(menu(activity).findItem(R.id.action_plus_5).isChecked());
        assertTrue(menu(activity).findItem(R.id.action_hide_play).isChecked());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertFalse(activity.videoPlayer.isControlsShown());
        select(activity, R.id.action_plus_5);
        select(activity, R.id.action_hide_play);
        assertTrue(menu(activity).findItem(R.id.action_plus_5).isChecked());
        assertFalse(menu(activity).findItem(R.id.action_hide_play).isChecked());
        assertTrue(prefs.getBoolean("settings_player_plus_5", false));
        assertFalse(prefs.getBoolean("settings_player_hide_play", true));

        // A fresh screen reads the flipped settings: playback begins at 5000, and the action bar
        // and controls stay shown.
        activity = start(stream("test")).get();
        assertPosition(5000, activity);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(activity.videoPlayer.isControlsShown());
        assertTrue(menu(activity).findItem(R.id.action_plus_5).isChecked());
        assertFalse(menu(activity).findItem(R.id.action_hide_play).isChecked());
    }

    @Test
    public void rotationCyclesUnlockedPortraitLandscapeAndIsAppliedAtStart() {
        VideoPlayer2Activity activity = start(file()).get();
        int[] items = {R.id.action_unlock_rotation, R.id.action_lock_portrait_rotation, R.id.action_lock_landscape_rotation};
        int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED};
        // Only the item for the current state is visible, and picking it moves to the next state:
        // unspecified to portrait, portrait to landscape, and landscape back to unspecified. The
        // 99 default makes a missing stored value fail the check.
        for (int i = 0; i < items.length; i++) {
            for (int item : items) assertEquals(item == items[i], menu(activity).findItem(item).isVisible());
            select(activity, items[i]);
            assertEquals(orientations[i], prefs.getInt("setting_rotation", 99));
            assertEquals(orientations[i], activity.getRequestedOrientation());
        }
        // A stored landscape value is applied when the screen starts.
        prefs.edit().putInt("setting_rotation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE).commit();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, start(file()).get().getRequestedOrientation());
    }

    @Test
    public void rotationOutOfRangeIsResetToUnlocked() {
        // Reverse portrait is not one of the three cycled values, so it is replaced by
        // unspecified, stored as -1, with the unlock item shown.
        prefs.edit().putInt("setting_rotation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT).commit();
        VideoPlayer2Activity activity = start(file()).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(menu(activity).findItem(R.id.action_unlock_rotation).isVisible());
        assertEquals(-1, prefs.getInt("setting_rotation", 99));
    }

    @Test
    public void brightnessIsAppliedLiveSavedOnCloseAndAppliedAtStart() {
        VideoPlayer2Activity activity = start(file()).get();
        select(activity, R.id.action_brightness);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox system = dialog.findViewById(R.id.checkBoxDefault);
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        TextView text = dialog.findViewById(R.id.textViewProgress);
        // The system-brightness box starts checked, the bar starts disabled and the label reads 50
        // %.
        assertTrue(system.isChecked());
        assertFalse(seekBar.isEnabled());
        assertEquals("50 %", text.getText().toString());

        system.setChecked(false);
        assertTrue(seekBar.isEnabled());
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        // Progress 35 plus the listener's offset of 25 gives 60 %, which is applied to the window
        // as 0.6 at once.
        seekBar.setProgress(35);
        assertEquals("60 %", text.getText().toString());
        assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        // Only closing the dialog writes the two settings; a new screen then starts with a
        // brightness of 0.6.
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        assertFalse(prefs.getBoolean("setting_use_default_brightness", true));
        assertEquals(60, prefs.getInt("setting_custom_brightness", 0));
        assertEquals(0.6f, start(file()).get().getWindow().getAttributes().screenBrightness, 0.001);

        // The box still acts on the window after the dialog is gone: checking it sets -1, the
        // window's value for following the system brightness.
        system.setChecked(true);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void colourFilterPreviewsLiveSavesOnCloseAndPaintsTheOverlay() {
        VideoPlayer2Activity activity = start(file()).get();
        select(activity, R.id.action_blue_light);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SwitchCompat enable = dialog.findViewById(R.id.enableBlueFilterSwitch);
        DiscreteSeekBar red = dialog.findViewById(R.id.seekBarRed);
        DiscreteSeekBar alpha = dialog.findViewById(R.id.seekBarAlpha);
        View preview = dialog.findViewById(R.id.previewView);
        // The filter is off by default: red sits at 0xF0 and alpha at 0x99, the bars are disabled,
        // and the preview is fully transparent.
        assertFalse(enable.isChecked());
        assertFalse(red.isEnabled());
        assertEquals(0xF0, red.getProgress());
        assertEquals(0x99, alpha.getProgress());
        assertEquals(0, ((ColorDrawable) preview.getBackground()).getColor());

        enable.setChecked(true);
        assertTrue(red.isEnabled());
        // Enabling the filter shows the colour built from the bars, with alpha 0x99 in the top
        // byte and red 0xF0 in the next.
        assertEquals(0x99F0F000, ((ColorDrawable) preview.getBackground()).getColor());
        // Red 0x10 is 16 and is shown as 16 %, so the label carries the raw bar value; only the
        // red byte of the colour changes.
        red.setProgress(0x10);
        assertEquals("16 %", ((TextView) dialog.findViewById(R.id.textViewRedProgress)).getText().toString());
        assertEquals(0x9910F000, ((ColorDrawable) preview.getBackground()).getColor());
        // Closing saves the flag and the colour, which then paints the blueFilterLayout overlay of
        // this screen and of the next one started.
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        assertTrue(prefs.getBoolean("setting_enable_bluefilter", false));
        assertEquals(0x9910F000, prefs.getInt("setting_custom_bluefilter", 0));
        assertEquals(0x9910F000, ((ColorDrawable) activity.findViewById(R.id.blueFilterLayout).getBackground()).getColor());
        assertEquals(0x9910F000, ((ColorDrawable) start(file()).get().findViewById(R.id.blueFilterLayout).getBackground()).getColor());
    }

    @Test
    public void copyLinkPutsTheSourceOnTheClipboard() {
        VideoPlayer2Activity activity = start(file()).get();
        // For a local file, the copied text is the path exactly as given in the intent, and a
        // toast confirms the copy.
        select(activity, R.id.action_copy_link);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals(FILE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.label_copied_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureInPictureHidesTheControlsKeepsPlayingWhilePausedAndStopsOnStop() {
        // Once the picture-in-picture feature is declared, the menu item is shown.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ActivityController<VideoPlayer2Activity> controller = start(file());
        VideoPlayer2Activity activity = controller.get();
        assertTrue(menu(activity).findItem(R.id.action_picture_in_picture).isVisible());
        activity.videoPlayer.showControls();
        select(activity, R.id.action_picture_in_picture);
        assertTrue(activity.isInPictureInPictureMode());
        // The mode-change callback is invoked directly here, and it is expected to hide the
        // controls.
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        assertFalse(activity.videoPlayer.isControlsShown());

        // While in picture-in-picture, pausing the screen keeps playback going; stopping it halts
        // playback and leaves the player unprepared.
        controller.pause();
        assertTrue(activity.videoPlayer.isPlaying());
        controller.stop();
        assertFalse(activity.videoPlayer.isPlaying());
        assertFalse(activity.videoPlayer.isPrepared());
    }

    @Test
    public void mediaKeysToggleRestartAndShowTheControlsWithTheActionBar() {
        VideoPlayer2Activity activity = start(file()).get();
        // Play/pause toggles playback; rewind from 30000 restarts at 0 and plays; two further
        // toggles bring it back to playing.
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(activity.videoPlayer.isPlaying());
        seek(activity, 30000);
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_REWIND, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertTrue(activity.videoPlayer.isPlaying());
        assertPosition(0, activity);
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(activity.videoPlayer.isPlaying());

        // DPAD_CENTER and ENTER each toggle the controls and the action bar together, so the first
        // shows them and the second hides them.
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(activity.videoPlayer.isControlsShown());
        assertTrue(activity.getSupportActionBar().isShowing());
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertFalse(activity.videoPlayer.isControlsShown());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void longPressTogglesPlaybackAndTapTogglesTheControlsWithTheActionBar() throws InterruptedException {
        VideoPlayer2Activity activity = start(file()).get();
        FrameLayout surface = videoSurface(activity);
        // A 600 ms hold toggles playback and leaves the controls hidden, while 0 ms taps toggle
        // the controls and the action bar.
        touch(surface, 600);
        assertFalse(activity.videoPlayer.isPlaying());
        touch(surface, 600);
        assertTrue(activity.videoPlayer.isPlaying());
        assertFalse(activity.videoPlayer.isControlsShown());

        touch(surface, 0);
        assertTrue(activity.videoPlayer.isControlsShown());
        assertTrue(activity.getSupportActionBar().isShowing());
        touch(surface, 0);
        assertFalse(activity.videoPlayer.isControlsShown());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void backStopsPlaybackAndLeaves() {
        VideoPlayer2Activity activity = start(file()).get();
        // Back stops playback before the screen finishes.
        activity.onBackPressed();
        assertFalse(activity.videoPlayer.isPlaying());
        assertTrue(activity.isFinishing());
    }
}
