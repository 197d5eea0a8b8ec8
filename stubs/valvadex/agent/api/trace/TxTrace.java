/* Stand-in for the agent's TxTrace: prints each transaction as it ends, and keeps it in last. */
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;

public class TxTrace {
	public static volatile TraceContext last;

	public static TraceContext startTx(String name) {
		return new TraceContext(name);
	}

	public static void endTx(TraceContext ctx, Throwable error) {
		if (ctx == null) {
			return;
		}
		ctx.error = error;
		StringBuilder sb = new StringBuilder("TX " + ctx.name + " " + ctx.getElapsedTime() + "ms error=" + error
				+ " mtid=" + ctx.mtid + " caller(poid,txid,step,span,trace)=" + ctx.mcaller_poid + "," + ctx.mcaller_txid
				+ "," + ctx.mcaller_stepId + "," + ctx.mcaller_traceparent_spanId + "," + ctx.mcallerTraceparentValue
				+ " spec=" + ctx.mcaller_spec + " custid=" + ctx.custid + " extra=" + ctx.extra);
		for (MessageStep step : ctx.profile) {
			sb.append("\n  " + DataTextAgent.MESSAGE.get(step.hash) + "\n    " + step.desc.trim().replace("\n", "\n    "));
		}
		System.out.println(sb);
		last = ctx;
	}
}
