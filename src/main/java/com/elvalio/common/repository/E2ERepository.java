/*
 * Keeps end-to-end device records, one-time keys and device-to-device sessions, reading through
 * three tiers: a per-process Caffeine cache, Redis, then ScyllaDB through the CQL driver. An
 * account's devices are a map from IMEI to device JSON under "<account>:e2eDevice", sessions are
 * JSON under "<srcIMEI>{:e2eSession:}<destIMEI>", login times are stored under
 * "<account>:e2e:lastLoginTime", and one-time keys are a Redis list "<imei>:otpkey". Reads fill
 * the upper tiers after a miss. Writes update the local cache and Redis first, then ScyllaDB,
 * either inline or on the connector's thread pool. Registering a device pushes its one-time keys,
 * stamps the login time and drops that device's sessions, and each new session pops one key of its
 * destination device.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.dto.E2EDeviceDTO;
import com.elvalio.common.dto.E2ESessionDTO;
import com.elvalio.common.util.TextUtils;
import com.elvalio.common.util.UuidUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance per process, built by getInstance. All of its mutable state lives in the two
 * Caffeine caches and in the stores the connectors reach.
 */
public class E2ERepository {
    /**
     * Volatile is needed for the double-checked locking in getInstance, so a thread that sees a
     * non-null reference also sees the fields the constructor set.
     */
    private static volatile E2ERepository instance;
    private final Logger logger = LoggerFactory.getLogger(E2ERepository.class);

    public static final int DEVICE_LIMIT = 5;

    private final RedisConnector redisConnector;
    private final CassandraConnector scyllaDBConnector;
    private final UserRepository userRepository;

    private static final String ZERO = "0";

    /**
     * Holds login times and session JSON as strings, keyed as described for those methods. It is
     * package-private, so other classes in this package can read or change it directly.
     */
    Cache<String, String> e2eCache;
    /**
     * Maps an account key to its IMEI-to-device-JSON map. The map object is stored by reference
     * and later calls put into it or remove from it in place, so every holder of the cached map
     * sees those edits.
     */
    Cache<String, Map<String, String>> e2eDeviceCache;

    /**
     * The arguments are used only by the first call that creates the instance. Later calls return
     * the existing instance and ignore whatever connectors they pass.
     */
    public static E2ERepository getInstance(RedisConnector redisConnector,
                                            CassandraConnector scyllaDBConnector,
                                            UserRepository userRepository) {
        if (instance == null) {
            synchronized (E2ERepository.class) {
                // This second check inside the lock stops two threads that both saw null from each
                // building an instance.
                if (instance == null) {
                    instance = new E2ERepository(redisConnector, scyllaDBConnector, userRepository);
                }
            }
        }
        return instance;
    }

    private E2ERepository(RedisConnector redisConnector,
                          CassandraConnector scyllaDBConnector,
                          UserRepository userRepository
    ) {
        this.redisConnector = redisConnector;
        this.scyllaDBConnector = scyllaDBConnector;
        this.userRepository = userRepository;

        // Each read resets the 24-hour timer, so an entry that is used often never expires.
        // Neither cache sets a maximum size.
        e2eCache = Caffeine.newBuilder()
                .expireAfterAccess(24, TimeUnit.HOURS)
                .build();

        e2eDeviceCache = Caffeine.newBuilder()
                .expireAfterAccess(24, TimeUnit.HOURS)
                .build();
    }

    /**
     * Takes accountID and IMEI and returns the corresponding device.
     * Checks the local cache and Redis first, then queries ScyllaDB and caches the result.
     * Errors are logged and rethrown.
     *
     * @param userAccountID userID
     * @param imei          Device IMEI
     * @return the device, or null if it is not found.
     */
    public E2EDeviceDTO getDeviceDTOByAccIDAndIMEI(String userAccountID, String imei) throws Exception {
        // Holds the ScyllaDB result. It stays null, and null is returned, when no tier has the
        // device.
        E2EDeviceDTO e2EDeviceDTO = null;
        try {
            String key = userAccountID + ":e2eDevice";
            Map<String, String> devices = e2eDeviceCache.getIfPresent(key);
            String device = null;
            // On a local miss the whole Redis hash is cached, even if it lacks this IMEI. A later
            // call for a missing IMEI therefore still reaches ScyllaDB on every try.
            if (devices == null) {
                devices = redisConnector.hgetAll(key);
                if (devices != null) {
                    e2eDeviceCache.put(key, devices);
                }
            }
            if (devices != null) {
                device = devices.get(imei);
                if (device != null) {
                    // A cache or Redis hit returns here and never touches ScyllaDB or changes
                    // either tier.
                    return E2EDeviceDTO.fromJson(device);
                }
            }

            logger.info("*** E2E device info is not found in Redis. Trying to find from ScyllaDB ***");

            // Both the account and the IMEI are bound, and only the first row is read, so at most
            // one device results.
            String query = "SELECT udPinAccountID, udID, udDeviceImei, udIdentityKey, udSignatureKey, udSignedPreKey, udTimeStamp, "
                    + "udDescription FROM e2eUserDevices WHERE udPinAccountID = ? AND udDeviceImei = ?";
            CqlSession session = scyllaDBConnector.getConnection();
            // The statement is prepared again on every call that reaches the database.
            PreparedStatement prepared = session.prepare(query);
            ResultSet resultSet = session.execute(prepared.bind(userAccountID, imei));
            Row row = resultSet.one();
            if (row != null) {
                e2EDeviceDTO = new E2EDeviceDTO();
                e2EDeviceDTO.setAccountID(row.getString("udPinAccountID"));
                e2EDeviceDTO.setDeviceID(row.getString("udID"));
                e2EDeviceDTO.setDeviceIMEI(row.getString("udDeviceImei"));
                e2EDeviceDTO.setIdentityKey(row.getString("udIdentityKey"));
                e2EDeviceDTO.setSignatureKey(row.getString("udSignatureKey"));
                e2EDeviceDTO.setSignPreKey(row.getString("udSignedPreKey"));
                e2EDeviceDTO.setTimeStamp(row.getLong("udTimeStamp"));
                e2EDeviceDTO.setDescription(row.getString("udDescription"));
            }

            if (e2EDeviceDTO != null) {
                // A null map means neither tier had the account. The fresh map becomes the cached
                // entry, while the cached map otherwise gains the IMEI in place.
                if (devices == null) {
                    devices = new ConcurrentHashMap<>();
                }
                devices.put(imei, e2EDeviceDTO.toJSON());
                e2eDeviceCache.put(key, devices);
                // The Redis field is written asynchronously, so a failure there does not reach
                // this method or its caller.
                redisConnector.hsetAsync(key, imei, e2EDeviceDTO.toJSON());
            }
        } catch (Exception ex) {
            // The same exception object is rethrown after logging, so callers see the original
            // type and cause.
            logger.error("", ex);
            throw ex;
        }
        return e2EDeviceDTO;
    }

