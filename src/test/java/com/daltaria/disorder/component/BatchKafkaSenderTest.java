/*
 * Checks BatchKafkaSender against a local Kafka broker. A consumer is placed at the end of the
 * topic first, then a two-row batch is sent. Every message arriving within a few seconds is parsed
 * as JSON and compared field by field. The two static helpers are reused by other tests to watch a
 * topic.
 */
package com.daltaria.disorder.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.daltaria.common.dto.NormalFieldsDTO;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class BatchKafkaSenderTest {

    @Autowired
    private BatchKafkaSender batchSender;

    /**
     * A consumer placed at the current end of the topic (made when missing), so that only what is
     * sent afterwards is read.
     */
    static KafkaConsumer<String, String> consumerAtEnd(String topic) {
        Properties properties = new Properties();
        // No group id is set, which works because the consumer uses assign and never commits
        // offsets.
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:9092");
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties);
        List<TopicPartition> partitions = new ArrayList<>();
        // The first lookup makes the topic, which has no partitions to show until it is ready.
        while (partitions.isEmpty()) {
            consumer.partitionsFor(topic, Duration.ofSeconds(30))
                    .forEach(p -> partitions.add(new TopicPartition(topic, p.partition())));
        }
        consumer.assign(partitions);
        consumer.seekToEnd(partitions);
        // seekToEnd is lazy and would otherwise resolve on the first poll, after the batch was
        // sent, skipping it; asking for each position fixes the end offsets now.
        partitions.forEach(consumer::position);
        return consumer;
    }

    /**
     * Everything that arrives within the given time.
     */
    static List<JSONObject> read(KafkaConsumer<String, String> consumer, Duration within) {
        List<JSONObject> messages = new ArrayList<>();
        // Reads until the deadline rather than until an expected count, so surplus messages show
        // up as a wrong size.
        long end = System.currentTimeMillis() + within.toMillis();
        while (System.currentTimeMillis() < end) {
            // Each poll blocks at most 200 ms, so the loop ends roughly one poll after the
            // deadline.
            for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                messages.add(JSONObject.parseObject(record.value()));
            }
        }
        return messages;
    }

    private static NormalFieldsDTO row(long id, String device) {
        NormalFieldsDTO dto = new NormalFieldsDTO();
        // Only single-digit ids give a well-formed time: id 1 ends in 10:00:01, while id 12 would
        // end in 10:00:012.
        dto.setSys_time("2026-12-15 10:00:0" + id);
        dto.setId(id);
        dto.setDevice_ID(device);
        dto.setDataset_name("temperature");
        // id 2 gives the value 21.2, which the test reads back.
        dto.setValue("21." + id);
        dto.setSystem_name("disorder_test_INFLUX_http://127.0.0.1:8086");
        return dto;
    }

    @Test
    void sendBatchPutsOneJsonMessagePerRowOnTheTopic() {
        String topic = "disorder-sender-test";
        try (KafkaConsumer<String, String> consumer = consumerAtEnd(topic)) {
            // sendBatch returns only once the batch is done, so reading straight after sees both
            // rows.
            batchSender.sendBatch(topic, Arrays.asList(row(1, "dev-1"), row(2, "dev-2")));

            List<JSONObject> messages = read(consumer, Duration.ofSeconds(3));
            assertThat(messages).hasSize(2);
            // Exactly the six DTO fields appear as keys, with none renamed or added.
            assertThat(messages.get(0)).containsOnlyKeys(
                    "sys_time", "id", "device_ID", "dataset_name", "value", "system_name");
            assertThat(messages.get(0).getString("sys_time")).isEqualTo("2026-12-15 10:00:01");
            assertThat(messages.get(0).getLongValue("id")).isEqualTo(1L);
            assertThat(messages.get(1).getString("device_ID")).isEqualTo("dev-2");
            assertThat(messages.get(1).getString("dataset_name")).isEqualTo("temperature");
            assertThat(messages.get(1).getString("value")).isEqualTo("21.2");
            assertThat(messages.get(1).getString("system_name"))
                    .isEqualTo("disorder_test_INFLUX_http://127.0.0.1:8086");
            // The producers map is package-visible so the test can read this topic's counters: two
            // successes and no failures.
            assertThat(batchSender.producers.get(topic).getStats()).isEqualTo("成功: 2, 失败: 0");
        }
    }
}
