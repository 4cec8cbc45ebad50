package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;

/**
 * The servers the app knows, read once from the data file servers.properties that ships with the
 * app (and from each other file of that name on the class path, such as the tests' own): for each
 * server, NAME.url is its base URL and NAME.user_agent the User-Agent it is asked with.
 */
public final class ServerRegistry {

	private static final String SERVERS_FILE = "servers.properties";

	private static Properties servers;

	private ServerRegistry() {
	}

	/**
	 * The server of that name, or null when the app does not know it.
	 */
	public static synchronized ServerManager getServerManager(String name) {
		if (servers == null) {
			servers = new Properties();
			try {
				for (URL file : Collections.list(ServerRegistry.class.getClassLoader().getResources(SERVERS_FILE))) {
					try (InputStream in = file.openStream()) {
						servers.load(in);
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + SERVERS_FILE, e);
			}
		}
		String baseUrl = servers.getProperty(name + ".url");
		if (baseUrl == null) {
			return null;
		}
		return new ServerManager(baseUrl, servers.getProperty(name + ".user_agent", Utils.DEFAULT_USER_AGENT));
	}
}
