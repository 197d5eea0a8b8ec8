/* Stand-in for the agent's ConfTrace. */
package valvadex.agent.conf;

import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfTrace {
	public static boolean trace_kafka_group_id_enabled;
	public static String trace_kafka_name_consumer;
	public static KeySet trace_http_header_ignore_keys;

	static {
		config();
		ConfObserver.add("ConfTrace", ConfTrace::config);
	}

	static void config() {
		Configure conf = Configure.getInstance();
		trace_kafka_group_id_enabled = conf.getBoolean("trace_kafka_group_id_enabled", true);
		trace_kafka_name_consumer = conf.getValue("trace_kafka_name_consumer", "kafka-consumer");
		KeySet keys = new KeySet();
		for (String key : conf.getValue("trace_http_header_ignore_keys", "").split(",")) {
			keys.add(key.trim());
		}
		trace_http_header_ignore_keys = keys;
	}

	public static class KeySet extends HashSet<String> {
		public boolean hasKey(String key) {
			return contains(key);
		}
	}
}
