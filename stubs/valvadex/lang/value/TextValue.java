/* Stand-in for the agent's TextValue. */
package valvadex.lang.value;

public class TextValue {
	public final String value;

	public TextValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
