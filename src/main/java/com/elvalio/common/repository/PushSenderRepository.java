/*
 * Looks up, stores and removes the push token recorded for each device of a user, using three
 * layers: an in-process Caffeine cache, a Redis hash and the Cassandra table
 * vbPushNotificationURL. Reads go through the layers in that order and copy what the database
 * returns back into the two caches. Writes and deletes first read through the same path to decide
 * whether the database needs an insert, an update or a delete. Database writes run on the
 * connector's thread pool, while both caches are updated in the calling thread. The local cache
 * and Redis share one key per user, and each key holds a map from device ID to token.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.delete.Delete;
import com.datastax.oss.driver.api.querybuilder.insert.Insert;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.util.TextUtils;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one instance exists, created by getInstance, so the Caffeine cache is shared by every
 * caller in the process.
 */
public class PushSenderRepository {
    /**
     * Volatile so that double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile PushSenderRepository instance;
    private final Logger logger = LoggerFactory.getLogger(VideoConfRepository.class);
    private final RedisConnector redisConnector;
    private final CassandraConnector cassandraConnector;
    /**
     * Maps the per-user key to that user's device-ID-to-token map. An entry is dropped after one
     * day without reads or writes, and deletePushToken removes it at once.
     */
    Cache<String, Map<String, String>> pushUrlCache;

    /**
     * The connectors passed on the first call are kept; later calls return the same instance and
     * ignore their arguments.
     */
    public static PushSenderRepository getInstance(RedisConnector redisConnector, CassandraConnector cassandraConnector) {
        if (instance == null) {
            synchronized (PushSenderRepository.class) {
                if (instance == null) {
                    instance = new PushSenderRepository(redisConnector, cassandraConnector);
                }
            }
        }
        return instance;
    }

    private PushSenderRepository(RedisConnector redisConnector, CassandraConnector cassandraConnector) {
        this.redisConnector = redisConnector;
        this.cassandraConnector = cassandraConnector;

        this.pushUrlCache = Caffeine.newBuilder()
                .expireAfterAccess(1, TimeUnit.DAYS)
                .build();
    }

    /**
     * Returns null when no layer has a token for this device. A local entry that lacks this device
     * still falls through to Redis, and then to the database.
     */
    public String getPushToken(final String userName, final String deviceId) {
        CqlSession cqlSession = null;
        String pushToken = null;

        long startTime = System.nanoTime();

        // The same key names the local cache entry and the Redis hash, so both layers must be read
        // and written with it.
        String key = RedisKeySuffix.getKey(userName, ":pushurl:user");

        //1. check local cache
        Map<String, String> pushTokens = pushUrlCache.getIfPresent(key);

        if(pushTokens != null && !pushTokens.isEmpty()) {
            pushToken = pushTokens.get(deviceId);
        }

        if (TextUtils.isEmpty(pushToken)) {
            //2. check redis server for deviceID and pushurl
            pushTokens = this.redisConnector.hgetAll(key);

            if (pushTokens != null && !pushTokens.isEmpty()) {
                pushToken = pushTokens.get(deviceId);
                // The whole Redis hash is cached locally, even when it lacks this device, so later
                // lookups for the user's other devices skip Redis.
                this.pushUrlCache.put(key, pushTokens);
            }
        }

        //3. found pushtoken in cache. return it
        if (!TextUtils.isEmpty(pushToken)) {
            logger.info("Found push token for userName: {}, deviceID: {} in cache time {}", userName, deviceId, (System.nanoTime() - startTime) * 1.0 / 1000000);
            return pushToken;
        }

        // Here pushTokens is either the Redis map that lacked this device or null; a new map is
        // created so that a database hit can still be cached.
        if (pushTokens == null) {
            pushTokens = new ConcurrentHashMap<>();
        }

        try {
            // Filters on both user and device, so at most one row is expected and rs.one() reads
            // only the first.
            SimpleStatement statement = SimpleStatement.builder("SELECT pnUserName, pnDeviceID, pnPushURL FROM vbPushNotificationURL WHERE pnUserName=:userName and pnDeviceID=:deviceId")
                    .addNamedValue("userName", userName)
                    .addNamedValue("deviceId", deviceId)
                    .build();

            cqlSession = this.cassandraConnector.getConnection();
            ResultSet rs = cqlSession.execute(statement);
            Row row = rs.one();

            if (row != null) {
                pushToken = row.getString("pnPushURL");
                logger.debug("caching pushToken: {} in redis server.", pushToken);
                // The device is added to the map already cached for the user, so earlier entries
                // stay in it.
                pushTokens.put(deviceId, pushToken);
                this.pushUrlCache.put(key, pushTokens);
                // The Redis write is asynchronous, so a read right after this one may still miss
                // Redis but will hit the local cache.
                redisConnector.hsetAsync(RedisKeySuffix.getKey(userName, ":pushurl:user"), deviceId, pushToken);
                logger.debug("Found pushurl for user {} in DB time = {}", userName, (System.nanoTime() - startTime) * 1.0 / 1000000);
            }

        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }

        return pushToken;
    }