    /**
     * Returns all devices of the account that have a device ID.
     * Checks the local cache and Redis first; if none are found there, queries ScyllaDB
     * and refreshes the caches. Database errors are logged and an empty list is returned.
     *
     * @param userPinAccountID userID
     * @return list of the account's devices.
     */
    public ArrayList<E2EDeviceDTO> getDeviceListByAccID(String userPinAccountID) throws Exception {
        ArrayList<E2EDeviceDTO> deviceList = new ArrayList<>();

        // A null account returns an empty list without touching any tier.
        if (userPinAccountID == null) {
            return deviceList;
        }
        String key = userPinAccountID + ":e2eDevice";
        Map<String, String> devices = e2eDeviceCache.getIfPresent(key);
        if (devices == null) {
            devices = redisConnector.hgetAll(key);
            if (devices != null) {
                e2eDeviceCache.put(key, devices);
            }
        }
        if (devices != null) {
            logger.debug("devices from cache: {}", devices);
            // The list order follows the map's iteration order, not the order devices were added.
            for (String deviceStr : devices.values()) {
                try {
                    E2EDeviceDTO device = E2EDeviceDTO.fromJson(deviceStr);
                    logger.debug("E2EDeviceDTO: {}", device);
                    // Entries with no device ID are left out. Unreadable JSON is logged and
                    // skipped.
                    if(device != null && !TextUtils.isEmpty(device.getDeviceID())){
                        deviceList.add(device);
                    }
                } catch (Exception e) {
                    logger.error("Error in getDeviceListByAccID: ", e);
                }
            }
        }
        // ScyllaDB is consulted only when the caches gave no usable device. For example, if the
        // cache holds two entries that both lack a device ID, the list is empty, the database is
        // queried and both tiers are replaced.
        if(!deviceList.isEmpty()){
            return deviceList;
        }
        try {
            // Only the account is bound, so every device row of the account is returned. Unlike
            // the cache path, rows here are not filtered by device ID.
            String query = "SELECT udPinAccountID, udID, udDeviceImei, udIdentitykey, " +
                    "udSignatureKey, udSignedPreKey, udTimeStamp, udDescription " +
                    "FROM e2eUserDevices" + " WHERE udPinAccountID = ?;";
            logger.info("CQL: {}", query);

            CqlSession cqlSession = scyllaDBConnector.getConnection();
            Map<String, String> deviceMap = new ConcurrentHashMap<>();
            ResultSet resultSet = cqlSession.execute(SimpleStatement.builder(query)
                    .addPositionalValues(userPinAccountID)
                    .build());
            for (Row row : resultSet) {
                E2EDeviceDTO device = E2EDeviceDTO.getInstance();
                device.setAccountID(row.getString("udPinAccountID"));
                device.setDeviceID(row.getString("udID"));
                device.setDeviceIMEI(row.getString("udDeviceImei"));
                device.setIdentityKey(row.getString("udIdentitykey"));
                device.setSignatureKey(row.getString("udSignatureKey"));
                device.setSignPreKey(row.getString("udSignedPreKey"));
                device.setTimeStamp(row.getLong("udTimeStamp"));
                device.setDescription(row.getString("udDescription"));
                deviceList.add(device);
                // The map is keyed by IMEI. If two rows shared an IMEI, the list would hold both
                // but the map would keep only the later one.
                deviceMap.put(device.getDeviceIMEI(), device.toJSON());
            }

            // The local entry is replaced even when no rows came back, leaving an empty map cached
            // for the account.
            e2eDeviceCache.put(key, deviceMap);
            // Deleting the Redis hash before writing it drops fields for IMEIs that ScyllaDB no
            // longer has.
            redisConnector.delAsync(key);
            redisConnector.hsetAsync(key, deviceMap);
            return deviceList;
        } catch (Exception ex) {
            // Any rows added before the failure stay in the returned list. An error here never
            // reaches the caller.
            logger.error("Error fetching devices for userPINAccountID: {}", userPinAccountID, ex);
            return deviceList;
        }
    }

