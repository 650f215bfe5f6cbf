/*
 * Holds string keys, each equal to a field name of the Atoota model (adaptive, checkpoints, hosts,
 * id, latency, metrics, timestamps), plus the key PM.
 */
package com.daltaria.disorder.constant;

public class AtootaConstant {
    public static final String ADAPTIVE = "adaptive";
    public static final String CHECK_POINTS = "checkpoints";
    public static final String HOSTS = "hosts";
    public static final String ID = "id";
    public static final String LATENCY = "latency";
    public static final String METRICS = "metrics";
    public static final String TIMESTAMPS = "timestamps";
    public static final String PM = "PM";
}
