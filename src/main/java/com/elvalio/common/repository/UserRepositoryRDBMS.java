/*
 * Stores and looks up user records, presence state and allowed device IMEIs in a relational
 * database, with an in-process cache and Redis in front of it. Reads check the local cache, then
 * Redis, then SQL when nothing is cached or the last database sync is older than TimeUtil.WEEK.
 * Every database load writes back to both cache tiers and to the account-ID/username maps.
 * Presence writes update the caches at once but reach vbPin later: they are queued per username
 * and written every 60 seconds in JDBC batches on executorService.
 */
package com.elvalio.common.repository;

import com.solnetro.db.manager.DatabaseManager;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.util.TextUtils;
import com.elvalio.common.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Caches, redisConnector, executorService and logger are not declared here, so they come from
 * UserRepository. Building an instance starts the scheduler, so each instance owns one scheduler
 * thread until shutdown is called.
 */
class UserRepositoryRDBMS extends UserRepository {

    /**
     * Queue of presence writes waiting for the database, keyed by username. A second update for
     * the same username before the next drain replaces the first, so only the latest state per
     * user is written.
     */
    private final ConcurrentHashMap<String, UserDTO> pendingPresenceUpdates = new ConcurrentHashMap<>();
    /**
     * Single-thread scheduler that only drains the queue. The database work itself is handed to
     * executorService, so a slow database does not delay the next drain.
     */
    private final ScheduledExecutorService batchUpdateScheduler;

    // Configuration constants
    private static final int BATCH_UPDATE_INTERVAL_SECONDS = 60;

    /**
     * Upper bound on rows per executeBatch call. For example, 2500 queued users become batches of
     * 1000, 1000 and 500, and each batch uses its own connection.
     */
    private static final int MAX_BATCH_SIZE = 1000;


    private static volatile UserRepositoryRDBMS userRepository;


    protected UserRepositoryRDBMS(RedisConnector redisConnector, CassandraConnector scyllaDBConnector) {
        super(redisConnector, scyllaDBConnector);
        // The first drain runs 60 seconds after construction and then every 60 seconds.
        // processBatchUpdates catches every exception, which matters because scheduleAtFixedRate
        // stops all later runs once a run throws.
        batchUpdateScheduler = new ScheduledThreadPoolExecutor(1);

        // Schedule periodic batch updates
        batchUpdateScheduler.scheduleAtFixedRate(this::processBatchUpdates,
                BATCH_UPDATE_INTERVAL_SECONDS, BATCH_UPDATE_INTERVAL_SECONDS, TimeUnit.SECONDS);
        logger.info("Batch update scheduler initialized with interval of {} seconds", BATCH_UPDATE_INTERVAL_SECONDS);
    }

    /**
     * Manually flush all pending updates to the database.
     * This can be called before application shutdown to ensure all data is persisted.
     */
    public void flushPendingUpdates() {
        // Runs on the caller's thread, but it only empties the queue and submits the write to
        // executorService, so the rows may not be in the database yet when this returns.
        processBatchUpdates();
    }