    /**
     * Returns true once every step before the asynchronous insert succeeds; insert errors are only
     * logged. If a step throws, the method returns false, but changes made by earlier steps, such
     * as the cached device, stay in place.
     */
    public boolean addNewDeviceDTOAndRemoveSessions(E2EDeviceDTO deviceDTO, List<String> otpKeys) {
        try {
            long currentTime = System.currentTimeMillis();

            String key = deviceDTO.getAccountID() + ":e2eDevice";
            Map<String, String> devices = e2eDeviceCache.getIfPresent(key);
            if (devices == null) {
                // A map read from Redis here is placed in the local cache by the put below, with
                // the new device already added.
                devices = redisConnector.hgetAll(key);
                if (devices == null) {
                    devices = new ConcurrentHashMap<>();
                }
            }
            devices.put(deviceDTO.getDeviceIMEI(), deviceDTO.toJSON());
            e2eDeviceCache.put(key, devices);

            redisConnector.hsetAsync(key, deviceDTO.getDeviceIMEI(), deviceDTO.toJSON());


            String redisKeyForOTPKey = (deviceDTO.getDeviceIMEI() + ":otpkey");
            // A null otpKeys list throws here. That is caught and yields false after the cache and
            // Redis already hold the device.
            redisConnector.lpushAsync(redisKeyForOTPKey, otpKeys.toArray(new String[0]));

            // This parses the account ID as a long, so a non-numeric ID throws and the method
            // returns false before any session is removed.
            updateUserLastE2EDeviceLoginTime(deviceDTO.getAccountID(), currentTime);

            // Sessions of this IMEI are removed from all tiers, so a later createSession for it
            // cannot reuse an old session and pops a fresh key.
            removeSessionDTOsByDeviceIMEI(deviceDTO.getDeviceIMEI());

            // The task reads the getters of deviceDTO when it runs, so changes a caller makes to
            // the DTO after this method returns can reach the stored row.
            scyllaDBConnector.threadPoolExecutor.submit(() -> {
                try {
                    String query = "INSERT INTO e2eUserDevices " +
                            "(udPinAccountID, udDeviceImei, udID, udIdentityKey, udSignatureKey, " +
                            "udSignedPreKey, udTimeStamp, udDescription) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?);";

                    CqlSession cqlSession = scyllaDBConnector.getConnection();

                    cqlSession.execute(SimpleStatement.builder(query)
                            .addPositionalValues(
                                    deviceDTO.getAccountID(),
                                    deviceDTO.getDeviceIMEI(),
                                    deviceDTO.getDeviceID(),
                                    deviceDTO.getIdentityKey(),
                                    deviceDTO.getSignatureKey(),
                                    deviceDTO.getSignPreKey(),
                                    deviceDTO.getTimeStamp(),
                                    deviceDTO.getDescription()
                            )
                            .build());
                } catch (Exception e) {
                    logger.error("Exception in adding new e2e device information: ", e);
                }

            });
        } catch (Exception ex) {
            logger.error("", ex);
            return false;
        }
        return true;
    }

    // Method to pop and get the first item (OTPKey) from the list
    private String getOtpKeyByDeviceIMEI(String deviceIMEI) throws ExecutionException, InterruptedException {
        // The head of the list is popped. Because lpush also adds at the head, the most recently
        // pushed key comes out first: pushing a, b, c leaves c, b, a, and the pop yields c.
        return redisConnector.lpop(deviceIMEI + ":otpkey");
    }

    // Method to push items (OTPKeys) into the list
    public long addOtpKeyByDeviceIMEI(String deviceIMEI, String[] otpKeys) {
        // This push is synchronous and returns the connector's result, unlike the asynchronous
        // push used when a device is added.
        return redisConnector.lpush(deviceIMEI + ":otpkey", otpKeys);
    }

    // Method to check the threshold of a device IMEI's OTP keys list
    public boolean checkDeviceOtpKeyThreshold(String deviceIMEI, long threshold) throws ExecutionException, InterruptedException {
        // True while the list holds at most threshold keys. With a threshold of 10, a list of 10
        // gives true and a list of 11 gives false.
        long listSize = redisConnector.llen(deviceIMEI + ":otpkey");
        return listSize <= threshold;
    }

