/* Stand-in for the agent's OriginMethod: runs the original body that the host hands in. */
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static Runnable body;

	public static void call() {
		if (body != null) {
			body.run();
		}
	}
}