    /**
     * Shutdown the repository, ensuring all data is persisted and resources cleaned up.
     * Call this method before application shutdown.
     */
    public void shutdown() {
        try {
            logger.info("Shutting down batch update scheduler");
            // The flush comes before scheduler.shutdown so updates queued since the last tick are
            // taken out of the queue. Their write still runs on executorService, which this method
            // does not wait for; awaitTermination covers only the scheduler thread.
            flushPendingUpdates(); // Process any remaining updates
            batchUpdateScheduler.shutdown();
            boolean terminated = batchUpdateScheduler.awaitTermination(30, TimeUnit.SECONDS);
            if (!terminated) {
                logger.warn("Batch update scheduler did not terminate in time");
                batchUpdateScheduler.shutdownNow();
            }
            logger.info("Batch update scheduler shutdown complete");
        } catch (InterruptedException e) {
            logger.error("Error shutting down batch update scheduler", e);
            // Restores the interrupt flag so callers up the stack can still see that the thread
            // was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    private void processBatchUpdates() {
        try {
            // Create a snapshot of pending updates and take them out of the queue; an update put
            // after the snapshot stays queued for the next run
            Map<String, UserDTO> updates = new HashMap<>(pendingPresenceUpdates);
            // Because forEach passes both key and value, this calls ConcurrentHashMap.remove(key,
            // value). An entry is removed only if it still maps to the value that was copied, so a
            // newer put for the same username made after the copy stays queued.
            updates.forEach(pendingPresenceUpdates::remove);

            // Returning here means an idle tick uses no executor task and no database connection.
            if (updates.isEmpty()) {
                return;
            }

            // Run asynchronously to avoid blocking the scheduler
            executorService.execute(() -> {
                logger.debug("Processing batch update for {} users", updates.size());
                try {
                    processUpdatesInBatches(updates);
                } catch (Exception e) {
                    logger.error("Error processing batch updates", e);
                }
            });

        } catch (Exception e) {
            logger.error("Error in processBatchUpdates", e);
        }
        logger.debug("Batch update process started in executor service");
    }

    /**
     * Writes the snapshot in slices of MAX_BATCH_SIZE. Each slice borrows a connection, runs one
     * JDBC batch and returns the connection. A failed slice is logged and skipped and the loop
     * moves on to the next one.
     */
    private void processUpdatesInBatches(Map<String, UserDTO> updates) {
        long startTime = System.currentTimeMillis();
        String sql = "UPDATE vbPin SET onlineStatus = ?, note = ?, pinLastPublishTime = ?, pinLastModificationTime = ? WHERE pinNO = ?";
        
        // Convert to list for better handling with subList
        List<UserDTO> updatesList = new ArrayList<>(updates.values());
        int totalUpdates = updatesList.size();
        // All rows in one batch get the same pinLastModificationTime. The value is refreshed only
        // after a batch succeeds, so a batch that follows a failed one reuses the earlier
        // timestamp, and its elapsed time in the log also counts from that earlier point.
        long currentTime = System.currentTimeMillis();
        // Process in batches of MAX_BATCH_SIZE
        for (int processedUpdates = 0; processedUpdates < totalUpdates; ) {
            // Math.min clips the last slice. With 1500 updates, the second pass has
            // processedUpdates 1000 and endIndex min(2000, 1500) = 1500, so 500 rows.
            int endIndex = Math.min(processedUpdates + UserRepositoryRDBMS.MAX_BATCH_SIZE, totalUpdates);
            int batchSize = endIndex - processedUpdates;
            // subList is a view over updatesList, which is local and never changed while in use,
            // so the view stays valid.
            List<UserDTO> currentBatch = updatesList.subList(processedUpdates, endIndex);
            
            logger.debug("processUpdatesInBatches Processing batch of {} updates (total: {}, processed: {})", 
                batchSize, totalUpdates, processedUpdates);
            
            Connection conn = null;
            PreparedStatement stmt = null;
            
            try {
                conn = DatabaseManager.getInstance().getConnection();
                stmt = conn.prepareStatement(sql);
                
                // Add all updates in current batch to the prepared statement
                for (UserDTO userDTO : currentBatch) {
                    stmt.setString(1, userDTO.getAvailabilityStatus());
                    stmt.setString(2, userDTO.getNote());
                    stmt.setLong(3, userDTO.getLastPublishTime());
                    stmt.setLong(4, currentTime);
                    // The row is matched by pinNO using the username kept in the queued copy. A
                    // username with no vbPin row updates nothing and adds 0 to the logged sum.
                    stmt.setString(5, userDTO.getUsername());
                    stmt.addBatch();
                }
                // Execute the batch
                int[] rowsUpdated = stmt.executeBatch();
                logger.debug("processUpdatesInBatches Batch update completed. Updated {} rows in time : {} ms",
                        Arrays.stream(rowsUpdated).sum(), System.currentTimeMillis() - startTime);
                currentTime = System.currentTimeMillis();
                startTime = currentTime;
            } catch (Exception e) {
                logger.error("processUpdatesInBatches Exception during batch update", e);
                // Note: We continue processing other batches even if one fails
            } finally {
                // Clean up resources
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {
                        logger.error("processUpdatesInBatches Exception closing statement", e);
                    }
                }
                if (conn != null) {
                    // The connection goes back through DatabaseManager.freeConnection, not
                    // Connection.close, so it returns to the manager's pool.
                    DatabaseManager.getInstance().freeConnection(conn);
                }
            }
            // Move to next batch
            processedUpdates = endIndex;
        }
    }
    /**
     * Looks up by username through the local cache, then Redis, then the database. A Redis hit is
     * copied into the local cache. The database is queried when nothing is cached or the cached
     * copy's last sync is older than TimeUtil.WEEK. An SQLException is logged and whatever userDTO
     * holds at that point is returned, so this may be null or a stale cached copy. Any other
     * exception, including a JSON parse failure, is logged and rethrown.
     */
    @Override
    public UserDTO getUserDTOByUsername(String username) throws Exception, NullPointerException {
        UserDTO userDTO = null;

        try {
            long startTime = System.nanoTime();
            // check cache
            String userString = usernameCache.getIfPresent(RedisKeySuffix.getKey(username, ":user:dto"));

            // check redis
            if (TextUtils.isEmpty(userString)) {
                userString = redisConnector.get(RedisKeySuffix.getKey(username, ":user:dto"));

                if (!TextUtils.isEmpty(userString)) {
                    usernameCache.put(RedisKeySuffix.getKey(username, ":user:dto"), userString);
                }
            }

            // check cache
            if (!TextUtils.isEmpty(userString)) {
                userDTO = UserDTO.fromJSON(userString);
                logger.info("Found user {} in cache time = {}", username,
                        (System.nanoTime() - startTime) * 1.0 / 1000000);
            }
            // check db
            if (userDTO == null || ((System.currentTimeMillis() - userDTO.getLastSyncTimeWithDB())) > TimeUtil.WEEK) {
                startTime = System.nanoTime();

                String query = "SELECT p.pinNO, p.pinAccountID, c.clBillingPassword, p.onlineStatus, p.note, " +
                        "p.pinLastPublishTime, ci.ciCallerIDCode " +
                        "FROM vbPin p " +
                        "INNER JOIN vbClient c ON p.pinAccountID = c.clAccountID " +
                        "LEFT JOIN vbCallerID ci ON p.pinAccountID = ci.ciAccountID " +
                        "WHERE p.pinNO = ? or ci.ciCallerIDCode = ?";

                Connection conn = null;
                PreparedStatement stmt = null;
                try {
                    conn = DatabaseManager.getInstance().getConnection();
                    stmt = conn.prepareStatement(query);

                    stmt.setString(1, username);
                    stmt.setString(2, username);
                    try (ResultSet resultSet = stmt.executeQuery()) {

                        if (resultSet.next()) {
                            userDTO = UserDTO.getInstance();
                            userDTO.setUsername(resultSet.getString("pinNo"));
                            userDTO.setCallerID(resultSet.getString("ciCallerIDCode"));
                            userDTO.setAccountID(resultSet.getLong("pinAccountID"));
                            userDTO.setAvailabilityStatus(resultSet.getString("onlineStatus"));
                            userDTO.setNote(resultSet.getString("note"));
                            userDTO.setLastPublishTime(resultSet.getLong("pinLastPublishTime"));
                            userDTO.setPassword(resultSet.getString("clBillingPassword"));
                            // Setting the sync time to now makes this copy count as fresh for the
                            // next TimeUtil.WEEK on every path that checks it.
                            userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
                            logger.debug("caching UserDTO: {} in redis server.", userDTO.toJSON());
                            // The username key is built from the argument, not from the pinNO
                            // column. A lookup by caller ID therefore caches the record under the
                            // caller ID as well.
                            redisConnector.setAsync(RedisKeySuffix.getKey(username, ":user:dto"), userDTO.toJSON());
                            redisConnector.setAsync(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());
                            usernameCache.put(RedisKeySuffix.getKey(username, ":user:dto"), userDTO.toJSON());
                            userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());

                            logger.debug("Found user {} in DB time = {}", username,
                                    (System.nanoTime() - startTime) * 1.0 / 1000000);
                        }
                    }
                } finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException err) {
                        logger.error("exception closing stmt", err);
                    }
                    if (conn != null) {
                        DatabaseManager.getInstance().freeConnection(conn);
                    }
                }

