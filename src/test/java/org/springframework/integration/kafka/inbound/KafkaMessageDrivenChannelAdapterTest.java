/*
 * Drives the woven record and batch listeners of KafkaMessageDrivenChannelAdapter with hand-built
 * ConsumerRecords and checks the transaction the agent ends, read back from TxTrace.last.
 * OriginMethod.body plays the application's listener and counts its runs, so a test can show that
 * the listener ran even when tracing is skipped or fails. A config file is written once before all
 * tests. Before each test, ConfObserver.run re-applies that config to the conf classes registered
 * with it, which undoes static fields that earlier tests changed.
 */
package org.springframework.integration.kafka.inbound;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;

import org.apache.kafka.clients.consumer.*;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.*;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.*;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.spring.cloud.stream.kafka.WeaveConf;

class KafkaMessageDrivenChannelAdapterTest {
	static final Path CONF = Path.of("target", "test-valvadex.conf");
	/**
	 * The consumer name kc gives the "[kc] " prefix that the tests expect in transaction names.
	 * The ignored key secret is why that header's value shows as "#" in the header profile.
	 */
	static final String SETTINGS = "trace_kafka_header_enabled=true\nmtrace_enabled=true\ntrace_kafka_name_consumer=kc\n"
			+ "trace_http_header_ignore_keys=secret\n";
	static final String TRACEPARENT = "traceparent=00-0af7651916cd43dd8448eb211c80319c-00000000000000ff-01";
	/**
	 * These are the last 16 hex digits of TRACEPARENT's trace id, parsed unsigned; the tests
	 * expect this value as the mtid when a traceparent decides it.
	 */
	static final long TRACEPARENT_MTID = Long.parseUnsignedLong("8448eb211c80319c", 16);
	/**
	 * A single shared instance lets assertSame prove that the listener's own exception is rethrown
	 * and recorded, not a wrapper.
	 */
	static final RuntimeException BOOM = new IllegalStateException("boom");
	final KafkaMessageDrivenChannelAdapter<String, String> adapter = new KafkaMessageDrivenChannelAdapter<>();
	/**
	 * Counts how often the listener body ran; each test checks it against its number of onMessage
	 * calls.
	 */
	int runs;

	@BeforeAll
	static void writeConfig() throws Exception {
		// This must happen before Configure is first loaded, because its file path is read from
		// this property once, when its single instance is built.
		System.setProperty("valvadex.config", CONF.toString());
		Files.writeString(CONF, SETTINGS);
	}

	@BeforeEach
	void reset() {
		ConfObserver.run();
		// Cleared so a test can tell with assertNull that no transaction was ended.
		TxTrace.last = null;
		OriginMethod.body = () -> runs++;
	}

	static ConsumerRecord<String, String> record(String topic, String... headers) {
		ConsumerRecord<String, String> record = new ConsumerRecord<>(topic, 0, 0, null, "v");
		for (String header : headers) {
			String[] kv = header.split("=", 2);
			// A header given without "=" gets a null value, which the profile shows as
			// "empty=null".
			record.headers().add(kv[0], kv.length > 1 ? kv[1].getBytes() : null);
		}
		return record;
	}

	TraceContext receive(String... headers) {
		// There is no consumer here, so the name can never carry a group id; the result is null
		// when no transaction ended.
		adapter.new IntegrationRecordMessageListener().onMessage(record("orders", headers), null, null);
		return TxTrace.last;
	}

	void failWithBoom() {
		OriginMethod.body = () -> {
			runs++;
			throw BOOM;
		};
	}

