/*
 * Holds the Kafka bootstrap server list read from YAML. Callers can get one randomly chosen entry,
 * or all entries joined into a single comma-separated string.
 */
package com.elvalio.common.util.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Kafka {
    @JsonProperty
    private List<String> bootstrapServers;

    public String getOneServer() {
        // This uses the same inclusive draw and modulo fold as the other pickers, and an empty
        // list throws ArithmeticException.
        int index = ConfigLoader.random(bootstrapServers.size());
        index = index % bootstrapServers.size();
        return bootstrapServers.get(index);
    }

    public String getAllServers() {
        // Starting from the first entry avoids a leading comma: ["a:9092","b:9092"] becomes
        // "a:9092,b:9092". An empty list throws IndexOutOfBoundsException.
        StringBuilder server = new StringBuilder(bootstrapServers.get(0));
        for (int i = 1; i < bootstrapServers.size(); i++) {
            server.append(",").append(bootstrapServers.get(i));
        }
        return server.toString();
    }
    @Override
    public String toString() {
        return "Kafka {" +
                "bootstrapServers=" + bootstrapServers +
                '}';
    }

    public List<String> getBootstrapServers() {
        return bootstrapServers;
    }

    public Kafka() {
    }

    public Kafka(List<String> bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }
}
