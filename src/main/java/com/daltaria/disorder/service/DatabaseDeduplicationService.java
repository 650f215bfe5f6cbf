/*
 * Records each row already sent in a relational table, keyed by host, database and the row's
 * fields. It answers whether an identical row was recorded, and deletes records older than a
 * configured number of days. Checking and storing are separate statements.
 */
package com.daltaria.disorder.service;

import com.daltaria.disorder.model.influx.Atoota;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Keeps the rows already sent in the processed_record table (schema.sql).
 */
@Slf4j
@Service
public class DatabaseDeduplicationService {

    @Value("${deduplication.retention-days:7}")
    private int retentionDays;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public boolean isProcessed(String host, String database, Atoota atoota) {
        // IS NOT DISTINCT FROM treats two NULLs as equal, so a row with no device or dataset name
        // still matches its stored copy; plain = never matches NULL. table_name is not compared,
        // so an identical row from another table also counts as processed.
        Integer count = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM processed_record WHERE host = ? AND database_name = ?"
                        + " AND sys_time IS NOT DISTINCT FROM ? AND record_id IS NOT DISTINCT FROM ?"
                        + " AND device_name IS NOT DISTINCT FROM ? AND dataset_name IS NOT DISTINCT FROM ?"
                        + " AND record_value IS NOT DISTINCT FROM ?",
                Integer.class, host, database, atoota.getSysTime(), atoota.getId(),
                atoota.getDeviceName(), atoota.getDatasetName(), atoota.getValue());
        return count != null && count > 0;
    }

    public void storeProcessedRecord(String host, String database, String tableName, Atoota atoota) {
        // processed_at takes the application's clock, which cleanup later compares against.
        jdbcTemplate.update(
                "INSERT INTO processed_record (host, database_name, table_name, sys_time, record_id,"
                        + " device_name, dataset_name, record_value, processed_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                host, database, tableName, atoota.getSysTime(), atoota.getId(), atoota.getDeviceName(),
                atoota.getDatasetName(), atoota.getValue(), Timestamp.valueOf(LocalDateTime.now()));
    }

    public void cleanupExpiredRecords() {
        // Deletes rows stamped strictly before now minus retentionDays. With 7 days, a run at noon
        // on the 10th keeps rows from noon on the 3rd onward and logs how many it removed.
        int deleted = jdbcTemplate.update("DELETE FROM processed_record WHERE processed_at < ?",
                Timestamp.valueOf(LocalDateTime.now().minusDays(retentionDays)));
        log.info("清理过期去重记录 {} 条, 保留 {} 天", deleted, retentionDays);
    }
}