    public void removeDeviceDTOsByDeviceIMEI(String deviceIMEI) throws Exception {
        String userAccountID = null;
        // The lookup is by IMEI alone, so every account that has this IMEI gets its device
        // removed. No rows means nothing is removed.
        String query = "Select udPinAccountID from e2eUserDevicesViewIMEIAndAccID where udDeviceImei=?";

        SimpleStatement selectStatement = SimpleStatement.builder(query)
                .addPositionalValue(deviceIMEI)
                .build();

        CqlSession session = scyllaDBConnector.getConnection();
        ResultSet resultSet = session.execute(selectStatement);

        for (Row row : resultSet) {
            userAccountID = row.getString("udPinAccountID");
            // Each removal deletes its ScyllaDB row synchronously, so the first failure stops the
            // loop and reaches the caller.
            removeDeviceDTOsByAccIdAndImei(userAccountID, deviceIMEI);
        }
    }

    public void updateUserLastE2EDeviceLoginTime(String userAccountID, long loginTime) throws Exception {
        try {
            // The cache and Redis are updated before the account ID is parsed. A non-numeric ID
            // therefore leaves the new time cached while the database is never written.
            String key = userAccountID + ":e2e:lastLoginTime";
            e2eCache.put( key, String.valueOf(loginTime));
            redisConnector.setAsync(key, String.valueOf(loginTime));

            // A CQL INSERT is an upsert, so only these two columns of the row are written and its
            // other columns are left as they are.
            String query = new StringBuilder(
                    "INSERT INTO vbPinInfo (pinAccountID, lastE2eDeviceLoginTime) ")
                    .append("VALUES (:pinAccountID, :loginTime) ")
                    .toString();

            SimpleStatement statement = SimpleStatement.builder(query)
                    .addNamedValue("loginTime", loginTime)
                    .addNamedValue("pinAccountID", Long.parseLong(userAccountID))
                    .build();

            // Both the submit and the driver call are asynchronous, so errors are only logged.
            // They are wrapped in RuntimeException only if they occur while building the statement
            // above.
            scyllaDBConnector.threadPoolExecutor.submit(() -> {
                try {
                    scyllaDBConnector.executeSimpleStatementAsync(statement);
                } catch (Exception e) {
                    logger.error("Exception in updateUserInfo: {}", statement.getQuery(), e);
                }
            });
        } catch (Exception error) {
            logger.error("Error in updateUserPresenceInfo", error);
            throw new RuntimeException(error);
        }
    }

    public long getLastE2EDeviceLoginTime(long userAccountID) {
        // Concatenating the long gives the same decimal key that updateUserLastE2EDeviceLoginTime
        // builds from the string ID.
        String key = userAccountID + ":e2e:lastLoginTime";
        String lastLoginStr = e2eCache.getIfPresent(key);
        if (lastLoginStr == null) {
            lastLoginStr = redisConnector.get(key);
            if (lastLoginStr != null) {
                e2eCache.put(key, lastLoginStr);
            }
        }
        if (lastLoginStr == null) {
            String query = "SELECT lastE2eDeviceLoginTime FROM vbPinInfo WHERE pinAccountID = ?";
            CqlSession session = scyllaDBConnector.getConnection();
            PreparedStatement prepared = session.prepare(query);
            // There is no catch here, so driver errors propagate to the caller.
            ResultSet resultSet = session.execute(prepared.bind(userAccountID));
            Row row = resultSet.one();
            if (row != null) {
                long lastLoginTime = row.getLong("lastE2eDeviceLoginTime");
                e2eCache.put(key, String.valueOf(lastLoginTime));
                redisConnector.setAsync(key, String.valueOf(lastLoginTime));
                return lastLoginTime;
            }
            // With no row in any tier, 0 is returned and nothing is cached, so each later call
            // queries the database again.
            return 0L;
        }
        // The cached string was written from a long, so it parses back to that same value.
        return Long.parseLong(lastLoginStr);
    }


    public void removeDeviceDTOsByAccIdAndImei(String userAccountID, String deviceIMEI) throws Exception {
        // Only null values are rejected here.
        if (userAccountID == null || deviceIMEI == null) {
            throw new IllegalArgumentException("Both udPinAccountID and udDeviceImei must be provided and not empty.");
        }
        String key = userAccountID + ":e2eDevice";
        Map<String, String> devices = e2eDeviceCache.getIfPresent(key);
        if(devices == null){
            devices = redisConnector.hgetAll(key);
            if(devices == null){
                devices = new ConcurrentHashMap<>();
            }
        }
        // The device is dropped from the shared cached map in place. Its Redis field and its whole
        // one-time key list are removed asynchronously. Sessions of the device are left untouched
        // by this method.
        devices.remove(deviceIMEI);
        e2eDeviceCache.put(key, devices);
        redisConnector.hdelAsync(key, deviceIMEI);
        String keyOtpkey = deviceIMEI + ":otpkey";
        redisConnector.delAsync(keyOtpkey);


        // Prepare the query to delete the specific device
        String query = "DELETE FROM e2eUserDevices\n" +
                "WHERE udPinAccountID = ? AND udDeviceImei = ?;\n";
        SimpleStatement statement = SimpleStatement.builder(query)
                .addPositionalValue(userAccountID)
                .addPositionalValue(deviceIMEI)
                .build();
        // Execute the query
        CqlSession session = scyllaDBConnector.getConnection();
        // The delete runs synchronously, and its errors propagate after the caches have already
        // been changed.
        session.execute(statement);
    }

