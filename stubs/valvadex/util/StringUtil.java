/* Stand-in for the agent's StringUtil. */
package valvadex.util;

public class StringUtil {
	public static String limiting(String text, int max) {
		return text == null || text.length() <= max ? text : text.substring(0, max);
	}
}
