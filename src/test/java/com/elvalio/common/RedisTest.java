/*
 * Integration checks of the Redis side against the test cluster. They cover the connector's
 * synchronous string, hash, set and list calls, its async writer and a Valkey GLIDE client pool.
 * unique gives every key a per-run name, so runs never read each other's data.
 */
package com.elvalio.common;

import static com.elvalio.common.TestServers.eventually;
import static com.elvalio.common.TestServers.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.redis.RedisConnector;
import com.solnetro.srk.connector.redis.ValkeyGlideConnectionHolder;

import glide.api.GlideClusterClient;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RedisTest {

    @Test
    void clusterConnectorReadsWhatItWrites() throws Exception {
        RedisConnector redis = TestServers.redis();
        String key = unique("k");
        redis.set(key, "v1");
        assertEquals("v1", redis.get(key));
        // The expiry is 3000 ms; the polling assert below waits up to 30 s for the key to vanish.
        redis.setWithExpirationTime(key, "v2", 3000);
        assertEquals("v2", redis.get(key));
        assertTrue(eventually(() -> redis.get(key) == null));

        String hash = unique("h");
        redis.hset(hash, Map.of("a", "1", "b", "2"));
        redis.hdel(hash, "b");
        assertEquals(Map.of("a", "1"), redis.hgetAll(hash));
        assertTrue(redis.hexists(hash, "a"));
        assertFalse(redis.hexists(hash, "b"));

        String set = unique("s");
        redis.sadd(set, Set.of("x", "y", "z"));
        redis.srem(set, new String[]{"y"});
        assertEquals(Set.of("x", "z"), redis.smembers(set));

        String list = unique("l");
        // lpush returns the new length; "two" is pushed last, so it sits at the head and lpop
        // returns it.
        assertEquals(2, redis.lpush(list, "one", "two"));
        assertEquals(2, redis.llen(list));
        assertEquals("two", redis.lpop(list));
        // Popping a list that does not exist gives null.
        assertNull(redis.lpop(unique("none")));
    }

    @Test
    void asyncWritesLandInCallOrder() throws Exception {
        RedisConnector redis = TestServers.redis();
        String key = unique("as");
        // The synchronous sadd puts "old" in place before any async call is queued.
        redis.sadd(key, "old");
        redis.delAsync(key);
        redis.saddAsync(key, new String[]{"a", "b", "a"});
        redis.sremAsync(key, "a");
        redis.addExpirationTimeToKeyAsync(key, 60_000);
        // The async calls only queue work, so a positive pttl shows the last one ran. Since the
        // writer sends in call order, the delete, add and remove have landed too: "old" is gone,
        // and the duplicate "a" is added once and then removed, leaving only "b".
        assertTrue(eventually(() -> redis.getJedisCluster().pttl(key) > 0));
        assertEquals(Set.of("b"), redis.smembers(key));
    }

    @Test
    void valkeyGlidePoolSetsAndGets() throws Exception {
        // The loop asks the holder, built with 3, for six connections, so connections are handed
        // out more than once.
        ValkeyGlideConnectionHolder holder = new ValkeyGlideConnectionHolder(TestServers.config().getRedis(), 3);
        try {
            for (int i = 0; i < 6; i++) {
                GlideClusterClient client = holder.getConnection();
                String key = unique("g");
                client.set(key, "value" + i).get();
                assertEquals("value" + i, client.get(key).get());
            }
        } finally {
            // Runs in finally, so the clients close even when an assert fails.
            holder.closeAll();
        }
    }
}
