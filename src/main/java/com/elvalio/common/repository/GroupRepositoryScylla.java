/*
 * Stores chat groups and each user's list of group IDs across three tiers: in-process caches,
 * Redis, and Scylla/Cassandra tables. Reads try the local cache, then Redis, then the database,
 * and fill the faster tiers on the way back. Each group change loads the group through
 * getGroupInfo, edits the DTO, bumps its version, and writes the JSON to both caches. It then
 * sends an asynchronous CQL write and adds one pending-notification row per member. DTOs and
 * caches hold usernames while the tables hold account IDs, so userRepository converts between
 * them. getPendingGroupChatNotification later reads the notification rows and updateEventResponse
 * marks them handled.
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
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.dto.GroupDTO;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TextUtils;
import com.elvalio.common.util.UuidUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.literal;
import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.selectFrom;

class GroupRepositoryScylla extends GroupRepository {

    /**
     * Per-instance logger for cache hits, timings, and the errors that each method logs before
     * rethrowing or swallowing.
     */
    private final Logger logger = LoggerFactory.getLogger(GroupRepositoryScylla.class);
    private static volatile GroupRepositoryScylla instance;

    /**
     * The connectors and userRepository go to GroupRepository. The groupCache, groupsByUserCache,
     * redisConnector, cassandraConnector and userRepository fields used below are not declared in
     * this class, so they come from there.
     */
    protected GroupRepositoryScylla(RedisConnector redisConnector,
                                    CassandraConnector cassandraConnector,
                                    UserRepository userRepository) {
        super(redisConnector, cassandraConnector, userRepository);
    }

    @Override
    public String getNewUniqueGroupID() throws Exception {
        // Group IDs come from UuidUtil rather than from a database sequence, so no round trip is
        // needed before createGroup.
        return UuidUtil.getUUID();
    }

    @Override
    public GroupDTO getGroupInfo(String groupID) throws Exception {
        // Stays null when the group is in no tier, and the caller then receives null.
        GroupDTO groupDTO = null;
        CqlSession cassandraConnection = null;

        try {
            long startTime = System.nanoTime();
            // Every method that writes a group uses the key format groupID + ":group:id", so a
            // write from any of them is seen by the next read here.
            String key = groupID + ":group:id";
            // A miss in the local cache falls through to Redis. A Redis hit is copied into the
            // local cache so the next read stays in process.
            String groupString = groupCache.getIfPresent(key);
            if (TextUtils.isEmpty(groupString)) {
                groupString = redisConnector.get(key);
                if (!TextUtils.isEmpty(groupString)) {
                    groupCache.put(key, groupString);
                }
            }

            if (!TextUtils.isEmpty(groupString)) {
                // The elapsed nanoseconds divided by 1_000_000 give milliseconds. For example,
                // 2_500_000 ns logs as 2.5.
                logger.info("Found group with ID: {} in cache time = {}", groupID,(System.nanoTime() - startTime) * 1.0 / 1_000_000);
                groupDTO = SerializerAndDeserializer.JacksonInstance.deserialize(groupString, GroupDTO.class);
            }

            // Runs only when neither cache held a usable JSON string.
            if (groupDTO == null) {
                logger.info("Group with id : {} not found in cache. Checking DB", groupID);
                cassandraConnection = cassandraConnector.getConnection();

                // Reads the single row keyed by gdGroupId. The literal(groupID) call inlines the
                // value into the CQL text instead of binding it.
                Select query = selectFrom(cassandraConnector.getDatabase(), "vbGroupDetails")
                        .column("gdGroupId")
                        .column("gdGroupName")
                        .column("gdGroupCreator")
                        .column("gdAdminList")
                        .column("gdMemberList")
                        .column("gdGroupCreationTime")
                        .column("gdLastModificationTime")
                        .column("gdGroupImage")
                        .column("gdVersion")
                        .column("gdIsE2E").whereColumn("gdGroupId").isEqualTo(literal(groupID));

                SimpleStatement statement = query.build();
                ResultSet rs = cassandraConnection.execute(statement);
                Row row = rs.one();
                // With no row, groupDTO stays null and nothing is cached, so a later lookup of the
                // same ID goes to the database again.
                if (row != null) {
                    groupDTO = new GroupDTO();
                    groupDTO.setGroupID(row.getString("gdGroupId"));
                    groupDTO.setGroupName(row.getString("gdGroupName"));
                    // The DB stores account IDs; the DTO holds usernames
                    groupDTO.setGroupCreator(userRepository.getUsernameByAccountID(row.getString("gdGroupCreator")));

                    // The set is read as account IDs, converted to usernames in one batch call,
                    // and then replaces the DTO's set. Wrapping the result in a HashSet collapses
                    // any duplicate names the lookup returns.
                    groupDTO.setGroupAdmins(row.getSet("gdAdminList", String.class));
                    List<String> groupAdminUsernames = userRepository.getUsernameByAccountID(groupDTO.getGroupAdmins().toArray(new String[0]));
                    groupDTO.setGroupAdmins(new HashSet<>(groupAdminUsernames));
                    
                    // Members follow the same account-ID-to-username conversion as the admins
                    // above.
                    groupDTO.setGroupMembers(row.getSet("gdMemberList", String.class));
                    List<String> groupMemberUsernames = userRepository.getUsernameByAccountID(groupDTO.getGroupMembers().toArray(new String[0]));
                    groupDTO.setGroupMembers(new HashSet<>(groupMemberUsernames));

                    groupDTO.setGroupCreationTime(row.getLong("gdGroupCreationTime"));
                    groupDTO.setLastModificationTime(row.getLong("gdLastModificationTime"));
                    groupDTO.setGroupImage(row.getString("gdGroupImage"));
                    groupDTO.setGroupVersion(row.getInt("gdVersion"));
                    groupDTO.setE2E(row.getShort("gdIsE2E"));
                    
     
                    // The cached JSON holds usernames, matching what the cache-hit path
                    // deserializes. Redis is written asynchronously, so this method does not wait
                    // for it.
                    groupCache.put(key, groupDTO.toJSON());
                    redisConnector.setAsync(key, groupDTO.toJSON());
                }
            }
        } catch (Exception err) {
            // The error is logged here and still propagates to the caller.
            logger.error(err.getMessage(), err);
            throw err;
        }

        return groupDTO;
    }

    @Override
    public void createGroup(GroupDTO groupDTO) throws Exception {
        // Taken before the username lookups, so the logged time covers the whole creation, not
        // only the insert.
        long startTime = System.nanoTime();
        try {
            // Both arrays are sized from their sets, because getAccountIDByUsername below takes
            // arrays.
            String [] groupMemberStrArr = new String[groupDTO.getGroupMembers().size()];
            String [] groupAdminStrArr = new String[groupDTO.getGroupAdmins().size()];
            Iterator<String> groupMemberIter = groupDTO.getGroupMembers().iterator();
            Iterator<String> groupAdminIter = groupDTO.getGroupAdmins().iterator();
            
            // The loop runs once per member. The admin iterator advances on the same index only
            // while it still has elements, so with 5 members and 2 admins, admin slots 0 and 1 are
            // filled.
            for (int memberIndex=0, adminIndex=0;memberIndex < groupDTO.getGroupMembers().size(); memberIndex++, adminIndex++){
                if (groupMemberIter.hasNext())
                    groupMemberStrArr[memberIndex]= groupMemberIter.next();
                if (groupAdminIter.hasNext())
                    groupAdminStrArr[adminIndex]= groupAdminIter.next();
            }
            // Usernames become account IDs, because the vbGroupDetails set columns store account
            // IDs.
            Set<String> groupMemberIds = new HashSet<String>(userRepository.getAccountIDByUsername(groupMemberStrArr));
            Set<String> groupAdminIds = new HashSet<String>(userRepository.getAccountIDByUsername(groupAdminStrArr));
                     
            String groupCreatorAccID = userRepository.getAccountIDByUsername(groupDTO.getGroupCreator());
            
            // The wall-clock time is used for the row's creation and modification columns. The
            // DTO's own creation time is what the notifications below receive.
            long time = System.currentTimeMillis();
            long nanoTime = System.nanoTime();

            // The write timestamp is in microseconds: whole milliseconds from time * 1000, plus
            // the sub-millisecond part of nanoTime. For example, time = 5 ms and nanoTime =
            // 3_456_789 give 5000 + 3456 − 3000 = 5456. When nanoTime is at most 1_000_000,
            // nothing is subtracted.
            Insert query = QueryBuilder.insertInto(cassandraConnector.getDatabase(), "vbGroupDetails")
                    .value("gdGroupId", literal(groupDTO.getGroupID()))
                    .value("gdGroupName", literal(groupDTO.getGroupName()))
                    .value("gdGroupCreator", literal(groupCreatorAccID))
                    .value("gdAdminList", literal(groupAdminIds))
                    .value("gdMemberList", literal(groupMemberIds))
                    .value("gdGroupCreationTime", literal(time))
                    .value("gdLastModificationTime", literal(time))
                    .value("gdGroupImage", literal(groupDTO.getGroupImage()))
                    .value("gdVersion", literal(groupDTO.getGroupVersion()))
                    .value("gdIsE2E", literal(groupDTO.getE2E()))
                    .usingTimestamp((time * 1000) + (nanoTime / 1_000) - ((nanoTime > 1_000_000) ? (nanoTime / 1_000_000) * 1_000 : 0));

            CqlSession cassandraConnection = cassandraConnector.getConnection();
            // The insert is not awaited, so a failure of the row write does not reach this
            // method's catch block.
            cassandraConnection.executeAsync(query.build());

            for(String member : groupDTO.getGroupMembers()) {
                // Every member gets a pending row, with the creator as the actor, so the creator's
                // own row is marked deleted. Each member's group list also gains the new ID.
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, groupDTO.getGroupCreationTime(), (short) 1, groupDTO.getGroupMembers(), groupDTO.getGroupName(), groupDTO.getGroupCreator(), true);
                addGroupIDToUserDTO(member, groupDTO.getGroupID());
            }

            // The caller's DTO is cached as given, with usernames, under the same key that
            // getGroupInfo reads.
            groupCache.put(groupDTO.getGroupID() + ":group:id", groupDTO.toJSON());
            redisConnector.setAsync(groupDTO.getGroupID() + ":group:id", groupDTO.toJSON());

            logger.info("createGroup Time to process and insert group in DB: {}", (System.nanoTime() - startTime) * 1.0 / 1_000_000);
        } catch (Exception ex) {
            // Logged and rethrown, so the caller sees any failure from the lookups or from
            // building the insert.
            logger.error("createGroup Exception inserting buddy list ", ex);
            throw ex;
        }
    }
    /**
     * Writes one pending-notification row per member, with a fresh random UUID so repeated events
     * never overwrite each other. The timestamp column holds the caller's value: the creation time
     * for a new group and the event time for each later change. Failures are only logged, so the
     * caller's loop continues.
     */
    private void addToGroupChatPendingNotification(CqlSession cassandraConnection, String groupID, String member,
                                                   long timestamp, short actionType, Set<String> members, String name,
                                                   String actionPerformedBy, boolean addPendingEvent) {
        long startTime = System.nanoTime();
        try {
            // A row is hidden from the member who performed the action. With addPendingEvent
            // false, it is hidden from everyone: it is still written but filtered out when read.
            int isDeleted = 0;
            if (member.equals(actionPerformedBy) || !addPendingEvent) {
                isDeleted = 1;
            }

            long time = System.currentTimeMillis();
            long nanoTime = System.nanoTime();

            // Uses the same microsecond write-timestamp formula as createGroup. The gcpnTimestamp
            // column holds the caller's event time, which is the value updateEventResponse later
            // matches on.
            Insert query = QueryBuilder.insertInto(cassandraConnector.getDatabase(), "vbGroupChatPendingNotification")
                    .value("gcpnID", literal(UUID.randomUUID()))
                    .value("gcpnGroupID", literal(groupID))
                    .value("gcpnMember", literal(member))
                    .value("gcpnTimestamp", literal(Instant.ofEpochMilli(timestamp)))
                    .value("gcpnActionType", literal(actionType))
                    .value("gcpnMembers", literal(members))
                    .value("gcpnGroupName", literal(name))
                    .value("gcpnActionPerformedBy", literal(actionPerformedBy))
                    .value("gcpnIsDeleted", literal(isDeleted))
                    .usingTimestamp((time * 1000) + (nanoTime / 1_000) - ((nanoTime > 1_000_000) ? (nanoTime / 1_000_000) * 1_000 : 0));

            SimpleStatement statement = query.build();
            // Fire-and-forget: the call returns before the row is stored.
            cassandraConnection.executeAsync(statement);

            logger.info("createGroupNotification Time to process and insert group in DB = " + (System.nanoTime() - startTime) * 1.0 / 1_000_000);
        } catch (Exception ex) {
            logger.error("createGroupNotification Exception inserting buddy list ", ex);
        }
    }

    @Override
    public void addMemberToGroup(Set<String> groupMembers, String fromUser, String groupID, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        try {
            // Expects the group to exist, since the next line reads from the returned DTO.
            GroupDTO groupDTO = getGroupInfo(groupID);
            // New usernames join the cached member set, so the notification loop below also
            // reaches the newly added members.
            groupDTO.getGroupMembers().addAll(groupMembers);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);
            
            // Caches are updated before the database write is even queued, so readers see the new
            // members right away.
            groupCache.put(groupID + ":group:id", groupDTO.toJSON());
            redisConnector.setAsync(groupID + ":group:id", groupDTO.toJSON());

            // The database update, notifications, and user-list updates run on the connector's
            // pool. Their errors are logged there and never reach this method's caller.
            cassandraConnector.threadPoolExecutor.execute(() -> {
                try {
                	// Only the added usernames are converted, because the update below appends
                	// them instead of rewriting the whole set.
                	Set<String> memberAccIdSet = new HashSet<String>(userRepository.getAccountIDByUsername(groupMembers.toArray(new String[0])));
    
                    // Appending to gdMemberList merges IDs on the server. gdVersion is written as
                    // the already incremented DTO version.
                    Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupDetails")
                            .append("gdMemberList", literal(memberAccIdSet))
                            .setColumn("gdLastModificationTime", literal(System.currentTimeMillis()))
                            .setColumn("gdVersion", literal(groupDTO.getGroupVersion()))
                            .whereColumn("gdGroupId").isEqualTo(literal(groupID));
    
                    SimpleStatement statement = query.build();
    
                    CqlSession cassandraConnection = cassandraConnector.getConnection();
                    cassandraConnection.executeAsync(statement);
                        // Each member's notification carries only the added set, groupMembers, not
                        // the full member list.
                        for(String member : groupDTO.getGroupMembers()) {
                            addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, timestamp, (short) 2, groupMembers, groupDTO.getGroupName(), fromUser, true);
                            addGroupIDToUserDTO(member, groupID);
                        }
    
                        // startTime was taken on the calling thread, so this figure includes the
                        // time the task waited in the pool queue.
                        logger.info("updateGroup Time to process and update group in DB: {}", (System.nanoTime() - startTime) * 1.0 / 1_000_000);
                    } catch (Exception err) {
                        logger.error(err.getMessage(), err);
                    }
                });
        } catch (Exception ex) {
            logger.error("updateGroup Exception inserting buddy list ", ex);
            throw ex;
        }
    }


    @Override
    public void removeMemberFromGroup(Set<String> groupMembers, String fromUser, String groupID, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        CqlSession cassandraConnection = null;

        try {
            GroupDTO groupDTO = getGroupInfo(groupID);
            // Removal applies to the cached DTO first. The loop further down therefore iterates
            // only the members who remain.
            groupDTO.getGroupMembers().removeAll(groupMembers);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);

            groupCache.put(groupID + ":group:id", groupDTO.toJSON());
            redisConnector.setAsync(groupID + ":group:id", groupDTO.toJSON());

            // The removed usernames are converted to account IDs for the set-removal update.
            Set<String> memberAccIdSet = new HashSet<String>(userRepository.getAccountIDByUsername(groupMembers.toArray(new String[0])));
          
            
            // The remove call subtracts the given IDs from gdMemberList on the server, so
            // concurrent additions to the same column are kept.
            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupDetails")
                    .remove("gdMemberList", literal(memberAccIdSet))
                    .setColumn("gdLastModificationTime", literal(System.currentTimeMillis()))
                    .setColumn("gdVersion", literal(groupDTO.getGroupVersion()))
                    .whereColumn("gdGroupId").isEqualTo(literal(groupID));

            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            cassandraConnection.executeAsync(statement);

            // Remaining members are told who was removed, with fromUser as the actor.
            for(String member : groupDTO.getGroupMembers()) {
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, timestamp, (short) 3, groupMembers, groupDTO.getGroupName(), fromUser, true);
            }
            // Removed members lose the group ID from their list and are told of the removal too.
            for (String member : groupMembers) {
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, timestamp, (short) 3, groupMembers, groupDTO.getGroupName(), fromUser, true);
                removeGroupIDFromUserDTO(member, groupID);
            }

            logger.info("removeMemberFromGroup Time to process and update group in DB: {}",(System.nanoTime() - startTime) * 1.0 / 1_000_000);

        } catch (Exception ex) {
            logger.error("updateGroup Exception: ", ex);
            throw ex;
        }
    }

    @Override
    public void addAdminToGroup(Set<String> groupAdmins, String fromUser, String groupID, long timestamp, boolean addPendingEvent) throws Exception {
        long startTime = System.nanoTime();
        CqlSession cassandraConnection = null;

        try {
            GroupDTO groupDTO = getGroupInfo(groupID);
            // Admins are kept as a separate set and are not added to the member set here.
            groupDTO.getGroupAdmins().addAll(groupAdmins);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);

            groupCache.put(groupID + ":group:id", groupDTO.toJSON());
            redisConnector.setAsync(groupID + ":group:id", groupDTO.toJSON());
            // Only the new admins are converted and appended to gdAdminList.
            Set<String> adminMemberAccIdSet = new HashSet<String>(userRepository.getAccountIDByUsername(groupAdmins.toArray(new String[0])));
            
            
            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupDetails")
                    .append("gdAdminList", literal(adminMemberAccIdSet))
                    .setColumn("gdLastModificationTime", literal(System.currentTimeMillis()))
                    .setColumn("gdVersion", literal(groupDTO.getGroupVersion()))
                    .whereColumn("gdGroupId").isEqualTo(literal(groupID));

            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            cassandraConnection.executeAsync(statement);

            for(String member : groupDTO.getGroupMembers()) {
                // Every current member gets a row. addPendingEvent false stores all of them as
                // deleted, so none is returned by getPendingGroupChatNotification.
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, timestamp, (short) 10, groupAdmins, groupDTO.getGroupName(), fromUser, addPendingEvent);
            }

            logger.info("addAdminToGroup Time to process and update group in DB = {}",(System.nanoTime() - startTime) * 1.0 / 1_000_000);
        } catch (Exception ex) {
            logger.error("updateGroup::addAdminToGroup Exception", ex);
            throw ex;
        }
    }

    @Override
    public void removeAdminFromGroup(Set<String> groupAdmins, String fromUser, String groupID, long timestamp, boolean addPendingEvent) throws Exception {
        long startTime = System.nanoTime();
        CqlSession cassandraConnection = null;

        try {
            GroupDTO groupDTO = getGroupInfo(groupID);
            // Mirrors addAdminToGroup, but subtracts the given usernames from the admin set.
            groupDTO.getGroupAdmins().removeAll(groupAdmins);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);

            groupCache.put(groupID + ":group:id", groupDTO.toJSON());
            redisConnector.setAsync(groupID + ":group:id", groupDTO.toJSON());

            Set<String> adminMemberAccIdSet = new HashSet<String>(userRepository.getAccountIDByUsername(groupAdmins.toArray(new String[0])));
            
            
            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupDetails")
                    .remove("gdAdminList", literal(adminMemberAccIdSet))
                    .setColumn("gdLastModificationTime", literal(System.currentTimeMillis()))
                    .setColumn("gdVersion", literal(groupDTO.getGroupVersion()))
                    .whereColumn("gdGroupId").isEqualTo(literal(groupID));

            // Logs the generated CQL text before the statement is built.
            logger.info(query.toString());
            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            cassandraConnection.executeAsync(statement);

            for (String member : groupDTO.getGroupMembers()) {
                // The rows carry the removed admins as their member set, under this method's
                // action type.
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, timestamp, (short) 11, groupAdmins, groupDTO.getGroupName(), fromUser, addPendingEvent);
            }

            logger.info("removeAdminFromGroup Time to process and update group in DB: {}",(System.nanoTime() - startTime) * 1.0 / 1_000_000);

        } catch (Exception ex) {
            logger.error("updateGroup::removeAdminFromGroup Exception:", ex);
            throw ex;
        }
    }

    @Override
    public void updateGroupTopic(String groupID, String groupName, String fromUser, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        CqlSession cassandraConnection = null;

        try {
            
            GroupDTO groupDTO = getGroupInfo(groupID);  
            // The new name is placed in the DTO before caching, so the cache and the update below
            // agree on it.
            groupDTO.setGroupName(groupName);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);

            groupCache.put(groupID + ":group:id", groupDTO.toJSON());
            redisConnector.setAsync(groupID + ":group:id", groupDTO.toJSON());        
            
            // The database modification time uses the current clock, while the DTO keeps the
            // caller's timestamp. The two values can differ.
            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupDetails")
                    .setColumn("gdGroupName", literal(groupDTO.getGroupName()))
                    .setColumn("gdLastModificationTime", literal(System.currentTimeMillis()))
                    .setColumn("gdVersion", literal(groupDTO.getGroupVersion()))
                    .whereColumn("gdGroupId").isEqualTo(literal(groupID));

            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            cassandraConnection.executeAsync(statement);

            for(String member : groupDTO.getGroupMembers()) {
                // An empty member set is sent. getPendingGroupChatNotification reads only the name
                // column for this kind of event.
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, timestamp, (short) 5, new HashSet<>(), groupDTO.getGroupName(), fromUser, true);
            }     
            
            logger.info("updateGroup Time to process and update group in DB:{}",(System.nanoTime() - startTime) * 1.0 / 1_000_000);
        } catch (Exception ex) {
            logger.error("updateGroup Exception inserting buddy list ", ex);
            throw ex;
        }
    }

    @Override
    public void updateGroupImage(String groupID, String groupImage, String fromUser, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        try {
            GroupDTO groupDTO = getGroupInfo(groupID);
            // The image is stored in the DTO and cached before the database update is sent.
            groupDTO.setGroupImage(groupImage);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);

            groupCache.put(groupID + ":group:id", groupDTO.toJSON());
            redisConnector.setAsync(groupID + ":group:id", groupDTO.toJSON());

            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupDetails")
                    .setColumn("gdGroupImage", literal(groupDTO.getGroupImage()))
                    .setColumn("gdLastModificationTime", literal(System.currentTimeMillis()))
                    .setColumn("gdVersion", literal(groupDTO.getGroupVersion()))
                    .whereColumn("gdGroupId").isEqualTo(literal(groupID));

            SimpleStatement statement = query.build();
            CqlSession cassandraConnection = cassandraConnector.getConnection();
            cassandraConnection.executeAsync(statement);

            for (String member : groupDTO.getGroupMembers()) {
                // The image value is passed in the name position, so it lands in gcpnGroupName.
                // getPendingGroupChatNotification reads that column for image events.
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, timestamp, (short) 9, new HashSet<>(), groupDTO.getGroupImage(), fromUser, true);
            }

            logger.info("updateGroup Time to process and update group in DB = " + (System.nanoTime() - startTime) * 1.0 / 1_000_000);
        } catch (Exception ex) {
            logger.error("updateGroup Exception inserting buddy list ", ex);
            throw ex;
        }
    }


    @Override
    public void updateEventResponse(String fromUser, String groupID, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        CqlSession cassandraConnection = null;

        try {
            // Marks as deleted the notification matching this group, member, and exact event time.
            // The timestamp must be the same millisecond value that was stored in gcpnTimestamp.
            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupChatPendingNotification")
                    .setColumn("gcpnIsDeleted", literal(1))
                    .whereColumn("gcpnGroupId").isEqualTo(literal(groupID))
                    .whereColumn("gcpnMember").isEqualTo(literal(fromUser))
                    .whereColumn("gcpnTimestamp").isEqualTo(literal(Instant.ofEpochMilli(timestamp)));

            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            // Not awaited, so a row that matches nothing, or a failed write, is not reported here.
            cassandraConnection.executeAsync(statement);

            logger.info("updateGroup Time to process and update group in DB = " + (System.nanoTime() - startTime) * 1.0 / 1_000_000);
        } catch (Exception ex) {
            logger.error("updateEventResponse Exception ", ex);
            throw ex;
        }
    }

    @Override
    public ArrayList<GroupDTO> getPendingGroupChatNotification(String fromUser) {
        // Returned empty, instead of throwing, when there are no rows or the query fails.
        ArrayList<GroupDTO> pendingNotifications = new ArrayList<>();
        CqlSession cassandraConnection = null;

        try {
            // Selects every notification row for one member, across all groups.
            Select query = selectFrom(cassandraConnector.getDatabase(), "vbGroupChatPendingNotification")
                    .column("gcpnGroupID")
                    .column("gcpnMember")
                    .column("gcpnTimestamp")
                    .column("gcpnActionType")
                    .column("gcpnMembers")
                    .column("gcpnGroupName")
                    .column("gcpnActionPerformedBy")
                    .column("gcpnIsDeleted")
                    .whereColumn("gcpnMember").isEqualTo(literal(fromUser));

            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            ResultSet rs = cassandraConnection.execute(statement);
            List<Row> rows = rs.all();

            // Each row not marked deleted becomes one GroupDTO. Its fromUser field is the
            // receiving member, not the actor.
            if (!rows.isEmpty()) {
                for (Row row : rows) {
                    // Rows marked deleted were answered or were the member's own action.
                    if (row.getShort("gcpnIsDeleted") == 1) {
                        continue;
                    }
                    GroupDTO groupDTO = new GroupDTO();
                    groupDTO.setGroupID(row.getString("gcpnGroupID"));
                    groupDTO.setFromUser(row.getString("gcpnMember"));
                    // The action type is read as a byte and compared with GroupDTO constants to
                    // decide which payload column to copy.
                    groupDTO.setActionType(row.getByte("gcpnActionType"));
                    Instant instantTime = row.getInstant("gcpnTimestamp");
                    // A row without a timestamp keeps the DTO's default timestamp instead of
                    // failing.
                    if (instantTime != null) {
                        groupDTO.setTimestamp(instantTime.toEpochMilli());
                    }

                    // Name-change and image events carry their value in gcpnGroupName. Every other
                    // event carries the affected usernames from gcpnMembers.
                    if (groupDTO.getActionType() == GroupDTO.GROUP_CHAT_TOPIC_UPDATE) {
                        groupDTO.setGroupName(row.getString("gcpnGroupName"));
                    } else if(groupDTO.getActionType() == GroupDTO.GROUP_CHAT_UPDATE_IMAGE) {
                        groupDTO.setGroupName(row.getString("gcpnGroupName"));
                    } else {
                        groupDTO.setGroupMembers(row.getSet("gcpnMembers", String.class));
                    }

                    pendingNotifications.add(groupDTO);
                }
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }

        return pendingNotifications;
    }

    @Override
    public Set<String> getGroupIDListOfUser(String username) throws Exception {
        try {
            // The key format username + ":groups:user" is shared with the add and remove methods
            // below.
            String key = username + ":groups:user";
            Set<String> groupIDList = groupsByUserCache.getIfPresent(key);

            // An empty local set is treated as a miss, so Redis is consulted again. Only a
            // non-empty Redis result is copied into the local cache.
            if (groupIDList == null || groupIDList.isEmpty()) {
                groupIDList = redisConnector.smembers(key);
                if (groupIDList != null && !groupIDList.isEmpty()) {
                    groupsByUserCache.put(key, groupIDList);
                }
            }

            // Any non-null set from the caches is returned as is, even an empty one. The database
            // is reached only when the Redis call yields null.
            if(groupIDList != null) {
                return groupIDList;
            }
            
            // vbPinInfo is keyed by a numeric account ID. The value is appended as a number
            // directly into the query text.
            long accountID = userRepository.getAccountIDByUsernameLong(username);           
            String query = "SELECT pinGroupList from vbPinInfo where pinAccountID=" + accountID;
            SimpleStatement statement = SimpleStatement.builder(query).build();
            ResultSet rs = cassandraConnector.getConnection().execute(statement);
            Row row = rs.one();
            if(row != null) {
                // A concurrent key set is used, so that the add and remove methods can change the
                // cached set from several threads.
                groupIDList = ConcurrentHashMap.newKeySet();
                groupIDList.addAll(row.getSet("pinGroupList", String.class));
            }        

            // An empty result is not cached. The method returns null when no vbPinInfo row exists.
            if(groupIDList != null && !groupIDList.isEmpty()) {
                groupsByUserCache.put(key, groupIDList);
                redisConnector.saddAsync(key, groupIDList);
            }
            return groupIDList;
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }

    @Override
    public void addGroupIDToUserDTO(String username, String groupID) throws Exception {
        try {
            // The returned set may be the same instance held in groupsByUserCache, so adding to it
            // changes the cached value in place.
            Set<String> groupList = getGroupIDListOfUser(username);
            // A missing list, with no cache or database entry, starts as a new concurrent set
            // holding just this ID.
            if(groupList == null) {
                groupList = ConcurrentHashMap.newKeySet();
            }
            groupList.add(groupID);
            
            groupsByUserCache.put(username + ":groups:user", groupList);
            // Redis and vbPinInfo below receive only the single added ID, so additions made at
            // the same time by other threads are kept.
            redisConnector.saddAsync(username + ":groups:user", groupID);
            
            // The account-ID lookup and the vbPinInfo update run on the pool. The CQL set addition
            // adds the single ID on the server, so other IDs in the column are left unchanged.
            cassandraConnector.threadPoolExecutor.execute(()-> {
                try {
                    long accountID = userRepository.getAccountIDByUsernameLong(username);
                    String query = "UPDATE vbPinInfo SET pinGroupList = pinGroupList + ? WHERE pinAccountID = ?";
                    SimpleStatement statement = SimpleStatement.builder(query)
                            .addPositionalValue(Set.of(groupID))
                            .addPositionalValue(accountID).build();
                    cassandraConnector.getConnection().executeAsync(statement);
                }  catch (Exception err1) {
                    logger.error("Exception on scylla update", err1);
                }
            });
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }

    @Override
    public void removeGroupIDFromUserDTO(String username, String groupID) throws Exception {
        try {
            Set<String> groupList = getGroupIDListOfUser(username);
            // A missing list becomes an empty set, so the remove call and the write-back still
            // run.
            if(groupList == null) {
                groupList = ConcurrentHashMap.newKeySet();
            }
            // Removing an absent ID is a no-op. The list is still written back to the cache, and
            // the ID is removed in Redis and Scylla.
            groupList.remove(groupID);

            groupsByUserCache.put(username + ":groups:user", groupList);
            // Redis removes only this one member from the set, and the pool task below does the
            // same subtraction in vbPinInfo. Errors from the task are only logged.
            redisConnector.sremAsync(username + ":groups:user", groupID);
            cassandraConnector.threadPoolExecutor.execute(()-> {
                try {

                    long accountID = userRepository.getAccountIDByUsernameLong(username);
                    String query = "UPDATE vbPinInfo SET pinGroupList = pinGroupList - ? WHERE pinAccountID = ?";
                    SimpleStatement statement = SimpleStatement.builder(query)
                            .addPositionalValue(Set.of(groupID))
                            .addPositionalValue(accountID).build();
                    cassandraConnector.getConnection().executeAsync(statement);
                }  catch (Exception err1) {
                    logger.error("Exception on scylla update", err1);
                }
            });
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }
}
