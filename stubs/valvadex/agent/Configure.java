/* Stand-in for the agent's Configure: reads the file named by -Dvalvadex.config (default valvadex.conf)
 * and re-reads it when it changes. */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

public class Configure {
	private static final Configure instance = new Configure();
	private final File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
	private volatile Properties props;
	private long lastModified;

	private Configure() {
		reload();
		Thread watcher = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(500);
					if (file.lastModified() != lastModified) {
						reload();
						ConfObserver.run();
					}
				}
			} catch (InterruptedException e) {
			}
		}, "valvadex-conf");
		watcher.setDaemon(true);
		watcher.start();
	}

	public static Configure getInstance() {
		return instance;
	}

	private void reload() {
		lastModified = file.lastModified();
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (Exception e) {
		}
		props = p;
	}

	public String getValue(String key, String def) {
		return props.getProperty(key, def).trim();
	}

	public boolean getBoolean(String key, boolean def) {
		return Boolean.parseBoolean(getValue(key, String.valueOf(def)));
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(getValue(key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