	@Test
	void recordListenerNamesTheTransactionAndRethrowsTheListenersError() {
		var listener = adapter.new IntegrationRecordMessageListener();
		var consumer = new KafkaConsumer<>(Map.<String, Object>of("bootstrap.servers", "localhost:9092", "group.id", "g1"),
				new StringDeserializer(), new StringDeserializer());
		// With group id naming off, the name is only the prefix and the topic; with it on and a
		// live consumer, " (g1)" from the consumer's group.id is appended.
		ConfTrace.trace_kafka_group_id_enabled = false;
		listener.onMessage(record("orders"), null, consumer);
		assertEquals("[kc] orders", TxTrace.last.name);
		ConfTrace.trace_kafka_group_id_enabled = true;
		listener.onMessage(record("orders"), null, consumer);
		assertEquals("[kc] orders (g1)", TxTrace.last.name);
		consumer.close();
		listener.onMessage(record("orders"), null, consumer); // groupMetadata() throws
		assertEquals("[kc] orders", TxTrace.last.name);
		failWithBoom();
		// Four onMessage calls give runs == 4, including the failing one, whose error is both
		// rethrown and stored on the transaction.
		assertSame(BOOM, assertThrows(RuntimeException.class, () -> listener.onMessage(record("orders"), null, null)));
		assertSame(BOOM, TxTrace.last.error);
		assertEquals(4, runs);
	}

	@Test
	void batchListenerTracesTheFirstRecordAndSkipsEmptyBatches() {
		var listener = adapter.new IntegrationBatchMessageListener();
		// Null and empty batches end no transaction, yet the body still runs for them: the four
		// calls give runs == 4.
		listener.onMessage(null, null, null);
		listener.onMessage(List.of(), null, null);
		assertNull(TxTrace.last);
		listener.onMessage(List.of(record("orders", "first=1"), record("payments", "second=2")), null, null);
		assertEquals("[kc] orders", TxTrace.last.name);
		// Only the first record's headers reach the profile; the second record's "second=2" is
		// absent, and the name comes from the first topic.
		assertEquals("first=1", TxTrace.last.profile.get(0).desc.trim());
		failWithBoom();
		assertSame(BOOM, assertThrows(RuntimeException.class, () -> listener.onMessage(List.of(record("a")), null, null)));
		assertSame(BOOM, TxTrace.last.error);
		assertEquals(4, runs);
	}

	@Test
	void failedTracingSetupStillRunsTheListener() {
		int errors = WeaveConf.errorCount;
		// A null record makes tracing setup fail; the listener still runs once, no transaction
		// ends, and WeaveConf.errorCount is expected to drop by one.
		adapter.new IntegrationRecordMessageListener().onMessage(null, null, null);
		assertNull(TxTrace.last);
		assertEquals(1, runs);
		assertEquals(errors - 1, WeaveConf.errorCount);
	}

	@Test
	void headerProfileCutsLongValuesAndMasksIgnoredKeys() {
		String big = "x".repeat(2000);
		var step = receive("long=" + big, "empty", "secret=pw", "plain=v").profile.get(0);
		assertEquals("KAFKA-HEADERS", DataTextAgent.MESSAGE.get(step.hash));
		// Values are cut to 1024 characters. desc holds one key=value per line and is compared as
		// a set, so line order is left unchecked.
		assertEquals(Set.of("long=" + big.substring(0, 1024), "empty=null", "secret=#", "plain=v"), Set.of(step.desc.split("\n")));
	}

