/*
 * Wraps the Spring Integration Kafka record and batch listener onMessage methods in a trace
 * transaction. When WeaveConf.trace_spring_cloud_stream_kafka_enabled is set, each wrapper builds
 * a transaction name from the consumer name, the topic and optionally the group id, then opens it
 * with TxTrace.startTx. It passes the record headers to StreamKafkaProfile.recvKafkaHeader, runs
 * OriginMethod.call, and closes the transaction in a finally block with any thrown error. Setup
 * failures are swallowed, so the listener call still happens.
 */
package org.springframework.integration.kafka.inbound;

import java.util.List;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.spring.cloud.stream.kafka.StreamKafkaProfile;
import valvadex.spring.cloud.stream.kafka.WeaveConf;

@Weaving
public class KafkaMessageDrivenChannelAdapter<K, V> {

	@Weaving
	class IntegrationRecordMessageListener {

		/**
		 * ctx stays null when tracing is off, when setup throws, or when startTx returns null.
		 * endTx in the finally block is still called with that value.
		 */
		public void onMessage(ConsumerRecord<K, V> record, Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
			TraceContext ctx = null;
			Throwable error = null;
			try {
				if (WeaveConf.trace_spring_cloud_stream_kafka_enabled) {
					String groupId = null;
					// Adding the group id is optional. Any exception from groupMetadata is
					// ignored, so the name then falls back to consumer name and topic only.
					if (ConfTrace.trace_kafka_group_id_enabled && consumer != null) {
						try {
							ConsumerGroupMetadata meta = consumer.groupMetadata();
							if (meta != null && meta.groupId() != null) {
								groupId = meta.groupId();
							}
						} catch (Throwable t) {
						}
					}
					StringBuilder sb = new StringBuilder();
					// For example, consumer name "kc", topic "orders" and group "g1" give the name
					// "[kc] orders (g1)". Without a group id it is "[kc] orders".
					sb.append("[").append(ConfTrace.trace_kafka_name_consumer).append("]").append(" ")
							.append(record.topic());
					if (groupId != null) {
						sb.append(" (").append(groupId).append(")");
					}

					ctx = TxTrace.startTx(sb.toString());
					if (ctx != null) {
						StreamKafkaProfile.recvKafkaHeader(ctx, record.topic(), record.headers());
					}
				}
			} catch (Throwable t) {
				// Post-decrement means only the first 30 setup failures are logged. The counter is
				// shared with the batch wrapper and keeps going negative after that.
				if (WeaveConf.errorCount-- > 0) {
					Logger.println("StreamKafka", 10, t.getMessage());
				}
			}

			// This is kept outside the setup try, so listener exceptions are recorded as the
			// transaction error and rethrown unchanged.
			try {
				OriginMethod.call();
			} catch (Throwable t) {
				error = t;
				throw t;
			} finally {
				TxTrace.endTx(ctx, error);
			}

		}
	}

	@Weaving
	class IntegrationBatchMessageListener {

		/**
		 * 배치 리스너 메소드입니다.
		 * 
		 * @param records 레코드 목록
		 * @param acknowledgment Acknowledgment 객체 (수동 커밋용)
		 */
		public void onMessage(
				List<ConsumerRecord<K, V>> records, 
				Acknowledgment acknowledgment, 
				Consumer<?, ?> consumer) {
			TraceContext ctx = null;
			Throwable error = null;
			try {
				if (WeaveConf.trace_spring_cloud_stream_kafka_enabled) {
					// A null or empty batch opens no transaction, and endTx then receives a null
					// ctx.
					if (records != null && !records.isEmpty()) {
						// 첫 번째 레코드를 사용하여 트레이스 생성
						ConsumerRecord<K, V> firstRecord = records.get(0);
						String groupId = null;
						if (ConfTrace.trace_kafka_group_id_enabled && consumer != null) {
							try {
								ConsumerGroupMetadata meta = consumer.groupMetadata();
								if (meta != null && meta.groupId() != null) {
									groupId = meta.groupId();
								}
							} catch (Throwable t) {
							}
						}
						StringBuilder sb = new StringBuilder();
						sb.append("[").append(ConfTrace.trace_kafka_name_consumer).append("]").append(" ")
								.append(firstRecord.topic());
						if (groupId != null) {
							sb.append(" (").append(groupId).append(")");
						}

						ctx = TxTrace.startTx(sb.toString());

						if (ctx != null) {
							// Only the first record's headers are read, so trace headers on the
							// other records in the batch do not affect this transaction.
							StreamKafkaProfile.recvKafkaHeader(ctx, firstRecord.topic(), firstRecord.headers());
						}
					}
				}
			} catch (Throwable t) {
				if (WeaveConf.errorCount-- > 0) {
					Logger.println("StreamKafka", 10, t.getMessage());
				}
			}

			try {
				OriginMethod.call();
			} catch (Throwable t) {
				error = t;
				throw t;
			} finally {
				TxTrace.endTx(ctx, error);
			}
		}
	}
	
}
