package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.SimpleStatementBuilder;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.constants.websocket.MessageConstants;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.util.TextUtils;
import com.elvalio.common.util.TimeUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes users of the vbPin table through Redis. Per-user JSON is cached under keys
 * built with the ":user:dto" suffix (by username) and the ":user:dto:id" suffix (by account ID),
 * and two hashes map usernames and account IDs to each other.
 */
public class UserRepository {

    private final Logger logger = LoggerFactory.getLogger(UserRepository.class);

    private final RedisConnector redisConnector;
    /**
     * Hash fields are account IDs as decimal strings and values are usernames;
     * getUserDTOByAccountID fills it.
     */
    private final String REDIS_KEY_USERNAME_BY_ACCOUNT_ID = "UsernameByAccountIDMap";
    /**
     * Hash fields are usernames and values are account IDs as decimal strings;
     * getUserDTOByUsername fills it.
     */
    private final String REDIS_KEY_ACCOUNT_ID_BY_USERNAME = "AccountIDByUsernameMap";
    private final CassandraConnector scyllaDBConnector;

    public UserRepository(RedisConnector redisConnector,
                          CassandraConnector scyllaDBConnector) {
        this.redisConnector = redisConnector;
        this.scyllaDBConnector = scyllaDBConnector;
    }

    /**
     * Retrieves UserDTO based on username.
     *
     * @param username Username of the user
     * @return UserDTO instance from cache or database, otherwise null
     */
    public UserDTO getUserDTOByUsername(String username) throws JsonProcessingException, NullPointerException {
        UserDTO userDTO = null;
        SimpleStatement statement;
        ResultSet rs;
        Row row;
        CqlSession cqlSession = null;
        try {
            long start = System.nanoTime();
            String userString = redisConnector.get(RedisKeySuffix.getKey(username, ":user:dto"));
            if (!TextUtils.isEmpty(userString)) {
                // Elapsed nanoseconds divided by one million gives milliseconds as a double, so
                // 2,500,000 ns logs as 2.5.
                logger.info("Found user {} in cache time = {}", username,
                        (System.nanoTime() - start) * 1.0 / 1000000);
                userDTO = UserDTO.fromJSON(userString);
            }

            // reload from the database when not cached or the cached copy is older than a week
            if (userDTO == null || (System.currentTimeMillis() - userDTO.getLastSyncTimeWithDB()) > TimeUtil.WEEK) {
                start = System.nanoTime();
                statement = SimpleStatement.builder("SELECT pinNO, pinAccountID, pinBillingPassword, onlineStatus," +
                        "note, pinGroupList, pinLastRegistrationTime " +
                        "FROM vbPin WHERE pinNO=:pin").addNamedValue("pin", username).build();
                cqlSession = scyllaDBConnector.getConnection();
                rs = cqlSession.execute(statement);
                row = rs.one();
                // If the cached copy was stale and the database has no row, the stale cached copy
                // is still returned.
                if (row != null) {
                    userDTO = UserDTO.getInstance();
                    userDTO.setUsername(row.getString("pinNo"));
                    userDTO.setAccountID(row.getLong("pinAccountID"));
                    userDTO.setOnlineStatus(row.getString("onlineStatus"));
                    userDTO.setNote(row.getString("note"));
                    userDTO.setGroupList(row.getSet("pinGroupList", String.class));
                    // A null registration time throws NullPointerException here, which the catch
                    // below logs and rethrows; the throws clause names it for that reason.
                    userDTO.setLastOnlineTime(
                            Objects.requireNonNull(row.getInstant("pinLastRegistrationTime")).toEpochMilli()
                    );
                    userDTO.setPassword(row.getString("pinBillingpassword"));
                    // The week-age check above reads this stamp on later calls.
                    userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());

                    logger.debug("caching UserDTO: {} in redis server.", userDTO.toJSON());
                    redisConnector.set(RedisKeySuffix.getKey(username, ":user:dto"), userDTO.toJSON());
                    // The DTO is written under both keys so that a later getUserDTOByAccountID is
                    // served from cache.
                    redisConnector.set(RedisKeySuffix.getKey(String.valueOf(
                            userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());
                    logger.debug("Found user {} in DB time = {}", username,
                            (System.nanoTime() - start) * 1.0 / 1000000);
                }
            }

            // This also runs on cache hits, so any successful lookup refills the
            // username-to-account-ID hash; getAccountIDByUsername relies on it.
            if (userDTO != null) {
                redisConnector.getJedisCluster().hset(REDIS_KEY_ACCOUNT_ID_BY_USERNAME,
                        username, String.valueOf(userDTO.getAccountID()));
            }
        } catch (Exception error) {
            // Rethrowing the caught Exception still fits the narrower throws clause, because Java
            // rethrows only what the try block can throw.
            logger.error("", error);
            throw error;
        }
        return userDTO;
    }

    /**
     * The row is inserted under the new username before the old one is deleted, so a failed insert
     * leaves the old user untouched, while a failed delete leaves both rows. Returns false only
     * when the old username is unknown; other failures are rethrown.
     */
    public boolean changeUsername(String oldUsername, String newUsername) throws Exception {
        try {
            UserDTO userDTO = getUserDTOByUsername(oldUsername);
            if (userDTO == null) {
                return false;
            } else {
                userDTO.setUsername(newUsername);
                insertUser(userDTO);
                deleteUser(oldUsername, userDTO.getAccountID());
                return true;
            }
        } catch (Exception err) {
            logger.error("Failed to changeUsername,=", err);
            throw err;
        }
    }

    private void deleteUser(String oldUsername, long accountID) throws Exception {
        try {
            String query = "DELETE FROM vbPin WHERE pinNO = ?";
            SimpleStatement statement = SimpleStatement.builder(query)
                    .addPositionalValue(oldUsername)
                    .build();
            scyllaDBConnector.getConnection().execute(statement);
            // Only the username-keyed cache entry is removed. In changeUsername, insertUser has
            // already rewritten the account-ID key.
            redisConnector.del(RedisKeySuffix.getKey(oldUsername, ":user:dto"));
        } catch (Exception err) {
            logger.error("Error in oldUsername deletion operation: ", err);
            throw err;
        }
    }

    /**
     * The table is written first, so a database failure skips both cache writes.
     */
    private void insertUser(UserDTO userDTO) throws Exception {
        try {
            String query = "INSERT INTO vbPin (pinNO, pinSerialNo, pinBatchID, pinActivationTime, " +
                    "pinFirstUseTime, pinExpirationTime, pinAccountID, pinBillingPassword, " +
                    "pinIsDeleted, pinLastModificationTime, pinLastRegistrationTime, pinLastRegSwitchID, " +
                    "onlineStatus, note, pinGroupList) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Values bind positionally, so their order must match the fifteen columns listed
            // above. pinLastModificationTime always gets the current time in milliseconds.
            SimpleStatementBuilder statementBuilder = SimpleStatement.builder(query)
                    .addPositionalValue(userDTO.getUsername())
                    .addPositionalValue(userDTO.getPinSerialNo())
                    .addPositionalValue(userDTO.getPinBatchID())
                    .addPositionalValue(userDTO.getPinActivationTime())
                    .addPositionalValue(userDTO.getPinFirstUseTime())
                    .addPositionalValue(userDTO.getPinExpirationTime())
                    .addPositionalValue(userDTO.getAccountID())
                    .addPositionalValue(userDTO.getPassword())
                    .addPositionalValue(userDTO.getIsDeleted())
                    .addPositionalValue(System.currentTimeMillis())
                    .addPositionalValue(userDTO.getLastOnlineTime())
                    .addPositionalValue(userDTO.getLastRegSwitchID())
                    .addPositionalValue(userDTO.getOnlineStatus())
                    .addPositionalValue(userDTO.getNote())
                    .addPositionalValue(userDTO.getGroupList());
            SimpleStatement statement = statementBuilder.build();
            scyllaDBConnector.getConnection().execute(statement);

            // Both cache keys are refreshed, so lookups by username or by account ID see the new
            // row at once.
            redisConnector.set(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
            redisConnector.set(RedisKeySuffix.getKey(String.valueOf(
                    userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());
        } catch (Exception err) {
            logger.error("failed to insert into vbPin with new username", err);
            throw err;
        }
    }

    /**
     * Retrieves User by account ID.
     */
    public UserDTO getUserDTOByAccountID(long accountID) throws JsonProcessingException, NullPointerException {
        UserDTO userDTO = null;
        SimpleStatement statement;
        ResultSet rs;
        Row row;
        CqlSession cqlSession = null;
        try {
            long start = System.nanoTime();
            String userString = redisConnector.get(RedisKeySuffix.getKey(String.valueOf(accountID), ":user:dto:id"));
            if (!TextUtils.isEmpty(userString)) {
                userDTO = UserDTO.fromJSON(userString);
                logger.info("Found user by id {} in cache time = {}", accountID,
                        (System.nanoTime() - start) * 1.0 / 1000000);
            }

            if (userDTO == null || (System.currentTimeMillis() - userDTO.getLastSyncTimeWithDB()) > TimeUtil.WEEK) {
                start = System.nanoTime();
                // The account ID selects the user and only the first returned row is used.
                statement = SimpleStatement
                        .builder("SELECT pinNO, pinAccountID, pinBillingPassword, onlineStatus," +
                                "note, pinLastRegistrationTime " +
                                "FROM vbPin WHERE pinAccountID=:accountID")
                        .addNamedValue("accountID", accountID).build();
                logger.info("Executing {}", statement.getQuery());
                rs = scyllaDBConnector.getConnection().execute(statement);
                row = rs.one();

                if (row != null) {
                    userDTO = UserDTO.getInstance();
                    userDTO.setUsername(row.getString("pinNo"));
                    userDTO.setAccountID(row.getLong("pinAccountID"));
                    userDTO.setOnlineStatus(row.getString("onlineStatus"));
                    userDTO.setNote(row.getString("note"));
                    userDTO.setLastOnlineTime(
                            Objects.requireNonNull(row.getInstant("pinLastRegistrationTime")).toEpochMilli()
                    );
                    userDTO.setPassword(row.getString("pinBillingpassword"));
                    userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());

                    logger.debug("caching UserDTO: {} in redis server.", userDTO.toJSON());
                    redisConnector.set(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
                    redisConnector.set(RedisKeySuffix.getKey(String.valueOf(accountID), ":user:dto:id"), userDTO.toJSON());
                    logger.debug("Found user by account id {} pin {} in DB time = {}", accountID,
                            userDTO.getUsername(), (System.nanoTime() - start) * 1.0 / 1000000);
                }
            }

            if (userDTO != null) {
                redisConnector.getJedisCluster().hset(REDIS_KEY_USERNAME_BY_ACCOUNT_ID,
                        String.valueOf(accountID), userDTO.getUsername());
            }
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
        return userDTO;
    }

    /**
     * Updates user info
     *
     * @param userDTO user object
     */
    public void updateUserInfo(UserDTO userDTO) throws JsonProcessingException {
        SimpleStatement statement;
        try {
            // Stamping the current time keeps the cached copy from being reloaded from the
            // database for the next week.
            userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
            long start = System.nanoTime();
            redisConnector.set(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
            redisConnector.set(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());
            logger.debug(" Time to update user in cache = {}", (System.nanoTime() - start) * 1.0 / 1000000);

            statement = SimpleStatement.builder(
                            new StringBuilder("UPDATE vbPin set onlineStatus=:status,")
                                    .append("note=:note,pinLastRegistrationTime=:time WHERE pinNO=:pin").toString())
                    .addNamedValue("status", userDTO.getOnlineStatus())
                    .addNamedValue("note", userDTO.getNote())
                    .addNamedValue("time", userDTO.getLastOnlineTime())
                    .addNamedValue("pin", userDTO.getUsername()).build();

            // The table update runs on the connector's pool after this method returns. Its
            // failures are only logged, so the cache can hold values the table never received.
            scyllaDBConnector.threadPoolExecutor.submit(() -> {
                try {
                    scyllaDBConnector.executeSimpleStatement(statement);
                } catch (Exception e) {
                    logger.error("Exception in updateUserInfo: {}", statement.getQuery(), e);
                }
            });

        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
    }

    /**
     * Returns set of buddies the user has subscribed to.
     *
     * @param username Username of the user
     * @return Set of buddies
     */
    @Deprecated
    public Set<String> getUserBuddyList(String username) throws NullPointerException {
        Set<String> buddies = null;
        long start = System.nanoTime();
        Select query;
        ResultSet rs;
        Row row;
        CqlSession cqlSession = null;
        try {
            buddies = redisConnector.smembers(RedisKeySuffix.getKey(username, ":subscribe:buddy_set"));
            // An empty cached set counts as a miss, so a user with no buddies goes to the database
            // on every call.
            if (buddies == null || buddies.size() <= 0) {
                query = QueryBuilder.selectFrom(scyllaDBConnector.getDatabase(), "vbBuddyList")
                        .column("blUserName")
                        .column("blBuddyList")
                        .whereColumn("blUserName").isEqualTo(QueryBuilder.literal(username));

                SimpleStatement statement = query.build();
                cqlSession = scyllaDBConnector.getConnection();
                rs = cqlSession.execute(statement);
                row = rs.one();
                if (row != null) {
                    buddies = row.getSet("blBuddyList", String.class);
                    // Only a non-null set from the row is cached. When no row exists, the value
                    // read from the cache is returned as it was.
                    if (buddies != null) {
                        redisConnector.sadd(RedisKeySuffix.getKey(username, ":subscribe:buddy_set"), buddies);
                    }
                }
                logger.info("Time to get buddyList of user " + username + " from cache or DB = " +
                        (System.nanoTime() - start) * 1.0 / 1000000);
                return buddies;
            }
            logger.info("Found buddyList of user " + username + " in cache time = " +
                    (System.nanoTime() - start) * 1.0 / 1000000);
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
        return buddies;
    }

    @Deprecated
    public String getBasicStatus(String username) {
        // The offline default survives only when the read throws. Otherwise whatever the cache
        // returns is passed back unchanged.
        String status = MessageConstants.BASIC_STATUS.BASIC_STATUS_OFFLINE.STATUS();
        try {
            status = redisConnector.get(RedisKeySuffix.getKey(username, ":presence:basic"));
        } catch (Exception error) {
            logger.error("", error);
        }
        return status;
    }

    public boolean isUserOnline(String username) {
        String status = MessageConstants.BASIC_STATUS.BASIC_STATUS_OFFLINE.STATUS();
        try {
            status = redisConnector.get(RedisKeySuffix.getKey(username, ":presence:basic"));
        } catch (Exception error) {
            logger.error("", error);
        }

        // Objects.equals treats a null status as not equal, so a missing key or a failed read both
        // count as offline.
        return Objects.equals(MessageConstants.BASIC_STATUS.BASIC_STATUS_ONLINE.STATUS(), status);
    }

    public boolean isValidUser(String username) {
        UserDTO userDTO = null;
        boolean valid = false;
        try {
            userDTO = getUserDTOByUsername(username);
            if (userDTO != null) {
                valid = true;
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        } finally {
            // This runs whether or not a user was found, so returnInstance may receive null. Any
            // lookup failure, including a database error, reports the user as invalid.
            UserDTO.returnInstance(userDTO);
        }
        return valid;
    }

    public boolean isUserDevicePublished(String username, String imei) {
        boolean isPublished = false;
        try {
            Set<String> devices = getUserPublishedDevices(username);
            // Entries start with the IMEI, so matching is by prefix, and an empty imei matches any
            // entry. If the set is null the loop throws and the result is false.
            for (String imeiAndRhTopic : devices) {
                if (imeiAndRhTopic.startsWith(imei)) {
                    isPublished = true;
                    break;
                }
            }
        } catch (Exception error) {
            logger.error("", error);
        }

        return isPublished;
    }

    public Set<String> getUserPublishedDevices(String username) {
        // The empty set is returned only when the Redis read throws.
        Set<String> devices = new HashSet<>();
        try {
            devices = redisConnector.smembers(RedisKeySuffix.getKey(username, ":presence:published_devices"));
        } catch (Exception error) {
            logger.error("", error);
        }
        return devices;
    }

    public String getAccountIDByUsername(String username) {
        String accountID = null;
        // Null or blank usernames return null without touching Redis or the database.
        if(username == null || username.isBlank()){
            return accountID;
        }
        UserDTO userDTO = null;
        try {
            accountID = redisConnector.getJedisCluster().hget(
                    REDIS_KEY_ACCOUNT_ID_BY_USERNAME, username);
            // A hash miss falls back to a full user load, which also refills the hash.
            if (accountID == null) {
                userDTO = getUserDTOByUsername(username);
                if (userDTO != null) {
                    accountID = String.valueOf(userDTO.getAccountID());
                }
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }
        return accountID;
    }

    public List<String> getAccountIDByUsername(String[] usernames) {
        List<String> accountIDByUsernameList = null;
        try {
            if (usernames == null || usernames.length == 0) {
                return accountIDByUsernameList;
            }
            UserDTO userDTO = null;

            accountIDByUsernameList = redisConnector.getJedisCluster().hmget(
                    REDIS_KEY_ACCOUNT_ID_BY_USERNAME, usernames);
            if (!accountIDByUsernameList.isEmpty()) {
                // hmget returns one value per requested field, in request order, so position also
                // indexes usernames. This fill-in pass must finish before removeIf, which shifts
                // the remaining entries.
                for (int position = 0; position < accountIDByUsernameList.size(); position++) {
                    String accountID = accountIDByUsernameList.get(position);
                    if (accountID == null) {
                        userDTO = getUserDTOByUsername(usernames[position]);
                        if (userDTO != null) {
                            accountIDByUsernameList.set(position, String.valueOf(userDTO.getAccountID()));
                        }
                    }
                }
                // After this the list holds only resolved IDs, may be shorter than usernames, and
                // no longer lines up with it by position. If an exception is thrown partway, the
                // list is returned as it stood, nulls included, or as null if hmget itself failed.
                accountIDByUsernameList.removeIf(Objects::isNull);
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }
        return accountIDByUsernameList;
    }

    public String getUsernameByAccountID(String accountID) {
        String username = null;
        if(accountID == null || accountID.isBlank()){
            return username;
        }
        UserDTO userDTO = null;
        try {
            username = redisConnector.getJedisCluster().hget(REDIS_KEY_USERNAME_BY_ACCOUNT_ID, accountID);
            if (username == null) {
                // A non-numeric ID makes Long.parseLong throw; the error is logged and null is
                // returned.
                userDTO = getUserDTOByAccountID(Long.parseLong(accountID));
                if (userDTO != null) {
                    username = userDTO.getUsername();
                }
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        } finally {
            UserDTO.returnInstance(userDTO);
        }
        return username;
    }

    public List<String> getUsernameByAccountID(String[] accountIDs) {
        List<String> usernameByAccountIDList = null;
        if (accountIDs == null || accountIDs.length == 0) {
            return usernameByAccountIDList;
        }
        UserDTO userDTO = null;
        try {
            usernameByAccountIDList = redisConnector.getJedisCluster().hmget(
                    REDIS_KEY_USERNAME_BY_ACCOUNT_ID, accountIDs);
            if (!usernameByAccountIDList.isEmpty()) {
                // hmget returns values in the order of accountIDs, so pos indexes both lists. The
                // fill-in must finish before removeIf shifts the entries.
                for (int pos = 0; pos < usernameByAccountIDList.size(); pos++) {
                    String username = usernameByAccountIDList.get(pos);
                    if (username == null) {
                        userDTO = getUserDTOByAccountID(Long.parseLong(accountIDs[pos]));
                        if (userDTO != null) {
                            usernameByAccountIDList.set(pos, userDTO.getUsername());
                        }
                    }
                }
                // The result may be shorter than accountIDs and no longer aligned with it. A
                // non-numeric ID makes Long.parseLong throw, which stops the loop and returns the
                // list as it stood, nulls included.
                usernameByAccountIDList.removeIf(Objects::isNull);
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }
        return usernameByAccountIDList;
    }

    public Set<String> getGroupIDListOfUser(String username) throws JsonProcessingException {
        Set<String> groupIDList = null;
        UserDTO userDTO = null;
        try {
            userDTO = getUserDTOByUsername(username);
            if (userDTO != null) {
                groupIDList = userDTO.getGroupList();
                return groupIDList;
            } else {
                // This branch is reached only when no user DTO was found; it returns null if the
                // table has no row either.
                String query = "SELECT pinGroupList from vbPin where pinNo=?";
                SimpleStatement statement = SimpleStatement.builder(query)
                        .addPositionalValue(username).build();
                ResultSet rs = scyllaDBConnector.getConnection().execute(statement);
                Row row = rs.one();
                if (row != null) {
                    groupIDList = row.getSet("pinGroupList", String.class);
                }
                return groupIDList;
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }

    public void addGroupIDToUserDTO(String username, String groupID) throws Exception {
        UserDTO userDTO = null;
        try {
            userDTO = getUserDTOByUsername(username);
            // An unknown username leaves userDTO null, so this line throws NullPointerException,
            // which is logged and rethrown.
            Set<String> groupList = userDTO.getGroupList() == null ? new HashSet<>()
                    : userDTO.getGroupList();
            // Adding an ID that is already present leaves the set unchanged, but the cache and the
            // table are still rewritten.
            groupList.add(groupID);
            userDTO.setGroupList(groupList);

            // Only the username-keyed cache entry is rewritten, and lastSyncTimeWithDB is not
            // renewed.
            redisConnector.set(RedisKeySuffix.getKey(username, ":user:dto"), userDTO.toJSON());

            // The table update runs later on the connector's pool, and its failure is only logged.
            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                try {
                    String query = "UPDATE vbPin set pinGroupList=? where pinNo=?";
                    SimpleStatement statement = SimpleStatement.builder(query)
                            .addPositionalValue(groupList).addPositionalValue(username).build();
                    scyllaDBConnector.getConnection().execute(statement);
                } catch (Exception err) {
                    logger.error("Exception on scylla update", err);
                }
            });

        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }

    public void removeGroupIDFromUserDTO(String username, String groupID) throws Exception {
        UserDTO userDTO = null;
        try {
            userDTO = getUserDTOByUsername(username);
            // An unknown username leaves userDTO null, so this line throws NullPointerException,
            // which is logged and rethrown.
            Set<String> groupList = userDTO.getGroupList();
            if (groupList != null) {
                groupList.remove(groupID);
            }

            redisConnector.set(RedisKeySuffix.getKey(username, ":user:dto"), userDTO.toJSON());

            // With no group list the cache is still rewritten, but the table is left alone.
            if (groupList != null) {
                scyllaDBConnector.threadPoolExecutor.execute(() -> {
                    try {
                        String query = "UPDATE vbPin set pinGroupList=? where pinNo=?";
                        SimpleStatement statement = SimpleStatement.builder(query)
                                .addPositionalValue(groupList).addPositionalValue(username).build();
                        scyllaDBConnector.getConnection().execute(statement);
                    } catch (Exception err) {
                        logger.error("Exception on scylla update", err);
                    }
                });
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }
}
