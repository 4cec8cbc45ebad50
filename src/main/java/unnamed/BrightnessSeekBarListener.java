package unnamed;

import android.widget.SeekBar;
import android.widget.TextView;

import net.melvono.adm.activity.VideoPlayer2Activity;

/**
 * The brightness slider of the player screen: progress p stands for p+25 %, shown in the text view
 * and applied to the window at once.
 */
public class BrightnessSeekBarListener implements SeekBar.OnSeekBarChangeListener {

	private final VideoPlayer2Activity activity;
	private final TextView textViewProgress;

	public BrightnessSeekBarListener(VideoPlayer2Activity activity, TextView textViewProgress) {
		this.activity = activity;
		this.textViewProgress = textViewProgress;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int brightness = progress + 25;
		textViewProgress.setText(brightness + " %");
		VideoPlayer2Activity.setBrightness(activity, brightness / 100f);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
