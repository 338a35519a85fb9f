/*
 * Holds two boolean flags that Jackson binds by field name; other code reads them through the
 * getters, and toString prints both.
 */
package com.elvalio.common.util.config;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Debug switches. Both default to false.
 */
public class DebugConfig {
   /**
    * Package-private, so classes in this package can also read or set it directly.
    */
   @JsonProperty
   boolean logKafka = false;

    @JsonProperty
    boolean  logTime=false;

    @Override
    public String toString() {
        return "DebugConfig {" +
                "logKafka=" + logKafka +
                ", logTime=" + logTime +
                '}';
    }

    public boolean isLogKafka() {
        return logKafka;
    }

    public boolean isLogTime() {
        return logTime;
    }
}
