/*
 * Pairs the bootstrap servers with one topic for building a Producer.
 */
package com.daltaria.disorder.kafka;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class KafkaSendDTO {

    private String bootstrapServers;

    private String topic;
}