    /**
     * Column names shared by the session readers, so the single-session lookup and the first bulk
     * query read rows by the same names.
     */
    private static class SessionTableColumns {
        public static final String E2E_SESSION_ID = "e2eSessionID";
        public static final String E2E_SRC_DEVICE_IMEI = "e2eSrcDeviceImei";
        public static final String E2E_SRC_DEVICE_ID = "e2eSrcDeviceID";
        public static final String E2E_DEST_DEVICE_IMEI = "e2eDestDeviceImei";
        public static final String E2E_DEST_DEVICE_ID = "e2eDestDeviceID";
        public static final String E2E_DEST_DESC = "e2eDestDesc";
        public static final String E2E_DEST_IDK = "e2eDestIDK";
        public static final String E2E_DEST_SPK = "e2eDestSPK";
        public static final String E2E_DEST_SPK_SIG = "e2eDestSPKSig";

        public static final String E2E_DEST_OTPK = "e2eDestOTPK";

    }


    /**
     * Looks for the IMEI as source first, then as destination, using the session ID in both
     * tables. Neither cache is read or filled, and null is returned when neither table has the
     * row.
     */
    public E2ESessionDTO getSessionDTOByIMEIAndSessionID(String deviceIMEI, String sessionID) throws Exception {
        E2ESessionDTO session = null;
        try {
            CqlSession cqlSession = scyllaDBConnector.getConnection();

            // Query 1: Get session where deviceIMEI = e2eSrcDeviceImei
            String queryBySrc = "SELECT e2eSessionID, e2eSrcDeviceImei, e2eSrcDeviceID, e2eDestDeviceImei, " +
                    "e2eDestDeviceID, e2eDestDesc, e2eDestIDK, e2eDestSPK, e2eDestSPKSig, e2eDestOTPK " +
                    "FROM e2eSessions_bySrc WHERE e2eSrcDeviceImei = ? AND e2eSessionID = ?";

            PreparedStatement preparedBySrc = cqlSession.prepare(queryBySrc);
            BoundStatement boundBySrc = preparedBySrc.bind(deviceIMEI, sessionID);
            ResultSet resultSet = cqlSession.execute(boundBySrc);

            Row row = resultSet.one();

            // If no rows found, query 2: Get session where deviceIMEI = e2eDestDeviceImei
            if (row == null) {
                String queryByDest = "SELECT e2eSrcDeviceImei, e2eSrcDeviceID, e2eDestDeviceImei, e2eDestDeviceID, e2eDestDesc, e2eSessionID, e2eDestIDK, e2eDestSPK, e2eDestSPKSig, e2eDestOTPK " +
                        "FROM e2eSessions_byDest WHERE e2eDestDeviceImei = ? AND e2eSessionID = ?";

                PreparedStatement preparedByDest = cqlSession.prepare(queryByDest);
                BoundStatement boundByDest = preparedByDest.bind(deviceIMEI, sessionID);
                resultSet = cqlSession.execute(boundByDest);

                row = resultSet.one();
            }

            // If row found, parse the session details
            if (row != null) {
                session = new E2ESessionDTO();
                session.setSrcDeviceIMEI(row.getString(SessionTableColumns.E2E_SRC_DEVICE_IMEI));
                session.setSrcDeviceID(row.getString(SessionTableColumns.E2E_SRC_DEVICE_ID));
                session.setDestDeviceIMEI(row.getString(SessionTableColumns.E2E_DEST_DEVICE_IMEI));
                session.setDestDeviceID(row.getString(SessionTableColumns.E2E_DEST_DEVICE_ID));
                session.setSessionID(row.getString(SessionTableColumns.E2E_SESSION_ID));
                session.setDestDesc(row.getString(SessionTableColumns.E2E_DEST_DESC));
                session.setDestIDK(row.getString(SessionTableColumns.E2E_DEST_IDK));
                session.setDestSPK(row.getString(SessionTableColumns.E2E_DEST_SPK));
                session.setDestSPKSig(row.getString(SessionTableColumns.E2E_DEST_SPK_SIG));
                session.setDestOTPK(row.getString(SessionTableColumns.E2E_DEST_OTPK));
            }

        } catch (Exception ex) {
            logger.error("Error fetching session for deviceIMEI: {} and sessionID: {}", deviceIMEI, sessionID, ex);
            throw ex;
        }

        return session;
    }


