package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.delete.Delete;
import com.datastax.oss.driver.api.querybuilder.insert.Insert;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.util.TextUtils;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps device push tokens per user in a Redis hash keyed by user name, backed by the
 * vbPushNotificationURL table.
 */
public class PushSenderRepository {

	private final Logger logger = LoggerFactory.getLogger(PushSenderRepository.class);
	private final RedisConnector redisConnector;
	private final CassandraConnector cassandraConnector;

	public PushSenderRepository(RedisConnector redisConnector, CassandraConnector cassandraConnector) {
		this.redisConnector = redisConnector;
		this.cassandraConnector = cassandraConnector;
	}

	/**
	 * Cache first: an empty or missing cached value falls through to the database, and a row found
	 * there is written back to the cache. With no row, the value read from the cache is returned
	 * as is. Database errors are logged and rethrown.
	 */
	public String getPushToken(String userName, String deviceId) {
		CqlSession cqlSession = null;
		long startTime = System.nanoTime();

		String pushToken = redisConnector.hget(RedisKeySuffix.getKey(userName, ":pushurl:user"), deviceId);

		if (!TextUtils.isEmpty(pushToken)) {
			logger.info("Found push token for userName: {}, deviceID: {} in cache time {}",
					userName, deviceId, (System.nanoTime() - startTime) * 1.0 / 1000000);
			return pushToken;
		}

		try {

			SimpleStatement statement = SimpleStatement.builder(
					"SELECT pnUserName, pnDeviceID, pnPushURL FROM vbPushNotificationURL WHERE pnUserName=:userName and pnDeviceID=:deviceId")
					.addNamedValue("userName", userName).addNamedValue("deviceId", deviceId).build();

			cqlSession = cassandraConnector.getConnection();

			ResultSet rs = cqlSession.execute(statement);
			Row row = rs.one();

			if (row != null) {
				pushToken = row.getString("pnPushURL");

				logger.debug("caching pushToken: {} in redis server.", pushToken);
				redisConnector.hset(RedisKeySuffix.getKey(userName, ":pushurl:user"), deviceId, pushToken);

				logger.debug("Found pushurl for user {} in DB time = {}", userName,
						(System.nanoTime() - startTime) * 1.0 / 1000000);
			}
			return pushToken;
		} catch (Exception error) {
			logger.error("", error);
			throw error;
		}
	}

	/**
	 * Returns the cached device-to-token hash when it has entries. Otherwise it loads all devices
	 * from the database and caches them only if at least one row exists, so an empty map is
	 * returned but never cached.
	 */
	public Map<String, String> getPushTokens(String userName) {
		CqlSession cqlSession = null;
		long startTime = System.nanoTime();

		Map<String, String> pushTokens = redisConnector.hgetAll(RedisKeySuffix.getKey(userName, ":pushurl:user"));

		if (pushTokens != null && !pushTokens.isEmpty()) {
			logger.info("Found push token for userName: {} in cache time {}",
					userName, (System.nanoTime() - startTime) * 1.0 / 1000000);
			return pushTokens;
		}

		try {

			SimpleStatement statement = SimpleStatement.builder(
					"SELECT pnUserName, pnDeviceID, pnPushURL FROM vbPushNotificationURL WHERE pnUserName=:userName ")
					.addNamedValue("userName", userName).build();

			cqlSession = cassandraConnector.getConnection();

			ResultSet rs = cqlSession.execute(statement);
			List<Row> rows = rs.all();

			if (rows != null) {

				pushTokens = new HashMap<>();

				for (Row row : rows) {
					String deviceID = row.getString("pnDeviceID");
					String pushToken = row.getString("pnPushURL");
					pushTokens.put(deviceID, pushToken);
				}

				logger.debug("caching pushTokens: {} in redis server.", pushTokens);

				if (!pushTokens.isEmpty()) {
					redisConnector.hset(RedisKeySuffix.getKey(userName, ":pushurl:user"), pushTokens);
				}

				logger.debug("Found pushurls for user {} in DB time = {}", userName,
						(System.nanoTime() - startTime) * 1.0 / 1000000);
			}

			return pushTokens;
		} catch (Exception error) {
			logger.error("", error);
			throw error;
		}
	}

