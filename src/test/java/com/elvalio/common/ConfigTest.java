/*
 * Checks the YAML loader against the project's config file and a temporary file. Every section
 * must be read, server picking must return listed servers, and the two loaders must agree. The
 * string form must show no passwords, and the random range helper must reach both of its ends.
 */
package com.elvalio.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.util.config.ConfigLoader;
import com.elvalio.common.util.config.YamlConfig;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ConfigTest {
    static final File CONFIG = new File("src/main/resources/config.yaml");

    @Test
    void loadsEverySectionAndPicksServers() throws Exception {
        YamlConfig config = ConfigLoader.readYaml(CONFIG, YamlConfig.class);
        assertNotNull(config.getDebugConfig());
        assertNotNull(config.getPresenceConfig());
        // These values come from src/main/resources/config.yaml, so a change to that file means a
        // change to these checks.
        assertEquals("127.0.0.1:9092", config.getKafka().getAllServers());
        assertEquals(50, config.getKafka().getPartitionCount());
        assertEquals(1, config.getKafka().getReplicationFactor());
        assertEquals("elvalio", config.getCassandra().getDatabase());
        assertEquals("DC1", config.getCassandra().getDatacenter());
        InetSocketAddress cassandra = config.getCassandra().getRandomServerAddress();
        assertEquals(9042, cassandra.getPort());
        // Fifty draws check that each random pick is one of the listed servers and resolves to the
        // loopback address.
        for (int i = 0; i < 50; i++) {
            String server = config.getRedis().getOneServer();
            assertTrue(config.getRedis().getServers().contains(server));
            assertEquals("127.0.0.1", config.getRedis().getServerIP(server));
        }
        // The older loader reads the same file into the same root.
        YamlConfig same = com.elvalio.common.config.ConfigLoader.readYaml(CONFIG);
        assertEquals(config.getRedis().getServers(), same.getRedis().getServers());
        // The config is logged at startup: it shows no password.
        assertTrue(!config.toString().contains("changeme") && !config.toString().contains("password='cassandra'"));

        // Every section's values are read, not only the ones the example sets.
        File other = File.createTempFile("config", ".yaml");
        // Values unlike the example file's show that each section is really read from the YAML and
        // not left at its defaults.
        Files.writeString(other.toPath(), "kafka: {partitionCount: 7}\ncassandra: {datacenter: DC9, replicationFactor: 3}\n"
                + "debugConfig: {logKafka: true, logTime: true}\npresenceConfig: {sendAutomaticNotifyForPublishInfoChange: true}\n");
        YamlConfig read = ConfigLoader.readYaml(other, YamlConfig.class);
        assertEquals(7, read.getKafka().getPartitionCount());
        assertEquals("DC9", read.getCassandra().getDatacenter());
        assertEquals(3, read.getCassandra().getReplicationFactor());
        assertTrue(read.getDebugConfig().isLogKafka() && read.getDebugConfig().isLogTime());
        assertTrue(read.getPresenceConfig().isSendAutomaticNotifyForPublishInfoChange());
    }

    @Test
    void randomRangeIncludesBothEnds() {
        boolean low = false, high = false;
        for (int i = 0; i < 500; i++) {
            // The larger bound comes first here, and values from 3 to 5 inclusive are expected.
            int value = ConfigLoader.random(5, 3);
            assertTrue(value >= 3 && value <= 5);
            low |= value == 3;
            high |= value == 5;
        }
        // With 500 draws over three values, missing an end by chance is vanishingly unlikely, so a
        // miss means that end is excluded.
        assertTrue(low && high);
    }
}