    public List<E2ESessionDTO> getExistingSessionsWithDeviceIMEI(String deviceIMEI, List<String> listOfOtherDeviceIMEIs) throws Exception {
        List<E2ESessionDTO> sessionsList = new ArrayList<>();
        if (listOfOtherDeviceIMEIs == null || listOfOtherDeviceIMEIs.isEmpty()) {
            return sessionsList;
        }
        for(String IMEI : listOfOtherDeviceIMEIs){
            // For each peer, the session key is tried as this-device-to-peer first, then
            // peer-to-this-device, checking the local cache before Redis each time. A Redis hit is
            // copied into the local cache.
            String key = deviceIMEI + "{:e2eSession:}" + IMEI;
            String sessionStr = e2eCache.getIfPresent(key);
            if(TextUtils.isEmpty(sessionStr)){
                sessionStr = redisConnector.get(key);
                if(!TextUtils.isEmpty(sessionStr)){
                    e2eCache.put(key, sessionStr);
                }
            }
            if(TextUtils.isEmpty(sessionStr)){
                key = IMEI + "{:e2eSession:}" + deviceIMEI;
                sessionStr = e2eCache.getIfPresent(key);
                if(TextUtils.isEmpty(sessionStr)){
                    sessionStr = redisConnector.get(key);
                    if(!TextUtils.isEmpty(sessionStr)){
                        e2eCache.put(key, sessionStr);
                    }
                }
            }
            if (!TextUtils.isEmpty(sessionStr)) {
                try {
                    E2ESessionDTO session = E2ESessionDTO.fromJson(sessionStr);
                    sessionsList.add(session);
                } catch (JsonProcessingException e) {
                    logger.error("Error in getExistingSessionsWithDeviceIMEI: ", e);
                }
            }
        }
        // Cached results are used only if every peer gave a readable session. For example, with
        // three peers and only two found, the counts 2 and 3 differ and the database is queried.
        if(sessionsList.size() == listOfOtherDeviceIMEIs.size()){
            return sessionsList;
        }
        // The list is cleared so that cached sessions are not combined with the database results.
        sessionsList.clear();

            try {
                CqlSession cqlSession = scyllaDBConnector.getConnection();

                // Query 1: Get sessions where e2eSrcDeviceImei = deviceIMEI and e2eDestDeviceImei IN (listOfOtherDeviceIMEIs)
                String queryBySrc = "SELECT e2eSessionID, e2eSrcDeviceImei, e2eSrcDeviceID, e2eDestDeviceImei, " +
                        "e2eDestDeviceID, e2eDestDesc, e2eDestIDK, e2eDestSPK, e2eDestSPKSig, e2eDestOTPK " +
                        "FROM e2eSessions WHERE e2eSrcDeviceImei = ? and e2eDestDeviceImei IN ?";
                logger.info("CQL for session: {} with values: {}, {}", queryBySrc, deviceIMEI, listOfOtherDeviceIMEIs.toArray());

                PreparedStatement preparedBySrc = cqlSession.prepare(queryBySrc);
                // The whole peer list is bound as one value for IN ?.
                BoundStatement boundBySrc = preparedBySrc.bind(deviceIMEI, listOfOtherDeviceIMEIs);
                ResultSet resultSet = cqlSession.execute(boundBySrc);

                for (Row row : resultSet) {
                    E2ESessionDTO session = new E2ESessionDTO();
                    session.setSessionID(row.getString(SessionTableColumns.E2E_SESSION_ID));
                    session.setSrcDeviceIMEI(row.getString(SessionTableColumns.E2E_SRC_DEVICE_IMEI));
                    session.setSrcDeviceID(row.getString(SessionTableColumns.E2E_SRC_DEVICE_ID));
                    session.setDestDeviceIMEI(row.getString(SessionTableColumns.E2E_DEST_DEVICE_IMEI));
                    session.setDestDeviceID(row.getString(SessionTableColumns.E2E_DEST_DEVICE_ID));
                    session.setDestDesc(row.getString(SessionTableColumns.E2E_DEST_DESC));
                    session.setDestIDK(row.getString(SessionTableColumns.E2E_DEST_IDK));
                    session.setDestSPK(row.getString(SessionTableColumns.E2E_DEST_SPK));
                    session.setDestSPKSig(row.getString(SessionTableColumns.E2E_DEST_SPK_SIG));
                    session.setDestOTPK(row.getString(SessionTableColumns.E2E_DEST_OTPK));
                    sessionsList.add(session);

                    // Each row refreshes both tiers under its own source-to-destination key, so
                    // later cache lookups hit in either direction.
                    String key = session.getSrcDeviceIMEI() + "{:e2eSession:}" + session.getDestDeviceIMEI();
                    e2eCache.put(key, session.toJSON());
                    redisConnector.setAsync(key, session.toJSON());
                }

                // Query 2: Get sessions where e2eSrcDeviceImei IN (listOfOtherDeviceIMEIs) and e2eDestDeviceImei = deviceIMEI
                String queryByDest = "SELECT e2eSessionID, e2eSrcDeviceImei, e2eSrcDeviceID, e2eDestDeviceImei, " +
                        "e2eDestDeviceID, e2eDestDesc, e2eDestIDK, e2eDestSPK, e2eDestSPKSig, e2eDestOTPK " +
                        "FROM e2eSessions WHERE e2eSrcDeviceImei IN ? and e2eDestDeviceImei = ? ";
                logger.info("CQL for session: {} values: {}, {}", queryByDest, listOfOtherDeviceIMEIs.toArray(), deviceIMEI);
                PreparedStatement preparedByDest = cqlSession.prepare(queryByDest);
                // This second query finds sessions that a peer started toward this device, the
                // reverse of the first query.
                BoundStatement boundByDest = preparedByDest.bind(listOfOtherDeviceIMEIs, deviceIMEI);
                resultSet = cqlSession.execute(boundByDest);

                for (Row row : resultSet) {
                    E2ESessionDTO session = new E2ESessionDTO();
                    session.setSessionID(row.getString("e2eSessionID"));
                    session.setSrcDeviceIMEI(row.getString("e2eSrcDeviceImei"));
                    session.setSrcDeviceID(row.getString("e2eSrcDeviceID"));
                    session.setDestDeviceIMEI(row.getString("e2eDestDeviceImei"));
                    session.setDestDeviceID(row.getString("e2eDestDeviceID"));
                    session.setDestDesc(row.getString("e2eDestDesc"));
                    session.setDestIDK(row.getString("e2eDestIDK"));
                    session.setDestSPK(row.getString("e2eDestSPK"));
                    session.setDestSPKSig(row.getString("e2eDestSPKSig"));
                    session.setDestOTPK(row.getString("e2eDestOTPK"));

                    sessionsList.add(session);

                    String key = session.getSrcDeviceIMEI() + "{:e2eSession:}" + session.getDestDeviceIMEI();
                    e2eCache.put(key, session.toJSON());
                    redisConnector.setAsync(key, session.toJSON());
                }

                logger.info("Existing session for deviceIMEI: {} is: {}", deviceIMEI, sessionsList);
            } catch (Exception ex) {
                logger.error("Error fetching sessions for deviceIMEI: {}", deviceIMEI, ex);
                throw ex;
            }


        return sessionsList;
    }