	@Test
	void traceparentAndCallerHeadersLinkToTheCaller() {
		String caller = "x-valvadex-caller=42,7,9";
		ConfMTrace.stat_mtrace_enabled = true;
		// Without a poid header, the caller header is not applied and mcaller_txid stays 0.
		assertEquals(0, receive(caller, "x-valvadex-spec=/api").mcaller_txid); // no poid
		TraceContext ctx = receive("x-valvadex-poid=P1", caller, "x-valvadex-spec=/api");
		assertEquals(List.of("P1", "/api"), List.of(ctx.mcaller_poid, ctx.mcaller_spec));
		// "42,7,9" splits into the mtid, the caller txid and the caller step id.
		assertEquals(List.of(42L, 7L, 9L), List.of(ctx.mtid, ctx.mcaller_txid, ctx.mcaller_stepId));
		// the traceparent's step replaces the caller's, unless detection finds another mtid
		ctx = receive(TRACEPARENT, "x-valvadex-poid=P1", caller);
		// 255 is the parent span id 00000000000000ff read as hex, and it replaces step 9 while the
		// caller txid is dropped to 0.
		assertEquals(List.of(0L, 255L), List.of(ctx.mcaller_txid, ctx.mcaller_stepId));
		ConfMTrace.mtrace_caller_detect_traceparent_enabled = true;
		ctx = receive(TRACEPARENT, "x-valvadex-poid=P1", caller);
		assertEquals(List.of(7L, 9L), List.of(ctx.mcaller_txid, ctx.mcaller_stepId));
		// Here the caller's mtid equals the traceparent's, so detection finds no other mtid and
		// the traceparent's step wins again.
		ctx = receive(TRACEPARENT, "x-valvadex-poid=P1", "x-valvadex-caller=" + TRACEPARENT_MTID + ",7,9");
		assertEquals(List.of(0L, 255L), List.of(ctx.mcaller_txid, ctx.mcaller_stepId));
		ctx = receive(TRACEPARENT);
		assertEquals(List.of(TRACEPARENT_MTID, 255L), List.of(ctx.mtid, ctx.mcaller_stepId));
		// The raw parent span id is also kept as an extra field.
		assertEquals("00000000000000ff", ctx.extra.get("traceparent_parent_span_id").value);
	}

	@Test
	void mtidComesFromTheCustomIdOrIsDrawnByRate() {
		// These static changes last only until the next test's reset re-reads the config file.
		ConfMTrace._custom_trace_header_enabled = true;
		ConfMTrace.custom_trace_header_key = "x-cust";
		TraceContext ctx = receive("x-cust=C1");
		assertEquals("C1", ctx.custid);
		assertNotEquals(0, ctx.mtid);
		ctx = receive(TRACEPARENT, "x-cust=C1");
		// A traceparent outranks the custom id for the mtid, while custid is still set.
		assertEquals(List.of("C1", TRACEPARENT_MTID), List.of(ctx.custid, ctx.mtid));
		ConfMTrace.mtrace_rate = 1;
		ConfMTrace.mtrace_alltx_enabled = true;
		assertNotEquals(0, receive().mtid);
		ConfMTrace.mtrace_rate = 0;
		// With rate 0 and no id headers, no mtid is drawn.
		assertEquals(0, receive().mtid);
	}

	@Test
	void malformedTraceparentNeverStopsTheListener() {
		// A trace id of the wrong length yields no mtid from the traceparent, so the nonzero mtid
		// comes from elsewhere; the parent span still gives step 255.
		TraceContext ctx = receive("traceparent=00-short-00000000000000ff-01");
		assertEquals(255, ctx.mcaller_stepId);
		assertNotEquals(0, ctx.mtid);
		ctx = receive("traceparent=00-0af7651916cd43dd8448eb211c80319c-zz-01");
		// A non-hex span id leaves the step at 0, while the well-formed trace id still sets the
		// mtid.
		assertEquals(List.of(TRACEPARENT_MTID, 0L), List.of(ctx.mtid, ctx.mcaller_stepId));
		assertEquals(2, runs);
	}

	@Test
	void tracingFollowsTheAgentConfig() throws Exception {
		try {
			config(SETTINGS + "trace_spring_cloud_stream_kafka_enabled=false\n", false);
			assertNull(receive());
			assertEquals(1, runs);
		} finally {
			// The original settings are restored even if an assertion fails, so later tests run
			// with tracing on.
			config(SETTINGS, true);
		}
		assertNotNull(receive());
	}

	static void config(String settings, boolean enabled) throws Exception {
		Files.writeString(CONF, settings);
		// The loop polls every 50 ms until the config watcher has applied the file, and gives up
		// silently after 100 tries, about five seconds.
		for (int i = 0; i < 100 && WeaveConf.trace_spring_cloud_stream_kafka_enabled != enabled; i++) {
			Thread.sleep(50);
		}
	}
}
