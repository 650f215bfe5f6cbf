#!/usr/bin/env bash
# Builds the service and runs its tests against a real InfluxDB 1.x (Debian's influxdb package,
# installed when influxd is missing) and the Kafka broker of stubs/kafka. Both are started here, on
# 127.0.0.1, and stopped at the end.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v influxd > /dev/null || ! command -v influx > /dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq influxdb influxdb-client > /dev/null
fi
influx_dir="$(mktemp -d)"
INFLUXDB_META_DIR="$influx_dir/meta" INFLUXDB_DATA_DIR="$influx_dir/data" INFLUXDB_DATA_WAL_DIR="$influx_dir/wal" \
    INFLUXDB_HTTP_BIND_ADDRESS=127.0.0.1:8086 INFLUXDB_BIND_ADDRESS=127.0.0.1:8088 INFLUXDB_REPORTING_DISABLED=true \
    influxd run > "$influx_dir/influxd.log" 2>&1 &
influx_pid=$!
trap 'stubs/kafka/stop; kill $influx_pid || true; rm -rf "$influx_dir"' EXIT
stubs/kafka/start
timeout 60 bash -c "until influx -host 127.0.0.1 -execute 'CREATE DATABASE disorder_test' 2> /dev/null; do sleep 1; done"
mvn -B test
