/*
 * Reads and writes user records in the vbPin table, with two cache tiers in front of it:
 * in-process caches (usernameCache and userAccountidCache) and Redis, both keyed by the same
 * RedisKeySuffix strings and holding the user as JSON. Lookups by username or account ID try the
 * local cache, then Redis, and query the database only when nothing is cached or the cached copy's
 * last database sync is older than TimeUtil.WEEK. A database hit writes the JSON under both the
 * username key and the account-ID key in both tiers. Every found user also refreshes the two-way
 * username/account-ID mappings in otherCache and in two Redis hashes. Presence updates write the
 * caches first and leave the database write to a background pool, and changeUsername chains a
 * lookup, an insert and a delete.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.SimpleStatementBuilder;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.util.TextUtils;
import com.elvalio.common.util.TimeUtil;
import com.elvalio.common.util.VirtualExecutor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class UserRepositoryScylla extends UserRepository {

    private final Logger logger = LoggerFactory.getLogger(UserRepositoryScylla.class);
    private static volatile UserRepositoryScylla userRepository;

    /**
     * Passes both connectors to UserRepository, which holds them as redisConnector and
     * scyllaDBConnector along with the caches and executorService used below.
     */
    protected UserRepositoryScylla(RedisConnector redisConnector, CassandraConnector scyllaDBConnector) {
        super(redisConnector, scyllaDBConnector);
    }

    @Override
    public UserDTO getUserDTOByUsername(String username) throws Exception, NullPointerException {
        UserDTO userDTO = null;
        CqlSession cqlSession = null;
        try {
            long startTime = System.nanoTime();
            // The key is the username plus ":user:dto", and the same string is used in the local
            // cache and in Redis, so the two tiers stay addressed alike.
            String userString = usernameCache.getIfPresent(RedisKeySuffix.getKey(username, ":user:dto"));
            // A local miss falls through to Redis, and a Redis hit is copied into the local cache
            // so the next call for this user stays in-process.
            if (TextUtils.isEmpty(userString)) {
                userString = redisConnector.get(RedisKeySuffix.getKey(username, ":user:dto"));
                if (!TextUtils.isEmpty(userString)) {
                    usernameCache.put(RedisKeySuffix.getKey(username, ":user:dto"), userString);
                }
            }
            if (!TextUtils.isEmpty(userString)) {
                // Nanoseconds divided by 1,000,000 give milliseconds; for example, 2,500,000 ns is
                // logged as 2.5.
                logger.info("Found user {} in cache time = {}", username, (System.nanoTime() - startTime) * 1. / 1000000);
                userDTO = UserDTO.fromJSON(userString);
            }
            // The database is read when nothing was cached or when the cached copy's last sync is
            // more than WEEK milliseconds old. If that query finds no row, the stale cached copy
            // is still returned, and null is returned only when both the caches and the database
            // miss.
            if (userDTO == null ||
                    System.currentTimeMillis() - userDTO.getLastSyncTimeWithDB() > TimeUtil.WEEK) {
                startTime = System.nanoTime();
                // The named marker :pin is bound by addNamedValue, so the username is never
                // spliced into the query text.
                SimpleStatement statement = SimpleStatement.builder("SELECT pinNO, pinAccountID, pinBillingPassword, onlineStatus,note, pinGroupList, pinLastRegistrationTime,laste2edevicelogintime FROM vbPin WHERE pinNO=:pin")
                        .addNamedValue("pin", username)
                        .build();
                cqlSession = scyllaDBConnector.getConnection();
                ResultSet rs = cqlSession.execute(statement);
                // Only the first row is read, and a null row leaves userDTO as it was, so a cached
                // but stale DTO survives.
                Row row = rs.one();
                if (row != null) {
                    userDTO = UserDTO.getInstance();
                    userDTO.setUsername(row.getString("pinNo"));
                    userDTO.setAccountID(row.getLong("pinAccountID"));
                    userDTO.setAvailabilityStatus(row.getString("onlineStatus"));
                    userDTO.setNote(row.getString("note"));
                    // A null pinLastRegistrationTime makes requireNonNull throw a
                    // NullPointerException, which the catch below logs and rethrows to the caller.
                    userDTO.setLastPublishTime(Objects.requireNonNull(row.getInstant("pinLastRegistrationTime")).toEpochMilli());
                    userDTO.setPassword(row.getString("pinBillingpassword"));
                    // Stamping the current time here makes the copies written below count as fresh
                    // for the next WEEK, which spares the database on later calls.
                    userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
                    logger.debug("caching UserDTO of user {} in redis server.", userDTO.getUsername());
                    // The Redis writes are asynchronous and are not awaited, while the local
                    // caches below are updated at once whether or not the Redis writes succeed.
                    redisConnector.setAsync(RedisKeySuffix.getKey(username, ":user:dto"), userDTO.toJSON());
                    redisConnector.setAsync(
                            RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id")
                            , userDTO.toJSON());
                    usernameCache.put(RedisKeySuffix.getKey(username, ":user:dto"), userDTO.toJSON());
                    userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());
                    logger.debug("Found user {} in DB time = {}", username, (System.nanoTime() - startTime) * 1. / 1000000);
                }
            }
            if (userDTO != null) {
                // This runs for cache hits and database hits alike, so each successful lookup
                // rewrites both directions of the name/ID mapping. The otherCache key is the hash
                // name followed by the field.
                otherCache.put("AccountIDByUsernameMap" + username, String.valueOf(userDTO.getAccountID()));
                redisConnector.hsetAsync("AccountIDByUsernameMap", username, String.valueOf(userDTO.getAccountID()));
                otherCache.put("UsernameByAccountIDMap" + userDTO.getAccountID(), username);
                redisConnector.hsetAsync("UsernameByAccountIDMap", String.valueOf(userDTO.getAccountID()), username);
            }

            return userDTO;
        } catch (Exception error) {
            // The exception is logged with an empty message and the same exception is rethrown, so
            // callers still see the failure.
            logger.error("", error);
            throw error;
        }
    }

    /**
     * Fetches many users in one IN query straight from the database. It reads and writes no cache,
     * and the DTOs it builds carry no password and no sync time.
     */
    @Override
    public ArrayList<UserDTO> getUserDTOsByUsernames(String[] usernames)
            throws Exception, NullPointerException {
        long startTime = System.nanoTime();
        ArrayList<UserDTO> userDTOList = new ArrayList<>();
        try {
            // The HashSet drops duplicate names and does not keep their order, so the returned
            // list follows the database's row order, not the input order.
            Set<String> usernameSet = new HashSet<>(Arrays.asList(usernames));
            SimpleStatement statement = SimpleStatement.builder("SELECT pinNO, pinAccountID, onlineStatus,note,pinLastRegistrationTime FROM vbPin WHERE pinNO IN ?")
                    .addPositionalValues(usernameSet)
                    .build().setTimeout(Duration.ofSeconds(30));
            logger.debug("Query: {} with positional values: {}", statement.getQuery(), statement.getPositionalValues());
            ResultSet rs = scyllaDBConnector.getConnection().execute(statement);
            // hasNext on the result set's iterator and rs.one() walk the same row sequence, so
            // each pass takes the next row until none are left.
            while (rs.iterator().hasNext()) {
                Row row = rs.one();
                UserDTO userDTO = new UserDTO();
                userDTO.setUsername(row.getString("pinNO"));
                userDTO.setAccountID(row.getLong("pinAccountID"));
                userDTO.setAvailabilityStatus(row.getString("onlineStatus"));
                userDTO.setNote(row.getString("note"));
                // A row with a null registration time throws here, which ends the loop early.
                userDTO.setLastPublishTime(Objects.requireNonNull(row.getInstant("pinLastRegistrationTime")).toEpochMilli());

                userDTOList.add(userDTO);
            }
            logger.debug("Found user {} in DB time = {}", usernames, (System.nanoTime() - startTime) * 1. / 1000000);
        } catch (Exception e) {

            // Any exception is logged and swallowed, so the caller gets whatever rows were
            // collected before it, possibly an empty list, and never an exception.
            logger.error("Exception", e);
        }
        return userDTOList;
    }

    @Override
    public UserDTO getUserDTOByAccountID(long accountID) throws Exception, NullPointerException {
        UserDTO userDTO = null;
        CqlSession cqlSession = null;
        try {
            long startTime = System.nanoTime();
            // This follows the same cache order as the username lookup, but the key is the account
            // ID plus ":user:dto:id".
            String userString = userAccountidCache.getIfPresent(RedisKeySuffix.getKey(String.valueOf(accountID), ":user:dto:id"));
            if (TextUtils.isEmpty(userString)) {
                userString = redisConnector.get(RedisKeySuffix.getKey(String.valueOf(accountID), ":user:dto:id"));
                if (!TextUtils.isEmpty(userString)) {
                    userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(accountID), ":user:dto:id"), userString);
                }
            }
            if (!TextUtils.isEmpty(userString)) {
                userDTO = UserDTO.fromJSON(userString);
                logger.info("Found user by id {} in cache time = {}", accountID, (System.nanoTime() - startTime) * 1. / 1000000);
            }
            // This is the same freshness rule as the username lookup: reload when nothing is
            // cached or the last sync is more than WEEK old.
            if (userDTO == null || System.currentTimeMillis() - userDTO.getLastSyncTimeWithDB() > TimeUtil.WEEK) {
                startTime = System.nanoTime();
                SimpleStatement statement = SimpleStatement.builder("SELECT pinNO, pinAccountID, pinBillingPassword, onlineStatus,note,pinGroupList, pinLastRegistrationTime,lastE2EDeviceLoginTime FROM vbPin WHERE pinAccountID=:accountID")
                        .addNamedValue("accountID", accountID)
                        .build();

                logger.info("Executing {}", statement.getQuery());
                ResultSet rs = scyllaDBConnector.getConnection().execute(statement);
                Row row = rs.one();
                if (row != null) {
                    userDTO = UserDTO.getInstance();
                    userDTO.setUsername(row.getString("pinNo"));
                    userDTO.setAccountID(row.getLong("pinAccountID"));
                    userDTO.setAvailabilityStatus(row.getString("onlineStatus"));
                    userDTO.setNote(row.getString("note"));
                    userDTO.setLastPublishTime(Objects.requireNonNull(row.getInstant("pinLastRegistrationTime")).toEpochMilli());
                    userDTO.setPassword(row.getString("pinBillingpassword"));
                    userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
                    logger.debug("caching UserDTO of user {} in redis server.", userDTO.getUsername());
                    // The username key comes from the database row, because the caller supplied
                    // only the account ID, so both keys are written even on a lookup by ID.
                    redisConnector.setAsync(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
                    redisConnector.setAsync(RedisKeySuffix.getKey(String.valueOf(accountID), ":user:dto:id")
                            , userDTO.toJSON());
                    usernameCache.put(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
                    userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(accountID), ":user:dto:id"), userDTO.toJSON());
                    logger.debug("Found user by account id {} pin {} in DB time = {}", accountID, userDTO.getUsername(), (System.nanoTime() - startTime) * 1. / 1000000);
                }
            }
            if (userDTO != null) {
                // The mapping entries use the username held in the DTO, which comes either from
                // the cached JSON or from the database row.
                otherCache.put("AccountIDByUsernameMap" + userDTO.getUsername(), String.valueOf(userDTO.getAccountID()));
                redisConnector.hsetAsync("AccountIDByUsernameMap", userDTO.getUsername(), String.valueOf(userDTO.getAccountID()));
                otherCache.put("UsernameByAccountIDMap" + userDTO.getAccountID(), userDTO.getUsername());
                redisConnector.hsetAsync("UsernameByAccountIDMap", String.valueOf(userDTO.getAccountID()), userDTO.getUsername());
            }
            return userDTO;
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
    }

    @Override
    public void updateUserPresenceInfo(UserDTO userDTO) throws Exception {
        try {
            // The sync time is set before serializing, so the copies cached below count as fresh
            // and the lookups will not reload them from the database for a WEEK.
            userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
            long startTime = System.nanoTime();
            // The local caches are updated synchronously, so later lookups in this process see the
            // new presence at once, before Redis or the database catch up.
            usernameCache.put(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
            userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());
            // The Redis writes run on VirtualExecutor. Their errors are logged inside the task and
            // never reach the caller, and the timing log includes the wait before the task ran.
            VirtualExecutor.ex(() -> {
                try {
                    redisConnector.setAsync(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
                    redisConnector.setAsync(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());
                    logger.debug(" Time to update user in cache = {}", (System.nanoTime() - startTime) * 1. / 1000000);
                } catch (Exception e) {
                    logger.error("", e);
                }
            });
            // Only onlineStatus, note and pinLastRegistrationTime are written. The time is bound
            // from getLastPublishTime, which the read paths fill from that same column's epoch
            // milliseconds.
            SimpleStatement statement = SimpleStatement.builder("UPDATE vbPin set onlineStatus=:status,note=:note,pinLastRegistrationTime=:time WHERE pinNO=:pin")
                    .addNamedValue("status", userDTO.getAvailabilityStatus())
                    .addNamedValue("note", userDTO.getNote())
                    .addNamedValue("time", userDTO.getLastPublishTime())
                    .addNamedValue("pin", userDTO.getUsername())
                    .build();
            // The database write goes to the connector's thread pool and the method returns before
            // it runs. A failure there is only logged, so the caller's exceptions can come only
            // from the synchronous steps above.
            scyllaDBConnector.threadPoolExecutor.submit(() -> {
                try {
                    scyllaDBConnector.executeSimpleStatementAsync(statement);
                } catch (Exception e) {
                    logger.error("Exception in updateUserInfo: {}", statement.getQuery(), e);
                }
            });
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }

    }

    @Override
    public Set<String> getAllowedIMEIs(String username, boolean reloadFromDB) {
        return Set.of();
    }

    @Override
    public boolean isIMEIAllowed(String username, String imei, boolean reloadFromDB) {
        return true;
    }

    /**
     * Forces a database read whatever the caches hold, then writes both cache tiers and the
     * mapping entries as a fresh lookup does. A missing row changes nothing, and exceptions are
     * logged, not thrown.
     */
    @Override
    public void reloadUserInfoFromDB(String username) {
        UserDTO userDTO = null;
        try {
            long startTime = System.nanoTime();
            SimpleStatement statement = SimpleStatement.builder("SELECT pinNO, pinAccountID, pinBillingPassword, onlineStatus,note, pinGroupList, pinLastRegistrationTime,laste2edevicelogintime FROM vbPin WHERE pinNO=:pin")
                    .addNamedValue("pin", username)
                    .build();
            CqlSession cqlSession = scyllaDBConnector.getConnection();
            ResultSet rs = cqlSession.execute(statement);
            Row row = rs.one();
            if (row != null) {
                userDTO = UserDTO.getInstance();
                userDTO.setUsername(row.getString("pinNo"));
                userDTO.setAccountID(row.getLong("pinAccountID"));
                userDTO.setAvailabilityStatus(row.getString("onlineStatus"));
                userDTO.setNote(row.getString("note"));
                userDTO.setLastPublishTime(Objects.requireNonNull(row.getInstant("pinLastRegistrationTime")).toEpochMilli());
                userDTO.setPassword(row.getString("pinBillingpassword"));
                userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
                logger.debug("caching UserDTO of user {} in redis server.", userDTO.getUsername());
                redisConnector.setAsync(RedisKeySuffix.getKey(username, ":user:dto"), userDTO.toJSON());
                redisConnector.setAsync(
                        RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id")
                        , userDTO.toJSON());
                usernameCache.put(RedisKeySuffix.getKey(username, ":user:dto"), userDTO.toJSON());
                userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());
                // startTime is taken before the query, so the logged time covers the database
                // round trip plus the cache writes issued before this line.
                logger.debug("Found user {} in DB time = {}", username, (System.nanoTime() - startTime) * 1. / 1000000);
            }
            if (userDTO != null) {
                otherCache.put("AccountIDByUsernameMap" + username, String.valueOf(userDTO.getAccountID()));
                redisConnector.hsetAsync("AccountIDByUsernameMap", username, String.valueOf(userDTO.getAccountID()));
                otherCache.put("UsernameByAccountIDMap" + userDTO.getAccountID(), username);
                redisConnector.hsetAsync("UsernameByAccountIDMap", String.valueOf(userDTO.getAccountID()), username);
            }
        } catch (Exception error) {
            logger.error("", error);
        }
    }

    @Override
    public void reloadUserInfoFromDBAsync(String username) {
        // The reload is handed to executorService so the caller does not wait for the database,
        // and its errors end in the log inside reloadUserInfoFromDB.
        executorService.execute(()-> {
            reloadUserInfoFromDB(username);
        });
    }

    /**
     * Moves a record to a new username by inserting the new row and then deleting the old one.
     * The insert is waited for, so a failed insert throws before the old row is deleted; the
     * delete is sent without waiting. If the old username is not found, nothing happens.
     */
    public void changeUsername(String oldUsername, String newUsername) throws Exception {
        try {
            //getting oldUserDTO first
            UserDTO userDTO = getUserDTOByUsername(oldUsername);
            // The DTO may come from a cache, so the row that is inserted carries whatever values
            // that copy held. A cache miss with no database row makes the whole call a no-op.
            if (userDTO != null) {
                //changing and setting newUserDTO
                userDTO.setUsername(newUsername);
                //inserting to db with new username
                insertUser(userDTO);
                //deleting the old username info in db
                deleteUser(oldUsername);
            }
        } catch (Exception err) {
            logger.error("Failed to changeUsername,=", err);
            throw err;
        }
    }

    /**
     * Writes the database row and then the Redis and local cache entries. The caches are filled
     * only once the database write has succeeded; a failed write throws before them.
     * pinLastModificationTime is set to the current epoch milliseconds.
     */
    private void insertUser(UserDTO userDTO) throws Exception {
        try {
            // The eight ? markers are bound in the order of the addPositionalValue calls below, so
            // that order must match the column list exactly.
            String query = "INSERT INTO vbPin (pinNO, pinAccountID, pinBillingPassword, pinIsDeleted, pinLastModificationTime, pinLastRegistrationTime, onlineStatus, note) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

            SimpleStatementBuilder statementBuilder = SimpleStatement.builder(query)
                    .addPositionalValue(userDTO.getUsername())
                    .addPositionalValue(userDTO.getAccountID())
                    .addPositionalValue(userDTO.getPassword())
                    .addPositionalValue(userDTO.getIsDeleted())
                    .addPositionalValue(System.currentTimeMillis())
                    .addPositionalValue(userDTO.getLastPublishTime())
                    .addPositionalValue(userDTO.getAvailabilityStatus())
                    .addPositionalValue(userDTO.getNote());

            SimpleStatement statement = statementBuilder.build();

            // execute blocks until the database answers, which is what lets a failed insert throw
            // before the caches are touched and before changeUsername deletes the old row.
            scyllaDBConnector.getConnection().execute(statement);

            // Store the userDTO in Redis using the Redis keys with suffixes
            redisConnector.setAsync(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
            redisConnector.setAsync(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());

            // Cache the user data in the custom local caches
            usernameCache.put(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
            userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());
        } catch (Exception err) {
            logger.error("failed to insert into vbPin with new username", err);
            throw err;
        }
    }

    /**
     * Deletes the row for oldUsername and its Redis username key. The account-ID key is not
     * deleted because, in changeUsername, insertUser has just rewritten it for the same account
     * under the new name.
     */
    private void deleteUser(String oldUsername) throws Exception {
        try {
            String query = "DELETE FROM vbPin WHERE pinNO = ?";
            // The old username is bound as the only positional value of the pinNO = ? condition.
            SimpleStatement statement = SimpleStatement.builder(query)
                    .addPositionalValue(oldUsername)
                    .build();
            //executes deletion operation
            scyllaDBConnector.getConnection().executeAsync(statement);

            // remove the user data from the redis cache
            redisConnector.delAsync(RedisKeySuffix.getKey(oldUsername, ":user:dto"));
        } catch (Exception err) {
            // Only errors raised while building or sending the delete are caught here. The result
            // of executeAsync is not awaited, so a failure reported later by the database does not
            // reach this catch.
            logger.error("Error in oldUsername deletion operation: ", err);
            throw err;
        }
    }


    private void updateUserPassword(String username, String password) throws Exception {
        if (username == null || username.isEmpty()) {
            throw new IllegalArgumentException("Username must not be null or empty.");
        }
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Password must not be null or empty.");
        }

        try {
            // Fetch the UserDTO from the cache or database
            UserDTO userDTO = getUserDTOByUsername(username);
            if (userDTO == null) {
                logger.error("User not found in cache or DB for username: {}", username);
                throw new Exception("User not found in cache or DB for username: " + username);
            }

            logger.debug("Updating password for user '{}' in Redis.", username);
            userDTO.setPassword(password);

            // Update the local caches
            usernameCache.put(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
            userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());

            // Update the Redis cache
            redisConnector.setAsync(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
            redisConnector.setAsync(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());


            logger.debug("Updating password for user '{}' in ScyllaDB.", username);
            String query = "UPDATE users SET password = :password WHERE username = :username";
            SimpleStatement statement = SimpleStatement.builder(query)
                    .addNamedValue("password", password)
                    .addNamedValue("username", username)
                    .build();

            // Execute the statement asynchronously
            scyllaDBConnector.getConnection().executeAsync(statement);

            logger.info("Password updated successfully for user '{}'.", username);
        } catch (Exception e) {
            logger.error("Failed to update password for user '{}'.", username, e);
            throw new Exception("Error updating password for user: " + username, e);
        }
    }

}
