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
        redis.setWithExpirationTime(key, "v2", 300);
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
        assertEquals(2, redis.lpush(list, "one", "two"));
        assertEquals(2, redis.llen(list));
        assertEquals("two", redis.lpop(list));
        assertNull(redis.lpop(unique("none")));
    }

    @Test
    void asyncWritesLand() throws Exception {
        RedisConnector redis = TestServers.redis();
        String key = unique("ak");
        redis.setAsync(key, "v");
        assertTrue(eventually(() -> "v".equals(redis.get(key))));
        redis.addExpirationTimeToKeyAsync(key, 200);
        assertTrue(eventually(() -> redis.get(key) == null));

        String hash = unique("ah");
        redis.hsetAsync(hash, "f", "1");
        redis.hmsetAsync(hash + "2", Map.of("g", "2"));
        assertTrue(eventually(() -> "1".equals(redis.hget(hash, "f")) && "2".equals(redis.hget(hash + "2", "g"))));
        redis.hdelAsync(hash, "f");
        assertTrue(eventually(() -> !redis.hexists(hash, "f")));

        String set = unique("as");
        redis.saddAsync(set, new String[]{"a", "b"});
        assertTrue(eventually(() -> Set.of("a", "b").equals(redis.smembers(set))));
        redis.sremAsync(set, "a");
        assertTrue(eventually(() -> Set.of("b").equals(redis.smembers(set))));

        String list = unique("al");
        redis.lpushAsync(list, "p", "q");
        assertTrue(eventually(() -> redis.llen(list) == 2));
        redis.delAsync(list);
        assertTrue(eventually(() -> redis.llen(list) == 0));
    }

    @Test
    void valkeyGlidePoolSetsAndGets() throws Exception {
        ValkeyGlideConnectionHolder holder = new ValkeyGlideConnectionHolder(TestServers.config().getRedis(), 3);
        try {
            for (int i = 0; i < 6; i++) {
                GlideClusterClient client = holder.getConnection();
                String key = unique("g");
                client.set(key, "value" + i).get();
                assertEquals("value" + i, client.get(key).get());
            }
        } finally {
            holder.closeAll();
        }
    }
}
