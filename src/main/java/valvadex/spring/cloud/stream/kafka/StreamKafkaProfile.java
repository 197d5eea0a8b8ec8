/*
 * Turns Kafka record headers into a key-to-text map and applies it to a TraceContext. If
 * trace_kafka_header_enabled is set, the map is added to the profile as a KAFKA-HEADERS message
 * step. If mtrace is enabled, the traceparent, POID, caller, spec and custom-id headers are copied
 * into ctx fields. If no mtid was settled by the end, one is generated by createId using
 * mtrace_rate sampling.
 */
package valvadex.spring.cloud.stream.kafka;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.lang.value.TextValue;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class StreamKafkaProfile {
	
	/**
	 * This is shared across all calls. It is post-decremented with ">= 0", so the counter allows
	 * up to 31 parse-error log lines.
	 */
	static int mtraceErrorCount = 30;

	/**
	 * kafka(spring-cloud-stream-kafka) 수신 헤더를 기록합니다.
	 * 
	 * @param ctx TraceContext
	 * @param topic 토픽 이름
	 * @param hs Headers 객체
	 */
	public static void recvKafkaHeader(TraceContext ctx, String topic, Headers hs) {
		if (ctx == null) {
			return;
		}
		Configure conf = Configure.getInstance();
		// This flag is read from Configure on every call. If both it and mtrace are off, the
		// method returns before touching the headers.
		boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);
		if (!trace_kafka_header_enabled && !ConfMTrace.mtrace_enabled) {
			return;
		}
		Map<String, String> mapHeader = new HashMap<String, String>();
		if (hs != null) {
			// Values are decoded with the platform default charset, and values over 1024 bytes
			// keep only their first 1024 bytes. A null value is stored as the text "null", and for
			// duplicate keys the last header wins.
			hs.forEach(h ->{
				int len=0;
				try{
					byte[] b = h.value();
					if( b==null) {
						mapHeader.put(h.key(), "null");
					} else {
						len = b.length;
						if (len > 1024) {
							mapHeader.put(h.key(), new String(b, 0, 1024));
						} else {
							mapHeader.put(h.key(), new String(b));
						}
					}
				}catch(Exception e1){
					// len is 0 if the failure came before the length was read. Otherwise it holds
					// the real byte count, giving for example "byte[2048]".
					mapHeader.put(h.key(), new StringBuilder("byte[").append(len).append("]").toString());
				}
			});
		}
		if(trace_kafka_header_enabled) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("KAFKA-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;
			StringBuilder vb = new StringBuilder();
			// HashMap iteration order is unspecified, so line order varies. Keys in
			// trace_http_header_ignore_keys appear as "key=#" with their value hidden.
			for(String key: mapHeader.keySet()) {
				vb.append(key).append("=");
				if(!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
					vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
				}else {
					vb.append("#\n");
				}
			}
			step.desc = vb.toString();
			ctx.profile.add(step);
		}
		if(ConfMTrace.mtrace_enabled) {
			String traceparent = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
			boolean hasTraceparentKey = false;
			long traceparentStepId = 0;
			long traceparentMtid = 0;
			if (traceparent != null) {
				hasTraceparentKey = true;
				// This expects the W3C traceparent form version-traceid-parentid-flags. A value
				// that splits into fewer than 4 parts is skipped, and traceparentStepId stays 0.
				String[] parts = traceparent.trim().split("-");
				if (parts.length >= 4) {
					String mcallerTraceIdValue = parts[1];
					ctx.mcallerTraceparentValue = mcallerTraceIdValue;
					try {
						// Taking the substring from index 16 keeps the trailing 16 hex digits of a
						// 32-digit trace id, which are parsed as an unsigned 64-bit mtid. A trace
						// id shorter than 16 characters throws here and is only logged.
						String mtidHex = mcallerTraceIdValue.substring(16);
						traceparentMtid = Long.parseUnsignedLong(mtidHex, 16);
						ctx.mtid = traceparentMtid;
						// A parsed mtid of 0 leaves mtid_build_checked false, so a new mtid is
						// generated at the end.
						if (ctx.mtid != 0) {
							ctx.mtid_build_checked = true;
						}
					} catch (Throwable t) {
						if (mtraceErrorCount-- >= 0) {
							Logger.println("StreamKafka", 10, "traceparent trace-id parse error", t);
						}
					}
					try {
						traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
						ctx.mcaller_stepId = traceparentStepId;
						ctx.mcaller_traceparent_spanId = parts[2];
						if (ConfMTrace.mtrace_caller_detect_traceparent_enabled) {
							ctx.setExtraField("traceparent_parent_span_id", new TextValue(parts[2]));
						}
					} catch (Throwable t) {
						if (mtraceErrorCount-- >= 0) {
							Logger.println("StreamKafka", 10, "traceparent parent-id parse error", t);
						}
					}
				}
			}
			String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
			if (poid != null) {
				ctx.setCallerPOID(poid);
				String caller = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
				if (caller != null) {
					ctx.setTransferMTID_CALLERTX(caller);
				}
				if (ConfMTrace.stat_mtrace_enabled) {
					String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
					if (val != null && val.length() > 0) {
						ctx.setTransferSPEC_URL1(val);
					}
				}
			}
			// traceparent 가 독자 트레이스의 시작지점으로 결정되었다면,이것은 caller로서 기록합니다.
			if (hasTraceparentKey && traceparentStepId != ctx.mcaller_stepId) {
				// traceparent는 있으나, stepId가 일치하지 않음.
				if (ConfMTrace.mtrace_caller_detect_traceparent_enabled) {
					// 단 msa트랜잭션에서 online-caller탐지 활성화는 mtid가 동일한 경우에만
					if (traceparentMtid == ctx.mtid) {
						ctx.mcaller_stepId = traceparentStepId;
						ctx.mcaller_txid = 0;
					}
				} else {
					// Without traceparent caller detection, the caller step id is overwritten
					// unconditionally.
					ctx.mcaller_stepId = traceparentStepId;
					ctx.mcaller_txid = 0;
				}
			}
			if(ConfMTrace._custom_trace_header_enabled) {
				String custid = mapHeader.get(ConfMTrace.custom_trace_header_key);
				if(custid!=null){
					// With no mtid yet, customTrace handles the custom id. Otherwise the custom id
					// is stored and the existing mtid is kept by marking it checked.
					if(ctx.mtid==0){
						ctx.customTrace(custid);
					}else {
						ctx.custid=custid;
						ctx.mtid_build_checked=true;
					}
				}
			}
			// Reached when no header produced a nonzero mtid. The flag is set even if createId
			// returns 0, so the mtid is not generated again.
			if (ctx.mtid_build_checked==false) {
				ctx.mtid = createId();
				ctx.mtid_build_checked = true;
			}
		}
	}
	
	static long createId(){
		// A rate of 0 or less disables new ids, while mtrace_alltx_enabled bypasses sampling.
		if(ConfMTrace.mtrace_rate <= 0) {
			return 0;
		}
		if(ConfMTrace.mtrace_alltx_enabled){
			return KeyGen.next();
		}
		long next = KeyGen.next();
		// This samples using the hundreds and thousands digits of the key. For example, next =
		// 123456 gives 123456/100 = 1234 and 1234 % 100 = 34, which is kept when mtrace_rate is
		// above 34.
		if(Math.abs(next/100%100) < ConfMTrace.mtrace_rate){
			return next;
		}
		return 0;
	}
}
