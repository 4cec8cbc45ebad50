/*
 * Runs a full-screen video player activity that plays either a local file or a remote stream with
 * custom request headers, and stores each file's playback position between sessions. onCreate
 * builds the player, wires its callbacks and touch handling, and applies the saved brightness,
 * orientation and colour-overlay preferences. onPostCreate then picks the source from the intent
 * extras, so a position restored from the database overrides the 5-second start that onCreate may
 * set. Menu items write the default shared preferences and apply the change at once, and
 * onCreateOptionsMenu reads the same keys back to set check marks and visibility. Lifecycle
 * callbacks keep playback running in picture-in-picture mode and save the position when the
 * activity stops.
 */
package net.melvono.adm.activity;

import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.melvono.adm.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import unnamed.AppDialog;
import unnamed.BaseActivity;
import unnamed.BrightnessSeekBarListener;
import unnamed.DbHelper;
import unnamed.ErrorMessages;
import unnamed.PlayerCallback;
import unnamed.ServerRegistry;
import unnamed.Utils;

/**
 * Preference keys are shared between onCreate, onCreateOptionsMenu, onOptionsItemSelected and the
 * player callback, so a key renamed in one place must be renamed in all of them.
 */
public class VideoPlayer2Activity extends BaseActivity {

	/**
	 * Absolute path from the VIDEO_FILE_NAME extra, used as the lookup key for the stored playback
	 * position; it stays null when a URL extra is used instead.
	 */
	public String videoFileName;
	/**
	 * Path or URL that the copy-link menu item puts on the clipboard; it remains null if the
	 * intent carried neither extra.
	 */
	public String currentSource = null;

	public EasyVideoPlayer videoPlayer;
	/**
	 * Set by onPause when the activity is still playing in picture-in-picture mode, so that onStop
	 * knows to stop the player.
	 */
	public boolean pausedInPip=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Immersive sticky mode needs API 19; older devices fall back to low-profile full screen.
		// The flags are applied again in onWindowFocusChanged because the system can clear them
		// when focus returns.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display on for the whole time the activity is visible, not only while the
		// video is playing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_videoplayer2);

		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		videoPlayer = findViewById(R.id.videoId);
		videoPlayer.setAutoFullscreen(true);
		videoPlayer.setAutoPlay(true);

		// When enabled, playback starts 5 000 ms in. For local files, onPostCreate replaces this
		// with the stored position if the database read succeeds.
		if (PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getBoolean("settings_player_plus_5",false))
			videoPlayer.setInitialPosition((5*1000));

		// The hide-on-play preference defaults to true, and the same default is used in onStarted
		// and onCreateOptionsMenu, so all three treat a missing key the same way.
		if (PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getBoolean("settings_player_hide_play",true)) {
			getSupportActionBar().hide();
			videoPlayer.setHideControlsOnPlay(true);
		}
		else
			videoPlayer.setHideControlsOnPlay(false);

