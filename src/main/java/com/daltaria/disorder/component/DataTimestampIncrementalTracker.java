/*
 * Remembers, for each host, database and table, the newest data timestamp seen, so that each table
 * can be queried incrementally instead of over a fixed range. The map is loaded from a properties
 * file at startup. buildDataTimestampQuery uses it to choose between a first-time range query and
 * a "time greater than" query, updateMaxTimestamp advances it, and every change rewrites the whole
 * file. A nightly job and manualCleanup drop entries whose table name carries a dashed date
 * outside the kept days, and getCleanupStats applies the same test without removing anything.
 */
package com.daltaria.disorder.component;

import com.daltaria.disorder.model.influx.Atoota;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DataTimestampIncrementalTracker {

    private static final Logger log = LoggerFactory.getLogger(DataTimestampIncrementalTracker.class);

    /**
     * Path of the properties file that holds the map; a relative path resolves against the working
     * directory logged at startup.
     */
    @Value("${timestamp-file:./data-timestamps.properties}")
    private String timestampFile;

    // 清理配置：保留天数
    @Value("${timestamp.cleanup.days:3}")
    private int keepDays;

    // 初始查询范围
    @Value("${timestamp.initial-query-range:1m}")
    private String initialQueryRange;

    /**
     * Keys have the form host|database|table and values are the decimal longs produced by
     * parseTimestamp, so the map stores to and loads from a properties file as is.
     */
    private final Properties maxDataTimestamps = new Properties();
    /**
     * Formats each kept day as yyyy-MM-dd, the same dashed shape the cleanup's pattern looks for
     * in table names.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    // 定时清理任务（每天凌晨2点执行）
    @Scheduled(cron = "0 0 2 * * ?")
    public void cleanupExpiredTimestamps() {
        // Any exception in the scan or removal is logged and swallowed, so the scheduler still
        // runs the job on later days.
        try {
            log.info("开始清理过期时间戳记录，保留 {} 天内的数据", keepDays);
            // cleanedCount is an AtomicInteger because the lambda below can only capture
            // effectively final locals.
            int totalCount = maxDataTimestamps.size();
            AtomicInteger cleanedCount = new AtomicInteger(0);
            // With keepDays at its default of 3, this holds four date strings: today and the three
            // days before.
            Set<String> keepDateStrings = generateKeepDateStrings();
            // Keys are collected first and removed afterwards, so the map is not changed while its
            // names are being walked.
            List<String> keysToRemove = new ArrayList<>();
            maxDataTimestamps.stringPropertyNames().forEach(key -> {
                String tableName = extractTableNameFromKey(key);
                boolean shouldKeep = shouldKeepTable(tableName, keepDateStrings);
                if (!shouldKeep) {
                    keysToRemove.add(key);
                    log.debug("标记删除过期时间戳: {}", key);
                }
            });
            keysToRemove.forEach(key -> {
                maxDataTimestamps.remove(key);
                cleanedCount.incrementAndGet();
            });
            // The file is rewritten only when something was removed.
            if (cleanedCount.get() > 0) {
                persistTimestamps();
                log.info("时间戳清理完成: 总记录 {} 个，清理 {} 个，保留 {} 个",
                        totalCount, cleanedCount.get(), maxDataTimestamps.size());
            } else {
                log.info("时间戳清理完成: 无过期记录需要清理，当前共 {} 个记录", totalCount);
            }
        } catch (Exception e) {
            log.error("清理过期时间戳失败: {}", e.getMessage(), e);
        }
    }

    // 加载时间戳（文件不存在时创建）
    @PostConstruct
    public void loadTimestamps() {
        log.info("时间戳文件配置路径: {}", timestampFile);
        log.info("当前工作目录: {}", System.getProperty("user.dir"));
        // Only a missing file is created from the in-memory map. A failure there, or a file that
        // fails to load, is only logged and the file left as it is, so startup continues.
        try (FileInputStream in = new FileInputStream(timestampFile)) {
            // The map is empty when this runs, so the file's entries become the whole starting
            // state.
            maxDataTimestamps.load(in);
            log.info("加载历史时间戳文件成功，共 {} 个表的记录", maxDataTimestamps.size());
        } catch (FileNotFoundException e) {
            log.info("首次启动，初始化时间戳文件: {}", timestampFile);
            try {
                // On first start the empty map is written, so the file exists before any table is
                // tracked.
                persistTimestamps();
                log.info("时间戳文件创建成功: {}", timestampFile);
            } catch (Exception ex) {
                log.error("创建时间戳文件失败: {}", ex.getMessage());
            }
        } catch (Exception e) {
            log.error("加载时间戳文件失败: {}", e.getMessage());
        }
    }

    // 构建查询语句：首次按时间范围查询，之后按最大时间戳增量查询
    public String buildDataTimestampQuery(String url, String database, String tableName) {
        // The key must be built the same way here as in updateMaxTimestamp and resetTable, or a
        // table would never find its saved mark and would always use the initial range.
        String key = buildTrackingKey(url, database, tableName);
        String lastMaxTimestamp = maxDataTimestamps.getProperty(key);

        // A missing key means the table was never tracked, or was reset or cleaned up, so the
        // query falls back to the configured duration.
        if (lastMaxTimestamp == null) {
            // 首次查询使用配置的时间范围
            log.info("首次查询表 {} 的数据（最近{}）", tableName, initialQueryRange);
            // initialQueryRange is inserted as an InfluxQL duration literal, so the default "1m"
            // asks for the last minute; the table name sits in double quotes as an identifier.
            return String.format(
                    "select * from \"%s\" where time >= now() - %s order by time asc",
                    tableName, initialQueryRange
            );
        } else {
            // 增量查询大于最大时间戳
            log.debug("增量查询表 {} 从时间戳: {}", tableName, lastMaxTimestamp);
            // The saved value is compared to time as a bare integer, and the strict "greater than"
            // keeps the row at the saved maximum from coming back again.
            return String.format(
                    "select * from \"%s\" where time > %s order by time asc",
                    tableName, lastMaxTimestamp
            );
        }
    }

    // 更新最大时间戳（使用数据时间戳）
    public int updateMaxTimestamp(String url, String database, String tableName, List<Atoota> dataList) {
        // Null or empty input leaves the map and the file untouched and reports zero rows.
        if (dataList == null || dataList.isEmpty()) {
            log.debug("表 {} 无新数据", tableName);
            return 0;
        }

        // 从数据列表中提取最大时间戳（基于data的时间戳）
        long maxTimestamp = dataList.stream()
                .mapToLong(this::parseTimestamp)
                .filter(timestamp -> timestamp > 0) // 过滤无效时间戳
                .max()
                .orElse(0); // 如果没有有效时间戳，使用0（不更新记录）

        // Only times that parsed to a positive value count; if none did, nothing is saved, but the
        // full list size is still returned.
        if (maxTimestamp > 0) {
            String key = buildTrackingKey(url, database, tableName);
            // An absent key reads as "0", so any positive timestamp replaces it; a stored value
            // that is not a decimal long makes parseLong throw out of this method.
            String currentMaxStr = maxDataTimestamps.getProperty(key, "0");
            long currentMax = Long.parseLong(currentMaxStr);

            // 只有新时间戳更大时才更新
            if (maxTimestamp > currentMax) {
                // The mark never moves backwards: a stored 500 and a batch maximum of 400 leave
                // 500 in place and skip the file write.
                maxDataTimestamps.setProperty(key, String.valueOf(maxTimestamp));
                persistTimestamps();
                log.info("表 {} 处理 {} 条数据，更新最大时间戳: {} -> {}", tableName, dataList.size(), currentMax, maxTimestamp);
            }
        }

        // The count returned is every row received, not only those with usable timestamps.
        return dataList.size();
    }

    // 重置特定表的时间戳
    public void resetTable(String url, String database, String tableName) {
        String key = buildTrackingKey(url, database, tableName);
        // Without the key, the next buildDataTimestampQuery for this table uses the initial range
        // again.
        maxDataTimestamps.remove(key);
        persistTimestamps();
        log.info("重置表 {} 的时间戳", tableName);
    }

    // 删除所有时间戳记录
    public void clearAllTimestamps() {
        int count = maxDataTimestamps.size();
        // After this, every table falls back to the initial range on its next query.
        maxDataTimestamps.clear();
        persistTimestamps();
        log.info("清理所有时间戳记录，共 {} 个", count);
    }

    // 私有工具方法 -------------------------------------------------

    private String buildTrackingKey(String url, String database, String tableName) {
        String host = extractHost(url);
        return String.format("%s|%s|%s", host, database, tableName);
    }

    private String extractHost(String url) {
        try {
            // Keeps the part of the url after "://", so the key ignores the scheme; the catch
            // returns the url as given.
            return url.substring(url.indexOf("://") + 3);
        } catch (Exception e) {
            return url;
        }
    }

    // 解析Atoota中的时间戳字段
    private long parseTimestamp(Atoota atoota) {
        try {
            String timeStr = atoota.getTime();

            // A blank or missing time yields 0, which updateMaxTimestamp filters out.
            if (timeStr == null || timeStr.trim().isEmpty()) {
                return 0;
            }

            // 处理不同的时间格式
            timeStr = timeStr.trim();

            // 1. 如果是纯数字（纳秒时间戳）
            if (timeStr.matches("\\d+")) {
                // A digit string too long for a long throws here and ends as 0 through the outer
                // catch.
                return Long.parseLong(timeStr);
            }

            // 2. 如果是ISO 8601格式（如：2023-11-15T10:00:00Z）
            if (timeStr.contains("T") && timeStr.contains("Z")) {
                try {
                    // Epoch second 2 with a nano part of 5 gives 2 * 1,000,000,000 + 5 =
                    // 2,000,000,005.
                    Instant instant = Instant.parse(timeStr);
                    // 转换为纳秒（InfluxDB默认使用纳秒）
                    return instant.getEpochSecond() * 1_000_000_000L + instant.getNano();
                } catch (DateTimeParseException e) {
                    log.debug("ISO 8601格式解析失败: {}", timeStr);
                }
            }

            // Reached by other formats and by ISO strings that failed to parse; any non-digit
            // content throws here and the catch turns it into 0.
            return Long.parseLong(timeStr); // 默认尝试作为数字解析

        } catch (Exception e) {
            log.warn("解析时间戳失败: {} -> {}", atoota.getTime(), e.getMessage());
            return 0;
        }
    }

    /**
     * Synchronized on the tracker, so two calls never write the file at once. Failures are only
     * logged, which leaves the in-memory map ahead of the file.
     */
    private synchronized void persistTimestamps() {
        try (FileOutputStream out = new FileOutputStream(timestampFile)) {
            maxDataTimestamps.store(
                    out,
                    "Max data timestamps for incremental queries - Updated: " + new Date()
            );
            log.debug("时间戳文件保存成功: {}", timestampFile);
        } catch (Exception e) {
            log.error("保存时间戳文件失败: {}", e.getMessage());
        }
    }
    // 查询统计
    public String getStats() {
        // Counts keys, so one table tracked on two hosts counts twice.
        return String.format("数据时间戳追踪: %d 张表", maxDataTimestamps.size());
    }
    // 生成需要保留的日期字符串集合
    private Set<String> generateKeepDateStrings() {
        Set<String> keepDates = new HashSet<>();
        Calendar calendar = Calendar.getInstance();

        // The bound is inclusive, so the loop yields keepDays + 1 dates, and a keepDays of 0 still
        // keeps today.
        for (int i = 0; i <= keepDays; i++) {
            String dateStr = dateFormat.format(calendar.getTime());
            keepDates.add(dateStr);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        log.debug("需要保留的日期: {}", keepDates);
        return keepDates;
    }

    // 从key中提取表名
    private String extractTableNameFromKey(String key) {
        // key格式：host|database|tableName
        String[] parts = key.split("\\|");
        // Keys with fewer than three parts give an empty name, which shouldKeepTable keeps.
        return parts.length >= 3 ? parts[2] : "";
    }

    // 判断表是否应该保留
    private boolean shouldKeepTable(String tableName, Set<String> keepDateStrings) {
        if (tableName == null || tableName.trim().isEmpty()) {
            return true; // 空表名默认保留
        }

        // 检查表名是否包含需要保留的日期字符串
        for (String keepDate : keepDateStrings) {
            // This is a plain substring match: a name holding a kept date anywhere is kept, even
            // if it also holds an older one.
            if (tableName.contains(keepDate)) {
                return true; // 包含在保留日期列表中，保留
            }
        }

        // 检查表名中是否包含任何日期模式
        boolean containsDatePattern = tableName.matches(".*\\d{4}-\\d{2}-\\d{2}.*");
        // Only dashed dates of the form dddd-dd-dd count, so a name with a compact eight-digit
        // date, or with no date, is kept indefinitely.
        if (!containsDatePattern) {
            log.debug("表 {} 不包含日期模式，保留", tableName);
            return true; // 不包含日期，保留
        }

        // 包含日期模式但不在保留列表中，删除
        log.debug("表 {} 包含过期日期，标记清理", tableName);
        // With keepDays at 3, a table named with the date from ten days ago matches the pattern
        // but none of the four kept strings, so it is removed.
        return false;
    }

    // 手动触发清理
    public void manualCleanup() {
        log.info("手动触发时间戳清理");
        // Runs the same scan, removal and write as the nightly job, on the caller's thread.
        cleanupExpiredTimestamps();
    }

    // 获取清理统计信息
    public String getCleanupStats() {
        // Uses the same kept dates and the same shouldKeepTable test as the cleanup, so the count
        // matches what a cleanup run now would remove; nothing is modified.
        Set<String> keepDates = generateKeepDateStrings();
        AtomicInteger expiredCount = new AtomicInteger(0);

        maxDataTimestamps.stringPropertyNames().forEach(key -> {
            String tableName = extractTableNameFromKey(key);
            if (!shouldKeepTable(tableName, keepDates)) {
                expiredCount.incrementAndGet();
            }
        });

        return String.format("时间戳清理统计: 总记录 %d 个，其中 %d 个可清理，保留天数 %d 天",
                maxDataTimestamps.size(), expiredCount.get(), keepDays);
    }
}
