package unnamed;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.melvono.adm.bean.gson.Anime;

/**
 * One server that the app knows: its base URL and the User-Agent it is asked with.
 */
public class ServerManager {

	private final String baseUrl;
	private final String userAgent;

	ServerManager(String baseUrl, String userAgent) {
		this.baseUrl = baseUrl;
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Asks the server for the series' info (BASE/anime/SERIE, a JSON object) and returns the cover
	 * URL it gives, or null when it gives none or cannot be asked.
	 */
	public String getCoverIndirectUrl(String serie) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) Utils.getURLConnection(new URL(baseUrl + "anime/" + URLEncoder.encode(serie, "UTF-8")));
			connection.setRequestProperty("User-Agent", userAgent);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				Anime anime = new Gson().fromJson(reader, Anime.class);
				return anime == null ? null : anime.getCoverImage();
			}
		} catch (IOException | JsonParseException e) {
			Log.e("AnimeDLR", Utils.nvl(e.getMessage()), e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
