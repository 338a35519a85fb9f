/*
 * Creates the configured keyspace: createDatabase picks one server address, opens a session there
 * with the config's credentials and datacenter, runs the statement from
 * createKeyspaceSimpleStrategy, then closes the session.
 */
package com.elvalio.common.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.SchemaBuilder;
import com.elvalio.common.util.config.Cassandra;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the configured keyspace through a short-lived session opened without a keyspace, since
 * the keyspace may not exist yet.
 */
public class CassandraCreateDatabase {
    private static final Logger LOGGER = LoggerFactory.getLogger(CassandraCreateDatabase.class);

    /**
     * ifNotExists makes repeated calls a no-op. SimpleStrategy places replicas without regard to
     * datacenter.
     */
    private static SimpleStatement createKeyspaceSimpleStrategy(String keyspaceName, int replicationFactor) {
        return SchemaBuilder.createKeyspace(keyspaceName)
                .ifNotExists()
                .withSimpleStrategy(replicationFactor)
                .withDurableWrites(true)
                .build();
    }

    public static void createDatabase(Cassandra cassandraConfig) throws Exception {
        LOGGER.info("creating database");
        // Only this one node is given as contact point, so if it cannot be reached, build throws
        // and the catch below logs and rethrows it.
        InetSocketAddress dbAddress = cassandraConfig.getRandomServerAddress();
        try (CqlSession cqlSession = CqlSession.builder()
                .addContactPoint(dbAddress)
                .withAuthCredentials(cassandraConfig.getUser(), cassandraConfig.getPassword())
                .withLocalDatacenter(cassandraConfig.getDatacenter())
                .build()) {
            // The replication factor comes straight from the config, so its value sets how many
            // copies each row gets.
            cqlSession.execute(createKeyspaceSimpleStrategy(cassandraConfig.getDatabase(),
                    cassandraConfig.getReplicationFactor()));
            LOGGER.info("+ Keyspace '" + cassandraConfig.getDatabase() + "' created (if needed).");
        } catch (Exception e) {
            LOGGER.error("exception in createKeyspace", e);
            // By the time this runs, try-with-resources has already closed the session, so
            // rethrowing leaves no open connection behind.
            throw e;
        }
    }
}
