package com.elvalio.common.util.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Redis {
    @JsonProperty
    private List<String> servers;
    @JsonProperty
    private String password;

    public Redis(List<String> servers, String password) {
        this.servers = servers;
        this.password = password;
    }

    /**
     * An empty server list cannot give a server; the modulo by zero throws ArithmeticException.
     */
    public String getOneServer() {
        int index = ConfigLoader.random(servers.size());
        // Wraps the random value back into the list bounds.
        index = index % servers.size();
        return servers.get(index);
    }

    /**
     * Entries must be "host:port". Splitting on ':' breaks IPv6 literals.
     */
    public String getServerIP(String server) {
        return server.split(":")[0];
    }

    /**
     * Throws if there is no ':' or the port is not numeric.
     */
    public int getServerPort(String server) {
        return Integer.parseInt(server.split(":")[1]);
    }

    @Override
    public String toString() {
        return "Redis {" +
                "servers=" + servers +
                ", password='" + password + '\'' +
                '}';
    }

    public List<String> getServers() {
        return servers;
    }

    public String getPassword() {
        return password;
    }

    public Redis() {

    }
}
