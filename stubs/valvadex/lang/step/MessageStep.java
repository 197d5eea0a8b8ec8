/* Stand-in for the agent's MessageStep. */
package valvadex.lang.step;

public class MessageStep {
	public int hash;
	public int start_time;
	public String desc;
}
