/*
 * Runs InfluxDisorderComponent against local InfluxDB, Kafka and the deduplication table.
 * Measurements are picked by the keywords cpu and mem, and a collection pass sends each matching
 * row of its window once as JSON. Cleanup removes only expired deduplication records. Points carry
 * device_ID and dataset_name as tags, and sys_time, id and value as fields.
 */
package com.daltaria.disorder.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.daltaria.common.service.InfluxDBService;
import com.daltaria.disorder.model.influx.Atoota;
import com.daltaria.disorder.service.DatabaseDeduplicationService;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.influxdb.InfluxDB;
import org.influxdb.dto.Point;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest
@ActiveProfiles("test")
class InfluxDisorderComponentTest {

    private static final String URL = "http://127.0.0.1:8086";
    private static final String DB = "disorder_test";

    @Autowired
    private InfluxDisorderComponent component;

    @Autowired
    private MultiDbConnectionManager connectionManager;

    @Autowired
    private DatabaseDeduplicationService deduplicationService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private InfluxDB influx() {
        // Goes through the pool, so writes use the same client the component reads with.
        return connectionManager.getConnection(URL, DB).influxDbBuild();
    }

    private static Point point(String measurement, long timeMillis, long id) {
        // dataset_name is tagged with the measurement name, and sys_time is the point's own
        // milliseconds as text.
        return Point.measurement(measurement).time(timeMillis, TimeUnit.MILLISECONDS)
                .tag("device_ID", "dev-" + id).tag("dataset_name", measurement)
                .addField("sys_time", String.valueOf(timeMillis)).addField("id", id).addField("value", 1.5)
                .build();
    }

    @Test
    void tableNameListKeepsEveryMeasurementMatchingAKeyword() {
        // An hour back, out of any collection window.
        long past = System.currentTimeMillis() - 3_600_000L;
        influx().write(point("cpu_kw", past, 1));
        influx().write(point("host_mem_kw", past, 2));
        influx().write(point("disk_kw", past, 3));
        InfluxDBService service = connectionManager.getConnection(URL, DB);

        // disk_kw matches neither keyword, and any other measurement returned contains one of
        // them.
        List<String> matched = component.getTableNameList(service, DB);
        assertThat(matched).contains("cpu_kw", "host_mem_kw").doesNotContain("disk_kw")
                .allMatch(name -> name.contains("cpu") || name.contains("mem"));

        // An empty keyword list disables filtering; the finally block restores cpu,mem for the
        // other tests sharing the context.
        ReflectionTestUtils.setField(component, "tableKeywords", "");
        try {
            assertThat(component.getTableNameList(service, DB)).contains("cpu_kw", "host_mem_kw", "disk_kw");
        } finally {
            ReflectionTestUtils.setField(component, "tableKeywords", "cpu,mem");
        }
    }

    @Test
    void collectionSendsTheMatchedRowsOfTheWindowOnce() {
        try (KafkaConsumer<String, String> consumer = BatchKafkaSenderTest.consumerAtEnd("disorder-test-topic")) {
            // The current millisecond serves as a unique id, so rows left by earlier runs cannot
            // be mistaken for these.
            long id = System.currentTimeMillis();
            long fourSecondsAgo = id - 4000;
            influx().write(point("cpu_collect", fourSecondsAgo, id));
            influx().write(point("mem_collect", fourSecondsAgo, id + 1));
            // disk_collect matches no keyword, so only the cpu and mem points are expected.
            influx().write(point("disk_collect", fourSecondsAgo, id + 2));
            // Past now() - query-interval, still inside the window that ends data-delay back.
            influx().write(point("cpu_collect", id - 6500, id + 3));

            // Two passes in a row: the second must not resend, so each id appears exactly once.
            component.timeWindowExecute();
            component.timeWindowExecute();

            List<JSONObject> messages = BatchKafkaSenderTest.read(consumer, Duration.ofSeconds(4));
            // id, id + 1 and id + 3 are the two cpu points and the mem point; id + 2, from disk,
            // is absent.
            assertThat(messages.stream().map(m -> m.getLongValue("id")).collect(Collectors.toList()))
                    .containsExactlyInAnyOrder(id, id + 1, id + 3);
            JSONObject cpu = messages.stream().filter(m -> m.getLongValue("id") == id).findFirst().get();
            assertThat(cpu.getString("sys_time")).isEqualTo(String.valueOf(fourSecondsAgo));
            assertThat(cpu.getString("device_ID")).isEqualTo("dev-" + id);
            assertThat(cpu.getString("dataset_name")).isEqualTo("cpu_collect");
            // The double field 1.5 arrives as the string 1.5.
            assertThat(cpu.getString("value")).isEqualTo("1.5");
            // system_name joins the database name, _INFLUX_ and the url.
            assertThat(cpu.getString("system_name")).isEqualTo(DB + "_INFLUX_" + URL);
        }
    }

    @Test
    void deduplicationMatchesEqualRowsAndCleanupDropsOnlyExpiredOnes() {
        // No device or dataset name is set, so those columns are stored as NULL.
        Atoota fresh = Atoota.builder().sysTime("t-fresh").id(7L).value("1").build();
        assertThat(deduplicationService.isProcessed("dedup-host", DB, fresh)).isFalse();
        deduplicationService.storeProcessedRecord("dedup-host", DB, "cpu", fresh);
        // Missing fields (deviceName, datasetName) still match.
        assertThat(deduplicationService.isProcessed("dedup-host", DB, fresh)).isTrue();
        // A different value makes a different row.
        assertThat(deduplicationService.isProcessed("dedup-host", DB,
                Atoota.builder().sysTime("t-fresh").id(7L).value("2").build())).isFalse();
        // host is part of the match, so the same row under another host counts as new.
        assertThat(deduplicationService.isProcessed("other-host", DB, fresh)).isFalse();

        Atoota old = Atoota.builder().sysTime("t-old").id(8L).value("1").build();
        // Inserted directly with processed_at eight days back, which the cleanup below treats as
        // expired; the omitted name columns are NULL, as they are for fresh.
        jdbcTemplate.update("INSERT INTO processed_record (host, database_name, table_name, sys_time, record_id,"
                        + " record_value, processed_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "dedup-host", DB, "cpu", "t-old", 8L, "1", Timestamp.valueOf(LocalDateTime.now().minusDays(8)));
        assertThat(deduplicationService.isProcessed("dedup-host", DB, old)).isTrue();

        // Cleanup through the component drops the eight-day-old record but keeps the one stored
        // just now.
        component.cleanupExpiredRecords();

        assertThat(deduplicationService.isProcessed("dedup-host", DB, old)).isFalse();
        assertThat(deduplicationService.isProcessed("dedup-host", DB, fresh)).isTrue();
    }
}
