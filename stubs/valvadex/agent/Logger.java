/* Stand-in for the agent's Logger: prints to standard error. */
package valvadex.agent;

public class Logger {
	public static void println(String id, int level, String message, Throwable... t) {
		System.err.println("[" + id + "] " + message + (t.length == 0 ? "" : ": " + t[0]));
	}
}
