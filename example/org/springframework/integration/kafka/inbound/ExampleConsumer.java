/* Stands in for the host: the agent that weaves the listeners and the consumer that hands them records.
 * Reads one record a line, "topic value [header=value ...]"; the only argument is the consumer group. */
package org.springframework.integration.kafka.inbound;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

import valvadex.agent.api.weaving.OriginMethod;

public class ExampleConsumer {
	public static void main(String[] args) throws Exception {
		KafkaConsumer<String, String> consumer = args.length == 0 ? null
				: new KafkaConsumer<>(Map.<String, Object>of("bootstrap.servers", "localhost:9092", "group.id", args[0]),
						new StringDeserializer(), new StringDeserializer());
		KafkaMessageDrivenChannelAdapter<String, String> adapter = new KafkaMessageDrivenChannelAdapter<>();
		List<ConsumerRecord<String, String>> records = new ArrayList<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words.length < 2) {
				continue;
			}
			ConsumerRecord<String, String> record = new ConsumerRecord<>(words[0], 0, records.size(), null, words[1]);
			for (int i = 2; i < words.length; i++) {
				String[] header = words[i].split("=", 2);
				record.headers().add(header[0], header.length > 1 ? header[1].getBytes() : null);
			}
			records.add(record);
			deliver(List.of(record), () -> adapter.new IntegrationRecordMessageListener().onMessage(record, null, consumer));
		}
		deliver(records, () -> adapter.new IntegrationBatchMessageListener().onMessage(records, null, consumer));
	}

	// The application's listener is the original body: it prints what it received and fails on "fail".
	static void deliver(List<ConsumerRecord<String, String>> records, Runnable wovenListener) {
		OriginMethod.body = () -> {
			System.out.println("listener received " + records.stream().map(r -> r.topic() + ":" + r.value()).toList());
			if (records.stream().anyMatch(r -> "fail".equals(r.value()))) {
				throw new IllegalStateException("listener failed on a \"fail\" record");
			}
		};
		try {
			wovenListener.run();
		} catch (RuntimeException e) {
			System.out.println("listener error: " + e);
		}
	}
}
