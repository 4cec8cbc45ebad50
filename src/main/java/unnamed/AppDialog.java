package unnamed;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's dialogs, built with the AppCompat alert dialog so they follow the app's theme.
 */
public final class AppDialog {

	private AppDialog() {
	}

	public static class Builder extends AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}
	}
}