    public E2ESessionDTO createSession(E2EDeviceDTO e2ESrcDeviceDTO, E2EDeviceDTO e2EDestDeviceDTO) throws Exception {
        // A null IMEI or a session from a device to itself is rejected before any tier is touched.
        if (e2ESrcDeviceDTO.getDeviceIMEI() == null || e2EDestDeviceDTO.getDeviceIMEI() == null) {
            throw new Exception("Invalid parameter of createSession(E2EDeviceDTO e2ESrcDeviceDTO, E2EDeviceDTO e2EDestDeviceDTO) method where Source or destination device IMEI is null");
        }
        if (Objects.equals(e2ESrcDeviceDTO.getDeviceIMEI(), e2EDestDeviceDTO.getDeviceIMEI())) {
            throw new Exception("createSession(E2EDeviceDTO e2ESrcDeviceDTO, E2EDeviceDTO e2EDestDeviceDTO) where Source IMEI and destination IMEI should not be equal.");
        }

        try {
            // Only the source-to-destination key is checked, so a session held under the reverse
            // key is not reused here.
            String key = e2ESrcDeviceDTO.getDeviceIMEI() + "{:e2eSession:}" + e2EDestDeviceDTO.getDeviceIMEI();
            String sessionStr = e2eCache.getIfPresent(key);
            if(TextUtils.isEmpty(sessionStr)){
                // A Redis hit is returned without being copied into the local cache.
                sessionStr = redisConnector.get(key);
            }

            // Reuse an existing session from the cache if there is one
            if (!TextUtils.isEmpty(sessionStr)) {
                try {
                    E2ESessionDTO newSession = E2ESessionDTO.fromJson(sessionStr);
                    logger.info("session:{} found in cache.", newSession.getSessionID());
                    // A reused session pops no one-time key. Unreadable cached JSON is logged and
                    // falls through to create a new session.
                    return newSession;
                } catch (Exception e) {
                    logger.error("Error in createSession: ", e);
                }
            }

            // Generate a new session ID
            String sessionID = UuidUtil.getUUID();
            // One key is consumed from the destination's list before the insert. If the insert
            // then fails, the key is not pushed back.
            String destOtpKey = getOtpKeyByDeviceIMEI(e2EDestDeviceDTO.getDeviceIMEI());

            // Insert into e2eSessions table
            String query = "INSERT INTO e2eSessions (" +
                    "e2eSessionID, " +
                    "e2eSrcDeviceImei, " +
                    "e2eSrcDeviceID, " +
                    "e2eDestDeviceImei, " +
                    "e2eDestDeviceID, " +
                    "e2eDestDesc, " +
                    "e2eDestIDK, " +
                    "e2eDestSPK, " +
                    "e2eDestSPKSig, " +
                    "e2eDestOTPK" +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            PreparedStatement preparedStatement = scyllaDBConnector.getConnection().prepare(query);
            // The bind values follow the column order of the INSERT. The SPK column gets the
            // signed pre-key and the SPK signature column gets the signature key.
            BoundStatement boundStatement = preparedStatement.bind(
                    sessionID,
                    e2ESrcDeviceDTO.getDeviceIMEI(),
                    e2ESrcDeviceDTO.getDeviceID(),
                    e2EDestDeviceDTO.getDeviceIMEI(),
                    e2EDestDeviceDTO.getDeviceID(),
                    e2EDestDeviceDTO.getDescription(),
                    e2EDestDeviceDTO.getIdentityKey(),
                    e2EDestDeviceDTO.getSignPreKey(),
                    e2EDestDeviceDTO.getSignatureKey(),
                    destOtpKey
            );

            // The insert is synchronous, so the new session is cached only after ScyllaDB has
            // accepted it.
            scyllaDBConnector.getConnection().execute(boundStatement);

            E2ESessionDTO newSession = new E2ESessionDTO();
            newSession.setSessionID(sessionID);
            newSession.setSrcDeviceIMEI(e2ESrcDeviceDTO.getDeviceIMEI());
            newSession.setSrcDeviceID(e2ESrcDeviceDTO.getDeviceID());
            newSession.setDestDeviceIMEI(e2EDestDeviceDTO.getDeviceIMEI());
            newSession.setDestDeviceID(e2EDestDeviceDTO.getDeviceID());
            newSession.setDestDesc(e2EDestDeviceDTO.getDescription());
            newSession.setDestIDK(e2EDestDeviceDTO.getIdentityKey());
            newSession.setDestSPK(e2EDestDeviceDTO.getSignPreKey());
            newSession.setDestSPKSig(e2EDestDeviceDTO.getSignatureKey());
            newSession.setDestOTPK(destOtpKey);

            // The session is cached under the source-to-destination key only.
            e2eCache.put(key, newSession.toJSON());
            redisConnector.setAsync(key, newSession.toJSON());

            logger.info("New Session is created between SrcIMEI:{} and DestIMEI:{} vice-versa.", e2ESrcDeviceDTO.getDeviceIMEI(), e2EDestDeviceDTO.getDeviceIMEI());
            return newSession;

        } catch (Exception ex) {
            logger.error("Error creating session between srcDeviceIMEI: {} and destDeviceIMEI: {}", e2ESrcDeviceDTO.getDeviceIMEI(), e2EDestDeviceDTO.getDeviceIMEI(), ex);
            throw ex;
        }
    }


