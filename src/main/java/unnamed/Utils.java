package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Small helpers shared by the app's screens and services.
 */
public final class Utils {

	/** The User-Agent sent where no server names its own. */
	public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	private Utils() {
	}

	public static String getUserAgent(ServerManager server) {
		return server == null ? DEFAULT_USER_AGENT : server.getUserAgent();
	}

	public static void showMessage(Activity activity, int resId) {
		Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens a connection that sends the app's User-Agent and gives up after the app's timeouts.
	 */
	public static URLConnection getURLConnection(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		connection.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		return connection;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The cover cache file of a series of a server, in the app's cache folder, which is made here.
	 */
	public static File getSeriesCoverCachePath(Context context, String server, String serie) {
		File folder = new File(context.getCacheDir(), "covers");
		folder.mkdirs();
		return new File(folder, server + "_" + serie);
	}

	public static String nvl(String value) {
		return value == null ? "" : value;
	}
}
