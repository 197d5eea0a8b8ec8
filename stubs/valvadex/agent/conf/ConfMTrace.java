/* Stand-in for the agent's ConfMTrace. */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfMTrace {
	public static boolean mtrace_enabled;
	public static boolean mtrace_caller_detect_traceparent_enabled;
	public static boolean stat_mtrace_enabled;
	public static boolean mtrace_alltx_enabled;
	public static int mtrace_rate;
	public static String custom_trace_header_key;
	public static boolean _custom_trace_header_enabled;
	public static String _trace_mtrace_traceparent_key = "traceparent";
	public static String _trace_mtrace_poid_key = "x-valvadex-poid";
	public static String _trace_mtrace_caller_key = "x-valvadex-caller";
	public static String _trace_mtrace_spec_key1 = "x-valvadex-spec";

	static {
		config();
		ConfObserver.add("ConfMTrace", ConfMTrace::config);
	}

	static void config() {
		Configure conf = Configure.getInstance();
		mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
		mtrace_caller_detect_traceparent_enabled = conf.getBoolean("mtrace_caller_detect_traceparent_enabled", false);
		stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
		mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
		mtrace_rate = conf.getInt("mtrace_rate", 100);
		custom_trace_header_key = conf.getValue("custom_trace_header_key", "");
		_custom_trace_header_enabled = !custom_trace_header_key.isEmpty();
	}
}
