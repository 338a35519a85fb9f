/*
 * Holds Cassandra connection settings that Jackson fills from YAML after calling the no-arg
 * constructor. getOneServer and getRandomServerAddress both pick an entry from servers through
 * ConfigLoader.random. toString masks the password.
 */
package com.elvalio.common.util.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.InetSocketAddress;
import java.util.List;

public class Cassandra {
    @JsonProperty
    private List<String> servers;
    @JsonProperty
    private String user;
    @JsonProperty
    private String password;
    @JsonProperty
    private String database;
    /**
     * When the YAML omits these keys, the initial values remain, so the replication factor stays 2
     * and the datacenter stays "DC1".
     */
    @JsonProperty
    private int replicationFactor = 2;
    @JsonProperty
    private String datacenter = "DC1";

    public Cassandra(List<String> servers, String user, String password, String database, int replicationFactor, String datacenter) {
        this.servers = servers;
        this.user = user;
        this.password = password;
        this.database = database;
        this.replicationFactor = replicationFactor;
        this.datacenter = datacenter;
    }

    /**
     * random(size) returns 0 to size inclusive, and the modulo folds size back to 0; with three
     * servers, draws 0, 1, 2, 3 become 0, 1, 2, 0. An empty list ends in an ArithmeticException.
     */
    public String getOneServer() {
        int index = ConfigLoader.random(servers.size());
        index = index % servers.size();
        return servers.get(index);
    }
    public InetSocketAddress getRandomServerAddress() throws Exception{
        int index = ConfigLoader.random(servers.size());
        index = index % servers.size();
        String[] parts = servers.get(index).split(":");
        return new InetSocketAddress(parts[0], Integer.parseInt(parts[1]));
    }
    @Override
    public String toString() {
        return "Cassandra {" +
                "servers=" + servers +
                ", user='" + user + '\'' +
                ", password='****'" +
                ", database='" + database + '\'' +
                ", replicationFactor=" + replicationFactor +
                ", datacenter='" + datacenter + '\'' +
                '}';
    }

    public List<String> getServers() {
        return servers;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDatabase() {
        return database;
    }

    public int getReplicationFactor() {
        return replicationFactor;
    }

    public String getDatacenter() {
        return datacenter;
    }

    public Cassandra() {
    }
}
