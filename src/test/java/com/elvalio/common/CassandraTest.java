/*
 * Checks a running Cassandra through the connector: the session's keyspace, the tables and views
 * in it, how an unreachable server is reported, and how the connector shuts down. Extra connectors
 * are built by reflection beside the shared one. Closing them saves and restores the static field
 * holding the shared connector, so later tests still get it. The connector's executor and idle
 * sessions are read by reflection to check what close leaves behind.
 */
package com.elvalio.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.Row;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.util.config.Cassandra;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CassandraTest {

    @Test
    void keyspaceTablesAndStatements() throws Exception {
        CassandraConnector connector = TestServers.cassandra();
        CqlSession session = connector.getConnection();
        // Sessions from the connector are already bound to the configured keyspace.
        assertEquals("elvalio", session.getKeyspace().orElseThrow().asInternal());
        Set<String> tables = new HashSet<>();
        for (Row row : session.execute("SELECT table_name FROM system_schema.tables WHERE keyspace_name = 'elvalio'")) {
            tables.add(row.getString("table_name"));
        }
        // Views are collected beside tables, so each expected name may be either one.
        for (Row row : session.execute("SELECT view_name FROM system_schema.views WHERE keyspace_name = 'elvalio'")) {
            tables.add(row.getString("view_name"));
        }
        connector.freeConnection(session);
        // The names are lowercase because Cassandra stores unquoted identifiers in lowercase.
        for (String table : new String[]{"vbpin", "vbpininfo", "vbbuddyinfo", "immessagehistory", "vbimorgmessagehistory",
                "vbimtermessagehistory", "vbimorgtermessagehistory", "e2emessagehistory", "vbclient",
                "vbclientdetails", "vbclientbalance", "vbpushnotificationurl", "vbconfcall", "vbimorgtermessagehistoryview", "vbimchatlistorgmessagehistoryview", "e2esessions"}) {
            assertTrue(tables.contains(table), table + " in " + tables);
        }
    }

    @Test
    void connectFailuresReachTheCallerAndCloseLeavesNoSessionOpen() throws Exception {
        TestServers.cassandra(); // the keyspace exists before a connector of its own opens it
        Cassandra config = TestServers.config().getCassandra();
        // Port 1 on the local host has no server, so every connect attempt fails.
        CassandraConnector unreachable = ownConnector(new Cassandra(List.of("127.0.0.1:1"), config.getUser(), config.getPassword(),
                config.getDatabase(), 1, config.getDatacenter()));
        // The failure must reach getConnection as an IllegalStateException within 60 seconds
        // rather than blocking.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(IllegalStateException.class, unreachable::getConnection));
        closeOwn(unreachable);

        // Closed while its first connects are still running.
        CassandraConnector connector = ownConnector(config);
        // Closing right after construction tests close while the connector's first connects may
        // still be running.
        closeOwn(connector);
        // The connect executor must finish. After that, every session left in the idle queue must
        // be closed.
        assertTrue(((ThreadPoolExecutor) field(connector, "connectionService")).awaitTermination(60, TimeUnit.SECONDS));
        Queue<CqlSession> free = (Queue<CqlSession>) field(connector, "freeConnections");
        assertTrue(free.stream().allMatch(CqlSession::isClosed));
    }

    /**
     * A connector beside the shared one, which stays the singleton.
     */
    private static CassandraConnector ownConnector(Cassandra config) throws Exception {
        // The constructor is not public, so it is made accessible. The shared instance is left
        // untouched.
        Constructor<CassandraConnector> constructor = CassandraConnector.class.getDeclaredConstructor(Cassandra.class);
        constructor.setAccessible(true);
        return constructor.newInstance(config);
    }

    private static void closeOwn(CassandraConnector connector) throws Exception {
        Field shared = CassandraConnector.class.getDeclaredField("connector");
        shared.setAccessible(true);
        // close may change the static field holding the shared connector. The field is saved here
        // and put back afterwards, so the shared connector stays in place for other tests.
        Object kept = shared.get(null);
        connector.close();
        shared.set(null, kept);
    }

    private static Object field(CassandraConnector connector, String name) throws Exception {
        Field field = CassandraConnector.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(connector);
    }
}
