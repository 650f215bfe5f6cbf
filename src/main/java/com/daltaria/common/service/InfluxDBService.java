/*
 * Holds one influxdb-java connection that is built lazily and then reused, and runs statements
 * through query, which turns errors reported inside a successful response into exceptions. query
 * reads the cached client directly, so influxDbBuild must run first. close releases the client
 * only if it was built.
 */
package com.daltaria.common.service;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBException;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;

/**
 * One influxdb-java client bound to a single url and database.
 */
public class InfluxDBService {

    private final String user;
    private final String password;
    private final String url;
    private final String database;

    /**
     * Null until influxDbBuild first runs; every later call returns this same client.
     */
    private InfluxDB influxDB;

    public InfluxDBService(String user, String password, String url, String database) {
        this.user = user;
        this.password = password;
        this.url = url;
        this.database = database;
    }

    public InfluxDB influxDbBuild() {
        if (influxDB == null) {
            influxDB = InfluxDBFactory.connect(url, user, password);
            influxDB.setDatabase(database);
        }
        return influxDB;
    }

    /**
     * Creates the policy as the database's default; an existing policy with the same settings is
     * left as it is.
     */
    public void createRetentionPolicy(String name) {
        // DURATION 0s keeps points indefinitely and REPLICATION 1 keeps a single copy; both names
        // are quoted as identifiers.
        query(String.format("CREATE RETENTION POLICY \"%s\" ON \"%s\" DURATION 0s REPLICATION 1 DEFAULT",
                name, database));
    }

    /**
     * InfluxDB answers a failed statement (an unknown database, say) with HTTP 200 and an error in
     * the result, so such an error is thrown here.
     */
    public QueryResult query(String command) {
        QueryResult result = influxDB.query(new Query(command, database));
        if (result.hasError()) {
            throw new InfluxDBException(result.getError());
        }
        // There is one result per statement, so a failure in any statement of a multi-statement
        // command is thrown too.
        for (QueryResult.Result r : result.getResults()) {
            if (r.hasError()) {
                throw new InfluxDBException(r.getError());
            }
        }
        return result;
    }

    public void close() {
        if (influxDB != null) {
            influxDB.close();
        }
    }
}
