/*
 * Pulls recent rows from each InfluxDB measurement it is set to watch and forwards them to Kafka.
 * On each scheduled run it pairs every configured url with every database and asks the connection
 * manager for a client. It then lists the measurements whose names contain a configured keyword
 * and queries each one for a short window that ends a few seconds in the past. Each row becomes an
 * Atoota. When deduplication is on, a row the deduplication service already reports is dropped,
 * and any other row is recorded there. The remaining rows become NormalFieldsDTOs, and all rows
 * from one database go to the topic as one batch. Failures are caught per pair, per table and per
 * row, so one bad source does not stop the rest.
 */
package com.daltaria.disorder.component;

import com.daltaria.common.dto.NormalFieldsDTO;
import com.daltaria.common.service.InfluxDBService;
import com.daltaria.disorder.model.influx.Atoota;
import com.daltaria.disorder.service.DatabaseDeduplicationService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.influxdb.dto.QueryResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class InfluxDisorderComponent {

    /**
     * Comma-separated substrings matched against measurement names; the placeholder has no
     * default, so the property must be set for the bean to be created.
     */
    @Value("${table-keywords}")
    private String tableKeywords;

    /**
     * Width of each query window in seconds; dataDelaySeconds below says how many seconds before
     * now() the window ends.
     */
    @Value("${time-window.query-interval-seconds:5}")
    private Integer queryIntervalSeconds;

    @Value("${time-window.data-delay-seconds:3}")
    private Integer dataDelaySeconds;

    /**
     * When false, rows are neither checked against nor recorded in the deduplication service, and
     * its nightly cleanup is not called.
     */
    @Value("${deduplication.enabled:true}")
    private boolean deduplicationEnabled;

    @Value("${deduplication.retention-days:7}")
    private int retentionDays;

    @Autowired
    private MultiDbConnectionManager connectionManager;

    @Autowired
    private BatchKafkaSender batchSender;

    @Autowired
    private DatabaseDeduplicationService deduplicationService;

    @Value("${spring.kafka.producer.topic:influx-disorder-topic}")
    private String topic;

    /**
     * 定时执行主任务 - 带时间窗口的去重版本
     */
    @Scheduled(cron = "${schedules}")
    public void timeWindowExecute() {
        // Used only to log the run's duration.
        long startTime = System.currentTimeMillis();
        // These locally computed bounds appear only in the start log; the queries use InfluxDB's
        // own now().
        LocalDateTime endTime = LocalDateTime.now().minusSeconds(dataDelaySeconds);
        LocalDateTime startTimeWindow = endTime.minusSeconds(queryIntervalSeconds);

        try {
            log.info("开始执行时间窗口数据采集任务, 时间窗口: {} - {}, 去重状态: {}",
                    startTimeWindow, endTime, deduplicationEnabled);

            // Every url is paired with every database, so two urls and three databases give six
            // passes.
            List<String> urls = connectionManager.getAvailableUrls();
            List<String> databases = connectionManager.getAvailableDatabases();

            for (String url : urls) {
                for (String db : databases) {
                    // A failure in one pair is logged, and the loop moves on to the next pair.
                    try {
                        processUrlDatabaseWithTimeWindow(url, db);
                    } catch (Exception e) {
                        log.error("处理单个数据库失败 - url: {}, db: {}, error: {}",
                                url, db, e.getMessage(), e);
                    }
                }
            }

            long duration = System.currentTimeMillis() - startTime;

            log.info("时间窗口任务执行完成 - 耗时: {}ms", duration);

        } catch (Exception e) {
            log.error("定时任务执行失败: {}", e.getMessage(), e);
        }
    }

    /**
     * 处理单个URL和数据库的时间窗口数据，并发送到Kafka
     */
    private void processUrlDatabaseWithTimeWindow(String url, String database) {
        // allData gathers the rows of every table in this database, so Kafka gets one batch per
        // url and database.
        InfluxDBService influxService = null;
        List<NormalFieldsDTO> allData = new ArrayList<>();
        int totalReceived = 0;
        try {
            // When no working client can be made, getConnection throws; the outer catch logs it,
            // and this database is skipped for this run.
            influxService = connectionManager.getConnection(url, database);
            List<String> tableNameList = getTableNameList(influxService, database);

            log.debug("开始处理数据库 {} 中的表, 共{}张", database, tableNameList.size());
            for (String tableName : tableNameList) {
                // A failing table is logged and skipped; rows already gathered from other tables
                // are still sent.
                try {
                    List<NormalFieldsDTO> data = processTableWithTimeWindow(influxService, url, database, tableName);
                    allData.addAll(data);
                    totalReceived += data.size();

                } catch (Exception e) {
                    log.error("处理表 {} 失败: {}", tableName, e.getMessage());
                }
            }
            log.debug("数据库 {} 处理完成, 数据记录: {}", database, totalReceived);

            // Nothing is sent when every table came back empty or failed.
            if (!allData.isEmpty()) {
                batchSender.sendBatch(topic, allData);
                log.info("时间窗口数据已发送: url={}, db={}, 记录数={}",
                        url, database, allData.size());
            }

        } catch (Exception e) {
            log.error("处理数据库 {} 失败: {}", database, e.getMessage());
        }

    }

    /**
     * 处理单个表的数据 - 带时间窗口的去重版本
     */
    private List<NormalFieldsDTO> processTableWithTimeWindow(InfluxDBService influxService, String url, String database, String tableName) {
        // With the defaults of 5 and 3, the window is (now() - 8s, now() - 3s], one query interval
        // wide, ending data-delay seconds back.
        String queryStr = String.format(
                "SELECT * FROM \"%s\" WHERE time > now() - %ds AND time <= now() - %ds ORDER BY time ASC",
                tableName, queryIntervalSeconds + dataDelaySeconds, dataDelaySeconds
        );
        // A query failure is logged here and rethrown, so the per-table catch in the caller skips
        // this table.
        try {
            QueryResult queryResult = influxService.query(queryStr);

            if (queryResult != null &&
                    queryResult.getResults() != null &&
                    !queryResult.getResults().isEmpty()) {

                // Only the first result and its first series are read.
                QueryResult.Result result = queryResult.getResults().get(0);
                if (result.getSeries() != null && !result.getSeries().isEmpty()) {

                    QueryResult.Series series = result.getSeries().get(0);
                    return processTableDataWithDeduplication(series, url, database, tableName);

                } else {
                    log.debug("表 {} 在时间窗口内无数据", tableName);
                }
            } else {
                log.debug("表 {} 查询结果为空", tableName);
            }
        } catch (Exception e) {
            log.error("查询表 {} 失败: {}", tableName, e.getMessage());
            throw e;
        }
        return Collections.emptyList();
    }

    /**
     * 处理表数据并去重
     */
    private List<NormalFieldsDTO> processTableDataWithDeduplication(QueryResult.Series series,
                                                                    String url, String database, String tableName) {
        // 去掉协议前缀作为主机标识
        String host = url.substring(url.indexOf("://") + 3);
        List<String> columnNames = series.getColumns();
        List<List<Object>> values = series.getValues();
        // Columns are looked up by name, so the order in which InfluxDB returns them does not
        // matter.
        Map<String, Integer> columnIndexMap = buildColumnIndexMap(columnNames);

        List<NormalFieldsDTO> processedData = new ArrayList<>();

        for (List<Object> row : values) {
            try {
                // 解析数据构建 Atoota
                Atoota atoota = buildAtootaFromRow(row, columnIndexMap, url, database);

                // 执行去重检查
                if (deduplicationEnabled) {
                    // The check is keyed by the scheme-stripped host and the database plus the
                    // row, so the same server reached through http and https gives the same host
                    // string.
                    if (deduplicationService.isProcessed(host, database, atoota)) {
                        continue; // 已处理过，跳过
                    }

                    // 存储去重记录
                    deduplicationService.storeProcessedRecord(host, database, tableName, atoota);
                }

                // 转换为 DTO
                NormalFieldsDTO dto = convertToDTO(atoota);
                processedData.add(dto);

            } catch (Exception e) {
                // A row that fails to build, for instance one whose id is not a Number and so
                // throws ClassCastException, is logged and dropped while the rest of the series
                // continues.
                log.warn("处理数据行失败: {}", e.getMessage());
            }
        }

        return processedData;
    }

    /**
     * 提取时间戳工具方法
     */
    private long extractTimeMillis(String timeStr) {
        try {
            // A null string throws inside the try and also yields the current time.
            if (timeStr.matches("\\d+")) {
                long timeValue = Long.parseLong(timeStr);
                // Values above 1,000,000,000,000 are taken as milliseconds and smaller ones as
                // seconds, so 1,500 becomes 1,500,000; non-digit strings, including an empty one,
                // return the current time.
                return timeValue > 1_000_000_000_000L ? timeValue : timeValue * 1000;
            }
            return System.currentTimeMillis();
        } catch (Exception e) {
            log.warn("提取时间戳失败: {}", timeStr);
            return System.currentTimeMillis();
        }
    }

    /**
     * 定时清理过期数据
     */
    @Scheduled(cron = "0 0 ${deduplication.cleanup-hour:2} * * ?")
    public void cleanupExpiredRecords() {
        if (deduplicationEnabled) {
            deduplicationService.cleanupExpiredRecords();
        }
    }

    /**
     * 获取系统运行状态
     */
    public String getSystemStats() {
        String connectionStats = connectionManager.getConnectionStats();
        return deduplicationEnabled ?
                String.format("%s, 去重服务: 运行中", connectionStats) :
                String.format("%s, 去重服务: 已禁用", connectionStats);
    }

    private Map<String, Integer> buildColumnIndexMap(List<String> columnNames) {
        // A duplicated column name keeps the index of its last occurrence.
        Map<String, Integer> indexMap = new HashMap<>();
        for (int i = 0; i < columnNames.size(); i++) {
            indexMap.put(columnNames.get(i), i);
        }
        return indexMap;
    }

    private Atoota buildAtootaFromRow(List<Object> row, Map<String, Integer> columnIndexMap,
                                      String url, String database) {
        Atoota atoota = new Atoota();
        // Only these five columns are read, and a column absent from the series leaves its field
        // null.
        atoota.setSysTime(getValueByColumn(row, columnIndexMap, "sys_time"));
        atoota.setId(getIdValueByColumn(row, columnIndexMap, "id"));
        atoota.setDeviceName(getValueByColumn(row, columnIndexMap, "device_ID"));
        atoota.setDatasetName(getValueByColumn(row, columnIndexMap, "dataset_name"));
        atoota.setValue(getValueByColumn(row, columnIndexMap, "value"));
        // The system name uses the full url with its scheme, unlike the host used for
        // deduplication.
        atoota.setSystemName(database + "_INFLUX_" + url);

        return atoota;
    }

    private NormalFieldsDTO convertToDTO(Atoota atoota) {
        NormalFieldsDTO dto = new NormalFieldsDTO();
        dto.setSys_time(atoota.getSysTime());
        Long id = atoota.getId();
        // A missing id becomes 0 in the DTO.
        dto.setId((id != null) ? id : 0L);
        dto.setDevice_ID(atoota.getDeviceName());
        dto.setDataset_name(atoota.getDatasetName());
        dto.setValue(atoota.getValue());
        dto.setSystem_name(atoota.getSystemName());
        return dto;
    }

    private String getValueByColumn(List<Object> row, Map<String, Integer> columnIndexMap, String columnName) {
        Integer index = columnIndexMap.get(columnName);
        // The bound check covers rows shorter than the column list, which then read as null.
        if (index != null && index < row.size()) {
            Object value = row.get(index);
            return value != null ? value.toString() : null;
        }
        return null;
    }

    private Long getIdValueByColumn(List<Object> row, Map<String, Integer> columnIndexMap, String columnName) {
        Integer index = columnIndexMap.get(columnName);
        if (index != null && index < row.size()) {
            Object value = row.get(index);
            // Any Number is accepted and truncated, so a Double 12.9 gives 12.
            return value != null ? ((Number) value).longValue() : null;
        }
        return null;
    }

    public List<String> getTableNameList(InfluxDBService influxDBService, String database) {
        List<String> tableNameList = new ArrayList<>();
        QueryResult tableNameListRes = influxDBService.query("show MEASUREMENTS");
        if (tableNameListRes != null) {
            for (QueryResult.Result result : tableNameListRes.getResults()) {
                // Each value row of each series holds one measurement name; a database without
                // measurements has no series.
                List<QueryResult.Series> seriesList = result.getSeries() == null ? Collections.emptyList() : result.getSeries();
                for (QueryResult.Series series : seriesList) {
                    for (List<Object> value : series.getValues()) {
                        // The first column of each row holds the measurement name.
                        String tableName = value.get(0).toString();
                        if (isTableMatched(tableName)) {
                            tableNameList.add(tableName);
                        }
                    }
                }
            }
        }
        return tableNameList;
    }

    /**
     * 判断表名是否包含配置的任一关键字（未配置关键字时全部匹配）
     */
    private boolean isTableMatched(String tableName) {
        if (tableKeywords == null || tableKeywords.isEmpty()) {
            return true;
        }

        // With "cpu, mem", the names "cpu_load" and "host_mem" match but "disk" does not; a value
        // made only of commas and spaces yields no usable keyword and matches no table.
        String[] keywords = tableKeywords.split(",");
        for (String keyword : keywords) {
            String cleanKeyword = keyword.trim();
            if (cleanKeyword.isEmpty()) {
                continue;
            }

            if (tableName.contains(cleanKeyword)) {
                return true;
            }
        }
        return false;
    }
}
