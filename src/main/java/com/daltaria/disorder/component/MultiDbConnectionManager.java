/*
 * Keeps one InfluxDBService per url and database pair and hands it out on request, rebuilding it
 * when it stops answering. At startup it tries to open a client for every pair taken from the
 * comma-separated url and database properties. getConnection returns the pooled client, creates
 * one if it is missing, and probes it before handing it back. A per-key health flag is shared by
 * the probe, by creation and by the stats. Once a key is flagged false, it is recreated on the
 * next getConnection instead of being probed again. Creation and recreation triggered from
 * getConnection run under a lock on the manager, and all pooled clients are closed at shutdown.
 */
package com.daltaria.disorder.component;

import com.daltaria.common.service.InfluxDBService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MultiDbConnectionManager {

    @Value("${influxdb.url}")
    private String urls;

    @Value("${influxdb.user}")
    private String user;

    @Value("${influxdb.password}")
    private String password;

    @Value("${influxdb.database}")
    private String databases;

    // 连接池：key 为 url|database
    private final Map<String, InfluxDBService> connectionPool = new ConcurrentHashMap<>();

    // 连接健康状态
    private final Map<String, Boolean> healthStatus = new ConcurrentHashMap<>();

    @PostConstruct
    public void initializeConnections() {
        // Each url is paired with each database, and both values are trimmed before use.
        List<String> urlList = Arrays.asList(urls.split(","));
        List<String> databaseList = Arrays.asList(databases.split(","));

        log.info("开始初始化InfluxDB连接，URL数量: {}, 数据库数量: {}",
                urlList.size(), databaseList.size());

        for (String url : urlList) {
            for (String database : databaseList) {
                try {
                    // A pair that fails is logged and left out of the pool; getConnection tries it
                    // again on demand.
                    createConnection(url.trim(), database.trim());
                } catch (Exception e) {
                    log.error("初始化连接失败 - URL: {}, Database: {}, 错误: {}",
                            url, database, e.getMessage());
                }
            }
        }

        log.info("InfluxDB连接池初始化完成，成功连接数量: {}", connectionPool.size());
    }

    /**
     * 获取连接，不存在时创建，不健康时重建
     */
    public InfluxDBService getConnection(String url, String database) {
        String connectionKey = buildConnectionKey(url, database);

        // 从连接池获取
        InfluxDBService service = connectionPool.get(connectionKey);
        // The unlocked read is the fast path; the second read inside the lock stops two threads
        // that both missed from each creating a client.
        if (service == null) {
            synchronized (this) {
                service = connectionPool.get(connectionKey);
                if (service == null) {
                    service = createConnection(url, database);
                }
            }
        }

        // 健康检查
        if (!isConnectionHealthy(connectionKey, service)) {
            log.warn("连接不健康，尝试重新创建 - URL: {}, Database: {}", url, database);
            synchronized (this) {
                // 双重检查
                service = connectionPool.get(connectionKey);
                // Inside the lock the pool is read again, so a client another thread just rebuilt
                // is reused if it passes the probe; a key flagged false fails without a probe and
                // is recreated.
                if (service == null || !isConnectionHealthy(connectionKey, service)) {
                    service = recreateConnection(url, database);
                }
            }
        }

        return service;
    }

    /**
     * 创建连接并测试可用性
     */
    private InfluxDBService createConnection(String url, String database) {
        String connectionKey = buildConnectionKey(url, database);

        InfluxDBService service = new InfluxDBService(user, password, url, database);
        try {
            log.debug("创建InfluxDB连接 - URL: {}, Database: {}", url, database);

            // Building the client, creating the retention policy and the probe query all sit in
            // the try, so a failure in any of them lands in the catch.
            service.influxDbBuild();
            service.createRetentionPolicy("autogen");

            // 测试连接
            service.query("show measurements limit 1");

            // The client is pooled and flagged healthy only after the probe succeeds.
            connectionPool.put(connectionKey, service);
            healthStatus.put(connectionKey, true);

            log.info("成功创建InfluxDB连接 - URL: {}, Database: {}", url, database);
            return service;

        } catch (Exception e) {
            // The client is closed and the key is marked unhealthy even though nothing is pooled
            // for it, and the caller gets a RuntimeException.
            service.close();
            healthStatus.put(connectionKey, false);
            log.error("创建InfluxDB连接失败 - URL: {}, Database: {}, 错误: {}",
                    url, database, e.getMessage());
            // From initializeConnections this exception is only logged; from getConnection it
            // reaches the caller.
            throw new RuntimeException("无法连接到InfluxDB: " + url + "/" + database, e);
        }
    }

    /**
     * 重新创建连接（健康检查失败时）
     */
    private InfluxDBService recreateConnection(String url, String database) {
        String connectionKey = buildConnectionKey(url, database);

        // 移除旧连接
        InfluxDBService oldService = connectionPool.remove(connectionKey);
        // Closing the old client is best effort; an error there is logged and creation goes ahead.
        if (oldService != null) {
            try {
                oldService.close();
            } catch (Exception e) {
                log.warn("关闭旧连接时出错: {}", e.getMessage());
            }
        }

        // 创建新连接
        return createConnection(url, database);
    }

    /**
     * 连接健康检查
     */
    private boolean isConnectionHealthy(String connectionKey, InfluxDBService service) {
        if (service == null) {
            return false;
        }

        // 从健康状态缓存获取
        Boolean lastStatus = healthStatus.get(connectionKey);
        // A cached false returns at once without a query, and only a successful recreation clears
        // it, so refreshAllConnections leaves such keys false.
        if (lastStatus != null && !lastStatus) {
            return false;
        }

        // 简单的健康检查查询
        try {
            // In every other case each call sends a probe, so each getConnection costs at least
            // one round trip.
            service.query("show measurements limit 1");
            healthStatus.put(connectionKey, true);
            return true;
        } catch (Exception e) {
            log.warn("连接健康检查失败 - {}: {}", connectionKey, e.getMessage());
            healthStatus.put(connectionKey, false);
            return false;
        }
    }

    private String buildConnectionKey(String url, String database) {
        return url + "|" + database;
    }

    public List<String> getAvailableUrls() {
        return Arrays.asList(urls.split(","));
    }

    public List<String> getAvailableDatabases() {
        return Arrays.asList(databases.split(","));
    }

    /**
     * 获取连接统计信息
     */
    public String getConnectionStats() {
        int totalConnections = connectionPool.size();
        // Counts true flags against pooled clients; a key whose creation failed has a false flag
        // and no pool entry, so it adds to neither number.
        long healthyConnections = healthStatus.values().stream()
                .mapToLong(healthy -> healthy ? 1 : 0)
                .sum();

        return String.format("连接池状态: %d/%d 健康",
                healthyConnections, totalConnections);
    }

    /**
     * 刷新所有连接健康状态
     */
    public void refreshAllConnections() {
        log.info("开始刷新所有连接的健康状态...");

        for (Map.Entry<String, InfluxDBService> entry : connectionPool.entrySet()) {
            String connectionKey = entry.getKey();
            InfluxDBService service = entry.getValue();

            // Each pooled client is checked in turn, and the result only updates the health flags
            // and the debug log.
            boolean healthy = isConnectionHealthy(connectionKey, service);
            log.debug("连接 {} 健康状态: {}", connectionKey, healthy);
        }

        log.info("连接健康状态刷新完成: {}", getConnectionStats());
    }

    /**
     * 清理资源
     */
    @PreDestroy
    public void cleanup() {
        log.info("开始清理InfluxDB连接池...");

        // Each close is tried on its own, so one failure does not stop the others from closing.
        for (Map.Entry<String, InfluxDBService> entry : connectionPool.entrySet()) {
            try {
                entry.getValue().close();
                log.debug("已关闭连接: {}", entry.getKey());
            } catch (Exception e) {
                log.warn("关闭连接时出错 {}: {}", entry.getKey(), e.getMessage());
            }
        }

        connectionPool.clear();
        healthStatus.clear();

        log.info("InfluxDB连接池清理完成");
    }
}
