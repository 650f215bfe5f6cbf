/*
 * Publishes lists of NormalFieldsDTO to one Kafka topic, fixed at construction, with each item
 * sent as a JSON string. sendMessage queues every item on a background task, flushes, then waits
 * on each send result. The returned future therefore completes only after the broker has answered
 * for the whole batch. Send callbacks update success and failure counters that every call shares,
 * and getStats reads them. Call close once sending is finished.
 */
package com.daltaria.disorder.kafka;

import com.alibaba.fastjson.JSONObject;
import com.daltaria.common.dto.NormalFieldsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.StringSerializer;

@Slf4j
public class Producer {

    private final KafkaProducer<Integer, String> producer;
    private final String topic;

    /**
     * Bootstrap servers and topic are read once here, and every later send goes to this topic.
     */
    public Producer(KafkaSendDTO kafkaSendDTO) {
        Properties properties = new Properties();
        properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaSendDTO.getBootstrapServers());
        properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, IntegerSerializer.class.getName());
        properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());

        // Batches of up to 64 KiB are held for up to 10 ms, with a 64 MiB send buffer and snappy
        // compression, trading a little latency for throughput.
        properties.put(ProducerConfig.BATCH_SIZE_CONFIG, 64 * 1024);
        properties.put(ProducerConfig.LINGER_MS_CONFIG, 10);
        properties.put(ProducerConfig.BUFFER_MEMORY_CONFIG, 64 * 1024 * 1024);
        properties.put(ProducerConfig.COMPRESSION_TYPE_CONFIG, "snappy");

        // With acks=1 a send counts as done once the partition leader has written it. Failed sends
        // are retried up to three times.
        properties.put(ProducerConfig.ACKS_CONFIG, "1");
        properties.put(ProducerConfig.RETRIES_CONFIG, 3);
        properties.put(ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, 5);

        producer = new KafkaProducer<>(properties);
        this.topic = kafkaSendDTO.getTopic();
    }

    /**
     * These counters grow for the producer's whole lifetime, so the batch log line shows running
     * totals, not counts for that batch alone.
     */
    private final AtomicLong successCount = new AtomicLong(0);
    private final AtomicLong errorCount = new AtomicLong(0);

    public CompletableFuture<Void> sendMessage(List<NormalFieldsDTO> normalFieldsDTOList) {
        // A null or empty list completes at once without touching Kafka.
        if (normalFieldsDTOList == null || normalFieldsDTOList.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        // Runs on the common ForkJoinPool. An exception thrown inside, including a record the
        // broker rejects or never confirms, reaches the caller as a CompletionException when the
        // future is joined.
        return CompletableFuture.runAsync(() -> {
            try {
                List<Future<RecordMetadata>> sent = new ArrayList<>();
                normalFieldsDTOList.forEach(normalFieldsDTO -> {
                    String message = JSONObject.toJSONString(normalFieldsDTO);
                    ProducerRecord<Integer, String> record =
                            new ProducerRecord<>(topic, message);

                    // The callback runs on the Kafka client's I/O thread once the send succeeds or
                    // fails, and updates the shared counters.
                    sent.add(producer.send(record, (metadata, exception) -> {
                        if (exception == null) {
                            successCount.incrementAndGet();
                            if (log.isDebugEnabled()) {
                                log.debug("Kafka sent - offset:{}, partition:{}",
                                        metadata.offset(), metadata.partition());
                            }
                        } else {
                            errorCount.incrementAndGet();
                            log.error("Kafka send failed: {}", exception.getMessage());
                        }
                    }));
                });
                // flush pushes out records still waiting in the batch buffer, so the waits below
                // do not sit out the linger time.
                producer.flush();
                for (Future<RecordMetadata> future : sent) {
                    // get rethrows a failed send as an ExecutionException. That ends the loop, and
                    // the catch below wraps and rethrows it.
                    future.get();
                }
                log.info("批量发送完成: {} 条消息, 成功: {}, 失败: {}",
                        normalFieldsDTOList.size(), successCount.get(), errorCount.get());
            } catch (Exception e) {
                log.error("批量发送异常: {}", e.getMessage(), e);
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Formats the same cumulative counts, with the same labels used in the batch log line.
     */
    public String getStats() {
        return String.format("成功: %d, 失败: %d",
                successCount.get(), errorCount.get());
    }


    /**
     * close blocks until earlier sends have finished, then releases the client's resources.
     */
    public void close() {
        if (producer != null) {
            producer.close();
        }
    }
}