		videoPlayer.setCallback(new PlayerCallback() {
			@Override
			public void onDialogDismissed(DialogInterface dialog) {
				VideoPlayer2Activity.this.finish();
			}

			@Override
			public void onPreparing(EasyVideoPlayer player) {
			}

			@Override
			public void onSubmit(EasyVideoPlayer player,Uri source) {
				// Seeking is attempted only once the player is prepared. The step comes from
				// settings_custom_action, and any value other than +5, -5 or +30 falls through to
				// a 30-second rewind.
				if (player != null && player.isPrepared()) {
					String custom_action = PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getString("settings_custom_action","+5");
					int duration = player.getDuration();
					int seek = 0;
					if (custom_action.equals("+5")) //seek +5 sec
						seek = 5*1000;
					else if (custom_action.equals("-5")) //seek -5 sec
						seek = -5*1000;
					else if (custom_action.equals("+30")) //seek +30 sec
						seek = 30*1000;
					else //seek -30 sec
						seek = -30*1000;
					int pos = player.getCurrentPosition();
					int newPos = pos+seek;
					// The seek is skipped when the target would reach or pass the end. Example: at
					// 50 000 ms in a 60 000 ms video, +30 gives 80 000, so nothing happens; +5
					// gives 55 000, which is applied.
					if (newPos < duration)
						player.seekTo(newPos);
				}
			}

			@Override
			public void onRetry(EasyVideoPlayer player,Uri source) {

			}

			@Override
			public void onStopped(EasyVideoPlayer player) {

			}

			@Override
			public void onPrepared(EasyVideoPlayer player) {

			}

			@Override
			public void onPaused(EasyVideoPlayer player) {
			}

			@Override
			public void onStarted(EasyVideoPlayer player) {
				// The LONG_PRESS_START tag marks a start triggered by the long-press handler
				// below. In that case the action-bar call is skipped, and the tag is cleared right
				// after so the next start behaves normally.
				if (player.getTag(R.id.LONG_PRESS_START) == null && !VideoPlayer2Activity.this.isFinishing() && VideoPlayer2Activity.this.getSupportActionBar() != null && PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getBoolean("settings_player_hide_play",true))
					getSupportActionBar().hide();
				player.setTag(R.id.LONG_PRESS_START, null);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// The stored speed is a percentage string, so "125" becomes 1.25f. This runs
					// on every start, so a speed chosen in the menu also survives a pause and
					// resume.
					player.setSpeed(Float.valueOf(PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getString("settings_video_speed","100")) / 100);
                }

			}

			@Override
			public void onBuffering(int progress) {

			}

			@Override
			public void onCompletion(EasyVideoPlayer player) {

			}
		});
		videoPlayer.setSubmitTextRes(R.string.action_forward_5sec);
		// The submit label set here is only the initial value; onCreateOptionsMenu replaces it
		// with the label for the stored seek action.
		videoPlayer.setRightAction(EasyVideoPlayer.RIGHT_ACTION_SUBMIT);

		// A touch listener is attached to every direct FrameLayout child of the player view, so
		// long presses on the video surface are caught before the player handles them.
		for(int i = 0; i < videoPlayer.getChildCount(); i++) {
			if (videoPlayer.getChildAt(i) instanceof FrameLayout) {
				videoPlayer.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
					public long downTime = 0;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							downTime = System.currentTimeMillis();
						if (event.getAction() == MotionEvent.ACTION_UP) {
							// A press held longer than 500 ms toggles playback and consumes the
							// event. A shorter tap returns false, so the player still handles it,
							// and the action-bar call is chosen from whether the controls are
							// shown at the moment of release.
							if (System.currentTimeMillis()-downTime > 500) {
								if (videoPlayer.isPlaying())
									videoPlayer.pause();
								else {
									// The tag is set before start() so that onStarted can tell
									// this start came from a long press.
									videoPlayer.setTag(R.id.LONG_PRESS_START, true);
									videoPlayer.start();
								}
								return true;
							} else if (!VideoPlayer2Activity.this.isFinishing() && VideoPlayer2Activity.this.getSupportActionBar() != null) {
								if (videoPlayer.isControlsShown())
									VideoPlayer2Activity.this.getSupportActionBar().hide();
								else
									VideoPlayer2Activity.this.getSupportActionBar().show();
							}
						}
						return false;
					}
				});
			}
		}

		//Apply screen brightness if not default
		if(!PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getBoolean("setting_use_default_brightness",true)) {
			// The stored brightness is a percentage from 25 to 100, and the window expects a
			// fraction. For example, 60 becomes 0.6f.
			setScreenBrightness( ((float)PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getInt("setting_custom_brightness",50)) /100 );
		}

		//Apply orientation setting
		int default_rotation=PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getInt("setting_rotation",ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// Only unspecified, portrait and landscape are accepted; any other stored value is treated
		// as unspecified.
		if (default_rotation!= ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && default_rotation!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && default_rotation!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			default_rotation= ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

		setRequestedOrientation(default_rotation);

		//Apply blue filter
		if(PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getBoolean("setting_enable_bluefilter",false)) {
			// The overlay colour is a packed ARGB int stored as a whole. It is painted on
			// blueFilterLayout only while the enable flag is set; otherwise the layout's own
			// background is left unchanged.
			int colorBlue=PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getInt("setting_custom_bluefilter",0x99F0F000);
			View v=findViewById(R.id.blueFilterLayout);
			v.setBackgroundColor(colorBlue);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		getMenuInflater().inflate(R.menu.activity_video_player, menu);
		MenuItem menuItemUnlock = menu.findItem(R.id.action_unlock_rotation);
		MenuItem menuItemPortraitLock = menu.findItem(R.id.action_lock_portrait_rotation);
		MenuItem menuItemLandscapeLock = menu.findItem(R.id.action_lock_landscape_rotation);
		MenuItem menuItemPlus5 = menu.findItem(R.id.action_plus_5);
		// Check states are read from preferences every time the menu is built, so they always
		// reflect what onOptionsItemSelected last committed.
		menuItemPlus5.setChecked(PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getBoolean("settings_player_plus_5",false));

		boolean hidePlay = PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getBoolean("settings_player_hide_play",true);
		menu.findItem(R.id.action_hide_play).setChecked(hidePlay);

		// Only one of the three rotation items is visible at a time, and it shows the current
		// state. Selecting it moves to the next state in the cycle unlocked, portrait, landscape,
		// unlocked.
		if (PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getInt("setting_rotation",ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)== ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			menuItemUnlock.setVisible(true);
			menuItemPortraitLock.setVisible(false);
			menuItemLandscapeLock.setVisible(false);
		}
		else if (PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getInt("setting_rotation",ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)== ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			menuItemUnlock.setVisible(false);
			menuItemPortraitLock.setVisible(true);
			menuItemLandscapeLock.setVisible(false);
		}
        else if (PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getInt("setting_rotation",ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            menuItemUnlock.setVisible(false);
            menuItemPortraitLock.setVisible(false);
            menuItemLandscapeLock.setVisible(true);
        }
		else { //not a sensible value: Reset to unlocked
			menuItemUnlock.setVisible(true);
			menuItemPortraitLock.setVisible(false);
			menuItemLandscapeLock.setVisible(false);
			// An out-of-range rotation value is written back as unspecified here, so the next menu
			// build takes the unlocked branch directly.
			PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putInt("setting_rotation",ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED).commit();
		}

		String custom_action = PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getString("settings_custom_action","+5");
		// An unknown action string checks no radio item and keeps the submit label from onCreate,
		// while onSubmit would treat that same value as a 30-second rewind.
		switch (custom_action) {
			case "+5": //seek +5 sec
				menu.findItem(R.id.action_forward_5sec).setChecked(true);
				videoPlayer.setSubmitTextRes(R.string.action_forward_5sec);
				break;
			case "-5": //seek -5 sec
				menu.findItem(R.id.action_rewind_5sec).setChecked(true);
				videoPlayer.setSubmitTextRes(R.string.action_rewind_5sec);
				break;
			case "+30": //seek +30 sec
				menu.findItem(R.id.action_forward_30sec).setChecked(true);
				videoPlayer.setSubmitTextRes(R.string.action_forward_30sec);
				break;
			case "-30": //seek -30 sec
				menu.findItem(R.id.action_rewind_30sec).setChecked(true);
				videoPlayer.setSubmitTextRes(R.string.action_rewind_30sec);
				break;
		}
		// The speed submenu is shown only from API 23 onward, the same level that onStarted
		// requires before it calls setSpeed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			menu.findItem(R.id.action_speed).setVisible(true);
			switch (PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getString("settings_video_speed","100")) {
				case "100":
					menu.findItem(R.id.action_speed100).setChecked(true);
					break;
				case "125":
					menu.findItem(R.id.action_speed125).setChecked(true);
					break;
				case "150":
					menu.findItem(R.id.action_speed150).setChecked(true);
					break;
				case "175":
					menu.findItem(R.id.action_speed175).setChecked(true);
					break;
				case "200":
					menu.findItem(R.id.action_speed200).setChecked(true);
					break;
			}
		}

		// The picture-in-picture item is shown only when the OS level and the device feature both
		// allow it; the handler checks both again before entering the mode.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
			menu.findItem(R.id.action_picture_in_picture).setVisible(true);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.action_picture_in_picture:
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
					// Enters the mode with default parameters. Controls are then hidden in
					// onPictureInPictureModeChanged, and playback is kept alive by onPause.
					enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
				}
				return true;
			case R.id.action_plus_5:
				// Toggle items flip their own check state and persist it. The 5-second start takes
				// effect only on the next onCreate, because the initial position has already been
				// set.
				boolean checked = !item.isChecked();
				PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putBoolean("settings_player_plus_5",checked).commit();
				item.setChecked(checked);
				return true;
			case R.id.action_hide_play:
				boolean hide = !item.isChecked();
				PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putBoolean("settings_player_hide_play",hide).commit();
				item.setChecked(hide);
				return true;
			case R.id.action_rewind_5sec:
				PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putString("settings_custom_action","-5").commit();
				// Seek-action and speed items belong to checkable groups, so checking one item
				// unchecks the others in its group. Each handler also updates the player
				// immediately, so no restart is needed.
				item.setChecked(true);
				videoPlayer.setSubmitTextRes(R.string.action_rewind_5sec);
				return true;
			case R.id.action_rewind_30sec:
				PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putString("settings_custom_action","-30").commit();
				item.setChecked(true);
				videoPlayer.setSubmitTextRes(R.string.action_rewind_30sec);
				return true;
			case R.id.action_forward_5sec:
				PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putString("settings_custom_action","+5").commit();
				item.setChecked(true);
				videoPlayer.setSubmitTextRes(R.string.action_forward_5sec);
				return true;
			case R.id.action_forward_30sec:
				PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putString("settings_custom_action","+30").commit();
				item.setChecked(true);
				videoPlayer.setSubmitTextRes(R.string.action_forward_30sec);
				return true;
			case R.id.action_speed100:
				PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putString("settings_video_speed","100").commit();
				item.setChecked(true);
				videoPlayer.setSpeed(1.0f);
				return true;
			case R.id.action_speed125:
				PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putString("settings_video_speed","125").commit();
				item.setChecked(true);
				videoPlayer.setSpeed(1.25f);
				return true;
			case R.id.action_speed150:
				PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putString("settings_video_speed","150").commit();
				item.setChecked(true);
				videoPlayer.setSpeed(1.5f);
				return true;
			case R.id.action_speed175:
				PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putString("settings_video_speed","175").commit();
				item.setChecked(true);
				videoPlayer.setSpeed(1.75f);
				return true;
			case R.id.action_speed200:
				PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putString("settings_video_speed","200").commit();
				item.setChecked(true);
				videoPlayer.setSpeed(2.0f);
				return true;
			case R.id.action_blue_light:
				// Builds the colour-overlay dialog. The four sliders edit the alpha, red, green
				// and blue channels, and the preview view shows the packed colour while the switch
				// is on.
				final View dialogView = getLayoutInflater().inflate(R.layout.dialog_bluelight, null, false);
				DiscreteSeekBar seekBarRed = dialogView.findViewById(R.id.seekBarRed);
				DiscreteSeekBar seekBarGreen = dialogView.findViewById(R.id.seekBarGreen);
				DiscreteSeekBar seekBarBlue = dialogView.findViewById(R.id.seekBarBlue);
				DiscreteSeekBar seekBarAlpha = dialogView.findViewById(R.id.seekBarAlpha);
				TextView textViewRed = dialogView.findViewById(R.id.textViewRedProgress);
				TextView textViewGreen = dialogView.findViewById(R.id.textViewGreenProgress);
				TextView textViewBlue = dialogView.findViewById(R.id.textViewBlueProgress);
				TextView textViewAlpha = dialogView.findViewById(R.id.textViewAlphaProgress);
				View viewPreview = dialogView.findViewById(R.id.previewView);
				SwitchCompat switchBlueFilter = dialogView.findViewById(R.id.enableBlueFilterSwitch);

				int applied_color=PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getInt("setting_custom_bluefilter",0x99F0F000);
				boolean bluefilterEnabled = PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getBoolean("setting_enable_bluefilter",false);

				switchBlueFilter.setChecked(bluefilterEnabled);
				seekBarRed.setEnabled(bluefilterEnabled);
				seekBarGreen.setEnabled(bluefilterEnabled);
				seekBarBlue.setEnabled(bluefilterEnabled);
				seekBarAlpha.setEnabled(bluefilterEnabled);

				// Switching the overlay on or off enables or disables all four sliders and
				// repaints the preview, which turns transparent when the switch is off.
				switchBlueFilter.setOnCheckedChangeListener((buttonView, isChecked) -> onBlueFilterChecked(seekBarRed, seekBarGreen, seekBarBlue, seekBarAlpha, switchBlueFilter, viewPreview, buttonView, isChecked));

				seekBarRed.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
					@Override
					public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
						// Each slider updates its own label with the raw progress value and then
						// repacks all four current values into the preview colour.
						textViewRed.setText(value+" %");
						applyBlueFilter(VideoPlayer2Activity.this,switchBlueFilter.isChecked(),seekBarRed.getProgress(),seekBarGreen.getProgress(),seekBarBlue.getProgress(),seekBarAlpha.getProgress(),viewPreview);
					}

					@Override
					public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

					}
				});
				seekBarGreen.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
					@Override
					public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
						textViewGreen.setText(value+" %");
						applyBlueFilter(VideoPlayer2Activity.this,switchBlueFilter.isChecked(),seekBarRed.getProgress(),seekBarGreen.getProgress(),seekBarBlue.getProgress(),seekBarAlpha.getProgress(),viewPreview);
					}

					@Override
					public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

					}
				});
				seekBarBlue.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
					@Override
					public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
						textViewBlue.setText(value+" %");
						applyBlueFilter(VideoPlayer2Activity.this,switchBlueFilter.isChecked(),seekBarRed.getProgress(),seekBarGreen.getProgress(),seekBarBlue.getProgress(),seekBarAlpha.getProgress(),viewPreview);
					}

					@Override
					public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

					}
				});
				seekBarAlpha.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
					@Override
					public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
						textViewAlpha.setText(value+" %");
						applyBlueFilter(VideoPlayer2Activity.this,switchBlueFilter.isChecked(),seekBarRed.getProgress(),seekBarGreen.getProgress(),seekBarBlue.getProgress(),seekBarAlpha.getProgress(),viewPreview);
					}

					@Override
					public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

					}
				});

				// The stored colour is split into channels with masks and shifts. Example:
				// 0x80FF0000 gives alpha 128, red 255, green 0, blue 0. The alpha uses >>> so the
				// sign bit does not leave a negative value.
				setPreviewColor(bluefilterEnabled,applied_color,viewPreview);
				seekBarAlpha.setProgress((0xFF000000 & applied_color)>>>24);
				seekBarRed.setProgress((0xFF0000 & applied_color)>>16);
				seekBarGreen.setProgress((0xFF00 & applied_color)>>8);
				seekBarBlue.setProgress(0xFF & applied_color);

				new AppDialog.Builder(VideoPlayer2Activity.this)
						.setView(dialogView)
						.setOnDismissListener(dialog -> {
							// Repacks the sliders into ARGB on dismiss. Each channel must stay
							// within 0..255, because a larger value would spill into the next
							// channel.
							int color=seekBarAlpha.getProgress()<<24;
							color|= seekBarRed.getProgress()<<16;
							color|= seekBarGreen.getProgress()<<8;
							color|= seekBarBlue.getProgress();
							// The colour is saved even when the switch is off, so turning the
							// overlay on again restores the last choice. The live overlay gets 0,
							// which is fully transparent, when the switch is off.
							PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().
									putBoolean("setting_enable_bluefilter", switchBlueFilter.isChecked()).
									putInt("setting_custom_bluefilter",color).
									commit();
							//apply the new filter
							int c=0;
							if(switchBlueFilter.isChecked())
								c=color;
							View v=findViewById(R.id.blueFilterLayout);
							v.setBackgroundColor(c);
						})
						.show();
				return true;
			case R.id.action_brightness:
				boolean useSystemBrightness = PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getBoolean("setting_use_default_brightness",true);
				int default_brightness= PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).getInt("setting_custom_brightness",50);
				final View brightnessDialogView = getLayoutInflater().inflate(R.layout.dialog_brightness, null, false);
				CheckBox checkBoxSystemBrightness = brightnessDialogView.findViewById(R.id.checkBoxDefault);
				SeekBar seekBarBrightness = brightnessDialogView.findViewById(R.id.seekBar);
				TextView textViewBrightnessProgress = brightnessDialogView.findViewById(R.id.textViewProgress);
				// The slider is offset by 25 so that brightness can never go below 25 %. A stored
				// 50 becomes progress 25, and progress 75 maps back to 100.
				seekBarBrightness.setMax(75); //25..100
				if (useSystemBrightness) {
					checkBoxSystemBrightness.setChecked(true);
					seekBarBrightness.setEnabled(false);
				}
				seekBarBrightness.setProgress(default_brightness-25);
				textViewBrightnessProgress.setText(default_brightness+" %");

				//set checkbox behavior (deactivate/activate seekbar)
				checkBoxSystemBrightness.setOnCheckedChangeListener((buttonView, isChecked) -> {
						seekBarBrightness.setEnabled(!isChecked); //deactivate seekbar when checked
						//apply system brightness
						if(isChecked){
							// BRIGHTNESS_OVERRIDE_NONE hands brightness control back to the
							// system. Unchecking the box applies the slider value at once, for
							// example progress 35 gives 0.6f.
							setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
						}
						else
							setScreenBrightness( ((float)seekBarBrightness.getProgress()+25)/100 );
				});

				//set brightness seekbar listener
				seekBarBrightness.setOnSeekBarChangeListener(new BrightnessSeekBarListener(this, textViewBrightnessProgress));

				new AppDialog.Builder(VideoPlayer2Activity.this)
						.setView(brightnessDialogView)
						.setOnDismissListener(
							dialog ->
									{

										boolean systemBrightnessApplied = checkBoxSystemBrightness.isChecked(); //system brightness or custom brightness

										// Both the checkbox state and the slider value are saved
										// on dismiss. Keeping the custom value while system
										// brightness is selected means it is still there when the
										// box is later unchecked.
										int brightnessToSave = seekBarBrightness.getProgress()+25; //brightness value in percent (25..100%)

										PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().
												putBoolean("setting_use_default_brightness", systemBrightnessApplied).
												putInt("setting_custom_brightness", brightnessToSave).
												commit();
									}
						)
						.show();
				return true;
			case R.id.action_lock_portrait_rotation:
                // This is the portrait item, shown while portrait is locked, so selecting it moves
                // the cycle on to landscape.
                PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putInt("setting_rotation",ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE).commit();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				invalidateOptionsMenu();
				return true;
            case R.id.action_lock_landscape_rotation:
                // The landscape item moves the cycle back to unspecified, which
                // onCreateOptionsMenu shows as unlocked.
                PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putInt("setting_rotation",ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED).commit();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                invalidateOptionsMenu();
                return true;
			case R.id.action_unlock_rotation:
                // The unlock item, shown while rotation is free, moves the cycle on to portrait.
                // invalidateOptionsMenu rebuilds the menu so the item for the new state appears.
                PreferenceManager.getDefaultSharedPreferences(VideoPlayer2Activity.this).edit().putInt("setting_rotation",ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).commit();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				invalidateOptionsMenu();
				return true;
			case R.id.action_copy_link:
				ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Link", currentSource);
				clipboard.setPrimaryClip(clip);
				Utils.showMessage(this, R.string.label_copied_clipboard);
				return true;
			case android.R.id.home:
				//save video playback position
				savePlaybackPosition();
				videoPlayer.stop();
				finish();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onPictureInPictureModeChanged(boolean inPictureInPictureMode, Configuration newConfig) {
		// Controls are hidden when entering the small window. Nothing is restored when leaving it,
		// so they come back only through the normal show paths.
		if(inPictureInPictureMode) {
			videoPlayer.hideControls();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The flag is reset on every pause, so a stale value from an earlier picture-in-picture
		// session cannot make onStop stop a player that was paused normally.
		pausedInPip=false;

		//Do not pause while in PiP mode.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && this.isInPictureInPictureMode()) {
			pausedInPip=true;
			// In picture-in-picture mode the activity is paused but still visible, so playback is
			// kept running instead of being paused.
			videoPlayer.start();
		}
		else
			videoPlayer.pause();
	}

	@Override
	public void onStop() {
		//save video playback position
		savePlaybackPosition();

		// Once the small window is closed, onStop runs, and the video that kept playing has to be
		// stopped explicitly.
		if (pausedInPip) //stop the video that kept playing in PiP mode
			videoPlayer.stop();
		super.onStop();
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// Media keys act only when the player exists and is prepared. Every key, handled or not,
		// is still passed to super.onKeyUp.
		if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) {
			if (videoPlayer != null && videoPlayer.isPrepared()) {
				if (videoPlayer.isPlaying()) {
					videoPlayer.pause();
				} else {
					videoPlayer.start();
				}
			}
		} else if (KeyEvent.KEYCODE_MEDIA_REWIND == keyCode) {
			if (videoPlayer != null && videoPlayer.isPrepared()) {
				// Rewind restarts from the beginning rather than stepping back, and resumes
				// playback if it was paused.
				videoPlayer.seekTo(0);
				if (!videoPlayer.isPlaying()) {
					videoPlayer.start();
				}
			}
		} else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode ||
				KeyEvent.KEYCODE_ENTER == keyCode) {
			if (videoPlayer != null) {
				// D-pad centre and Enter toggle the player controls and make the matching
				// action-bar call, so that remote-control users can reach the controls.
				if (!videoPlayer.isControlsShown()) {
					videoPlayer.showControls();
					getSupportActionBar().show();
				} else {
					videoPlayer.hideControls();
					getSupportActionBar().hide();
				}
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Playback is stopped before the back navigation is dispatched; the playback position is
		// saved later, in onStop.
		videoPlayer.stop();

		backPressedDispatcher.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
				getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			} else {
				getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The source is chosen in this order: a local file path, then a stream URL; if neither is
		// present, an error dialog is shown and the activity finishes when it is dismissed.
		if (getIntent()!=null && getIntent().hasExtra("VIDEO_FILE_NAME")) {
			videoFileName = getIntent().getStringExtra("VIDEO_FILE_NAME");

			//get stored video playback position
			DbHelper mDbHelper = new DbHelper(VideoPlayer2Activity.this);
			try {
				mDbHelper.open();
				// The stored position for this path becomes the start offset. If the read throws,
				// the error is recorded and playback starts from whatever position onCreate set.
				long position = mDbHelper.getPosition(videoFileName);
				mDbHelper.close();

				videoPlayer.setInitialPosition((int) position);
			} catch (Exception e) {
				ErrorMessages.append(e, new StringBuilder(), "");
			}

			//title is file name
			setTitles(new File(videoFileName).getName(),null);

			//get and set datasource from intent
			videoPlayer.setSource(Uri.fromFile(new File(videoFileName)));
			currentSource = videoFileName;

		} else if (getIntent()!=null && getIntent().hasExtra("VIDEO_FILE_URL")) { //use custom referer for streams
			String url = getIntent().getStringExtra("VIDEO_FILE_URL");
			String server = getIntent().getStringExtra("VIDEO_FILE_SERVER");
			String referer = getIntent().getStringExtra("VIDEO_FILE_REFERER");
			// For streams, the title shows the raw URL and the subtitle shows the readable name,
			// which is set only when that extra is not null.
			setTitles(url,getIntent().getStringExtra("VIDEO_FILE_NAME_READABLE"));
			Map<String, String> header = new HashMap<>(2);
			// Referer is sent only when the intent provides one. The User-Agent is always set,
			// using the server named in VIDEO_FILE_SERVER.
			if (referer != null) header.put("Referer", referer);
			header.put("User-Agent", Utils.getUserAgent(ServerRegistry.getServerManager(server)));
			videoPlayer.setSource(Uri.parse(url), header);
			currentSource = url;
		} else {
			AppDialog.Builder dialog = new AppDialog.Builder(VideoPlayer2Activity.this);
			dialog.setMessage(getString(R.string.vp_error))
					.setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(dialog1 -> finish());
			dialog.show();
		}
	}

	/**
	 * Static entry point for outside callers such as the brightness slider listener; it forwards
	 * to setScreenBrightness.
	 */
	public static void setBrightness(VideoPlayer2Activity videoPlayer2Activity, float brightness) {
		videoPlayer2Activity.setScreenBrightness(brightness);
	}

	public final void setTitles(String title, String subtitle) {
		getSupportActionBar().setTitle(title);
		// A null subtitle leaves any existing subtitle unchanged instead of clearing it.
		if (subtitle != null)
			getSupportActionBar().setSubtitle(subtitle);
	}

	/**
	 * Takes a fraction from 0 to 1, or BRIGHTNESS_OVERRIDE_NONE. It changes only this window, not
	 * the system brightness setting.
	 */
	public final void setScreenBrightness(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}

	/**
	 * Packs the four 0..255 channels into an ARGB int and paints the view with it. Example: alpha
	 * 128, red 255, green 0, blue 0 gives 0x80FF0000. When unchecked, the view gets 0, which is
	 * fully transparent.
	 */
	public final void setBlueFilterColor(boolean checked, int red, int green, int blue, int alpha, View view) {
		int color = 0;
		if (checked) { //checked -> apply filter color
			color |= alpha << 24;
			color |= red << 16;
			color |= green << 8;
			color |= blue;
		}
		view.setBackgroundColor(color);
	}

	/**
	 * Writes the current position under videoFileName inside a transaction. endTransaction and
	 * close run in the finally block only while the helper is still open.
	 */
	public final void savePlaybackPosition() {
		//save video playback position
		DbHelper mDbHelper = new DbHelper(VideoPlayer2Activity.this);
		try {
			mDbHelper.open();

			mDbHelper.beginTransaction();

			mDbHelper.savePosition(videoFileName, videoPlayer.getCurrentPosition());
			mDbHelper.setTransactionSuccessful();
		} catch (Exception e) {
			// The position is not saved; the one stored before, if any, stays.
		}
		finally {
			if (mDbHelper.isOpen()) {
				mDbHelper.endTransaction();
				mDbHelper.close();
			}
		}
	}

	/**
	 * Shows the stored colour in the preview when active, otherwise transparent. Unlike
	 * setBlueFilterColor, it takes a colour that is already packed.
	 */
	public final void setPreviewColor(boolean active, int preview, View viewPreview) {
		int color = 0;
		if(active)
			color =preview;
		viewPreview.setBackgroundColor(color);
	}

	/**
	 * Static forwarder used by the slider listeners to repaint the preview through
	 * setBlueFilterColor.
	 */
	public static void applyBlueFilter(VideoPlayer2Activity videoPlayer2Activity, boolean checked, int red, int green, int blue, int alpha, View viewPreview) {
		videoPlayer2Activity.setBlueFilterColor(checked, red, green, blue, alpha, viewPreview);
	}

	public void onBlueFilterChecked(DiscreteSeekBar seekBarRed, DiscreteSeekBar seekBarGreen, DiscreteSeekBar seekBarBlue, DiscreteSeekBar seekBarAlpha, SwitchCompat switchBlueFilter, View viewPreview, CompoundButton buttonView, boolean isChecked) {
		seekBarRed.setEnabled(isChecked);
		seekBarGreen.setEnabled(isChecked);
		seekBarBlue.setEnabled(isChecked);
		seekBarAlpha.setEnabled(isChecked);
		// The repaint reads the switch itself rather than isChecked, so the preview matches the
		// switch's state at the time the repaint runs.
		setBlueFilterColor(switchBlueFilter.isChecked(), seekBarRed.getProgress(), seekBarGreen.getProgress(), seekBarBlue.getProgress(), seekBarAlpha.getProgress(), viewPreview);
	}

}
