/*
 * Holds Redis connection settings read from YAML: the server list, the password and the minimum
 * and maximum connection sizes. getOneServer picks a random "host:port" entry, which getServerIP
 * and getServerPort then split. toString masks the password.
 */
package com.elvalio.common.util.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Redis {
    @JsonProperty
    private List<String> servers;
    @JsonProperty
    private String password;
    /**
     * Both connection sizes stay 0 when the YAML omits them or when the two-argument constructor
     * is used.
     */
    @JsonProperty
    private int minConnectionSize;
    @JsonProperty
    private int maxConnectionSize;

    public Redis(List<String> servers, String password) {
        this.servers = servers;
        this.password = password;
    }

    public String getOneServer() {
        int index = ConfigLoader.random(servers.size());
        index = index % servers.size();
        return servers.get(index);
    }
    public String getServerIP(String server)
    {
        return server.split(":")[0];
    }
    public int getServerPort(String server)
    {
        return Integer.parseInt(server.split(":")[1]);
    }

    @Override
    public String toString() {
        return "Redis {" +
                "servers=" + servers +
                ", password='****'" +
                ", minConnectionSize='" + minConnectionSize + '\'' +
                ", maxConnectionSize='" + maxConnectionSize + '\'' +
                '}';
    }

    public List<String> getServers() {
        return servers;
    }

    public String getPassword() {
        return password;
    }

    public int getMinConnectionSize() {
        return minConnectionSize;
    }

    public int getMaxConnectionSize() {
        return maxConnectionSize;
    }

    public Redis() {
    }
}
