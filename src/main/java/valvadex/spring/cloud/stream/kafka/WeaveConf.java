/*
 * Holds the plugin's on/off switch and the shared error-log budget. The static block reads the
 * switch from Configure and registers an observer that re-reads it whenever configuration changes.
 */
package valvadex.spring.cloud.stream.kafka;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static String weaving_plugin_title = "weaving@spring-cloud-stream-kafka";
	public static int errorCount = 30;
	public static boolean trace_spring_cloud_stream_kafka_enabled = true;
	
	static {
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();
		trace_spring_cloud_stream_kafka_enabled = conf.getBoolean("trace_spring_cloud_stream_kafka_enabled", true);
	}
}
