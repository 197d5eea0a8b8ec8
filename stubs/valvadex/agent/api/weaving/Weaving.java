/* Stand-in for the agent's Weaving. */
package valvadex.agent.api.weaving;

public @interface Weaving {
}