	public void updateOrInsertPushToken(String userName, String deviceId, String pushToken) {

		long startTime = System.nanoTime();

		try {
			long time = System.currentTimeMillis();
			long nanoTime = System.nanoTime();

			// The current token may come from the cache rather than the database.
			String currentPushToken = getPushToken(userName, deviceId);

			// Inserts only when no token is known. Worked timestamp: time 1000 ms and nanoTime
			// 5,234,567 give 1,000,000 + 5,234 - 5,000 = 1,000,234 microseconds.
			if (TextUtils.isEmpty(currentPushToken)) {

				// write timestamp in microseconds: wall-clock millis plus the sub-millisecond part of nanoTime
				final Insert query = QueryBuilder.insertInto(cassandraConnector.getDatabase(), "vbPushNotificationURL")
						.value("pnUserName",
								QueryBuilder.literal(userName))
						.value("pnDeviceID",
								QueryBuilder.literal(deviceId))
						.value("pnPushURL",
								QueryBuilder.literal(pushToken))
						.value("pnLastModificationTime",
								QueryBuilder.literal(Instant.ofEpochMilli(System.currentTimeMillis())))
						.usingTimestamp(time * 1000 + nanoTime / 1000
								- (nanoTime > 1000000 ? ((nanoTime / 1000000) * 1000) : 0));

				// The write runs on the connector's pool, so this method returns before it
				// completes, and its failures are only logged.
				cassandraConnector.threadPoolExecutor.submit(() -> {
					try {
						cassandraConnector.executeBuildableQuery(query);
						
					} catch (Exception e) {
						logger.error("Exception in insert: {}", query.build().getQuery(), e);
					}
				});
			}

			else if (!pushToken.equals(currentPushToken)) {
				// pushToken must not be null when a current token exists, since equals is called
				// on it. An unchanged token skips the database write.
				final Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbPushNotificationURL")
						.setColumn("pnPushURL",
								QueryBuilder.literal(pushToken))
						.setColumn("pnLastModificationTime",
								QueryBuilder.literal(Instant.ofEpochMilli(System.currentTimeMillis())))
						.whereColumn("pnUserName")
						.isEqualTo(QueryBuilder.literal(userName))
						.whereColumn("pnDeviceID")
						.isEqualTo(QueryBuilder.literal(deviceId));

				cassandraConnector.threadPoolExecutor.submit(() -> {
					try {
						cassandraConnector.executeBuildableQuery(query);
						
					} catch (Exception e) {
						logger.error("Exception in update: {}", query.build().getQuery(), e);
					}
				});
			}

			// The cache is set at once, before the submitted write runs, and also when the token
			// is unchanged.
			redisConnector.hset(RedisKeySuffix.getKey(userName, ":pushurl:user"), deviceId, pushToken);
			logger.info("updateOrInsertPushToken Time to process and insert PushToken in DB: {}",
					(System.nanoTime() - startTime) * 1.0 / 1000000);
		} catch (Exception ex) {
			logger.error("updateOrInsertPushToken Exception inserting PushToken ", ex);
			throw ex;
		}

	}

	/**
	 * Deletes only when a token is known for the device, and returns before the delete runs.
	 */
	public void deletePushToken(String userName, String deviceId) {

		long startTime = System.nanoTime();

		try {
			long time = System.currentTimeMillis();
			long nanoTime = System.nanoTime();

			String currentPushToken = getPushToken(userName, deviceId);

			if (!TextUtils.isEmpty(currentPushToken)) {

				final Delete query = QueryBuilder.deleteFrom(cassandraConnector.getDatabase(), "vbPushNotificationURL")
						.whereColumn("pnUserName")
						.isEqualTo(QueryBuilder.literal(userName))
						.whereColumn("pnDeviceID")
						.isEqualTo(QueryBuilder.literal(deviceId));

				cassandraConnector.threadPoolExecutor.submit(() -> {
					try {
						cassandraConnector.executeBuildableQuery(query);
						
						// The cache entry is dropped only after the database delete returns
						// without error, so a failed delete leaves the token cached.
						redisConnector.hdel(RedisKeySuffix.getKey(userName, ":pushurl:user"), deviceId);
					} catch (Exception e) {
						logger.error("Exception in update: {}", query.build().getQuery(), e);
					}
				});
			}

			logger.info("deletePushToken Time to process and delete PushToken in DB: {}",
					(System.nanoTime() - startTime) * 1.0 / 1000000);
		} catch (Exception ex) {
			logger.error("deletePushToken Exception deleting PushToken ", ex);
			throw ex;
		}

	}

}
