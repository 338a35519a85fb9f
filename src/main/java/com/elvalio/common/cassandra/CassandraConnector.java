/*
 * Keeps one shared connector per process that opens Cassandra sessions in the background and hands
 * them out to run statements. The constructor starts two connect tasks on a two-thread executor.
 * Each task either adds a session to the free queue or records its failure. getConnection takes a
 * queued session and tops the pool back up when free plus pending connects fall below two. It
 * waits while connects are pending, then returns the session to the queue. close shuts both
 * executors, closes every session and clears the singleton, so a later getConnector builds a fresh
 * connector.
 */
package com.elvalio.common.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.BuildableQuery;
import com.elvalio.common.util.config.Cassandra;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraConnector implements Closeable {

    /**
     * Checked twice in getConnector and reset to null by close.
     */
    private static volatile CassandraConnector connector = null;

    private final Logger LOGGER = LoggerFactory.getLogger(CassandraConnector.class);

    /**
     * Target count of free sessions and the thread count of both executors.
     */
    private static final int FREE_CONNECTION_QUEUE_SIZE = 2;
    private final Cassandra cassandraConfig;
    private final LinkedBlockingQueue<CqlSession> freeConnections = new LinkedBlockingQueue<>();
    private final List<CqlSession> inUseConnections = new CopyOnWriteArrayList<>();
    /**
     * Set by each failing connect task and read only when getConnection gives up, so it holds the
     * latest failure; later successful connects do not reset it.
     */
    private volatile Exception connectFailure;

    /**
     * Two fixed threads with an unbounded task queue; core threads do not time out, so both stay
     * alive until shutdown.
     */
    private final ThreadPoolExecutor connectionService = new ThreadPoolExecutor(FREE_CONNECTION_QUEUE_SIZE, FREE_CONNECTION_QUEUE_SIZE, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    /**
     * Runs the repositories' background writes, sized like the connection service.
     */
    public final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(FREE_CONNECTION_QUEUE_SIZE, FREE_CONNECTION_QUEUE_SIZE, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    /**
     * Double-checked locking on the volatile field; only the first caller's config is used, and
     * later calls get the same instance whatever they pass.
     */
    public static CassandraConnector getConnector(Cassandra cassandraConfig) throws Exception {
        if (connector == null) {
            synchronized (CassandraConnector.class) {
                if (connector == null) {
                    connector = new CassandraConnector(cassandraConfig);
                }
            }
        }
        return connector;
    }


    /**
     * Returns once the connect tasks are submitted, without waiting for any session.
     */
    private CassandraConnector(Cassandra cassandraConfig) throws Exception {
        LOGGER.info("[CassandraConnector] Going to connect to Cassandra with : " + cassandraConfig);
        this.cassandraConfig = cassandraConfig;
        createInitialConnections();
    }

    private void createInitialConnections() {
        LOGGER.info("[CassandraConnector] createInitialConnections of size : " + FREE_CONNECTION_QUEUE_SIZE);
        for (int i = 0; i < FREE_CONNECTION_QUEUE_SIZE; i++) {
            // Connects run asynchronously, so the constructor returns before any session exists.
            // If connect throws, the error is logged and kept for getConnection, and nothing is
            // added to the queue for that attempt.
            connectionService.submit(() -> {
                try {
                    freeConnections.add(connect(cassandraConfig));
                } catch (Exception e) {
                    LOGGER.error("[CassandraConnector] Could not connect", e);
                    connectFailure = e;
                }
            });
        }
    }

    private CqlSession connect(Cassandra cassandraConfig) throws Exception {
        // Each session gets its own single contact point, so the two sessions may start from
        // different nodes.
        InetSocketAddress dbAddress = cassandraConfig.getRandomServerAddress();

        LOGGER.info("[CassandraConnector] trying to connect to Keyspace " + cassandraConfig.getDatabase() + " on node " + dbAddress);

        // build blocks until the session has connected and switched to the keyspace, or throws;
        // the calling task catches that.
        CqlSession session =
                CqlSession.builder()
                        .addContactPoint(dbAddress)
                        .withAuthCredentials(cassandraConfig.getUser(), cassandraConfig.getPassword())
                        .withKeyspace(cassandraConfig.getDatabase())
                        .withLocalDatacenter(cassandraConfig.getDatacenter())
                        .build();

        LOGGER.info("[CassandraConnector] connected to Keyspace " + cassandraConfig.getDatabase() + " on node " + dbAddress);

        return session;
    }

    public CqlSession getConnection() {
        LOGGER.info("[CassandraConnector] Current connection pool size: " + freeConnections.size() + " inUseConnections size: " + inUseConnections.size()
                + " requiredFreeConnection: " + (FREE_CONNECTION_QUEUE_SIZE - freeConnections.size() - connectionService.getActiveCount() - connectionService.getQueue().size()));
        CqlSession session = freeConnections.poll();
        // Sessions are shared and the in-use list is never filled, so this loop skips nothing and
        // the first free session is taken.
        while (session != null && inUseConnections.contains(session)) {
            session = freeConnections.poll();
        }
        // Counts missing sessions: free ones plus connects running or queued. Example: with two
        // free, one was just polled, so 2 - 1 - 0 - 0 = 1 connect is submitted. The executor's
        // active and queue counts are snapshots and can lag.
        int requiredFreeConnection = FREE_CONNECTION_QUEUE_SIZE - freeConnections.size() - connectionService.getActiveCount() - connectionService.getQueue().size();
        while (requiredFreeConnection > 0) {
            connectionService.submit(() -> {
                // Rechecked when the task runs. By then the session taken above is usually back in
                // the queue, so the pool is full again and the task only logs.
                if ((FREE_CONNECTION_QUEUE_SIZE - freeConnections.size()) > 0) {
                    try {
                        freeConnections.add(connect(cassandraConfig));
                    } catch (Exception e) {
                        LOGGER.error("[CassandraConnector] Could not connect", e);
                        connectFailure = e;
                    }
                } else {
                    LOGGER.info("[CassandraConnector] Already have enough connections so ignoring this connection request: " + freeConnections.size());
                }
            });
            requiredFreeConnection--;
        }
        // With nothing free, wait until a background connect or freeConnection supplies a session.
        // Once no connect is running or queued and still nothing is free, the connects failed and
        // the caller gets an IllegalStateException with the last failure. If interrupted, session
        // stays null and null is returned.
        if (session == null) {
            try {
                // The one-second timeout lets the exit check below run even when no session ever
                // arrives.
                while ((session = freeConnections.poll(1, TimeUnit.SECONDS)) == null) {
                    // Gives up only when nothing is running, nothing is queued and nothing is
                    // free; any pending connect keeps the caller waiting.
                    if (connectionService.getActiveCount() == 0 && connectionService.getQueue().isEmpty() && freeConnections.isEmpty()) {
                        throw new IllegalStateException("[CassandraConnector] No session: connects failed", connectFailure);
                    }
                }
            } catch (InterruptedException e) {
                LOGGER.error("[CassandraConnector] Exception while getting free connection", e);
            }
        }
        // A CqlSession is shared safely between threads, and the repositories never hand theirs
        // back, so the session stays in the pool for the next caller.
        if (session != null) {
            freeConnections.offer(session);
        }
        return session;
    }

    /**
     * Ignores null and sessions already queued, and drops closed ones. At four or more free
     * sessions (twice the target) the session is closed instead of queued. Example: with four
     * free, a fifth is closed; with three, it is queued.
     */
    public void freeConnection(CqlSession session) {
        LOGGER.info("[CassandraConnector] Freeing a connection for reuse or closing if there are too many: " + freeConnections.size());
        if (session != null && !freeConnections.contains(session)) {
            inUseConnections.remove(session);
            if (!session.isClosed()) {
                if (freeConnections.size() >= FREE_CONNECTION_QUEUE_SIZE * 2) {
                    session.close();
                } else {
                    freeConnections.offer(session);
                }
            }
        }
    }

    /**
     * Free all connections in connection pool
     */
    @Override
    public void close() {
        try {
            // Queued background writes run on the open sessions; connects not started are dropped
            // and running ones finish, so every session they add is closed below.
            threadPoolExecutor.close();
            connectionService.shutdownNow();
            connectionService.close();
            for (CqlSession session : freeConnections) {
                if (session != null && !session.isClosed()) {
                    session.close();
                }
            }
            freeConnections.clear();
            for (CqlSession session : inUseConnections) {
                if (session != null && !session.isClosed()) {
                    session.close();
                }
            }
            inUseConnections.clear();
            // This instance's executors are shut down; clearing the field lets the next
            // getConnector create a working connector.
            connector = null;
            LOGGER.info("[CassandraConnector] Cassandra connection : free all connections");
        } catch (Exception e) {
            LOGGER.error("[CassandraConnector] Closing", e);
        }
    }

    /**
     * Each call obtains its session through getConnection, so it may wait for a background connect
     * or throw IllegalStateException when all connects failed.
     */
    public ResultSet executeSimpleStatement(SimpleStatement statement) {
        return getConnection().execute(statement);
    }

    public CompletionStage<AsyncResultSet> executeSimpleStatementAsync(SimpleStatement statement) {
        return getConnection().executeAsync(statement);
    }

    /**
     * build turns the query into a SimpleStatement, which then takes the same path as a plain
     * statement.
     */
    public ResultSet executeBuildableQuery(BuildableQuery query) {
        return executeSimpleStatement(query.build());
    }

    public CompletionStage<AsyncResultSet> executeBuildableQueryAsync(BuildableQuery query) {
        return executeSimpleStatementAsync(query.build());
    }

    public String getDatabase() {
        return cassandraConfig.getDatabase();
    }

    /**
     * Runs against the session passed in, not one taken from this pool.
     */
    @Deprecated
    public void createTables(CqlSession session) throws Exception {
        CassandraInitializeTables.createTables(session);
    }
}
