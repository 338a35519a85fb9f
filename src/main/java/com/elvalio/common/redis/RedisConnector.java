/*
 * Wraps one shared JedisCluster client in a lazily built singleton and offers string, set, hash
 * and list commands on it. getConnector builds the instance on its first successful call,
 * resolving one configured server into the seed address and opening the cluster with a large
 * connection pool. Later calls return that instance and ignore their argument. The plain methods
 * call the cluster directly, log any exception and return null, false or 0 instead of throwing.
 * The *Async methods queue those same plain methods on the single writer thread, so their failures
 * are only logged there.
 */
package com.elvalio.common.redis;

import com.solnetro.websocket.ssl.SSLConfiguration;
import com.solnetro.websocket.ssl.SSLContextFactory;
import com.elvalio.common.util.config.Redis;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Connection;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.params.SetParams;

public class RedisConnector {

    private static final Logger logger = LoggerFactory.getLogger(RedisConnector.class);
    /**
     * Used as the pool's minimum idle connection count. MAXIMUM_POOL_SIZE is the maximum idle
     * count, not a cap on total connections.
     */
    private static final int MINIMUM_POOL_SIZE = 1000;
    private static final int MAXIMUM_POOL_SIZE = 4000;
    /**
     * volatile so that the double-checked lock in getConnector hands other threads a fully built
     * instance.
     */
    private static volatile RedisConnector connector = null;
    private SSLConfiguration sslConfiguration;
    /**
     * Assigned once, at the end of the constructor, and used by every command method.
     */
    JedisCluster jedisCluster = null;
    /**
     * The *Async methods return at once; one virtual thread sends their commands in call order,
     * so a later write to a key is never overtaken by an earlier one.
     */
    private final ExecutorService asyncWriter = Executors.newSingleThreadExecutor(Thread.ofVirtual().factory());


    /**
     * Only the first successful call reads config. If the constructor throws, connector stays null
     * and the next call tries again.
     */
    public static RedisConnector getConnector(Redis config) throws Exception {
        if (connector == null) {
            synchronized (RedisConnector.class) {
                if (connector == null) {
                    connector = new RedisConnector(config);
                }
            }
        }
        return connector;
    }

    private RedisConnector(Redis config) throws Exception {
        String server = config.getOneServer();
        String redisPassword = config.getPassword();
        Set<HostAndPort> jedisClusterAddresses = new HashSet<HostAndPort>();

        try {
            // Resolves the configured host to an IP address. Only this one node is given as the
            // seed, and JedisCluster learns the other cluster nodes from it. A lookup failure is
            // logged and rethrown, so no connector is built.
            String hostAddress = InetAddress.getByName(config.getServerIP(server)).getHostAddress();
            HostAndPort hostAndPort = new HostAndPort(hostAddress, config.getServerPort(server));
            jedisClusterAddresses.add(hostAndPort);

        } catch (Exception e) {
            logger.error("Exception", e);
            throw e;
        }

        try {


            GenericObjectPoolConfig<Connection> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setMinIdle(MINIMUM_POOL_SIZE);
            poolConfig.setMaxIdle(MAXIMUM_POOL_SIZE);
            // A negative value means the pool puts no cap on total connections.
            poolConfig.setMaxTotal(-1);
            poolConfig.setTestWhileIdle(true);

            // A borrow that finds no connection waits at most 4 seconds before it fails.
            poolConfig.setMaxWait(Duration.ofSeconds(4));

            int count = 1;

            JedisCluster jedisCluster;

            // The TLS branch runs only when an SSL configuration with a keystore path is present.
            // It forces keystore use and certificate checking before the socket factory is built.
            if (sslConfiguration != null && sslConfiguration.getKeyStoreFilePath() != null) {
                sslConfiguration.setTrustAllCerts(false);
                sslConfiguration.setUseKeystoreFile(true);

                JedisClientConfig jedisClientConfig = DefaultJedisClientConfig.builder()
                        .password(redisPassword)
                        .ssl(true)
                        .sslSocketFactory(SSLContextFactory.createSSLContext(sslConfiguration).getSocketFactory())
                        .connectionTimeoutMillis(5000)
                        .socketTimeoutMillis(10000).build();
                long startTime = System.currentTimeMillis();
                logger.debug("Creating new connection [" + count + "] to redis cluster: " + jedisClusterAddresses);

                // The 1 is the attempt count per command, so a command that fails is not retried.
                jedisCluster = new JedisCluster(jedisClusterAddresses, jedisClientConfig, 1, poolConfig);
                long endTime = System.currentTimeMillis();
                logger.debug("Created new cluster connection [" + count + "] to: " + jedisClusterAddresses + " timeTaken: " + (endTime - startTime));

            } else {
                long startTime = System.currentTimeMillis();
                logger.debug("Creating new connection [" + count + "] to redis cluster: " + jedisClusterAddresses);
                // Uses the same limits as the TLS branch over plain connections: 5000 ms to
                // connect, 10000 ms per socket read and one attempt.
                jedisCluster = new JedisCluster(jedisClusterAddresses, 5000, 10000, 1, redisPassword, poolConfig);
                long endTime = System.currentTimeMillis();
                logger.debug("Created new cluster connection [" + count + "] to: " + jedisClusterAddresses + " timeTaken: " + (endTime - startTime));

            }
            // The field is set only after the cluster is built. A failed build leaves it null and
            // sends the exception on to getConnector.
            this.jedisCluster = jedisCluster;
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }

    }

