/*
 * Holds Kafka connection settings read from JSON, with a default replication factor of 2 and 50
 * partitions, and turns the server list into either one chosen server or a comma-joined list.
 */
package com.solnetro.srk.connector.config;

import com.elvalio.common.util.config.ConfigLoader;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Kafka {

    @JsonProperty
    private List<String> bootstrapServers;

    @JsonProperty
    private int replicationFactor = 2;

    @JsonProperty
    private int partitionCount = 50;

    public String getOneServer(){
        int index = ConfigLoader.random(bootstrapServers.size());
        // Folds an index at or above the list size back into the list's range.
        index %= bootstrapServers.size();
        return bootstrapServers.get(index);
    }

    public String getAllServers() {
        // Starts from the first entry, so an empty list throws here; for example, [a:1, b:2]
        // becomes "a:1,b:2".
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
                ", replicationFactor=" + replicationFactor +
                ", partitionCount=" + partitionCount +
                '}';
    }

}
