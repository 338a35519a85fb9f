/*
 * Jackson binds each of the five sections from the top-level key that matches its field name, and
 * each section class parses its own keys; callers then reach a section only through its getter.
 */
package com.elvalio.common.util.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.solnetro.srk.connector.config.Kafka;

/**
 * Root of the YAML file. Any section missing from the file leaves its getter returning null.
 */
public class YamlConfig {
    @JsonProperty
    private Kafka kafka;
    @JsonProperty
    private Redis redis;
    @JsonProperty
    private Cassandra cassandra;
    @JsonProperty
    private DebugConfig debugConfig;

    @JsonProperty
    private PresenceConfig presenceConfig;

    @Override
    public String toString() {
        // Prints redis, cassandra, kafka and presenceConfig in that order, each through its own
        // toString; debugConfig does not appear, and an absent section prints as null.
        return "YamlConfig {" +
                "redis=" + redis +
                ", cassandra=" + cassandra +
                ", kafka=" + kafka +
                ", presenceConfig=" + presenceConfig +
                '}';
    }

    public Kafka getKafka() {
        return kafka;
    }

    public Redis getRedis() {
        return redis;
    }

    public Cassandra getCassandra() {
        return cassandra;
    }

   public  DebugConfig getDebugConfig(){return debugConfig;}

    public PresenceConfig getPresenceConfig() {
        return presenceConfig;
    }
}
