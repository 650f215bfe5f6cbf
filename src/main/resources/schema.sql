CREATE TABLE IF NOT EXISTS processed_record (
    host          VARCHAR(255) NOT NULL,
    database_name VARCHAR(255) NOT NULL,
    table_name    VARCHAR(255),
    sys_time      VARCHAR(64),
    record_id     BIGINT,
    device_name   VARCHAR(255),
    dataset_name  VARCHAR(255),
    record_value  VARCHAR(1024),
    processed_at  TIMESTAMP    NOT NULL
);

CREATE INDEX IF NOT EXISTS idx_processed_record_key ON processed_record (host, database_name, sys_time, record_id);