    /**
     * Returns every device token for the user. When no layer has any, the result is an empty map,
     * not null, and nothing is cached, so each such call reaches Redis and the database again.
     */
    public Map<String, String> getPushTokens(final String userName) {
        CqlSession cqlSession = null;
        Map<String, String> pushTokens = null;

        long startTime = System.nanoTime();

        String key = RedisKeySuffix.getKey(userName, ":pushurl:user");

        //1. check local cache
        pushTokens = this.pushUrlCache.getIfPresent(key);

        // An empty cached map counts as a miss, the same as no entry.
        if(pushTokens == null || pushTokens.isEmpty()) {
            //2. check redis server for deviceID and pushurl
            pushTokens = this.redisConnector.hgetAll(key);

            if (pushTokens != null && !pushTokens.isEmpty()) {
                this.pushUrlCache.put(key, pushTokens);
            }
        }

        //3. found pushtoken in cache. return it
        if (pushTokens != null && !pushTokens.isEmpty()) {
            logger.info("Found push token for userName: {} in cache time {}", userName, (System.nanoTime() - startTime) * 1.0 / 1000000);
            return pushTokens;
        }

        try {
            SimpleStatement statement = SimpleStatement.builder("SELECT pnUserName, pnDeviceID, pnPushURL FROM vbPushNotificationURL WHERE pnUserName=:userName ")
                    .addNamedValue("userName", userName)
                    .build();

            cqlSession = this.cassandraConnector.getConnection();
            ResultSet rs = cqlSession.execute(statement);
            List<Row> rows = rs.all();
            // A fresh map is built from the rows. Example: rows (d1, t1) and (d2, t2) give {d1=t1,
            // d2=t2}, which replaces the local entry and is written to the Redis hash as a whole.
            pushTokens = new ConcurrentHashMap<>();

            for (Row row : rows) {
                String deviceID = row.getString("pnDeviceID");
                String pushToken = row.getString("pnPushURL");
                pushTokens.put(deviceID, pushToken);
            }

            logger.debug("caching pushTokens: {} in redis server.", pushTokens);
            // An empty result is never cached, so no layer ever stores an empty map for a user.
            if (!pushTokens.isEmpty()) {
                this.pushUrlCache.put(key, pushTokens);
                this.redisConnector.hsetAsync(key, pushTokens);
            }


            logger.debug("Found pushurls for user {} in DB time = {}", userName, (System.nanoTime() - startTime) * 1.0 / 1000000);

        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }

        return pushTokens;
    }

