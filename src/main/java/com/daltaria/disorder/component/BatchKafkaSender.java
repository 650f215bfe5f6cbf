/*
 * Turns a topic and a list of rows into a blocking send. Producers are cached per topic and share
 * one bootstrap address from configuration. On shutdown every producer is closed and the cache is
 * emptied; a later send would build a fresh producer.
 */
package com.daltaria.disorder.component;

import com.daltaria.common.dto.NormalFieldsDTO;
import com.daltaria.disorder.kafka.KafkaSendDTO;
import com.daltaria.disorder.kafka.Producer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sends each batch through one Producer per topic, made on first use.
 */
@Component
public class BatchKafkaSender {

    @Value("${spring.kafka.bootstrap-servers}")
    private String bootstrapServers;

    final Map<String, Producer> producers = new ConcurrentHashMap<>();

    /**
     * Waits for the batch, so a failure reaches the caller.
     */
    public void sendBatch(String topic, List<NormalFieldsDTO> rows) {
        // computeIfAbsent on the concurrent map builds at most one producer per topic, even when
        // threads race. join blocks until the returned result completes.
        producers.computeIfAbsent(topic, t -> new Producer(new KafkaSendDTO(bootstrapServers, t)))
                .sendMessage(rows)
                .join();
    }

    @PreDestroy
    public void close() {
        producers.values().forEach(Producer::close);
        producers.clear();
    }
}