                if (userDTO != null) {
                    // A database load also forces the allowed-IMEI set to be reloaded, so device
                    // permissions are refreshed together with the user record.
                    getAllowedIMEIs(userDTO.getUsername(), true);
                }
            }

            // Runs for cache hits too, so both lookup maps are rewritten locally and in Redis on
            // every successful call.
            if (userDTO != null) {
                otherCache.put("AccountIDByUsernameMap" + username, String.valueOf(userDTO.getAccountID()));
                redisConnector.hsetAsync("AccountIDByUsernameMap", username, String.valueOf(userDTO.getAccountID()));
                otherCache.put("UsernameByAccountIDMap" + userDTO.getAccountID(), userDTO.getUsername());
                redisConnector.hsetAsync("UsernameByAccountIDMap", String.valueOf(userDTO.getAccountID()), userDTO.getUsername());
            }
        } catch (SQLException error) {
            logger.error("SQLException", error);
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }

        return userDTO;
    }


    /**
     * Batch lookup. Each name is tried in the cache alone, and all misses are then fetched with
     * one query. Cache hits are listed first in input order and database rows follow, so the
     * result is not aligned with the input and may hold more or fewer entries than requested.
     * Unlike the single lookups, this path does not refresh allowed IMEIs. Errors are logged and
     * whatever was collected so far is returned.
     */
    @Override
    public ArrayList<UserDTO> getUserDTOsByUsernames(String[] usernames) throws Exception, NullPointerException {
        long startTime = System.nanoTime();
        ArrayList<UserDTO> userDTOList = new ArrayList<>();
        
        // Handle null or empty input
        if (usernames == null || usernames.length == 0) {
            logger.debug("getUserDTOsByUsernames called with empty or null usernames array");
            return userDTOList;
        }
        
        logger.debug("getUserDTOsByUsernames called with {} usernames", usernames.length);
        
        List<String> usernamesNotInCache = new ArrayList<>();
        // Maps usernames to their corresponding UserDTO objects if found in cache
        Map<String, UserDTO> usernameToUserDTO = new HashMap<>();
        
        try {
            // First try to get users from cache
            for (String username : usernames) {
                try {
                    UserDTO userDTO = getUserFromCache(username);
                    if (userDTO != null) {
                        userDTOList.add(userDTO);
                        usernameToUserDTO.put(username, userDTO);
                    } else {
                        usernamesNotInCache.add(username);
                    }
                } catch (Exception e) {
                    logger.error("Error getting user {} from cache", username, e);
                    usernamesNotInCache.add(username);
                }
            }

            // Log cache statistics
            int cacheHits = userDTOList.size();
            int cacheMisses = usernamesNotInCache.size();
            // Hit rate as a percentage of requested names. For example, 3 hits out of 4 names
            // gives 3 / 4 * 100 = 75.0, which is logged as "75.00".
            double cacheHitRate = (double) cacheHits / usernames.length * 100;
            logger.debug("Cache statistics: hits={}, misses={}, hit rate={}%", 
                cacheHits, cacheMisses, String.format("%.2f", cacheHitRate));

            // If all users found in cache, return early
            if (usernamesNotInCache.isEmpty()) {
                double totalTime = (System.nanoTime() - startTime) * 1.0 / 1000000;
                logger.debug("All users found in cache, total time = {} ms (avg: {} ms per user)", 
                    totalTime, totalTime / usernames.length);
                return userDTOList;
            }

            // Fetch remaining users from database
            int beforeDbSize = userDTOList.size();
            fetchUsersFromDatabase(usernamesNotInCache, userDTOList);
            int afterDbSize = userDTOList.size();
            int dbFetchCount = afterDbSize - beforeDbSize;
            
            // Log final statistics
            double totalTime = (System.nanoTime() - startTime) * 1.0 / 1000000;
            logger.debug("Found total {} users (cache: {}, DB: {}) in time = {} ms (avg: {} ms per user)", 
                userDTOList.size(), cacheHits, dbFetchCount, totalTime, 
                usernames.length > 0 ? totalTime / usernames.length : 0);
                
            if (userDTOList.size() < usernames.length) {
                logger.debug("Not all requested users were found. Requested: {}, Found: {}", 
                    usernames.length, userDTOList.size());
            }
            
        } catch (Exception e) {
            logger.error("Exception in getUserDTOsByUsernames", e);
        }
        
        return userDTOList;
    }
    
    /**
     * Same two-tier cache lookup as getUserDTOByUsername, but it returns null instead of going to
     * the database. It returns null for an empty name, when nothing is cached, or when the cached
     * copy is older than TimeUtil.WEEK. A stale Redis value is still copied into the local cache
     * before it is rejected.
     */
    private UserDTO getUserFromCache(String username) throws Exception {
        if (TextUtils.isEmpty(username)) {
            return null;
        }
        
        // Check in-memory cache first
        String userString = usernameCache.getIfPresent(RedisKeySuffix.getKey(username, ":user:dto"));
        
        // Check Redis if not in memory cache
        if (TextUtils.isEmpty(userString)) {
            userString = redisConnector.get(RedisKeySuffix.getKey(username, ":user:dto"));
            if (!TextUtils.isEmpty(userString)) {
                usernameCache.put(RedisKeySuffix.getKey(username, ":user:dto"), userString);
            }
        }
        
        // Parse and validate cached user
        if (!TextUtils.isEmpty(userString)) {
            UserDTO userDTO = UserDTO.fromJSON(userString);
            // Stale entries count as misses, so the caller re-reads them from the database and
            // refreshes their sync time.
            if ((System.currentTimeMillis() - userDTO.getLastSyncTimeWithDB()) > TimeUtil.WEEK) {
                return null; // Cache is stale
            }
            logger.debug("Found user {} in cache", username);
            return userDTO;
        }
        
        return null;
    }
    
    /**
     * Loads every listed user with one query and appends one DTO per result row to userDTOList.
     * All cache tiers and lookup maps are written for each row. Every exception is logged and
     * swallowed, so the caller sees only fewer entries.
     */
    private void fetchUsersFromDatabase(List<String> usernames, ArrayList<UserDTO> userDTOList) {
        if (usernames == null || usernames.isEmpty()) {
            logger.debug("No usernames to fetch from database");
            return;
        }
        
        long dbStartTime = System.nanoTime();
        int fetchCount = 0;
        
        try {
            // Empty names are dropped because they could not match, and they would also enlarge
            // the placeholder list.
            List<String> validUsernames = usernames.stream()
                .filter(username -> !TextUtils.isEmpty(username))
                .collect(Collectors.toList());
                
            if (validUsernames.isEmpty()) {
                logger.debug("No valid usernames to fetch from database");
                return;
            }
            
            // Create placeholders for prepared statement
            String placeholders = validUsernames.stream()
                .map(u -> "?")
                .collect(Collectors.joining(", "));
            
            // Single query with OR condition for both pinNO and ciCallerIDCode
            String query = "SELECT p.pinNO, p.pinAccountID, c.clBillingPassword, p.onlineStatus, p.note, " +
                         "p.pinLastPublishTime, ci.ciCallerIDCode " +
                         "FROM vbPin p " +
                         "INNER JOIN vbClient c ON p.pinAccountID = c.clAccountID " +
                         "LEFT JOIN vbCallerID ci ON p.pinAccountID = ci.ciAccountID " +
                         "WHERE p.pinNO IN (" + placeholders + ") " +
                         "OR ci.ciCallerIDCode IN (" + placeholders + ")";
            
            Connection conn = null;
            PreparedStatement stmt = null;
            
            try {
                conn = DatabaseManager.getInstance().getConnection();
                stmt = conn.prepareStatement(query);
                
                // Set parameters for both IN clauses
                int i = 0;
                // The first loop binds positions 1..n to the pinNO list. i ends at n, so the
                // second loop continues at n+1 and binds the same names again for the caller ID
                // list. With three names, parameters 1–3 and 4–6 both get name0, name1, name2.
                for (; i < validUsernames.size(); i++) {
                    stmt.setString(i + 1, validUsernames.get(i));
                }
                for (int j = 0; j < validUsernames.size(); j++) {
                    stmt.setString(i + 1, validUsernames.get(j));
                    i++;
                }
                
                logger.debug("Executing database query for {} usernames", validUsernames.size());
                
                try (ResultSet resultSet = stmt.executeQuery()) {
                    Set<String> foundUsernames = new HashSet<>();
                    
                    while (resultSet.next()) {
                        UserDTO userDTO = UserDTO.getInstance();
                        // The DTO and all cache keys use the pinNO from the row, not the requested
                        // string. A name matched only through its caller ID is therefore cached
                        // under the pinNO and is reported as not found in the log below.
                        String username = resultSet.getString("pinNo");
                        
                        // Set user properties
                        userDTO.setUsername(username);
                        userDTO.setCallerID(resultSet.getString("ciCallerIDCode"));
                        userDTO.setAccountID(resultSet.getLong("pinAccountID"));
                        userDTO.setAvailabilityStatus(resultSet.getString("onlineStatus"));
                        userDTO.setNote(resultSet.getString("note"));
                        userDTO.setLastPublishTime(resultSet.getLong("pinLastPublishTime"));
                        userDTO.setPassword(resultSet.getString("clBillingPassword"));
                        userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
                        
                        // Add to result list
                        userDTOList.add(userDTO);
                        foundUsernames.add(username);
                        fetchCount++;
                        
                        // Update cache asynchronously
                        String userJson = userDTO.toJSON();
                        redisConnector.setAsync(RedisKeySuffix.getKey(username, ":user:dto"), userJson);
                        redisConnector.setAsync(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), 
                                                       ":user:dto:id"), userJson);
                        
                        // Update local cache
                        usernameCache.put(RedisKeySuffix.getKey(username, ":user:dto"), userJson);
                        userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), 
                                                         ":user:dto:id"), userJson);
                        
                        // Update other cache maps
                        otherCache.put("AccountIDByUsernameMap" + username, String.valueOf(userDTO.getAccountID()));
                        redisConnector.hsetAsync("AccountIDByUsernameMap", username, String.valueOf(userDTO.getAccountID()));
                        
                        otherCache.put("UsernameByAccountIDMap" + userDTO.getAccountID(), username);
                        redisConnector.hsetAsync("UsernameByAccountIDMap", 
                                               String.valueOf(userDTO.getAccountID()), 
                                               username);
                    }
                    
                    // Log some statistics about the fetch
                    Set<String> notFoundUsernames = new HashSet<>(validUsernames);
                    notFoundUsernames.removeAll(foundUsernames);
                    
                    if (!notFoundUsernames.isEmpty()) {
                        logger.debug("{} usernames were not found in the database: {}", 
                            notFoundUsernames.size(), notFoundUsernames);
                    }
                }
                
                double queryTime = (System.nanoTime() - dbStartTime) * 1.0 / 1000000;
                logger.debug("Fetched {} users from DB in time = {} ms (avg: {} ms per user)", 
                    fetchCount, queryTime, fetchCount > 0 ? queryTime / fetchCount : 0);
                
            } finally {
                // Ensure resources are properly closed
                try {
                    if (stmt != null) stmt.close();
                } catch (SQLException e) {
                    logger.error("Exception closing statement", e);
                }
                    
                if (conn != null) {
                    DatabaseManager.getInstance().freeConnection(conn);
                }
            }
        } catch (Exception e) {
            logger.error("Exception fetching users from database", e);
        }
    }

    /**
     * Same flow as getUserDTOByUsername, but keyed by account ID. The cache key is accountID plus
     * ":user:dto:id", and the query matches pinAccountID. The username-keyed cache entry is
     * written under the pinNO from the row, so a later username lookup finds it.
     */
    @Override
    public UserDTO getUserDTOByAccountID(long accountID) throws Exception, NullPointerException {
        UserDTO userDTO = null;

        try {
            long startTime = System.nanoTime();
            // check cache
            String userString = userAccountidCache.getIfPresent(RedisKeySuffix.getKey(String.valueOf(accountID), ":user:dto:id"));

            // check redis
            if (TextUtils.isEmpty(userString)) {
                userString = redisConnector.get(RedisKeySuffix.getKey(String.valueOf(accountID), ":user:dto:id"));
                if (!TextUtils.isEmpty(userString)) {
                    userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(accountID), ":user:dto:id"), userString);
                }
            }

            // check cache
            if (!TextUtils.isEmpty(userString)) {
                userDTO = UserDTO.fromJSON(userString);
                logger.info("Found user by id {} in cache time = {}", accountID,
                        (System.nanoTime() - startTime) * 1.0 / 1000000);
            }
            // check db
            if (userDTO == null || ((System.currentTimeMillis() - userDTO.getLastSyncTimeWithDB())) > TimeUtil.WEEK) {
                startTime = System.nanoTime();

                String query = "SELECT p.pinNO, p.pinAccountID, c.clBillingPassword, p.onlineStatus, p.note, " +
                        "p.pinLastPublishTime, ci.ciCallerIDCode " +
                        "FROM vbPin p " +
                        "INNER JOIN vbClient c ON p.pinAccountID = c.clAccountID " +
                        "LEFT JOIN vbCallerID ci ON p.pinAccountID = ci.ciAccountID " +
                        "WHERE p.pinAccountID = ?";

                Connection conn = null;
                PreparedStatement stmt = null;
                try {
                    conn = DatabaseManager.getInstance().getConnection();
                    stmt = conn.prepareStatement(query);

                    stmt.setLong(1, accountID);
                    try (ResultSet resultSet = stmt.executeQuery()) {

                        if (resultSet.next()) {
                            userDTO = UserDTO.getInstance();
                            userDTO.setUsername(resultSet.getString("pinNo"));
                            userDTO.setCallerID(resultSet.getString("ciCallerIDCode"));
                            userDTO.setAccountID(resultSet.getLong("pinAccountID"));
                            userDTO.setAvailabilityStatus(resultSet.getString("onlineStatus"));
                            userDTO.setNote(resultSet.getString("note"));
                            userDTO.setLastPublishTime(resultSet.getLong("pinLastPublishTime"));
                            userDTO.setPassword(resultSet.getString("clBillingPassword"));
                            userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
                            logger.debug("caching UserDTO: {} in redis server.", userDTO.toJSON());
                            redisConnector.setAsync(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
                            redisConnector.setAsync(RedisKeySuffix.getKey(String.valueOf(accountID), ":user:dto:id"), userDTO.toJSON());
                            usernameCache.put(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
                            userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(accountID), ":user:dto:id"), userDTO.toJSON());

                            logger.debug("Found user by account id {} pin {} in DB time = {}", accountID, userDTO.getUsername(),
                                    (System.nanoTime() - startTime) * 1.0 / 1000000);
                        }
                    }
                } finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException err) {
                        logger.error("exception closing stmt", err);
                    }
                    if (conn != null) {
                        DatabaseManager.getInstance().freeConnection(conn);
                    }
                }

                if (userDTO != null) {
                    // The IMEI reload uses the pinNO from the row, since no username is passed in.
                    getAllowedIMEIs(userDTO.getUsername(), true);
                }
            }

            if (userDTO != null) {
                otherCache.put("AccountIDByUsernameMap" + userDTO.getUsername(), String.valueOf(userDTO.getAccountID()));
                redisConnector.hsetAsync("AccountIDByUsernameMap", userDTO.getUsername(), String.valueOf(userDTO.getAccountID()));
                otherCache.put("UsernameByAccountIDMap" + userDTO.getAccountID(), userDTO.getUsername());
                redisConnector.hsetAsync("UsernameByAccountIDMap", String.valueOf(userDTO.getAccountID()), userDTO.getUsername());
            }
        } catch (SQLException error) {
            logger.error("SQLException", error);
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }

        return userDTO;
    }

    /**
     * Cached copies change at once and the database write is deferred until the next scheduled
     * drain or flush. The caller's object is changed: its sync time is set to now before it is
     * serialized, so readers treat the cache as fresh while the database row still holds older
     * values.
     */
    @Override
    public void updateUserPresenceInfo(UserDTO userDTO) throws Exception {
        try {
            userDTO.setLastSyncTimeWithDB(System.currentTimeMillis()); // Update the sync time
            long startTime = System.nanoTime();
            logger.debug("updateUserPresenceInfo UserDTO: {} ", userDTO.toJSON());

            // Update the caches immediately
            usernameCache.put(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
            userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());
            
            // A Redis failure is logged but does not stop the update from being queued for the
            // database.
            try {
                // Update Redis cache immediately
                redisConnector.setAsync(RedisKeySuffix.getKey(userDTO.getUsername(), ":user:dto"), userDTO.toJSON());
                redisConnector.setAsync(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());

                logger.debug("updateUserPresenceInfo Time to update user in cache = {}", (System.nanoTime() - startTime) * 1.0 / 1000000);

            } catch (Exception e) {
                logger.error("", e);
            }
            
            // Add to pending updates for batch processing in the database
            pendingPresenceUpdates.put(userDTO.getUsername(), userDTO.clone());
            logger.debug("updateUserPresenceInfo Added user {} to pending updates queue. Current queue size: {}", 
                userDTO.getUsername(), pendingPresenceUpdates.size());
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
    }

    @Override
    public Set<String> getAllowedIMEIs(String username, boolean reloadFromDB) {

        String key = RedisKeySuffix.getKey(username, ":presence:allowed_imeis");
        Set<String> devices = new HashSet<>();
        try {
            devices = allowedIMEICache.getIfPresent(key);
            if (devices == null) {
                devices = redisConnector.smembers(key);
                if (devices != null && !devices.isEmpty()) {
                    allowedIMEICache.put(key, devices);
                }
            }

            if (reloadFromDB || devices == null || devices.isEmpty()) {
                devices = loadIMEIsByMobileNumber(username);
                allowedIMEICache.put(key, devices);
                // The old Redis set is removed before the fresh members are added, so IMEIs that
                // were removed in the database do not linger in the union.
                redisConnector.delAsync(key);
                redisConnector.saddWithExpiry(key, devices, TimeUtil.MINUTE); // expires in 1 minutes ttl
            }
        } catch (Exception error) {
            logger.error("", error);
        }

        return devices;
    }

    @Override
    public boolean isIMEIAllowed(String username, String imei, boolean reloadFromDB) {
        // imei must be non-null. Any value containing "web" is accepted without consulting the
        // allowed set or the database.
        if (imei.contains("web"))
            return true;

        Set<String> allowedIMEIs = getAllowedIMEIs(username, reloadFromDB);

        // The null check covers the case where getAllowedIMEIs caught an error before it assigned
        // a set.
        return allowedIMEIs != null && allowedIMEIs.contains(imei);
    }

    /**
     * Always queries the database, ignoring cache freshness, and matches only pinNO; a caller ID
     * is not looked up here. It rewrites both cache tiers and lookup maps when a row exists. It
     * reloads IMEIs even when no row is found, and all errors are logged and swallowed.
     */
    @Override
    public void reloadUserInfoFromDB(String username) {
        try {
            long startTime = System.nanoTime();
            UserDTO userDTO = null;
            // check db
            String query = "SELECT p.pinNO, p.pinAccountID, c.clBillingPassword, p.onlineStatus, p.note, " +
                    "p.pinLastPublishTime, ci.ciCallerIDCode " +
                    "FROM vbPin p " +
                    "INNER JOIN vbClient c ON p.pinAccountID = c.clAccountID " +
                    "LEFT JOIN vbCallerID ci ON p.pinAccountID = ci.ciAccountID " +
                    "WHERE p.pinNO = ?";
            Connection conn = null;
            PreparedStatement stmt = null;
            try {
                conn = DatabaseManager.getInstance().getConnection();
                stmt = conn.prepareStatement(query);

                stmt.setString(1, username);
                try (ResultSet resultSet = stmt.executeQuery()) {

                    if (resultSet.next()) {
                        userDTO = UserDTO.getInstance();
                        userDTO.setUsername(resultSet.getString("pinNo"));
                        userDTO.setCallerID(resultSet.getString("ciCallerIDCode"));
                        userDTO.setAccountID(resultSet.getLong("pinAccountID"));
                        userDTO.setAvailabilityStatus(resultSet.getString("onlineStatus"));
                        userDTO.setNote(resultSet.getString("note"));
                        userDTO.setLastPublishTime(resultSet.getLong("pinLastPublishTime"));
                        userDTO.setPassword(resultSet.getString("clBillingPassword"));
                        userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
                        logger.debug("caching UserDTO: {} in redis server.", userDTO.toJSON());
                        redisConnector.setAsync(RedisKeySuffix.getKey(username, ":user:dto"), userDTO.toJSON());
                        redisConnector.setAsync(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());
                        usernameCache.put(RedisKeySuffix.getKey(username, ":user:dto"), userDTO.toJSON());
                        userAccountidCache.put(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), ":user:dto:id"), userDTO.toJSON());
                        logger.debug("Found user {} in DB time = {}", username,
                                (System.nanoTime() - startTime) * 1.0 / 1000000);
                    }
                }
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException err) {
                    logger.error("exception closing stmt", err);
                }
                if (conn != null) {
                    DatabaseManager.getInstance().freeConnection(conn);
                }
            }

            if (userDTO != null) {
                otherCache.put("AccountIDByUsernameMap" + username, String.valueOf(userDTO.getAccountID()));
                redisConnector.hsetAsync("AccountIDByUsernameMap", username, String.valueOf(userDTO.getAccountID()));
                otherCache.put("UsernameByAccountIDMap" + userDTO.getAccountID(), userDTO.getUsername());
                redisConnector.hsetAsync("UsernameByAccountIDMap", String.valueOf(userDTO.getAccountID()), userDTO.getUsername());
            }
            getAllowedIMEIs(username, true);

        } catch (Exception error) {
            logger.error("", error);
        }
    }

    @Override
    public void reloadUserInfoFromDBAsync(String username) {
        // Fire-and-forget: the call returns at once, and completion or failure shows only in the
        // logs.
        executorService.execute(() -> {
            reloadUserInfoFromDB(username);
        });
    }

    /**
     * This function returns all allowed IMEI for a number.
     *
     * @param mobileNumber
     * @return the set of allowed IMEIs found in DB, empty if none
     */

    private Set<String> loadIMEIsByMobileNumber(String mobileNumber) {
        ResultSet resultSet;
        // piID>0 skips rows whose id is zero or negative. The number is matched against both
        // piMSISDN and piRequestNumber, so one set collects IMEIs registered under either column.
        String sql = "select piID, piIMEI  from vbPinIMEI where piID>0 and (piMSISDN=? or piRequestNumber=?) ";
        Set<String> devices = new HashSet<>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
                conn = DatabaseManager.getInstance().getConnection();
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, mobileNumber);
                stmt.setString(2, mobileNumber);
                resultSet = stmt.executeQuery();

                while (resultSet.next()) {
                    // Columns are read by position: 2 is piIMEI and 1 is piID, in the order the
                    // select list gives.
                    String imei = resultSet.getString(2);
                    long id = resultSet.getLong(1);
                    // Collecting into a HashSet drops duplicate IMEIs that match through both
                    // number columns.
                    devices.add(imei);
                    logger.debug("loadIMEIByMobileNumber: pid: {}, number: {}, imei: {}", id, mobileNumber, imei);
                }
                resultSet.close();

            logger.debug("loadIMEIByMobileNumber: Updated in repo: number: {}, allowed imeis: {}", mobileNumber,
                    devices);
        } catch (Exception ex) {
            logger.error("Error while getting imei information", ex);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }

                if (conn != null) {
                    DatabaseManager.getInstance().freeConnection(conn);
                }
            } catch (SQLException e) {
                logger.error("exception closing stmt", e);
            }
        }

        return devices;
    }
}
