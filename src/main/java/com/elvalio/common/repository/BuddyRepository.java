/*
 * Manages a user's buddy relationships and per-buddy privacy flags, stored in database tables
 * reached through the Cassandra driver, in Redis sets and hashes, and in an in-process Caffeine
 * cache. Uploading contacts splits the numbers into registered buddies and unregistered pending
 * numbers. The Redis sets are written at once, and the table rows are written later on the
 * connector's thread pool. Privacy lookups try the local cache, then the Redis hash, then the
 * table, and write each result back to the layers above. Privacy updates change the cache and
 * Redis on the calling thread and the table asynchronously. Account IDs come from UserRepository,
 * and all callers share one instance obtained through getInstance.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BatchStatement;
import com.datastax.oss.driver.api.core.cql.BatchStatementBuilder;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.DefaultBatchType;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.SimpleStatementBuilder;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.util.TextUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuddyRepository {
    /**
     * Volatile, so that the unlocked first check in getInstance cannot see a reference to a partly
     * constructed object.
     */
    private static volatile BuddyRepository instance;
    private final Logger logger = LoggerFactory.getLogger(BuddyRepository.class);
    private final UserRepository userRepository;
    private final RedisConnector redisConnector;
    private final CassandraConnector scyllaDBConnector;
    public static final String ALL_BLOCK_OR_UNBLOCK= "AllBlockOrUnblock";
    /**
     * The stored value for "not blocked". isPrivacyAllowed also treats a missing field as this
     * value.
     */
    public static final String PRIVACY_ALLOWED = "0";
    /**
     * Forms the "<accountID>;1" value that getAllPrivacyBlockedBuddySet matches in the composite
     * blocked column.
     */
    public static final int BLOCK = 1;
    public static final int UNBLOCK = 0;
    /**
     * Joins an account ID and a status in biuseraccountidwithallblocked, for example "42;0" for
     * user 42 with no all-privacy block.
     */
    private static final String SEMI_COLON = ";";
    /**
     * Redis hash key for one user/buddy pair, for example "user:42:buddy:7:privacy". Local cache
     * keys are this string with a field name appended, such as
     * "user:42:buddy:7:privacybiSeenBlocked".
     */
    private final String REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT="user:%s:buddy:%s:privacy";
    /**
     * Evaluated in int arithmetic: 86400000 * 7 = 604800000, which fits in an int before widening
     * to long. It is passed as the expiration each time a privacy hash is written in full, and on
     * each privacy update.
     */
    private final long REDIS_BUDDY_PRIVACY_HMAP_KEY_EXPIRATION_TIME=86400000 * 7;
    /**
     * Per-instance map from redisKey+fieldName to the status string stored in Redis. Entries
     * expire one hour after their last read or write.
     */
    Cache<String, String> buddyPrivacyCache;

    /**
     * Each constant's fieldName serves as the vbBuddyInfo column name, the Redis hash field and
     * the cache key suffix, so one string addresses all three stores.
     */
    public enum BuddyPrivacy {
        ALL_PRIVACY_BLOCKED_FIELD("biAllPrivacyBlocked"),
        PROFILE_PICTURE_BLOCKED_FIELD("biProfilePicBlocked"),
        STATUS_BLOCKED_FIELD("biStatusBlocked"),
        SEEN_BLOCKED_FIELD("biSeenBlocked");

        public final String fieldName;

        BuddyPrivacy(String fieldName) {
            this.fieldName = fieldName;
        }
    }



    /**
     * Only the first call's arguments build the instance. Every later call returns that same
     * object and ignores the repositories and connectors passed in.
     */
    public static BuddyRepository getInstance(
            UserRepository userRepository,
            RedisConnector redisConnector,
            CassandraConnector cassandraConnector
    ) {
        if (instance == null) {
            synchronized (BuddyRepository.class) {
                // Re-checked under the class lock, so two threads that both saw null cannot each
                // build an instance.
                if (instance == null)
                    instance = new BuddyRepository(
                            userRepository,
                            redisConnector,
                            cassandraConnector
                    );
            }
        }
        return instance;
    }

    private BuddyRepository(
            UserRepository userRepository,
            RedisConnector redisConnector,
            CassandraConnector scyllaDBConnector
    ) {
        this.userRepository = userRepository;
        this.redisConnector = redisConnector;
        this.scyllaDBConnector = scyllaDBConnector;
        this.buddyPrivacyCache=Caffeine.newBuilder()
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build();
    }


    /**
     * A field absent from the map counts as allowed. For example, {biStatusBlocked:"1"} gives
     * false for STATUS_BLOCKED_FIELD but true for SEEN_BLOCKED_FIELD, and an empty map allows
     * everything.
     */
    public static boolean isPrivacyAllowed(Map<String, String> privacyMap, BuddyPrivacy privacy) {
        String privacyStatus = privacyMap.getOrDefault(privacy.fieldName, PRIVACY_ALLOWED);
        return privacyStatus == null || privacyStatus.equals(PRIVACY_ALLOWED);
    }



    /**
     * Resolves uploaded contact numbers against registered users and returns the DTOs of those
     * found. buddyNameMap must map each number to a display name on entry. It is rewritten in
     * place to map account IDs to names and is read again later by the background insert task.
     */
    public Set<UserDTO> processContactsAndAddBuddyList(String username, String[] contactNumbers, HashMap<String, String> buddyNameMap) {
        logger.info("username: {} and contact number size: {}", username, contactNumbers.length);
        // An empty array yields null rather than an empty set, before any lookup.
        if (contactNumbers.length == 0) {
            return null;
        }

        // Duplicate numbers collapse here. This set later holds only the numbers that match no
        // registered user.
        Set<String> numbersSet = new HashSet<>(Arrays.asList(contactNumbers));

        if (numbersSet.isEmpty()) {
            logger.info("username: {} and unique contact number size: 0. So returning NULL Buddy list", username);
            return null;
        }

        Set<UserDTO> buddyUserDTOSet = null;
        Set<String> buddyAccountIDSet = new HashSet<>();

        try {
            long startTime = System.nanoTime();
            boolean isValidPinNo = userRepository.isValidUser(username);

            // An unknown caller returns null before anything is written to Redis or the tables.
            if (!isValidPinNo) {
                logger.info("User: {} is not found in redis or db. time taken: {}", username, (System.nanoTime() - startTime) * 1.0 / 1000000);
                return null;
            }

            String userAccountID = userRepository.getAccountIDByUsername(username);

            startTime = System.nanoTime();
            // Only registered numbers come back. The loop removes each one from numbersSet, so
            // what remains is the pending (unregistered) part.
            buddyUserDTOSet = new HashSet<>(userRepository.getUserDTOsByUsernames(contactNumbers));
            for (UserDTO userDTO : buddyUserDTOSet) {
                numbersSet.remove(userDTO.getUsername());
                buddyAccountIDSet.add(String.valueOf(userDTO.getAccountID()));
                // Re-keys the display name from number to account ID. For example, {"555":"Ann"}
                // with user 555 having account 42 becomes {"42":"Ann"}. A number with no name gets
                // a null value under its account ID.
                buddyNameMap.put(
                        String.valueOf(userDTO.getAccountID()),
                        buddyNameMap.get(userDTO.getUsername())
                );
                buddyNameMap.remove(userDTO.getUsername());
            }

            logger.debug("User: {} has {} buddies and {} non-buddies from scyllaDB. time taken: {} ms",
                    userAccountID, buddyAccountIDSet.size(), numbersSet.size(), (System.nanoTime() - startTime) * 1.0 / 1000000);

            // The Redis sets are filled from the calling thread before the table writes are
            // scheduled. buddy_set holds account IDs, and pending_buddy_set holds the raw numbers.
            if (!buddyAccountIDSet.isEmpty()) {
                redisConnector.saddAsync(RedisKeySuffix.getKey(userAccountID, ":subscribe:buddy_set"), buddyAccountIDSet.toArray(new String[0]));
            }
            if (!numbersSet.isEmpty()) {
                redisConnector.saddAsync(RedisKeySuffix.getKey(userAccountID, ":subscribe:pending_buddy_set"), numbersSet.toArray(new String[0]));
            }

            // Runs after this method has returned. It captures buddyAccountIDSet, numbersSet and
            // buddyNameMap, so the caller must not change buddyNameMap once the call is made.
            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                PreparedStatement preparedStatement = scyllaDBConnector.getConnection().prepare("INSERT INTO vbBuddyInfo (biUserAccountId, biBuddyUserAccountID,biBuddyName,biAllPrivacyBlocked,biProfilePicBlocked,biStatusBlocked,biSeenBlocked,biuseraccountidwithallblocked) VALUES (?,?,?,?,?,?,?,?)");
                BatchStatementBuilder batchStatementBuilder = BatchStatement.builder(DefaultBatchType.UNLOGGED);
                int count = 0;
                int batchSize = 100;
                for (Iterator<String> iterator = buddyAccountIDSet.iterator(); iterator.hasNext(); ) {
                    count++;
                    String buddy = iterator.next();
                    // Every new buddy row starts with all four privacy columns at 0 and the
                    // composite column at "<userAccountID>;0", for example "42;0".
                    BoundStatement boundStatement = preparedStatement.bind(userAccountID, buddy, buddyNameMap.get(buddy), 0, 0, 0, 0, userAccountID + SEMI_COLON + "0");
                    batchStatementBuilder = batchStatementBuilder.addStatement(boundStatement);
                    logger.trace("Query for batch execution: '{}' with Values:({},{},{},{},{},{},{},{})", boundStatement.getPreparedStatement().getQuery(), userAccountID, buddy, buddyNameMap.get(buddy), 0, 0, 0,0, userAccountID + SEMI_COLON + "0");

                    String redisKey = REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID,buddy);
                    // The same all-zero defaults are put into the local cache and the Redis hash,
                    // so privacy lookups can answer without reading the new row.
                    HashMap<String, String> privacySettings= new HashMap<>() {{
                        put(BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD.fieldName, "0");
                        put(BuddyPrivacy.PROFILE_PICTURE_BLOCKED_FIELD.fieldName, "0");
                        put(BuddyPrivacy.STATUS_BLOCKED_FIELD.fieldName, "0");
                        put(BuddyPrivacy.SEEN_BLOCKED_FIELD.fieldName, "0");
                    }};

                    for (Map.Entry<String, String> entry : privacySettings.entrySet()) {
                        buddyPrivacyCache.put(redisKey + entry.getKey(), entry.getValue());
                    }

                    redisConnector.hmsetAsync(redisKey,privacySettings);
                    redisConnector.addExpirationTimeToKeyAsync(redisKey,REDIS_BUDDY_PRIVACY_HMAP_KEY_EXPIRATION_TIME);

                    try {
                        // Flushes on every 100th statement and on the last one. For 250 buddies,
                        // batches go out at counts 100, 200 and 250, and for 3 buddies, once at 3.
                        if (Math.floorMod(count, batchSize) != 0 && iterator.hasNext()) {
                            continue;
                        }
                        // The builder is replaced only after a successful execute. If execute
                        // throws, the statements already added stay in the builder and are sent
                        // again with the next flush.
                        BatchStatement batchStatements = batchStatementBuilder.build().setTimeout(Duration.ofMinutes(1));
                        scyllaDBConnector.getConnection().execute(batchStatements);
                        logger.info("Executed. {} Batch statements.", count);
                        batchStatementBuilder = BatchStatement.builder(DefaultBatchType.UNLOGGED);
                    } catch (Exception e1) {
                        logger.error("", e1);
                    }
                }
                if (!numbersSet.isEmpty()) {
                    try {
                        // The additive update creates the row if it is missing. If it fails, the
                        // pending-subscriber batch below still runs.
                        final String formattedQuery = "Update vbPendingBuddyInfo set pbiPendingBuddyList=pbiPendingBuddyList+:pendingBuddyList where pbiuseraccountid=:userAccountID";
                        // The names must match the :pendingBuddyList and :userAccountID markers.
                        // The whole set of unmatched numbers is appended to the stored set in one
                        // statement.
                        SimpleStatement stmt = SimpleStatement.builder(formattedQuery)
                                .addNamedValue("pendingBuddyList", numbersSet)
                                .addNamedValue("userAccountID", userAccountID)
                                .build();

                        scyllaDBConnector.executeSimpleStatement(stmt);
                        logger.info("Executed. Simple Statement: {} with values:{}",
                                stmt.getQuery(),
                                stmt.getNamedValues());

                    } catch (Exception err) {
                        logger.error("Exception updating buddy list in scyllaDB: ", err);
                    }

                    // A reverse index keyed by phone number, listing the usernames that have that
                    // unregistered number in their contacts.
                    preparedStatement = scyllaDBConnector.getConnection().prepare("UPDATE vbPendingSubscriberInfo SET psipendingsubscriberlist = psipendingsubscriberlist + ? WHERE psiusernumber = ?");
                    batchStatementBuilder = BatchStatement.builder(DefaultBatchType.UNLOGGED);
                    count = 0;
                    for (Iterator<String> iterator = numbersSet.iterator(); iterator.hasNext(); ) {
                        count++;
                        String buddy = iterator.next();
                        // A one-element set is appended for each number, so several users
                        // uploading the same number all accumulate in its list. The username, not
                        // the account ID, is stored here.
                        BoundStatement boundStatement = preparedStatement.bind(Set.of(username), buddy);
                        batchStatementBuilder = batchStatementBuilder.addStatement(boundStatement);
                        logger.info("Query for batch execution: '{}' with Values:({}, {})", boundStatement.getPreparedStatement().getQuery(), username, buddy);

                        try {
                            if (Math.floorMod(count, batchSize) != 0 && iterator.hasNext()) {
                                continue;
                            }
                            BatchStatement batchStatements = batchStatementBuilder.build().setTimeout(Duration.ofMinutes(1));
                            scyllaDBConnector.getConnection().execute(batchStatements);
                            logger.info("Executed. {} Batch statements.", count);
                            batchStatementBuilder = BatchStatement.builder(DefaultBatchType.UNLOGGED);
                        } catch (Exception e1) {
                            logger.error("", e1);
                        }
                    }

                }
            });
        } catch (Exception e) {
            // Failures on the calling thread are logged, not thrown. The return value is then null
            // if the failure came before the lookup, or else the DTO set already built.
            logger.error("Exception while processing Contact numbers of Username: {}", username, e);
        }

        return buddyUserDTOSet;
    }

    /**
     * Removes buddies and pending numbers for a user. Numbers that resolve to registered users are
     * returned as DTOs. Their rows, cached privacy entries and Redis privacy hashes are deleted on
     * the thread pool, and both Redis subscription sets are trimmed from the calling thread.
     */
    public Set<UserDTO> processAndRemoveBuddyList(String username, String[] numbers) throws Exception {
        long startTime = System.nanoTime();
        Set<UserDTO> removedBuddyDTOs = null;
        try {
            UserDTO userDTO = userRepository.getUserDTOByUsername(username);
            // An unknown caller returns null and nothing is removed.
            if (userDTO == null) {
                logger.info("processAndRemoveBuddyList User " + username + " not found in redis or db: time = " + (System.nanoTime() - startTime) * 1.0 / 1000000);
                return null;
            }

            String userAccountID=userRepository.getAccountIDByUsername(username);
            removedBuddyDTOs = new HashSet<>();
            Set<String> buddyAccountIDSet= new HashSet<>();
            // Each number is resolved on its own. Unregistered numbers add no DTO and no account
            // ID, but they are still removed from the pending list and the pending Redis set.
            for (String number : numbers) {
                UserDTO dto = userRepository.getUserDTOByUsername(number);
                if (dto != null) {
                    removedBuddyDTOs.add(dto);
                    buddyAccountIDSet.add(String.valueOf(dto.getAccountID()));
                }
            }

            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                SimpleStatement stmt=null;
                try {
                    // Removes every passed number from the stored pending set, registered or not.
                    // The values are inlined as CQL literals rather than bound.
                    Update query = QueryBuilder.update(
                                    scyllaDBConnector.getDatabase(),
                                    "vbPendingBuddyInfo")
                            .remove(
                                    "pbiPendingBuddyList",
                                    QueryBuilder.literal(new HashSet<>(Arrays.asList(numbers))))
                            .whereColumn("pbiUserAccountID").isEqualTo(QueryBuilder.literal(userAccountID));
                    stmt=query.build();
                    scyllaDBConnector.executeSimpleStatement(stmt);

                    logger.info("Executed simple statement: {}.", stmt.getQuery());
                } catch (Exception err) {
                    logger.error("Exception on removing pending buddy list from scyllaDB: ", err);
                }
                String queryString = "DELETE FROM vbBuddyInfo WHERE biUserAccountID=? and biBuddyUserAccountID=?";
                PreparedStatement preparedStatement = scyllaDBConnector.getConnection().prepare(queryString);
                BatchStatementBuilder batchStatementBuilder = BatchStatement.builder(DefaultBatchType.UNLOGGED);
                int count = 0;
                int batchSize = 100;
                for (Iterator<String> iterator = buddyAccountIDSet.iterator(); iterator.hasNext(); ) {
                    count++;
                    String buddyAccountID = iterator.next();
                    BoundStatement boundStatement = preparedStatement.bind(userAccountID, buddyAccountID);
                    logger.info("Query for Batch execution: {} with Values: ({},{})", boundStatement.getPreparedStatement().getQuery(), userAccountID, buddyAccountID);
                    batchStatementBuilder = batchStatementBuilder.addStatement(boundStatement);

                    // Invalidate the cached privacy entries of this user and buddy
                    String redisKey=REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID,buddyAccountID);
                    // Removes the local entries whose key starts with this pair's hash key, which
                    // covers all four field suffixes. The cache's map view is filtered, so entries
                    // for other pairs are untouched.
                    buddyPrivacyCache.asMap().keySet().stream()
                            .filter(key -> key.startsWith(redisKey))
                            .forEach(key -> buddyPrivacyCache.invalidate(key));
                    redisConnector.delAsync(redisKey);

                    try {
                        // Same flush rule as in processContactsAndAddBuddyList: a batch goes out
                        // at every 100th deletion and at the last one.
                        if (Math.floorMod(count, batchSize) != 0 && iterator.hasNext()) {
                            continue;
                        }
                        BatchStatement batchableStatements = batchStatementBuilder.build().setTimeout(Duration.ofMinutes(1));
                        scyllaDBConnector.getConnection().execute(batchableStatements);
                        logger.info("Executed. {} batch statements.", count);
                        batchStatementBuilder = BatchStatement.builder(DefaultBatchType.UNLOGGED);
                    } catch (Exception e) {
                        logger.error("Exception on deleting buddies:", e);
                    }
                }
            });

            // Issued right after the background task is queued, so these Redis removals are not
            // ordered against the table deletions.
            redisConnector.sremAsync(RedisKeySuffix.getKey(userAccountID, ":subscribe:buddy_set"), buddyAccountIDSet.toArray(new String[0]));
            redisConnector.sremAsync(RedisKeySuffix.getKey(userAccountID, ":subscribe:pending_buddy_set"), numbers);

            return removedBuddyDTOs;
        } catch (Exception error) {
            logger.error("", error);
            // Logged and rethrown, so callers see lookup failures that happen on this thread.
            throw error;
        }
    }

    /**
     * Returns buddy usernames, taking account IDs from the Redis buddy_set when it is non-empty
     * and otherwise from vbBuddyInfo. A database result refills the Redis set.
     */
    public Set<String> getUserBuddyList(String username) throws NullPointerException {
        long startTime = System.nanoTime();
        com.datastax.oss.driver.api.core.CqlSession cqlSession = null;
        Set<String> buddies = null;
        try {
            String userAccountID=userRepository.getAccountIDByUsername(username);
            buddies = redisConnector.smembers(RedisKeySuffix.getKey(userAccountID, ":subscribe:buddy_set"));
            if (buddies != null && !buddies.isEmpty()) {
                logger.info("Found buddyList of user: {} in cache time: {}", username, (System.nanoTime() - startTime) * 1.0 / 1000000);
                String[] buddiesStrArr=buddies.toArray(new String[0]);
                // The Redis set holds account IDs, so a cache hit is converted to usernames before
                // returning.
                buddies=new HashSet<>(userRepository.getUsernameByAccountID(buddiesStrArr));
                return buddies;
            }

            Select query = QueryBuilder.selectFrom(
                            scyllaDBConnector.getDatabase(),
                            "vbBuddyInfo"
                    ).
                    column("biUserAccountID").
                    column("biBuddyUserAccountID").
                    whereColumn("biUserAccountID").
                    isEqualTo(QueryBuilder.literal(userAccountID));

            SimpleStatement statement = query.build();
            cqlSession = scyllaDBConnector.getConnection();
            ResultSet rs = cqlSession.execute(statement);

            Set<String> buddyAccountIDs = new HashSet<>();
            for (Row row : rs) {
                // The set is created only when a row exists, so a user with no buddy rows gets
                // null rather than an empty set.
                if (buddies == null) {
                    buddies = new HashSet<>();
                }

                // Every account ID is kept for the Redis refill, even when no username resolves
                // for it, so the refilled set matches the ID form that
                // processContactsAndAddBuddyList writes.
                buddyAccountIDs.add(row.getString("biBuddyUserAccountID"));
                String buddyUsername = userRepository.getUsernameByAccountID(row.getString("biBuddyUserAccountID"));
                if (buddyUsername != null) {
                    buddies.add(buddyUsername);
                }
            }
            // Redis is refilled only when at least one username resolved. Otherwise the next call
            // queries the table again.
            if (buddies != null && !buddies.isEmpty())
                redisConnector.saddAsync(RedisKeySuffix.getKey(userAccountID, ":subscribe:buddy_set"), buddyAccountIDs);
            return buddies;

        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
    }

    /**
     * Returns the unregistered numbers for a user, read from the Redis pending set or else from
     * vbPendingBuddyInfo, and returns null when neither has a value.
     */
    public Set<String> getUserPendingBuddyList(String username) throws NullPointerException {
        long startTime = System.nanoTime();
        Set<String> pendingBuddies = null;
        try {
            String userAccountID=userRepository.getAccountIDByUsername(username);
            pendingBuddies = redisConnector.smembers(RedisKeySuffix.getKey(userAccountID, ":subscribe:pending_buddy_set"));
            // An empty Redis set is treated like a miss, so users with no pending numbers always
            // reach the table.
            if (pendingBuddies != null && !pendingBuddies.isEmpty()) {
                logger.info("Found buddyList of user " + username + " in cache time = " + (System.nanoTime() - startTime) * 1.0 / 1000000);
                return pendingBuddies;
            }

            CqlSession cassandraConnection = scyllaDBConnector.getConnection();
            Select query = QueryBuilder.selectFrom(
                            scyllaDBConnector.getDatabase(),
                            "vbPendingBuddyInfo"
                    ).column("pbiPendingBuddyList").
                    whereColumn("pbiUserAccountID").
                    isEqualTo(QueryBuilder.literal(userAccountID));
            SimpleStatement statement = query.build();

            ResultSet rs = cassandraConnection.execute(statement);
            Row row = rs.one();
            if (row != null) {
                pendingBuddies = row.getSet("pbiPendingBuddyList", String.class);
                // Only a non-null stored set is copied back into Redis.
                if (pendingBuddies != null)
                    redisConnector.saddAsync(RedisKeySuffix.getKey(String.valueOf(userAccountID), ":subscribe:pending_buddy_set"), pendingBuddies);
            }

            logger.info("Time to get buddyList of user " + username + " from cache or DB = " + (System.nanoTime() - startTime) * 1.0 / 1000000);
            return pendingBuddies;
        } catch (Exception err) {
            logger.error("", err);
            throw err;
        }
    }


    /**
     * Lists the usernames of buddies whose all-privacy flag is blocked. It matches the composite
     * column against "<userAccountID>;1", for example "42;1", which updateBuddyPrivacyStatus keeps
     * in step with biAllPrivacyBlocked.
     */
    public Set<String> getAllPrivacyBlockedBuddySet(String username) throws Exception {
        Set<String> buddies = new HashSet<>();
        try {
            String userAccountID = userRepository.getAccountIDByUsername(username);
            String query = "SELECT biBuddyUserAccountID from vbBuddyInfo WHERE biUserAccountID='" + userAccountID + "' and biUserAccountidWithAllBlocked='" + userAccountID + ";" + BLOCK + "'";
            logger.info("Query: {}",query);

            SimpleStatement statement = SimpleStatement.builder(query).build();
            ResultSet rs = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : rs) {
                buddies.add(userRepository.getUsernameByAccountID(row.getString("biBuddyUserAccountID")));
            }
            return buddies;
        } catch (Exception err) {
            logger.error("", err);
            throw err;
        }
    }

    /**
     * Returns the four privacy fields for one user/buddy pair. Unless reloadFromDB is set, it uses
     * the local cache when all four are present, else the Redis hash. The table is the last
     * resort, and its result is written back into both layers.
     */
    public Map<String, String> getBuddyPrivacyInfoMap(String username, String buddyUsername, boolean reloadFromDB) {
        Map<String, String> privacySettings = new HashMap<>();
        try {
            String userAccountID = userRepository.getAccountIDByUsername(username);
            String buddyAccountID = userRepository.getAccountIDByUsername(buddyUsername);
            String redisKey = REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID, buddyAccountID);
            if (!reloadFromDB) {
                String ALL_PRIVACY_BLOCKED_FIELD=buddyPrivacyCache.getIfPresent(redisKey + BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD.fieldName);
                String PROFILE_PICTURE_BLOCKED_FIELD=buddyPrivacyCache.getIfPresent(redisKey + BuddyPrivacy.PROFILE_PICTURE_BLOCKED_FIELD.fieldName);
                String STATUS_BLOCKED_FIELD=buddyPrivacyCache.getIfPresent(redisKey + BuddyPrivacy.STATUS_BLOCKED_FIELD.fieldName);
                String SEEN_BLOCKED_FIELD=buddyPrivacyCache.getIfPresent(redisKey + BuddyPrivacy.SEEN_BLOCKED_FIELD.fieldName);

                if (!TextUtils.isEmpty(ALL_PRIVACY_BLOCKED_FIELD))
                    privacySettings.put(BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD.fieldName, ALL_PRIVACY_BLOCKED_FIELD);
                if (!TextUtils.isEmpty(PROFILE_PICTURE_BLOCKED_FIELD))
                    privacySettings.put(BuddyPrivacy.PROFILE_PICTURE_BLOCKED_FIELD.fieldName, PROFILE_PICTURE_BLOCKED_FIELD);
                if (!TextUtils.isEmpty(STATUS_BLOCKED_FIELD))
                    privacySettings.put(BuddyPrivacy.STATUS_BLOCKED_FIELD.fieldName, STATUS_BLOCKED_FIELD);
                if (!TextUtils.isEmpty(SEEN_BLOCKED_FIELD))
                    privacySettings.put(BuddyPrivacy.SEEN_BLOCKED_FIELD.fieldName, SEEN_BLOCKED_FIELD);

                // Fewer than four cached fields means a partial hit. The local values are
                // discarded and replaced wholesale by the Redis hash, whose fields are then
                // cached.
                if (privacySettings.size() < 4) {
                    privacySettings = redisConnector.hgetAll(redisKey);
                    if (privacySettings != null) {
                        for (Map.Entry<String, String> entry : privacySettings.entrySet()) {
                            buddyPrivacyCache.put(redisKey + entry.getKey(), entry.getValue());
                        }
                    }
                }
                // Any non-null Redis result ends the lookup, even one with fewer than four fields.
                // Only a null result falls through to the table.
                if (privacySettings != null) {
                    return privacySettings;
                }
            }
            String query = "SELECT biallprivacyblocked,biprofilepicblocked,biseenblocked,bistatusblocked FROM vbBuddyInfo where " +
                    "biuseraccountid='" + userAccountID + "' and bibuddyuseraccountid='" + buddyAccountID + "'";
            logger.info("Query: {}",query);
            SimpleStatement statement = SimpleStatement.builder(query).build();
            ResultSet rs = scyllaDBConnector.getConnection().execute(statement);
            Row row = rs.one();
            privacySettings = new HashMap<>();
            // With no row, an empty map is cached nowhere and returned, which isPrivacyAllowed
            // reads as everything allowed.
            if (row != null) {
                privacySettings.put(BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD.fieldName, String.valueOf(row.getInt(BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD.fieldName)));
                privacySettings.put(BuddyPrivacy.PROFILE_PICTURE_BLOCKED_FIELD.fieldName, String.valueOf(row.getInt(BuddyPrivacy.PROFILE_PICTURE_BLOCKED_FIELD.fieldName)));
                privacySettings.put(BuddyPrivacy.STATUS_BLOCKED_FIELD.fieldName, String.valueOf(row.getInt(BuddyPrivacy.STATUS_BLOCKED_FIELD.fieldName)));
                privacySettings.put(BuddyPrivacy.SEEN_BLOCKED_FIELD.fieldName, String.valueOf(row.getInt(BuddyPrivacy.SEEN_BLOCKED_FIELD.fieldName)));
            }
            // Seeds the local cache before the Redis write, so the next non-reload call can be
            // answered locally.
            for(Map.Entry<String, String> entry: privacySettings.entrySet())
            {
                buddyPrivacyCache.put(redisKey + entry.getKey(), entry.getValue());
            }

            redisConnector.hmsetAsync(redisKey,privacySettings);
            redisConnector.addExpirationTimeToKeyAsync(redisKey, REDIS_BUDDY_PRIVACY_HMAP_KEY_EXPIRATION_TIME);

        } catch (Exception err) {
            // Errors are logged and not thrown. The returned map may then be empty, partly filled
            // or null, depending on where the failure happened.
            logger.error("",err);
        }

        return privacySettings;
    }

    /**
     * Drops only the local cache entries of the pair. The Redis hash stays, so the next lookup
     * refills the cache from Redis.
     */
    public void invalidatePrivacyInfoInCache(String username, String buddyUsername) {
        try {
            String userAccountID = userRepository.getAccountIDByUsername(username);
            String buddyAccountID = userRepository.getAccountIDByUsername(buddyUsername);
            String redisKey=REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID, buddyAccountID);

            buddyPrivacyCache.invalidate(redisKey + BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD.fieldName);
            buddyPrivacyCache.invalidate(redisKey + BuddyPrivacy.PROFILE_PICTURE_BLOCKED_FIELD.fieldName);
            buddyPrivacyCache.invalidate(redisKey + BuddyPrivacy.STATUS_BLOCKED_FIELD.fieldName);
            buddyPrivacyCache.invalidate(redisKey + BuddyPrivacy.SEEN_BLOCKED_FIELD.fieldName);
        }catch (Exception err) {
            logger.error("",err);
        }
    }

    /**
     * Sets one privacy field to status for several buddies. The cache and Redis are updated per
     * buddy on the calling thread, and the table is then updated with one IN statement on the
     * thread pool.
     */
    public void updateBuddyPrivacyStatus(String username, Set<String> buddyUsernameSet, int status, BuddyPrivacy privacy) throws Exception {
        try {
            String userAccountID = userRepository.getAccountIDByUsername(username);
            Set<String> buddyAccountIDSet = new HashSet<>();
            for (String buddyUsername : buddyUsernameSet) {
                String buddyAccountID = userRepository.getAccountIDByUsername(buddyUsername);
                // An account-ID lookup failure throws before the table update is queued, but cache
                // and Redis changes for earlier buddies remain.
                buddyAccountIDSet.add(buddyAccountID);

                String redisKey = REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID, buddyAccountID);
                String redisField = privacy.fieldName;
                String redisValue = String.valueOf(status);

                buddyPrivacyCache.put(redisKey + redisField, redisValue);
                redisConnector.hsetAsync(redisKey, redisField, redisValue);
                redisConnector.addExpirationTimeToKeyAsync(redisKey, REDIS_BUDDY_PRIVACY_HMAP_KEY_EXPIRATION_TIME);
            }

            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                String query = "UPDATE vbBuddyInfo SET " + privacy.fieldName + " = ?";
                // Changing the all-privacy field also rewrites the composite column, so
                // getAllPrivacyBlockedBuddySet keeps matching. For example, status 1 for user 42
                // stores "42;1".
                if (privacy == BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD) {
                    query += ", biuseraccountidwithallblocked = ?";
                }
                query += " WHERE biUserAccountid = ? AND biBuddyuserAccountid IN ?";

                SimpleStatementBuilder statementBuilder = SimpleStatement.builder(query)
                        .addPositionalValue(status);
                        if (privacy == BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD) {
                            statementBuilder.addPositionalValue(userAccountID + SEMI_COLON + String.valueOf(status));
                        }
                // Positional values must follow the placeholders in order: status, then the
                // composite value when present, then the user ID, then the set bound to IN.
                statementBuilder.addPositionalValues(userAccountID, buddyAccountIDSet);
                SimpleStatement statement = statementBuilder.build();
                logger.info("Executing ScyllaDB query: '{}' with values: {}, {}, {}", statement.getQuery(), status,userAccountID,buddyAccountIDSet);

                try {
                    scyllaDBConnector.executeSimpleStatement(statement);
                    logger.info("ScyllaDB query executed successfully: '{}' with values: {}, {}, {}", statement.getQuery(), status,userAccountID,buddyAccountIDSet);
                } catch (Exception e) {
                    logger.error("Error executing ScyllaDB query: '{}' with values: {}, {}, {}", statement.getQuery(), status,userAccountID,buddyAccountIDSet, e);
                }
            });
        } catch (Exception err) {
            logger.error("Error in updateBuddyPrivacyStatus",err);
            throw err;
        }
    }

    /**
     * Returns the stored status of one privacy field for a pair, trying the cache, then the Redis
     * field, then the table. It returns 0 when no row exists.
     */
    public  int isBuddyPrivacyBlocked(String username, String buddyUsername, BuddyPrivacy privacy) throws NullPointerException {
        int status = 0;
        try {
            String userAccountID = userRepository.getAccountIDByUsername(username);
            String buddyAccountID=userRepository.getAccountIDByUsername(buddyUsername);
            String redisKey=REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID, buddyAccountID);
            String statusStr = buddyPrivacyCache.getIfPresent(redisKey + privacy.fieldName);
            if (TextUtils.isEmpty(statusStr)) {
                statusStr = redisConnector.hget(redisKey, privacy.fieldName);
                if (!TextUtils.isEmpty(statusStr)) {
                    // A Redis hit is copied into the local cache for later calls.
                    buddyPrivacyCache.put(redisKey + privacy.fieldName, statusStr);
                }
            }
            if(!TextUtils.isEmpty(statusStr)){
                // A non-numeric stored value makes parseInt throw, and the exception is logged and
                // rethrown.
                return Integer.parseInt(statusStr);
            }
            String query = "SELECT " + privacy.fieldName +" FROM vbBuddyInfo WHERE biUserAccountID=? and biBuddyUserAccountID=?";

            SimpleStatement simpleStatement = SimpleStatement.builder(query)
                    .addPositionalValues(userAccountID, buddyAccountID)
                    .build();
            ResultSet rs = scyllaDBConnector.getConnection().execute(simpleStatement);
            Row row = rs.one();
            // A table hit is written back to both the cache and the Redis hash field. With no row,
            // nothing is cached and the default 0 is returned.
            if (row != null) {
                status = row.getInt(privacy.fieldName);
                buddyPrivacyCache.put(redisKey + privacy.fieldName, String.valueOf(status));
                redisConnector.hsetAsync(redisKey, privacy.fieldName, String.valueOf(status));
            }
            return status;
        } catch (Exception err) {
            logger.error("", err);
            throw err;
        }
    }


    /**
     * Reads the pending numbers straight from the table by account ID, with no Redis lookup or
     * refill. It returns an empty set when no row exists.
     */
    public Set<String> getPendingBuddyListByID(String userAccountID) throws Exception {
        Set<String> pendingBuddies = new HashSet<>();

        try {
            String query = "SELECT pbiPendingBuddyList FROM vbPendingBuddyInfo WHERE pbiUserAccountId=?";
            SimpleStatement simpleStatement = SimpleStatement.builder(query)
                    .addPositionalValues(userAccountID)
                    .build();


            ResultSet rs = scyllaDBConnector.getConnection().execute(simpleStatement);
            Row row = rs.one();
            if (row != null) {
                pendingBuddies = row.getSet("pbiPendingBuddyList", String.class);
            }
            return pendingBuddies;
        } catch (Exception err) {
            logger.error("", err);
            throw err;
        }
    }

    /**
     * Resolves the username to an account ID and delegates, so it shares getPendingBuddyListByID's
     * empty-set result.
     */
    public Set<String> getPendingBuddyList(String username) throws Exception {
        Set<String> pendingBuddies = new HashSet<>();

        try {
            String userAccountID=userRepository.getAccountIDByUsername(username);
            pendingBuddies = getPendingBuddyListByID(userAccountID);
            return pendingBuddies;
        } catch (Exception err) {
            logger.error("", err);
            throw err;
        }
    }

    /**
     * Looks up the reverse index by the number itself, with no account-ID resolution. It returns
     * the usernames that listed this number while it was unregistered, or an empty set if there is
     * no row.
     */
    public Set<String> getPendingSubscriptionList(String username) throws Exception {
        Set<String> pendingSubscribers = new HashSet<>();

        try {
            String query = "SELECT psiPendingSubscriberList FROM vbPendingSubscriberInfo WHERE psiUserNumber=?";
            SimpleStatement simpleStatement = SimpleStatement.builder(query)
                    .addPositionalValues(username)
                    .build();


            ResultSet rs = scyllaDBConnector.getConnection().execute(simpleStatement);
            Row row = rs.one();
            if (row != null) {
                pendingSubscribers = row.getSet("psiPendingSubscriberList", String.class);
            }
            return pendingSubscribers;
        } catch (Exception err) {
            logger.error("", err);
            throw err;
        }
    }


}