    public JedisCluster getJedisCluster() {
        return jedisCluster;
    }

    public void close() {
        jedisCluster.close();
    }

    /**
     * Returns null when the call fails, but an empty concurrent set for a missing key, so callers
     * must check for null.
     */
    public Set<String> smembers(String key) {
        Set<String> redisSet = null;
        try {
            // Callers keep the set in caches that several threads change and read.
            Set<String> members = jedisCluster.smembers(key);
            redisSet = ConcurrentHashMap.newKeySet();
            redisSet.addAll(members);
        } catch (Exception e) {
            logger.error("", e);
        }
        return redisSet;
    }

    /**
     * Returns null both for a missing key and for a failed call.
     */
    public String get(String key) {
        String value = null;

        try {
            value = jedisCluster.get(key);
        } catch (Exception e) {
            logger.error("", e);
        }
        return value;
    }

    public void set(String key, String value) {
        try {
            jedisCluster.set(key, value);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * A millisTime of zero or less stores the value with no expiry. For example, 30000 sends PX
     * 30000, so the key expires 30 seconds later. A plain SET also drops any expiry the key
     * already had.
     */
    public void setWithExpirationTime(String key, String value, long millisTime) {
        try {
            if (millisTime > 0) {
                jedisCluster.set(key, value, new SetParams().px(millisTime));
            } else {
                jedisCluster.set(key, value);
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void addExpirationTimeToKey(String key, long millisTime) {
        try {
            jedisCluster.pexpire(key, millisTime);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void sadd(String key, String value) {
        try {
            jedisCluster.sadd(key, value);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void sadd(String key, Set<String> valueSet) {
        try {
            jedisCluster.sadd(key, valueSet.toArray(new String[valueSet.size()]));
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void srem(String key, String value) {
        try {
            jedisCluster.srem(key, value);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void srem(String key, String[] valueArray) {
        try {
            jedisCluster.srem(key, valueArray);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void del(String key) {
        try {
            jedisCluster.del(key);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Redis Cluster runs a multi-key DEL only when every key hashes to the same slot; otherwise
     * the server rejects it and the error is only logged. A single argument binds to del(String)
     * instead.
     */
    public void del(String... key) {
        try {
            jedisCluster.del(key);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void hset(String key, Map<String, String> map) {
        try {
            jedisCluster.hset(key, map);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void hset(String key, String field, String value) {
        try {
            jedisCluster.hset(key, field, value);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void hdel(String key, String field) {
        try {
            jedisCluster.hdel(key, field);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void hdel(String key, String... field) {
        try {
            jedisCluster.hdel(key, field);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * false also stands for a failed call.
     */
    public boolean hexists(String key, String field) {
        try {
            return jedisCluster.hexists(key, field);
        } catch (Exception e) {
            logger.error("", e);
        }
        return false;
    }

    public String hget(String key, String field) {
        try {
            return jedisCluster.hget(key, field);
        } catch (Exception e) {
            logger.error("", e);
        }
        return null;
    }

    /**
     * A failed call returns null, while a missing key gives an empty mutable map.
     */
    public Map<String, String> hgetAll(String key) {
        try {
            // Jedis answers a missing key with an immutable empty map; callers add to the result
            // and keep it in caches that several threads share.
            return new ConcurrentHashMap<>(jedisCluster.hgetAll(key));
        } catch (Exception e) {
            logger.error("", e);
        }
        return null;
    }

    public void setAsync(String key, String value) {
        // The SET runs later on the writer thread, and any error there is only logged, so the
        // caller never sees it.
        asyncWriter.execute(() -> set(key, value));
    }

    public void setWithExpirationTimeAsync(String key, String value, long millisTime) {
        asyncWriter.execute(() -> setWithExpirationTime(key, value, millisTime));
    }

    public void addExpirationTimeToKeyAsync(String key, long millisTime) {
        asyncWriter.execute(() -> addExpirationTimeToKey(key, millisTime));
    }

    public void delAsync(String... key) {
        asyncWriter.execute(() -> del(key));
    }

    public void hsetAsync(String key, String field, String value) {
        asyncWriter.execute(() -> hset(key, field, value));
    }

    /**
     * The map is read when the task runs, not when it is queued, so changes the caller makes to it
     * in the meantime are written too.
     */
    public void hsetAsync(String key, Map<String, String> map) {
        asyncWriter.execute(() -> hset(key, map));
    }

    /**
     * HSET takes several fields at once, so this is the same write as hsetAsync(key, map).
     */
    public void hmsetAsync(String key, Map<String, String> map) {
        hsetAsync(key, map);
    }

    public void hdelAsync(String key, String field) {
        asyncWriter.execute(() -> hdel(key, field));
    }

    public void saddAsync(String key, String value) {
        asyncWriter.execute(() -> sadd(key, value));
    }

    /**
     * The array is copied when the task runs, so it must not change until then.
     */
    public void saddAsync(String key, String[] valueArray) {
        // A repeated member is kept once.
        asyncWriter.execute(() -> sadd(key, new HashSet<>(Arrays.asList(valueArray))));
    }

    /**
     * valueSet is read on the writer thread when the task runs, so changes the caller makes to it
     * before then are written too.
     */
    public void saddAsync(String key, Set<String> valueSet) {
        asyncWriter.execute(() -> sadd(key, valueSet));
    }

    /**
     * Queued like the other *Async writes: the set, then its expiry, go out after the writes
     * queued before them, one after the other, not atomically. An empty set has nothing to store.
     */
    public void saddWithExpiry(String key, Set<String> valueSet, long millisTime) {
        if (valueSet.isEmpty()) {
            return;
        }
        saddAsync(key, valueSet);
        addExpirationTimeToKeyAsync(key, millisTime);
    }

    public void sremAsync(String key, String value) {
        asyncWriter.execute(() -> srem(key, value));
    }

    public void sremAsync(String key, String[] valueArray) {
        asyncWriter.execute(() -> srem(key, valueArray));
    }

    /**
     * Returns the list length after the push, or 0 when the call fails.
     */
    public long lpush(String key, String... values) {
        try {
            // LPUSH inserts the values one by one at the head, so lpush(k, "a", "b") leaves b
            // before a, and a later lpop(k) returns b.
            return jedisCluster.lpush(key, values);
        } catch (Exception e) {
            logger.error("", e);
        }
        return 0;
    }

    /**
     * The list length that lpush returns is dropped.
     */
    public void lpushAsync(String key, String... values) {
        asyncWriter.execute(() -> lpush(key, values));
    }

    /**
     * Returns 0 both for a missing key and for a failed call.
     */
    public long llen(String key) {
        try {
            return jedisCluster.llen(key);
        } catch (Exception e) {
            logger.error("", e);
        }
        return 0;
    }

    /**
     * Takes from the head, the same end lpush writes to, so the list works as a stack. A null
     * result means an empty list, a missing key or a failed call.
     */
    public String lpop(String key) {
        try {
            return jedisCluster.lpop(key);
        } catch (Exception e) {
            logger.error("", e);
        }
        return null;
    }
}
