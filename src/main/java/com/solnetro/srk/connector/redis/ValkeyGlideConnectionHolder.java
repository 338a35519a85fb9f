package com.solnetro.srk.connector.redis;

import com.elvalio.common.util.config.Redis;

import glide.api.GlideClusterClient;
import glide.api.models.configuration.AdvancedGlideClusterClientConfiguration;
import glide.api.models.configuration.GlideClusterClientConfiguration;
import glide.api.models.configuration.NodeAddress;
import glide.api.models.configuration.ServerCredentials;
import glide.api.models.exceptions.GlideException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a pool of {@link GlideClusterClient} instances for connecting to a Valkey (or Redis-compatible)
 * server when configured in cluster mode.
 * <p>
 * This class handles the creation, initialization, health checking, and round-robin distribution
 * of {@link GlideClusterClient} connections to provide a robust and thread-safe client access mechanism.
 * It includes basic capabilities for re-creating clients if they become unhealthy and performs
 * periodic background health checks.
 */
public class ValkeyGlideConnectionHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValkeyGlideConnectionHolder.class.getName());

    private final int poolSize;
    private Redis config;
    private List<NodeAddress> addresses;
    /**
     * The pool of {@link GlideClusterClient} instances.
     * Client instances can be {@code null} if they failed to create or were determined unhealthy
     * and failed recreation during background checks.
     */
    private final List<GlideClusterClient> clientPool;
    @Getter
    private GlideClusterClient primaryClient = null;
    /**
     * Atomic counter used for round-robin distribution of connection requests.
     */
    private final AtomicInteger roundRobinIndex;

    /**
     * Executor service for running periodic health checks on the client pool.
     */
    private final ScheduledExecutorService healthCheckExecutor;

    /**
     * Initializes the connection holder, creates the client pool, and schedules health checks.
     *
     * @param config   Redis configuration including server addresses and password.
     * @param poolSize Number of {@link GlideClusterClient} instances to maintain in the pool.
     * @throws RuntimeException if the primary client cannot be created.
     */
    public ValkeyGlideConnectionHolder(Redis config, int poolSize) {
        this.poolSize = poolSize;
        this.config = config;
        this.addresses = new ArrayList<>();
        // Each configured server string is split into host and port. A non-numeric port makes
        // getServerPort throw, which aborts construction.
        for(String host : config.getServers()) this.addresses.add(NodeAddress.builder().host(config.getServerIP(host)).port(config.getServerPort(host)).build());
        this.clientPool = new CopyOnWriteArrayList<>();
        this.roundRobinIndex = new AtomicInteger(0);
        // The pool must be filled before the health check is scheduled, because the check reads
        // slots 0 to poolSize-1 by index.
        initializePool(); // Populate the pool

        this.healthCheckExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ValkeyGlideConnectionHolder-HealthChecker");
            thread.setDaemon(true);
            return thread;
        });
        initializeHealthCheck();
    }

    /**
     * Creates the primary client and initializes the pool with {@link GlideClusterClient} instances
     * by distributing server addresses using a round-robin approach.
     * Failures in pool client creation are logged, and a {@code null} placeholder is added to the pool.
     */
    private void initializePool() {
        try {
            // Unlike pool clients, a failure here aborts the constructor. getFirst also throws if
            // no servers are configured.
            this.primaryClient = this.createClient(addresses.getFirst());
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
        for (int i = 0; i < poolSize; i++) {
            try {
                // Pool slots rotate over the addresses. For example, poolSize 5 with 3 addresses
                // maps slots 0..4 to addresses 0,1,2,0,1.
                NodeAddress address = addresses.get(i % addresses.size());
                clientPool.add(createClient(address));
                LOGGER.debug("Successfully created and added GlideClusterClient for {}:{} to the pool.", address.getHost(), address.getPort());
            } catch (Exception e) {
                // The null placeholder keeps the pool at exactly poolSize entries. This keeps slot
                // i paired with address i % size for the health check, which later retries it.
                clientPool.add(null);
                NodeAddress address = addresses.get(i % addresses.size());
                LOGGER.error("Failed to create initial GlideClusterClient for " + address.getHost() + ":" + address.getPort(), e);
            }
        }
    }

    /**
     * Creates and returns a new {@link GlideClusterClient} instance for a specific {@link NodeAddress}.
     * Each client instance is configured with the same list of {@link #addresses} to allow it
     * to discover the rest of the cluster.
     *
     * @param address The {@link NodeAddress} (host and port) of a cluster node. While provided,
     * the {@link GlideClusterClientConfiguration.GlideClusterClientConfigurationBuilder#addresses(List)} method
     * will be called with all cluster nodes.
     * @return A new {@link GlideClusterClient} instance.
     * @throws ExecutionException   If an error occurs during the asynchronous client creation process by Valkey GLIDE.
     * @throws InterruptedException If the creation process is interrupted.
     */
    private GlideClusterClient createClient(NodeAddress address) throws ExecutionException, InterruptedException {
        // Every client is built from the full address list, so they all share the same cluster
        // view. The timeouts are in milliseconds (60000 = 60 s).
        GlideClusterClientConfiguration clientConfig =
                GlideClusterClientConfiguration.builder()
                        .addresses(addresses) // Provide all cluster nodes to each client
                        .credentials(
                                ServerCredentials.builder()
                                .password(config.getPassword())
                                .build())
                        .requestTimeout(60000)
                        .inflightRequestsLimit(5000)
                        .advancedConfiguration(AdvancedGlideClusterClientConfiguration.builder()
                                .connectionTimeout(60000)
                                .build())
                        .build();
        // Blocks until the asynchronous connect completes. A failed connect surfaces as an
        // ExecutionException.
        return GlideClusterClient.createClient(clientConfig).get();
    }

    /**
     * Initializes and schedules the background health check task.
     */
    private void initializeHealthCheck() {
        // The first run comes 60 s after construction, then one every 60 s. The executor has a
        // single thread, so runs never overlap.
        healthCheckExecutor.scheduleAtFixedRate(
                this::performHealthChecks,
                60, // Initial delay
                60, // Delay between subsequent runs
                TimeUnit.SECONDS
        );
        LOGGER.info("Background health check scheduled to run every {} seconds.", 60);
    }

    /**
     * Performs health checks on all clients in the pool.
     * If a client is found to be unhealthy or is {@code null}, it attempts to close the
     * old client (if not null) and create a new one in its place.
     */
    private void performHealthChecks() {
        LOGGER.debug("Performing background health checks for {} clients...", poolSize);
        for (int i = 0; i < poolSize; i++) {
            GlideClusterClient currentClient = clientPool.get(i);
            NodeAddress address = addresses.get(i % addresses.size());
            // Only pool slots are checked here; primaryClient is never pinged or recreated by this
            // loop.
            if (!isClientAlive(currentClient, address)) {
                LOGGER.warn("Health check: Client at index {} for {}:{} is unhealthy or null. Attempting recreation.", i, address.getHost(), address.getPort());
                if (currentClient != null) {
                    try {
                        // The old client is closed before its replacement is created, so a failed
                        // recreate leaves the slot null rather than holding a stale client.
                        currentClient.close();
                        LOGGER.info("Health check: Closed stale client at index {} for {}:{}.", i, address.getHost(), address.getPort());
                    } catch (Exception e) {
                        LOGGER.error("Health check: Error closing stale client at index " + i + " for " + address.getHost() + ":" + address.getPort(), e);
                    }
                }
                try {
                    GlideClusterClient newClient = createClient(address);
                    // A CopyOnWriteArrayList write is seen by later getConnection reads without
                    // extra locking.
                    clientPool.set(i, newClient);
                    LOGGER.info("Health check: Successfully recreated client at index {} for {}:{}.", i, address.getHost(), address.getPort());
                } catch (Exception e) {
                    // A null slot is skipped by getConnection and retried on the next health-check
                    // pass.
                    clientPool.set(i, null);
                    LOGGER.error("Health check: Failed to recreate client at index " + i + " for " + address.getHost() + ":" + address.getPort(), e);
                }
            } else {
                 LOGGER.debug("Health check: Client at index {} for {}:{} is alive.", i, address.getHost(), address.getPort());
            }
        }
        LOGGER.debug("Background health checks completed.");
    }

    /**
     * Checks if the given {@link GlideClusterClient} is healthy by sending a PING command.
     * This method is called during background health checks.
     *
     * @param client         The {@link GlideClusterClient} to check. Can be {@code null}.
     * @param addressContext The address of the server node, used for logging purposes only.
     * @return {@code true} if the client is non-null and successfully responds to PING,
     * {@code false} otherwise.
     */
    private boolean isClientAlive(GlideClusterClient client, NodeAddress addressContext) {
        if (client == null) {
            return false;
        }
        try {
            String pong = client.ping().get();
            // Any reply other than PONG, in any letter case, counts as unhealthy.
            return "PONG".equalsIgnoreCase(pong);
        } catch (InterruptedException e) {
            LOGGER.warn("Thread interrupted while checking client liveness for " + addressContext.getHost() + ":" + addressContext.getPort(), e);
            // Restores the interrupt flag so the scheduler thread can still observe the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            LOGGER.error("ExecutionException (likely connection issue) " +
                         "while PINGing client for " + addressContext.getHost() + ":" + addressContext.getPort(), e.getCause());
            return false;
        } catch (GlideException e) {
            LOGGER.error("GlideException while PINGing client for " + addressContext.getHost() + ":" + addressContext.getPort(), e);
            return false;
        }
    }

    /**
     * Retrieves a {@link GlideClusterClient} instance from the pool that is likely non-null.
     * This method implements a basic round-robin strategy to distribute load.
     * It checks for null instances in the retrieved client. If all clients in the pool are
     * currently null (e.g., due to issues that background checks haven't yet resolved),
     * it logs an error and returns the primary client.
     *
     * @return A {@link GlideClusterClient} instance from the pool, or the primary client if all
     * clients in the pool are currently null.
     */
    public GlideClusterClient getConnection() {
        // Get the next starting point for round-robin; floorMod keeps it valid after counter overflow
        int startIndex = Math.floorMod(roundRobinIndex.getAndIncrement(), poolSize);
        // For example, with poolSize 3 and a counter of 7, the scan starts at slot 1; if slot 1 is
        // null, it tries slot 2 and then slot 0. A poolSize of 0 makes floorMod throw
        // ArithmeticException.
        int currentIndex = startIndex;

        // Iterate through one full cycle to find a non-null client
        for (int i = 0; i < poolSize; i++) {
            GlideClusterClient client = clientPool.get(currentIndex);
            if (client != null) {
                return client;
            }
            // Move to the next client in a circular manner
            currentIndex = (currentIndex + 1) % poolSize;
        }

        // If loop completes, all clients in the pool are currently null
        LOGGER.error("No non-null Valkey GLIDE client available in the pool. All slots are currently null. returning primary client.");
        // This is the fallback only when every slot is null at the moment of the scan.
        return primaryClient;
    }

    /**
     * Shuts down the connection holder. This includes:
     * <ol>
     * <li>Shutting down the background health check executor, waiting for tasks to complete.</li>
     * <li>Closing all non-null {@link GlideClusterClient} instances currently in the pool, and the
     * primary client.</li>
     * <li>Clearing the client pool.</li>
     * </ol>
     * This method should be called when the holder is no longer needed to release resources.
     */
    public void closeAll() {
        LOGGER.info("Shutting down ValkeyGlideConnectionHolder...");

        if (healthCheckExecutor != null) {
            // The executor is stopped before any client is closed, so a running check cannot
            // recreate a client into a pool that is being torn down.
            healthCheckExecutor.shutdown();
            try {
                // Waits up to 120 s for an in-progress check to finish, then interrupts it.
                if (!healthCheckExecutor.awaitTermination(120, TimeUnit.SECONDS)) {
                    healthCheckExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                healthCheckExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        LOGGER.info("Health check executor shut down.");

        LOGGER.info("Closing all GlideClusterClient instances in the pool...");
        // Close failures are logged per slot so that one bad client does not stop the others from
        // closing.
        for (int i = 0; i < clientPool.size(); i++) {
            GlideClusterClient client = clientPool.get(i);
            if (client != null) {
                try {
                    client.close();
                    LOGGER.info("Closed client from pool index {}.", i);
                } catch (Exception e) {
                    LOGGER.error("Error closing client from pool index " + i, e);
                }
            }
        }
        if (primaryClient != null) {
            try {
                primaryClient.close();
            } catch (Exception e) {
                LOGGER.error("Error closing primary client", e);
            }
        }
        // After clearing, the pool no longer has poolSize entries, so the holder must not be used
        // after this call.
        clientPool.clear();
        LOGGER.info("All GlideClusterClient instances have been closed and pool cleared. ValkeyGlideConnectionHolder shutdown complete.");
    }

    /**
     * Main method for testing purposes. Demonstrates initialization, client usage (getConnection,
     * SET, GET), and shutdown of the {@code ValkeyGlideConnectionHolder}.
     * Requires a running Valkey/Redis cluster with nodes at 203.0.113.10:9000, 9001, 9002, or at
     * the nodes the valkey.nodes system property lists.
     */
    public static void main(String[] args) {

        File log4j2Properties = new File("/app/log4j/log4j2.xml");
        try {
            String log4j2Content = Files.readString(log4j2Properties.toPath());
            System.out.println(log4j2Content);
            Configurator.reconfigure(log4j2Properties.toURI());
        } catch (Exception e) {
        }

        // -Dvalkey.nodes=host:port,... points the run at other nodes; the given list is the default.
        Redis config = new Redis(List.of(System.getProperty("valkey.nodes", "203.0.113.10:9000,"
                + "203.0.113.10:9001,"
                + "203.0.113.10:9002").split(",")), "changeme");

        // A pool of 3 over three addresses gives exactly one client per node.
        ValkeyGlideConnectionHolder connectionHolder = new ValkeyGlideConnectionHolder(config, 3);

        try {
            // 15 iterations with a 500 ms pause take about 7.5 s, which is shorter than the 60 s
            // initial health-check delay.
            for (int i = 0; i < 15; i++) {
                GlideClusterClient client = null;
                try {
                    client = connectionHolder.getConnection();
                    String key = "testkey" + i;
                    String value = "testvalue" + System.currentTimeMillis();
                    client.set(key, value).get();
                    String retrievedValue = client.get(key).get();
                    LOGGER.info("Client {}: SET {}={}, GOT {}", client.hashCode(), key, value, retrievedValue);

                    if (i == 5) {
                        LOGGER.info("----> Hypothetically, Valkey server might be stopped and restarted now <----");
                        // To simulate: stop and restart one of your Valkey cluster nodes (e.g., on port 9000).
                        // The health check will try to recreate clients for that address.
                    }

                } catch (Exception e) {
                    LOGGER.error("Error using GlideClusterClient", e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } finally {
            connectionHolder.closeAll();
        }
    }
}
