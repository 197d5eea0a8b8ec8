/* Stand-in for the agent's TraceContext. */
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import valvadex.lang.step.MessageStep;
import valvadex.lang.value.TextValue;

public class TraceContext {
	public final String name;
	public final long start_time = System.currentTimeMillis();
	public final List<MessageStep> profile = new ArrayList<>();
	public final Map<String, TextValue> extra = new LinkedHashMap<>();
	public Throwable error;
	public long mtid;
	public boolean mtid_build_checked;
	public long mcaller_txid;
	public long mcaller_stepId;
	public String mcaller_traceparent_spanId;
	public String mcallerTraceparentValue;
	public String mcaller_poid;
	public String mcaller_spec;
	public String custid;

	public TraceContext(String name) {
		this.name = name;
	}

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - start_time);
	}

	public void setExtraField(String key, TextValue value) {
		extra.put(key, value);
	}

	public void setCallerPOID(String poid) {
		mcaller_poid = poid;
	}

	public void setTransferSPEC_URL1(String spec) {
		mcaller_spec = spec;
	}

	// "mtid,caller txid,caller step id"; a malformed one is left out
	public void setTransferMTID_CALLERTX(String value) {
		try {
			String[] parts = value.split(",");
			long id = Long.parseLong(parts[0].trim());
			long txid = Long.parseLong(parts[1].trim());
			mcaller_stepId = Long.parseLong(parts[2].trim());
			mcaller_txid = txid;
			if (id != 0) {
				mtid = id;
				mtid_build_checked = true;
			}
		} catch (RuntimeException e) {
		}
	}

	public void customTrace(String id) {
		custid = id;
		mtid = UUID.nameUUIDFromBytes(id.getBytes()).getLeastSignificantBits();
		if (mtid == 0) {
			mtid = 1;
		}
		mtid_build_checked = true;
	}
}
