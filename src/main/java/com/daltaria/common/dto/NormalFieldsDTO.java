/*
 * Plain Lombok bean filled through its generated setters; the times and values travel as strings,
 * and id is a nullable Long.
 */
package com.daltaria.common.dto;

import lombok.Data;

/**
 * One row as sent to Kafka; the field names are the JSON keys.
 */
@Data
public class NormalFieldsDTO {

    private String sys_time;

    private Long id;

    private String device_ID;

    private String dataset_name;

    private String value;

    private String system_name;
}
