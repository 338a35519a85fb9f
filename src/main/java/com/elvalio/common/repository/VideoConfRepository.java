/*
 * Reads and writes video-conference records kept in three layers: a per-process Caffeine cache,
 * Redis, and the Cassandra tables vbConfCall (one row per conference) and vbConfCallDetails (one
 * row per conference member). Lookups by conference ID or by group ID try the local cache first,
 * then Redis, and query Cassandra only when neither holds a parseable record. After a Cassandra
 * read, the member map is rebuilt through UserRepository and the result is written back to both
 * caches as JSON. Writes go to Cassandra and to both caches. Every path that walks members also
 * updates a per-user set of running group IDs, adding the group while the end time is zero or
 * negative and removing it otherwise.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.insert.Insert;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.dto.VideoConfDTO;
import com.elvalio.common.dto.VideoConfMemberDTO;
import com.elvalio.common.util.TextUtils;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.insertInto;
import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.literal;
import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.selectFrom;
import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.update;

public class VideoConfRepository {

    private final Logger logger = LoggerFactory.getLogger(VideoConfRepository.class);
    private final RedisConnector redisConnector;
    private final CassandraConnector cassandraConnector;
    private final UserRepository userRepository;

    /**
     * Local cache of conference JSON strings, keyed either "<conferenceID>:v_conference:id" or
     * "<groupID>:v_conference:group_id", the same keys used in Redis. An entry is dropped after
     * one hour without a read or write.
     */
    Cache<String, String> videoConfCache;
    /**
     * Local copy of each user's running-conference group IDs, keyed
     * "<username>:user:running_v_conference_set". The add and remove methods mutate the stored Set
     * object in place and then put it back.
     */
    Cache<String, Set<String>> runningConfCache;

    /**
     * Declared volatile so that a thread passing the unsynchronized null check in getInstance sees
     * a fully constructed instance.
     */
    private static volatile VideoConfRepository instance = null;

    /**
     * Double-checked locking: only the first call that finds instance null constructs it. The
     * arguments of every later call are ignored, so all callers share the connectors and
     * UserRepository passed first.
     */
    public static VideoConfRepository getInstance(RedisConnector redisConnector, CassandraConnector cassandraConnector, UserRepository userRepository) {
        if (instance == null) {
            synchronized (VideoConfRepository.class) {
                if (instance == null)
                    instance = new VideoConfRepository(redisConnector, cassandraConnector, userRepository);
            }
        }
        return instance;
    }

    private VideoConfRepository(RedisConnector redisConnector, CassandraConnector cassandraConnector, UserRepository userRepository) {
        this.redisConnector = redisConnector;
        this.cassandraConnector = cassandraConnector;
        this.userRepository = userRepository;
        // Both caches start empty and are filled only by lookups, writes or getRunningConfDetails.
        this.videoConfCache = Caffeine.newBuilder()
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build();
        this.runningConfCache = Caffeine.newBuilder()
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build();
    }

    /**
     * Random UUIDs serve as conference IDs. Every Cassandra read and write parses the ID back with
     * UUID.fromString, so IDs made here round-trip.
     */
    public UUID getNewConfID() {
        return UUID.randomUUID();
    }

    public UUID getNewMemberID() {
        return UUID.randomUUID();
    }

    /**
     * Returns the conference for a UUID string, or null when neither cache nor vbConfCall has it.
     * A malformed ID makes UUID.fromString throw IllegalArgumentException on the database path,
     * which is logged and rethrown like any other failure.
     */
    public VideoConfDTO getConferenceInfo(String conferenceID) throws Exception {
        VideoConfDTO confDTO = null;
        CqlSession cassandraConnection = null;
        try {
            long startTime = System.nanoTime();
            // One key string addresses both the local cache and Redis.
            String key = conferenceID + ":v_conference:id";
            String conferenceString = videoConfCache.getIfPresent(key);
            // A Redis hit is copied into the local cache, so repeat calls within the hour skip
            // Redis.
            if (TextUtils.isEmpty(conferenceString)) {
                conferenceString = redisConnector.get(key);
                if (!TextUtils.isEmpty(conferenceString)) {
                    videoConfCache.put(key, conferenceString);
                }
            }
            if (!TextUtils.isEmpty(conferenceString)) {
                logger.info("Found conference with ID: {} in cache time = {}", conferenceID, (System.nanoTime() - startTime) * 1.0 / 1000000);

                // If fromJSON returns null, confDTO stays null and the lookup falls through to
                // Cassandra exactly as on a cache miss.
                confDTO = VideoConfDTO.fromJSON(conferenceString);
            }
            if (confDTO == null) {
                logger.info("Conference with id : {} not found in cache. Checking DB", conferenceID);

                cassandraConnection = cassandraConnector.getConnection();
                // The conference row and its member rows come from two queries on the same
                // session.
                Select query = selectFrom(cassandraConnector.getDatabase(), "vbConfCall")
                        .column("ccID")
                        .column("ccGroupID")
                        .column("ccInitiatorID")
                        .column("ccConfType")
                        .column("ccConfSetupTime")
                        .column("ccCallStartTime")
                        .column("ccCallEndTime")
                        .whereColumn("ccID").isEqualTo(QueryBuilder.literal(UUID.fromString(conferenceID)));
                SimpleStatement statement = query.build();

                ResultSet rs = cassandraConnection.execute(statement);
                // The query filters on ccID, and only the first row returned is read.
                Row row = rs.one();
                if (row != null) {
                    confDTO = new VideoConfDTO();
                    confDTO.setConferenceID(String.valueOf(row.getUuid("ccID")));
                    confDTO.setGroupID(row.getString("ccGroupID"));
                    confDTO.setInitiator(row.getString("ccInitiatorID"));
                    confDTO.setConftype(row.getShort("ccConfType"));
                    // Each timestamp is copied only when the column is non-null, so a missing
                    // value leaves the DTO's own default in place.
                    Instant confInitTime = row.getInstant("ccConfSetupTime");
                    if (confInitTime != null) {
                        confDTO.setInitiationTime(confInitTime.toEpochMilli());
                    }
                    Instant confStartTime = row.getInstant("ccCallStartTime");
                    if (confStartTime != null) {
                        confDTO.setStartTime(confStartTime.toEpochMilli());
                    }
                    Instant confEndTime = row.getInstant("ccCallEndTime");
                    if (confEndTime != null) {
                        confDTO.setEndTime(confEndTime.toEpochMilli());
                    }
                    query = selectFrom(cassandraConnector.getDatabase(), "vbConfCallDetails")
                            .column("ccdConfID")
                            .column("ccdMember")
                            .column("ccdMemberStatus")
                            .column("ccdMemberJoinedType")
                            .whereColumn("ccdConfID").isEqualTo(QueryBuilder.literal(UUID.fromString(conferenceID)));
                    statement = query.build();
                    rs = cassandraConnection.execute(statement);
                    // rs.all() loads every member row of the conference into memory at once.
                    List<Row> rows = rs.all();
                    // Keyed by username, not by the member ID stored in the row. A row whose
                    // account lookup returns null is left out of this map but, if joined, still
                    // counts toward the joined-member total below.
                    HashMap<String, VideoConfMemberDTO> statusByMember = new HashMap<>();
                    for (Row mem : rows) {
                        VideoConfMemberDTO memberDTO = new VideoConfMemberDTO();
                        memberDTO.setMemberID(mem.getString("ccdMember"));
                        memberDTO.setMemeberStatus(mem.getShort("ccdMemberStatus"));
                        memberDTO.setVideoStaus(mem.getShort("ccdMemberJoinedType"));
                        // ccdMember must hold a decimal account number. Anything else throws
                        // NumberFormatException, which aborts the whole lookup and is rethrown.
                        UserDTO member = userRepository.getUserDTOByAccountID(Long.parseLong(memberDTO.getMemberID()));
                        if (member != null) {
                            statusByMember.put(member.getUsername(), memberDTO);
                            // Reading a conference also repairs each member's running set: an end
                            // time of 0 adds the group ID to the user's set, while an end time of
                            // 5000 removes it.
                            if (confDTO.getEndTime() <= 0L) {
                                addRunningConferenceGroupIDByUser(member.getUsername(), confDTO.getGroupID());
                            } else {
                                removeRunningConferenceGroupIDByUser(member.getUsername(), confDTO.getGroupID());
                            }
                        }

                        // Only members whose status equals STATUS_JOINED are counted. A conference
                        // with no member rows keeps the DTO's initial count.
                        if (memberDTO.getMemeberStatus() == VideoConfMemberDTO.STATUS_JOINED) {
                            confDTO.increaseJoinedMemberCount();
                        }
                    }
                    confDTO.setStatusByMember(statusByMember);
                    // The rebuilt record is cached under the conference-ID key only, and the
                    // group-ID key is left as it was.
                    videoConfCache.put(key, confDTO.toJSON());
                    redisConnector.setAsync(key, confDTO.toJSON());
                }
            }


            return confDTO;
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            // The exception is logged here and rethrown unchanged, so callers still receive it.
            throw err;
        }
    }

    /**
     * Runs the same three-layer lookup as getConferenceInfo, keyed on the group ID. The Cassandra
     * query filters vbConfCall by ccGroupID, and the member query then uses the ccID of the row
     * found.
     */
    public VideoConfDTO getConferenceInfoByGroupID(String groupID) throws Exception {
        VideoConfDTO confDTO = null;
        CqlSession cassandraConnection = null;
        try {
            long startTime = System.nanoTime();
            String key = groupID + ":v_conference:group_id";
            String conferenceString = videoConfCache.getIfPresent(key);
            if (TextUtils.isEmpty(conferenceString)) {
                conferenceString = redisConnector.get(key);
                if (!TextUtils.isEmpty(conferenceString)) {
                    videoConfCache.put(key, conferenceString);
                }
            }
            if (!TextUtils.isEmpty(conferenceString)) {
                logger.info("Found conference with ID: {} in cache time = {}", groupID, (System.nanoTime() - startTime) * 1.0 / 1000000);

                confDTO = VideoConfDTO.fromJSON(conferenceString);
            }
            if (confDTO == null) {
                logger.info("Conference with id : {} not found in cache. Checking DB", groupID);

                cassandraConnection = cassandraConnector.getConnection();
                Select query = selectFrom(cassandraConnector.getDatabase(), "vbConfCall")
                        .column("ccID")
                        .column("ccGroupID")
                        .column("ccConfType")
                        .column("ccInitiatorID")
                        .column("ccConfSetupTime")
                        .column("ccCallStartTime")
                        .column("ccCallEndTime")
                        .whereColumn("ccGroupID").isEqualTo(QueryBuilder.literal(groupID));
                SimpleStatement statement = query.build();

                ResultSet rs = cassandraConnection.execute(statement);
                // If several conferences share the group ID, only the first row the driver returns
                // is used.
                Row row = rs.one();
                if (row != null) {
                    confDTO = new VideoConfDTO();
                    confDTO.setConferenceID(String.valueOf(row.getUuid("ccID")));
                    confDTO.setGroupID(row.getString("ccGroupID"));
                    confDTO.setConftype(row.getShort("ccConfType"));
                    confDTO.setInitiator(row.getString("ccInitiatorID"));
                    Instant confInitTime = row.getInstant("ccConfSetupTime");
                    if (confInitTime != null) {
                        confDTO.setInitiationTime(confInitTime.toEpochMilli());
                    }
                    Instant confStartTime = row.getInstant("ccCallStartTime");
                    if (confStartTime != null) {
                        confDTO.setStartTime(confStartTime.toEpochMilli());
                    }
                    Instant confEndTime = row.getInstant("ccCallEndTime");
                    if (confEndTime != null) {
                        confDTO.setEndTime(confEndTime.toEpochMilli());
                    }
                    // Members are fetched by the conference ID read from the row, because
                    // vbConfCallDetails is keyed by conference, not by group.
                    query = selectFrom(cassandraConnector.getDatabase(), "vbConfCallDetails")
                            .column("ccdConfID")
                            .column("ccdMember")
                            .column("ccdMemberStatus")
                            .column("ccdMemberJoinedType")
                            .whereColumn("ccdConfID").isEqualTo(QueryBuilder.literal(UUID.fromString(confDTO.getConferenceID())));
                    statement = query.build();
                    rs = cassandraConnection.execute(statement);
                    List<Row> rows = rs.all();
                    HashMap<String, VideoConfMemberDTO> statusByMember = new HashMap<>();
                    for (Row mem : rows) {
                        VideoConfMemberDTO memberDTO = new VideoConfMemberDTO();
                        memberDTO.setMemberID(mem.getString("ccdMember"));
                        memberDTO.setMemeberStatus(mem.getShort("ccdMemberStatus"));
                        memberDTO.setVideoStaus(mem.getShort("ccdMemberJoinedType"));
                        UserDTO member = userRepository.getUserDTOByAccountID(Long.parseLong(memberDTO.getMemberID()));
                        if (member != null) {
                            statusByMember.put(member.getUsername(), memberDTO);
                            if (confDTO.getEndTime() <= 0L) {
                                addRunningConferenceGroupIDByUser(member.getUsername(), confDTO.getGroupID());
                            } else {
                                removeRunningConferenceGroupIDByUser(member.getUsername(), confDTO.getGroupID());
                            }
                        }

                        if (memberDTO.getMemeberStatus() == VideoConfMemberDTO.STATUS_JOINED) {
                            confDTO.increaseJoinedMemberCount();
                        }
                    }
                    confDTO.setStatusByMember(statusByMember);
                    // The rebuilt record is cached under the group-ID key only.
                    videoConfCache.put(key, confDTO.toJSON());
                    redisConnector.setAsync(key, confDTO.toJSON());
                }
            }
            return confDTO;
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }

    /**
     * Stores the DTO's JSON under the group-ID key in the local cache and Redis. Cassandra is not
     * touched.
     */
    public void addConferenceToMapByGroupID(@Nonnull String groupID, @Nonnull VideoConfDTO confDTO) throws Exception {
        String key = groupID + ":v_conference:group_id";
        videoConfCache.put(key, confDTO.toJSON());
        redisConnector.setAsync(key, confDTO.toJSON());
    }

    /**
     * Drops only the group-ID entry from both caches. The ID-keyed entry and the Cassandra rows
     * stay, so a later getConferenceInfoByGroupID can rebuild it when vbConfCall still has a row
     * for the group.
     */
    public void removeConferenceFromMapByGroupID(String groupID) {
        String key = groupID + ":v_conference:group_id";
        videoConfCache.invalidate(key);
        redisConnector.delAsync(key);
    }

    /**
     * Adds a group ID to one user's running set. The set comes from the local cache, else from
     * Redis, else is created empty; adding an ID already present changes nothing.
     */
    public void addRunningConferenceGroupIDByUser(@Nonnull String member, @Nonnull String groupID) {
        String key = member + ":user:running_v_conference_set";
        Set<String> runningConferences = runningConfCache.getIfPresent(key);
        if (runningConferences == null) {
            runningConferences = redisConnector.smembers(key);
        }
        // Used when Redis also returns null. A ConcurrentHashMap key set allows concurrent add and
        // remove on the one instance shared through the cache.
        if (runningConferences == null) {
            runningConferences = ConcurrentHashMap.newKeySet();
        }
        runningConferences.add(groupID);
        runningConfCache.put(key, runningConferences);
        // Redis receives only the single added member rather than the whole set, so entries
        // already in Redis but absent from the local copy are kept.
        redisConnector.saddAsync(key, groupID);
    }

    public void removeRunningConferenceGroupIDByUser(@Nonnull String member, @Nonnull String groupID) {
        String key = member + ":user:running_v_conference_set";
        Set<String> runningConferences = runningConfCache.getIfPresent(key);
        if (runningConferences == null) {
            runningConferences = redisConnector.smembers(key);
        }
        if (runningConferences == null) {
            runningConferences = ConcurrentHashMap.newKeySet();
        }
        // An emptied set stays in the local cache too, so a read before Redis has the removal
        // does not bring the group back.
        runningConferences.remove(groupID);
        runningConfCache.put(key, runningConferences);
        redisConnector.sremAsync(key, groupID);
    }

    /**
     * Looks up a user's running set without modifying it and never returns null. A null from Redis
     * is not cached, so the next call asks Redis again.
     */
    public Set<String> getRunningConferencesByUser(@Nonnull String user) {
        String key = user + ":user:running_v_conference_set";
        Set<String> runningConferences = runningConfCache.getIfPresent(key);
        if (runningConferences == null) {
            runningConferences = redisConnector.smembers(key);
            if (runningConferences != null) {
                runningConfCache.put(key, runningConferences);
            }
        }
        // When the set is found locally, the returned Set is the cached instance itself, so a
        // caller that modifies it changes the cache.
        return runningConferences == null ? Collections.emptySet() : runningConferences;
    }

    /**
     * Inserts the conference row, then one vbConfCallDetails row per member, then writes the JSON
     * under both cache keys. An exception partway leaves earlier rows in Cassandra while the
     * caches stay unwritten.
     */
    public void createConferenceInfo(VideoConfDTO confDTO) throws Exception {

        long startTime = System.nanoTime();
        CqlSession cassandraConnection = null;
        try {
            long time = System.currentTimeMillis();
            // The write timestamp is in microseconds: wall-clock milliseconds times 1000, plus the
            // sub-millisecond microseconds of nanoTime. Example: time 1000 and nanoTime 5,432,100
            // give 1,000,000 + 5,432 − 5,000 = 1,000,432. Every row written by this call shares
            // that value.
            long nanoTime = System.nanoTime();
            // insert conference in cassandra, write timestamp in microseconds
            Insert query = insertInto(cassandraConnector.getDatabase(), "vbConfCall")
                    .value("ccID", literal(UUID.fromString(confDTO.getConferenceID())))
                    .value("ccGroupID", literal(confDTO.getGroupID()))
                    .value("ccInitiatorID", literal(confDTO.getInitiator()))
                    .value("ccConfSetupTime", literal(Instant.ofEpochMilli(confDTO.getInitiationTime())))
                    .value("ccCallStartTime", literal(Instant.ofEpochMilli(confDTO.getStartTime())))
                    .value("ccCallEndTime", literal(Instant.ofEpochMilli(confDTO.getEndTime())))
                    .value("ccConfType", literal(confDTO.getConftype()))
                    .usingTimestamp(time * 1000L + (nanoTime / 1000L) - (nanoTime > 1000000L ? ((nanoTime / 1000000L) * 1000L) : 0L));
            // Each time field is written through Instant.ofEpochMilli, so an end time of 0 is
            // stored as the epoch instant rather than as null.
            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            cassandraConnection.execute(statement);

            // insert conference members in vbConfCallDetails
            for (String member : confDTO.getStatusByMember().keySet()) {
                // Loops over the map's keys and reads each value; only the member ID inside the
                // DTO is written to ccdMember, not the key.
                VideoConfMemberDTO memberDTO = confDTO.getStatusByMember().get(member);
                query = insertInto(cassandraConnector.getDatabase(), "vbConfCallDetails")
                        .value("ccdConfID", literal(UUID.fromString(confDTO.getConferenceID())))
                        .value("ccdMember", literal(memberDTO.getMemberID()))
                        .value("ccdMemberStatus", literal(memberDTO.getMemeberStatus()))
                        .value("ccdMemberJoinedType", literal(memberDTO.getVideoStaus()))
                        .usingTimestamp(time * 1000L + (nanoTime / 1000L) - (nanoTime > 1000000L ? ((nanoTime / 1000000L) * 1000L) : 0L));
                statement = query.build();
                cassandraConnection.execute(statement);
                // The account lookup runs after the row insert, so a null user skips only the
                // running-set update; the member row is already written.
                UserDTO userDTO = userRepository.getUserDTOByAccountID(Long.parseLong(memberDTO.getMemberID()));
                if (userDTO != null) {
                    if (confDTO.getEndTime() <= 0L) {
                        addRunningConferenceGroupIDByUser(userDTO.getUsername(), confDTO.getGroupID());
                    } else {
                        removeRunningConferenceGroupIDByUser(userDTO.getUsername(), confDTO.getGroupID());
                    }
                }
            }
            // ####################################### update cache and redis values ###############################
            videoConfCache.put(confDTO.getConferenceID() + ":v_conference:id", confDTO.toJSON());
            // The record is cached under the conference-ID key here and under the group-ID key by
            // the next call, so both lookups hit without Cassandra.
            redisConnector.setAsync(confDTO.getConferenceID() + ":v_conference:id", confDTO.toJSON());
            addConferenceToMapByGroupID(confDTO.getGroupID(), confDTO);


            logger.info("createConference Time to process and insert conference in DB: {}", (System.nanoTime() - startTime) * 1.0 / 1000000);
        } catch (Exception ex) {
            logger.error("createConference Exception inserting conference ", ex);
            throw ex;
        }
    }

    /**
     * Persists a conference's start and end times and, when memberDTO is non-null, one member's
     * status. All other vbConfCall columns keep their stored values.
     */
    public void updateConfStatus(@Nonnull VideoConfDTO confDTO, @Nullable VideoConfMemberDTO memberDTO) throws Exception {

        long startTime = System.nanoTime();
        // The connection is obtained before the try, so a failure here propagates without the
        // error log of the catch block.
        CqlSession cassandraConnection = cassandraConnector.getConnection();
        try {
            // The local cache and Redis are written before Cassandra, so a failed database update
            // leaves them holding the new state.
            videoConfCache.put(confDTO.getConferenceID() + ":v_conference:id", confDTO.toJSON());
            videoConfCache.put(confDTO.getGroupID() + ":v_conference:group_id", confDTO.toJSON());
            redisConnector.setAsync(confDTO.getConferenceID() + ":v_conference:id", confDTO.toJSON());
            redisConnector.setAsync(confDTO.getGroupID() + ":v_conference:group_id", confDTO.toJSON());
            Update query = update(cassandraConnector.getDatabase(), "vbConfCall")
                    .setColumn("ccCallStartTime", literal(Instant.ofEpochMilli(confDTO.getStartTime())))
                    .setColumn("ccCallEndTime", literal(Instant.ofEpochMilli(confDTO.getEndTime())))
                    .whereColumn("ccID").isEqualTo(literal(UUID.fromString(confDTO.getConferenceID())));
            SimpleStatement statement = query.build();
            cassandraConnection.execute(statement);
            // Every member in the DTO's map has its running set recomputed from the end time, so
            // ending a conference (end time above 0) removes the group from all of their sets.
            for (VideoConfMemberDTO memDTO : confDTO.getStatusByMember().values()) {
                UserDTO userDTO = userRepository.getUserDTOByAccountID(Long.parseLong(memDTO.getMemberID()));
                if (userDTO != null) {
                    if (confDTO.getEndTime() <= 0) {
                        addRunningConferenceGroupIDByUser(userDTO.getUsername(), confDTO.getGroupID());
                    } else {
                        removeRunningConferenceGroupIDByUser(userDTO.getUsername(), confDTO.getGroupID());
                    }
                }
            }
            // The update matches both ccdConfID and ccdMember and changes only the status column;
            // the joined type stays as stored.
            if (memberDTO != null) {
                query = update(cassandraConnector.getDatabase(), "vbConfCallDetails")
                        .setColumn("ccdMemberStatus", literal(memberDTO.getMemeberStatus()))
                        .whereColumn("ccdConfID").isEqualTo(literal(UUID.fromString(confDTO.getConferenceID())))
                        .whereColumn("ccdMember").isEqualTo(literal(memberDTO.getMemberID()));
                statement = query.build();
                cassandraConnection.execute(statement);

                // This member's running set is updated again even if the loop above already
                // handled it, which has no further effect because set add and remove are
                // idempotent.
                UserDTO userDTO = userRepository.getUserDTOByAccountID(Long.parseLong(memberDTO.getMemberID()));
                if (userDTO != null) {
                    if (confDTO.getEndTime() <= 0L) {
                        addRunningConferenceGroupIDByUser(userDTO.getUsername(), confDTO.getGroupID());
                    } else {
                        removeRunningConferenceGroupIDByUser(userDTO.getUsername(), confDTO.getGroupID());
                    }
                }
            }
            logger.info("updateGroup Time to process and update group in DB = " + ((System.nanoTime() - startTime) * 1.0 / 1000000));
        } catch (Exception ex) {
            logger.error("updateGroup Exception inserting buddy list ", ex);
            throw ex;
        }
    }

    /**
     * Fills both caches and every member's running set from each vbConfCall row whose
     * ccCallEndTime equals 0. Nothing is returned, and failures are logged and swallowed.
     */
    public void getRunningConfDetails() {
        CqlSession cassandraConnection = null;
        try {
            cassandraConnection = cassandraConnector.getConnection();
            Select query = selectFrom(cassandraConnector.getDatabase(), "vbConfCall")
                    .column("ccID")
                    .column("ccGroupID")
                    .column("ccInitiatorID")
                    .column("ccConfType")
                    .column("ccConfSetupTime")
                    .column("ccCallStartTime")
                    .column("ccCallEndTime")
                    .whereColumn("ccCallEndTime").isEqualTo(QueryBuilder.literal(0));
            SimpleStatement statement = query.build();
            ResultSet rs = cassandraConnection.execute(statement);
            List<Row> rows = rs.all();
            // Each row is rebuilt exactly as in getConferenceInfo, with one member query per
            // conference.
            for (Row row : rows) {
                VideoConfDTO confDTO = new VideoConfDTO();
                confDTO.setConferenceID(String.valueOf(row.getUuid("ccID")));
                confDTO.setGroupID(row.getString("ccGroupID"));
                confDTO.setInitiator(row.getString("ccInitiatorID"));
                confDTO.setConftype(row.getShort("ccConfType"));
                Instant confInitTime = row.getInstant("ccConfSetupTime");
                if (confInitTime != null) {
                    confDTO.setInitiationTime(confInitTime.toEpochMilli());
                }
                Instant confStartTime = row.getInstant("ccCallStartTime");
                if (confStartTime != null) {
                    confDTO.setStartTime(confStartTime.toEpochMilli());
                }
                Instant confEndTime = row.getInstant("ccCallEndTime");
                if (confEndTime != null) {
                    confDTO.setEndTime(confEndTime.toEpochMilli());
                }
                query = selectFrom(cassandraConnector.getDatabase(), "vbConfCallDetails")
                        .column("ccdConfID")
                        .column("ccdMember")
                        .column("ccdMemberStatus")
                        .column("ccdMemberJoinedType")
                        .whereColumn("ccdConfID").isEqualTo(QueryBuilder.literal(UUID.fromString(confDTO.getConferenceID())));
                statement = query.build();
                rs = cassandraConnection.execute(statement);
                List<Row> memRows = rs.all();
                HashMap<String, VideoConfMemberDTO> statusByMember = new HashMap<>();
                for (Row mem : memRows) {
                    VideoConfMemberDTO memberDTO = new VideoConfMemberDTO();
                    memberDTO.setMemberID(mem.getString("ccdMember"));
                    memberDTO.setMemeberStatus(mem.getShort("ccdMemberStatus"));
                    memberDTO.setVideoStaus(mem.getShort("ccdMemberJoinedType"));
                    UserDTO member = userRepository.getUserDTOByAccountID(Long.parseLong(memberDTO.getMemberID()));
                    if (member != null) {
                        statusByMember.put(member.getUsername(), memberDTO);
                        if (confDTO.getEndTime() <= 0L) {
                            addRunningConferenceGroupIDByUser(member.getUsername(), confDTO.getGroupID());
                        } else {
                            removeRunningConferenceGroupIDByUser(member.getUsername(), confDTO.getGroupID());
                        }
                    }
                    if (memberDTO.getMemeberStatus() == VideoConfMemberDTO.STATUS_JOINED) {
                        confDTO.increaseJoinedMemberCount();
                    }
                }
                // As in the lookups, the map holds only members whose account lookup succeeded,
                // keyed by username.
                confDTO.setStatusByMember(statusByMember);

                // Unlike the single lookups, this writes both the conference-ID key and the
                // group-ID key for each conference.
                videoConfCache.put(confDTO.getConferenceID() + ":v_conference:id", confDTO.toJSON());
                redisConnector.setAsync(confDTO.getConferenceID() + ":v_conference:id", confDTO.toJSON());
                addConferenceToMapByGroupID(confDTO.getGroupID(), confDTO);
            }
        } catch (Exception ee) {
            // Not rethrown: conferences processed before the failure stay cached, and the
            // remaining rows are skipped.
            logger.error("Exception at getting current running conferences", ee);
        }
    }

}
