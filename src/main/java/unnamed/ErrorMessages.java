package unnamed;

import android.util.Log;

/**
 * Records errors for the log.
 */
public final class ErrorMessages {

	private static final String TAG = "AnimeDLR";

	private ErrorMessages() {
	}

	/**
	 * Appends the prefix, the error's text and its stack trace to the builder, and logs them.
	 */
	public static void append(Throwable error, StringBuilder builder, String prefix) {
		builder.append(prefix).append(error).append('\n').append(Log.getStackTraceString(error));
		Log.e(TAG, builder.toString());
	}
}
