/*
 * Shared fixtures for the integration tests. The example YAML config is loaded once, and the
 * Redis, Cassandra, SQL and user-repository access built from it is handed out here. Helpers add
 * users to the SQL tables, run statements and single-value queries, and read CQL rows. Waits cover
 * background work: eventually polls a condition, while redisWritesLanded and cassandraTasksDone
 * block until queued async work has run. cassandra() sets up the keyspace and tables once per JVM
 * before returning the connector.
 */
package com.elvalio.common;

import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.cassandra.CassandraCreateDatabase;
import com.elvalio.common.cassandra.CassandraInitializeTables;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.repository.UserRepository;
import com.elvalio.common.util.config.ConfigLoader;
import com.elvalio.common.util.config.YamlConfig;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.solnetro.db.manager.DatabaseManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * The example config and the connectors over the servers that scripts/servers.sh starts.
 */
public final class TestServers {
    /**
     * Cached after the first read; only read and written inside the synchronized config().
     */
    private static YamlConfig config;
    /**
     * Set once the keyspace and tables exist, so later calls skip schema setup.
     */
    private static boolean tablesCreated;

    public static synchronized YamlConfig config() throws Exception {
        if (config == null) {
            // The path is relative, so tests must run with the project root as the working
            // directory.
            config = ConfigLoader.readYaml(new File("src/main/resources/config.yaml"), YamlConfig.class);
        }
        return config;
    }

    public static RedisConnector redis() throws Exception {
        return RedisConnector.getConnector(config().getRedis());
    }

    /**
     * The keyspace and every table exist before the pool hands out a session.
     */
    public static synchronized CassandraConnector cassandra() throws Exception {
        if (!tablesCreated) {
            // The keyspace is made before any connector opens a session on it; tables are then
            // created through one borrowed session, which is handed back. If any step throws,
            // tablesCreated stays false and the next call tries again.
            CassandraCreateDatabase.createDatabase(config().getCassandra());
            CassandraConnector connector = CassandraConnector.getConnector(config().getCassandra());
            CqlSession session = connector.getConnection();
            CassandraInitializeTables.createTables(session);
            connector.freeConnection(session);
            tablesCreated = true;
        }
        return CassandraConnector.getConnector(config().getCassandra());
    }

    public static void sql(String sql, Object... values) throws Exception {
        DatabaseManager manager = DatabaseManager.getInstance();
        Connection connection = manager.getConnection();
        // Values bind in order to the ? placeholders; the connection goes back to the manager even
        // if the statement fails.
        try (PreparedStatement statement = prepare(connection, sql, values)) {
            statement.execute();
        } finally {
            manager.freeConnection(connection);
        }
    }

    /**
     * Seeds account IDs from the clock: at a millisecond count ending in 123456, the first ID
     * handed out is 123456001. Runs started at different milliseconds begin at least 1000 IDs
     * apart, with the pattern repeating every 1,000,000 ms.
     */
    private static final AtomicLong nextAccount = new AtomicLong(System.currentTimeMillis() % 1_000_000L * 1000);

    /**
     * A user row in vbPin, its client row and one allowed IMEI; returns the account ID.
     */
    public static long addUser(String username, String... imeis) throws Exception {
        long accountID = nextAccount.incrementAndGet();
        // The vbClient row goes in first, with a password built from the ID; vbPin then links the
        // username to that account, with status 'available' and note 'hi'.
        sql("INSERT INTO vbClient VALUES (?, ?)", accountID, "pw" + accountID);
        sql("INSERT INTO vbPin (pinNO, pinAccountID, onlineStatus, note) VALUES (?, ?, 'available', 'hi')", username, accountID);
        for (String imei : imeis) {
            // One vbPinIMEI row per IMEI given; with none, no rows are written.
            sql("INSERT INTO vbPinIMEI (piIMEI, piMSISDN) VALUES (?, ?)", imei, username);
        }
        return accountID;
    }

    public static UserRepository users() throws Exception {
        return UserRepository.getInstance(TestServers.redis(), TestServers.cassandra());
    }

    /**
     * The first column of the first row, or null.
     */
    public static String queryString(String sql, Object... values) {
        DatabaseManager manager = DatabaseManager.getInstance();
        // Declared outside the try so the finally block can reach it.
        Connection connection = null;
        try {
            connection = manager.getConnection();
            try (PreparedStatement statement = prepare(connection, sql, values); java.sql.ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            // Checked failures become unchecked so the helper can be called from lambdas.
            throw new RuntimeException(e);
        } finally {
            manager.freeConnection(connection);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameter positions start at 1.
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    /**
     * Waits up to 30 s for a background write or message to show.
     */
    public static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // 300 tries with 100 ms between them make the ceiling; the method returns true on the
        // first success and false if none comes.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Waits until the Redis writes queued so far have gone out: the async writer sends them in call order.
     */
    public static void redisWritesLanded() throws Exception {
        RedisConnector redis = redis();
        String marker = unique("marker");
        // The 60 s expiry keeps the marker keys from piling up.
        redis.setWithExpirationTimeAsync(marker, "1", 60_000);
        if (!eventually(() -> redis.get(marker) != null)) {
            throw new IllegalStateException("queued Redis writes did not land");
        }
    }

    /**
     * Waits until the tasks queued on the Cassandra connector's executor have run.
     */
    public static void cassandraTasksDone() throws Exception {
        ThreadPoolExecutor executor = cassandra().threadPoolExecutor;
        // Both checks are needed: an empty queue alone would pass while a task is still running.
        if (!eventually(() -> executor.getQueue().isEmpty() && executor.getActiveCount() == 0)) {
            throw new IllegalStateException("queued Cassandra tasks did not finish");
        }
    }

    /**
     * The first row a CQL query finds, or null.
     */
    public static Row cqlRow(String cql, Object... values) {
        try {
            // Values bind by position; one() gives the first row, or null when there is none.
            return cassandra().executeSimpleStatement(SimpleStatement.newInstance(cql, values)).one();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String unique(String prefix) {
        // nanoTime keeps names from separate calls and separate runs apart.
        return prefix + System.nanoTime();
    }
}
