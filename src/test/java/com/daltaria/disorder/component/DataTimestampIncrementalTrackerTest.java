/*
 * Exercises DataTimestampIncrementalTracker against a local InfluxDB and its properties file. The
 * first query for a table looks back one minute, and later ones start after the largest time seen.
 * The stored maximum only grows and survives a restart. Cleanup removes entries for tables whose
 * name ends in a date older than the kept days. Entries are keyed host:port|database|table.
 */
package com.daltaria.disorder.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.daltaria.common.service.InfluxDBService;
import com.daltaria.disorder.model.influx.Atoota;

import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.influxdb.dto.Point;
import org.influxdb.dto.QueryResult;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest
@ActiveProfiles("test")
class DataTimestampIncrementalTrackerTest {

    private static final String URL = "http://127.0.0.1:8086";
    private static final String DB = "disorder_test";
    private static final String FILE = "target/test-timestamps.properties";

    @Autowired
    private DataTimestampIncrementalTracker tracker;

    @Autowired
    private MultiDbConnectionManager connectionManager;

    private static List<Atoota> times(String... times) {
        // Rows carrying only a time, which is enough for updateMaxTimestamp here.
        return Arrays.stream(times).map(t -> Atoota.builder().time(t).build()).collect(Collectors.toList());
    }

    private static List<Atoota> rowsOf(QueryResult result) {
        // A query matching no points has no series, which counts as no rows; column 0 holds the
        // time.
        QueryResult.Result first = result.getResults().get(0);
        if (first.getSeries() == null) {
            return Collections.emptyList();
        }
        return first.getSeries().get(0).getValues().stream()
                .map(row -> Atoota.builder().time(row.get(0).toString()).build()).collect(Collectors.toList());
    }

    private static Properties stored() throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(FILE)) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void incrementalQueryReadsOnlyRowsAfterTheStoredMaximum() {
        InfluxDBService influx = connectionManager.getConnection(URL, DB);
        long now = System.currentTimeMillis();
        // The millisecond suffix makes the measurement new on each run, so no stored maximum
        // exists for it yet.
        String table = "tracker_" + now;
        influx.influxDbBuild().write(Point.measurement(table).time(now - 30_000, TimeUnit.MILLISECONDS).addField("v", 1).build());
        influx.influxDbBuild().write(Point.measurement(table).time(now - 20_000, TimeUnit.MILLISECONDS).addField("v", 2).build());

        String initial = tracker.buildDataTimestampQuery(URL, DB, table);
        assertThat(initial).contains("time >= now() - 1m");
        List<Atoota> rows = rowsOf(influx.query(initial));
        // The update returns the number of rows given, here 2.
        assertThat(tracker.updateMaxTimestamp(URL, DB, table, rows)).isEqualTo(2);

        String incremental = tracker.buildDataTimestampQuery(URL, DB, table);
        // The stored maximum is the later point in nanoseconds, (now - 20000) ms times 1,000,000;
        // the > excludes that point itself.
        assertThat(incremental).contains("time > " + (now - 20_000) * 1_000_000L);
        assertThat(rowsOf(influx.query(incremental))).isEmpty();

        influx.influxDbBuild().write(Point.measurement(table).time(now - 10_000, TimeUnit.MILLISECONDS).addField("v", 3).build());
        // The same query string, built before this write, now finds only the new point ten seconds
        // back.
        List<Atoota> after = rowsOf(influx.query(incremental));
        assertThat(after).hasSize(1);
        tracker.updateMaxTimestamp(URL, DB, table, after);

        // A tracker started again over the same file resumes from what was stored.
        DataTimestampIncrementalTracker restarted = new DataTimestampIncrementalTracker();
        // Outside Spring the file path has to be set by hand before loading.
        ReflectionTestUtils.setField(restarted, "timestampFile", FILE);
        restarted.loadTimestamps();
        assertThat(restarted.buildDataTimestampQuery(URL, DB, table))
                .contains("time > " + (now - 10_000) * 1_000_000L);
    }

    @Test
    void updateKeepsTheLargestParsableTimeAndResetForgetsIt() throws IOException {
        String table = "parse_rules";
        tracker.resetTable(URL, DB, table);
        // All five rows are counted, the unparsable and null ones included. The .5Z time is
        // 1,500,000,000 ns; the +08:00 time lies eight hours before the epoch and so is negative,
        // and 1000 also ends up below, so 1.5 s wins.
        assertThat(tracker.updateMaxTimestamp(URL, DB, table,
                times("1000", "1970-01-01T00:00:01.5Z", "garbage", "1970-01-01T00:00:09+08:00", null))).isEqualTo(5);
        assertThat(tracker.buildDataTimestampQuery(URL, DB, table)).endsWith("time > 1500000000 order by time asc");
        // Each update is written to the file at once.
        assertThat(stored().getProperty("127.0.0.1:8086|disorder_test|parse_rules")).isEqualTo("1500000000");

        // A smaller maximum, 1.2 s, leaves the stored 1.5 s untouched.
        tracker.updateMaxTimestamp(URL, DB, table, times("1200000000"));
        assertThat(stored().getProperty("127.0.0.1:8086|disorder_test|parse_rules")).isEqualTo("1500000000");

        // Reset drops both the in-memory and the stored entry, so the next query falls back to the
        // one-minute window.
        tracker.resetTable(URL, DB, table);
        assertThat(tracker.buildDataTimestampQuery(URL, DB, table)).contains("time >= now() - 1m");
        assertThat(stored()).doesNotContainKey("127.0.0.1:8086|disorder_test|parse_rules");
    }

    @Test
    void cleanupDropsOnlyTablesDatedBeforeTheKeptDays() throws IOException {
        // Starts from no tracked tables, since the other tests share this tracker.
        tracker.clearAllTimestamps();
        assertThat(tracker.getStats()).isEqualTo("数据时间戳追踪: 0 张表");
        LocalDate today = LocalDate.now();
        // With 3 days kept, a date three days back stays, while four days back and a fixed date
        // years back are cleanable; a name with no date is never cleaned.
        for (String table : Arrays.asList("cpu_" + today.minusDays(3), "cpu_" + today.minusDays(4), "cpu_2020-01-01", "cpu")) {
            tracker.updateMaxTimestamp(URL, DB, table, times("1000"));
        }
        assertThat(tracker.getCleanupStats()).isEqualTo("时间戳清理统计: 总记录 4 个，其中 2 个可清理，保留天数 3 天");

        tracker.manualCleanup();

        assertThat(tracker.getStats()).isEqualTo("数据时间戳追踪: 2 张表");
        assertThat(stored().stringPropertyNames()).containsExactlyInAnyOrder(
                "127.0.0.1:8086|disorder_test|cpu_" + today.minusDays(3), "127.0.0.1:8086|disorder_test|cpu");
    }
}