    /**
     * Chooses the database action by comparing with the stored token: none or empty means insert,
     * a different token means update, and an equal token means no database write. Both caches are
     * refreshed in every case.
     */
    public void updateOrInsertPushToken(final String userName,
                                        final String deviceId,
                                        final String pushToken) {

        long startTime = System.nanoTime();

        try {
            // These two readings make the insert's write timestamp in microseconds: milliseconds
            // times 1000, plus the sub-millisecond part of nanoTime. Example: time 1000 and
            // nanoTime 5,123,456,789 give 1,000,000 + 5,123,456 − 5,123,000 = 1,000,456.
            long time = System.currentTimeMillis();
            long nanoTime = System.nanoTime();

            // The map comes from the read-through path, so it may be the very object held in the
            // local cache.
            Map<String, String> currentPushTokens = this.getPushTokens(userName);

            if (TextUtils.isEmpty(currentPushTokens.get(deviceId))) {

                // write timestamp in microseconds
                Insert query = QueryBuilder.insertInto(this.cassandraConnector.getDatabase(), "vbPushNotificationURL")
                        .value("pnUserName", QueryBuilder.literal(userName))
                        .value("pnDeviceID", QueryBuilder.literal(deviceId))
                        .value("pnPushURL", QueryBuilder.literal(pushToken))
                        .value("pnLastModificationTime", QueryBuilder.literal(Instant.ofEpochMilli(System.currentTimeMillis())))
                        .usingTimestamp((time * 1000) + nanoTime / 1000 - (nanoTime > 1000000 ? ((nanoTime / 1000000) * 1000) : 0));

                // Runs on the connector's pool, so this method returns before the row is written.
                // A failure here is only logged and does not stop the cache updates below.
                this.cassandraConnector.threadPoolExecutor.submit(() -> {
                    try {
                        this.cassandraConnector.executeBuildableQuery(query);
                    } catch (Exception e) {
                        logger.error("Exception in insert: {}", query.build().getQuery(), e);
                    }
                });

            } else if (!pushToken.equals(currentPushTokens.get(deviceId))) {

                // An update has no explicit write timestamp, unlike the insert above.
                Update query = QueryBuilder.update(this.cassandraConnector.getDatabase(), "vbPushNotificationURL")
                        .setColumn("pnPushURL", QueryBuilder.literal(pushToken))
                        .setColumn("pnLastModificationTime", QueryBuilder.literal(Instant.ofEpochMilli(System.currentTimeMillis())))
                        .whereColumn("pnUserName").isEqualTo(QueryBuilder.literal(userName))
                        .whereColumn("pnDeviceID").isEqualTo(QueryBuilder.literal(deviceId));

                // The task only starts the asynchronous update, so a failure raised after the task
                // ends is not caught by this block.
                this.cassandraConnector.threadPoolExecutor.submit(() -> {
                    try {
                        this.cassandraConnector.executeBuildableQueryAsync(query);
                    } catch (Exception e) {
                        logger.error("Exception in update: {}", query.build().getQuery(), e);
                    }
                });
            }

            // Both caches get the new token before the database write is known to have finished.
            currentPushTokens.put(deviceId, pushToken);
            String key = RedisKeySuffix.getKey(userName, ":pushurl:user");
            this.pushUrlCache.put(key, currentPushTokens);
            // Only this device's field is written to Redis, so other devices in the hash stay as
            // they are.
            this.redisConnector.hsetAsync(key, deviceId, pushToken);

            logger.info("updateOrInsertPushToken Time to process and insert PushToken in DB: {}", (System.nanoTime() - startTime) * 1.0 / 1000000);

        } catch (Exception ex) {
            logger.error("updateOrInsertPushToken Exception inserting PushToken ", ex);
            throw  ex;
        }
    }

    public void deletePushToken(final String userName, final String deviceId) {

        long startTime = System.nanoTime();

        try {
            long time = System.currentTimeMillis();
            long nanoTime = System.nanoTime();

            // The lookup can load the token from the database into both caches; this happens just
            // before the delete and its cache removal below.
            String currentPushToken = this.getPushToken(userName, deviceId);

            // When no layer holds a token, nothing is deleted and no cache is touched.
            if(!TextUtils.isEmpty(currentPushToken)) {
                Delete query = QueryBuilder.deleteFrom(this.cassandraConnector.getDatabase(), "vbPushNotificationURL")
                        .whereColumn("pnUserName").isEqualTo(QueryBuilder.literal(userName))
                        .whereColumn("pnDeviceID").isEqualTo(QueryBuilder.literal(deviceId));

                // The delete runs on the pool as well, and its errors are logged but not rethrown.
                this.cassandraConnector.threadPoolExecutor.submit(() -> {
                    try {
                        this.cassandraConnector.executeBuildableQuery(query);
                    } catch (Exception e) {
                        logger.error("Exception in update: {}", query.build().getQuery(), e);
                    }
                });

                String key = RedisKeySuffix.getKey(userName, ":pushurl:user");
                // The whole local entry for the user is removed, so the next read reloads all
                // devices from Redis or the database.
                this.pushUrlCache.invalidate(key);
                // Redis removes only this device's field, so the user's other tokens stay there.
                this.redisConnector.hdelAsync(key, deviceId);
            }

            logger.info("deletePushToken Time to process and delete PushToken in DB: {}", (System.nanoTime() - startTime) * 1.0 / 1000000);

        } catch (Exception ex) {
            logger.error("deletePushToken Exception deleting PushToken ", ex);
            throw  ex;
        }
    }
}