    public void removeSessionDTOsByDeviceIMEI(String deviceIMEI) throws Exception {
        try {
            // Remove all cache entries containing the deviceIMEI
            e2eCache.asMap().keySet().stream()
                    .filter(key -> key.contains("{:e2eSession:}") && (key.startsWith(deviceIMEI) || key.endsWith(deviceIMEI)))
                    .forEach(key -> e2eCache.invalidate(key));

            CqlSession cqlSession = scyllaDBConnector.getConnection();

            // Queries to find the sessions where the device is source or destination
            String querySelectBySrcIMEI = "SELECT e2eSrcDeviceImei, e2eDestDeviceImei, e2eSessionID FROM e2eSessions_bySrc WHERE e2eSrcDeviceImei = ?;";
            String querySelectByDestIMEI = "SELECT e2eSrcDeviceImei, e2eDestDeviceImei, e2eSessionID FROM e2eSessions_byDest WHERE e2eDestDeviceImei = ?;";

            // Retrieve rows from e2eSessions_bySrc and e2eSessions_byDest
            PreparedStatement preparedSelectSrcStmt = cqlSession.prepare(querySelectBySrcIMEI);
            PreparedStatement preparedSelectDestStmt = cqlSession.prepare(querySelectByDestIMEI);

            BoundStatement boundSelectSrcStmt = preparedSelectSrcStmt.bind(deviceIMEI);
            BoundStatement boundSelectDestStmt = preparedSelectDestStmt.bind(deviceIMEI);

            // Both result sets are fetched before any row is deleted.
            ResultSet resultSetSrc = cqlSession.execute(boundSelectSrcStmt);
            ResultSet resultSetDest = cqlSession.execute(boundSelectDestStmt);

            // Deletes one session row from e2eSessions
            String deleteQuery = "DELETE FROM e2eSessions WHERE e2eSrcDeviceImei = ? AND e2eDestDeviceImei = ? AND e2eSessionID = ?;";

            // Process the results from e2eSessions_bySrc
            for (Row row : resultSetSrc) {
                String srcIMEI = row.getString("e2eSrcDeviceImei");
                String destIMEI = row.getString("e2eDestDeviceImei");
                String sessionID = row.getString("e2eSessionID");

                String[] redisKeys = {srcIMEI + "{:e2eSession:}" + destIMEI, destIMEI + "{:e2eSession:}" + srcIMEI};
                // Both directions' Redis keys are deleted for each session found. Redis keys for
                // sessions that have no database row stay in place.
                redisConnector.delAsync(redisKeys);

                SimpleStatement simpleStatement = SimpleStatement.builder(deleteQuery)
                        .addPositionalValues(srcIMEI, destIMEI, sessionID)
                        .build();
                // Deletes run one at a time and synchronously, so a failure partway through leaves
                // the remaining sessions in place and is rethrown.
                cqlSession.execute(simpleStatement);
            }

            // Process the results from e2eSessions_byDest
            for (Row row : resultSetDest) {
                String srcIMEI = row.getString("e2eSrcDeviceImei");
                String destIMEI = row.getString("e2eDestDeviceImei");
                String sessionID = row.getString("e2eSessionID");

                String[] redisKeys = {srcIMEI + "{:e2eSession:}" + destIMEI, destIMEI + "{:e2eSession:}" + srcIMEI};
                redisConnector.delAsync(redisKeys);

                SimpleStatement simpleStatement = SimpleStatement.builder(deleteQuery)
                        .addPositionalValues(srcIMEI, destIMEI, sessionID)
                        .build();
                cqlSession.execute(simpleStatement);
            }

        } catch (Exception ex) {
            logger.error("Error deleting sessions for deviceIMEI: {}", deviceIMEI, ex);
            throw ex;
        }
    }

}
