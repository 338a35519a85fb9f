/*
 * Stores chat groups in SQL tables and keeps two cache tiers in step with them: an in-process
 * cache and Redis. Reads try the local cache, then Redis, then the database. A database hit is
 * written back to both tiers as JSON under keys like "42:group:id", and per-user group ID sets
 * follow the same path under keys like "alice:groups:user". Each change method loads the group
 * through getGroupInfo, edits the GroupDTO, overwrites the caches, runs its SQL in one transaction
 * and, after the commit, writes one pending-notification row per affected user. Usernames are
 * turned into numeric account IDs through the shared UserRepository before membership rows are
 * written, and turned back into usernames when members are read.
 */
package com.elvalio.common.repository;

import com.solnetro.db.manager.DatabaseManager;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.dto.GroupDTO;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton repository for groups. groupCache, groupsByUserCache, redisConnector and
 * userRepository are not declared here, so they come from GroupRepository and are shared by every
 * method below.
 */
public class GroupRepositoryRDBMS extends GroupRepository {
    /**
     * volatile makes the fully built instance visible to threads that read it outside the lock in
     * getInstance.
     */
    private static volatile GroupRepositoryRDBMS instance;
    private final Logger logger = LoggerFactory.getLogger(GroupRepositoryRDBMS.class);

    /**
     * Double-checked locking. The unlocked test skips the lock once the instance exists, and the
     * second test inside the lock stops two threads that both saw null from building two
     * instances. The arguments are used only by the call that creates the instance; later calls
     * return the existing one and ignore them.
     */
    public static GroupRepositoryRDBMS getInstance(RedisConnector redisConnector, CassandraConnector cassandraConnector, UserRepository userRepository) {
        if (instance == null) {
            synchronized (GroupRepositoryRDBMS.class) {
                if (instance == null) {
                    instance = new GroupRepositoryRDBMS(redisConnector, cassandraConnector, userRepository);
                }
            }
        }
        return instance;
    }

    /**
     * Protected, so code outside this package and its subclasses can obtain an instance only
     * through getInstance.
     */
    protected GroupRepositoryRDBMS(RedisConnector redisConnector, CassandraConnector cassandraConnector, UserRepository userRepository) {
        super(redisConnector, cassandraConnector, userRepository);
    }

    /**
     * Group IDs come from the database manager's sequence named vbGroupChat, as a decimal string.
     * The rest of this class parses them back with Integer.parseInt or Long.parseLong, so they
     * must stay numeric.
     */
    @Override
    public String getNewUniqueGroupID() throws Exception {
        return String.valueOf(com.solnetro.db.manager.DatabaseManager.getInstance().getNextSequenceId("vbGroupChat"));
    }

    /**
     * Looks up a group in the local cache, then Redis, then the database. It returns null when no
     * row matches or when a SQLException occurs. Any other exception, such as a
     * NumberFormatException from a non-numeric ID, is logged and rethrown.
     */
    @Override
    public GroupDTO getGroupInfo(String groupID) throws Exception {
        GroupDTO groupDTO = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // First check cache
            long startTime = System.nanoTime();
            // Example: group ID 42 gives the key "42:group:id". Every writer in this class builds
            // the same format, so changing it means changing all of them.
            String key = groupID + ":group:id";
            String groupString = groupCache.getIfPresent(key);
            // On a local miss Redis is asked, and a Redis hit is copied into the local cache so
            // the next call for the same key stays in process.
            if (TextUtils.isEmpty(groupString)) {
                groupString = redisConnector.get(key);
                if (!TextUtils.isEmpty(groupString)) {
                    groupCache.put(key, groupString);
                }
            }

            // The logged time is nanoseconds divided by 1,000,000, which is milliseconds;
            // 2,500,000 ns logs as 2.5.
            if (!TextUtils.isEmpty(groupString)) {
                logger.info("Found group with ID: {} in cache time = {}", groupID,
                        (System.nanoTime() - startTime) * 1.0 / 1000000);
                groupDTO = SerializerAndDeserializer.JacksonInstance.deserialize(groupString, GroupDTO.class);
            }

            // Reached only when neither cache tier produced a group.
            if (groupDTO == null) {
                logger.info("Group with id : {} not found in cache. Checking DB", groupID);

                // Get connection from pool
                conn = com.solnetro.db.manager.DatabaseManager.getInstance().getConnection();

                // Get group details
                String query = "SELECT * FROM vbGroupChat WHERE gcID = ?";
                // A pooled connection is taken only on the database path, so cache hits never
                // touch the pool. The finally block hands the connection back.
                stmt = conn.prepareStatement(query);
                // gcID is numeric, so the string ID is parsed first. A non-numeric ID throws
                // before any query runs.
                stmt.setLong(1, Long.parseLong(groupID));
                rs = stmt.executeQuery();

                // Only the first row is used. With no row, groupDTO stays null and nothing is
                // cached, so the next call for this ID goes to the database again.
                if (rs.next()) {
                    groupDTO = new GroupDTO();
                    groupDTO.setGroupID(String.valueOf(rs.getLong("gcID")));
                    groupDTO.setGroupName(rs.getString("gcTopic"));
                    groupDTO.setGroupCreator(rs.getString("gcCreator"));
                    groupDTO.setGroupImage(rs.getString("gcImage"));
                    groupDTO.setE2E(rs.getShort("gcIsE2E"));
                    groupDTO.setGroupVersion(rs.getLong("gcVersion"));
                    groupDTO.setGroupCreationTime(rs.getLong("gcCreationTime"));
                    groupDTO.setLastModificationTime(rs.getLong("gcLastModificationTime"));

                    // Fetch group members and admins
                    fetchGroupMembersAndAdmins(conn, groupID, groupDTO);

                    // Cache the result
                    groupCache.put(key, groupDTO.toJSON());
                    // Both tiers get the same JSON, which already includes the members and admins
                    // filled in just above. The Redis write is asynchronous, so this method does
                    // not wait for it.
                    redisConnector.setAsync(key, groupDTO.toJSON());
                }
            }
        } catch (SQLException e) {
            // SQL failures become a null result instead of an exception; the finally block still
            // releases the statement and the connection.
            logger.error("SQL error in getGroupInfo: " + e.getMessage(), e);
            return null;
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            // Non-SQL errors are rethrown unchanged after logging.
            throw err;
        } finally {
            // Release resources in reverse order of creation
            if (rs != null) {
                // Each close has its own try, so a failure closing the ResultSet still lets the
                // statement close and the connection go back.
                try {
                    rs.close();
                } catch (SQLException e) {
                    logger.error("Error closing ResultSet", e);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error closing PreparedStatement", e);
                }
            }
            if (conn != null) {
                // Handed back through DatabaseManager.freeConnection, the counterpart of the
                // getConnection call above.
                com.solnetro.db.manager.DatabaseManager.getInstance().freeConnection(conn);
            }
        }
        return groupDTO;
    }

    /**
     * Fills groupDTO's member and admin sets with the usernames from the active rows of
     * vbGroupChatDetails for this group. It runs on the caller's connection and does not release
     * it; only its own statement and result set are closed. SQLExceptions propagate to
     * getGroupInfo, which turns them into a null result.
     */
    private void fetchGroupMembersAndAdmins(Connection conn, String groupID, GroupDTO groupDTO) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Only rows with gcdIsMemberActive = 1 are read, so users marked inactive by
            // removeMemberFromGroup are left out of both sets.
            String query = "SELECT gcdMemberID, gcdIsAdmin FROM vbGroupChatDetails WHERE gcdGroupID = ? AND gcdIsMemberActive = 1";
            stmt = conn.prepareStatement(query);
            stmt.setLong(1, Long.parseLong(groupID));
            rs = stmt.executeQuery();

            // The HashSets drop repeats if more than one active row exists for the same account
            // ID.
            Set<String> members = new HashSet<>();
            Set<String> admins = new HashSet<>();

            while (rs.next()) {
                // Account IDs are read as int and turned into strings, the form
                // getUsernameByAccountID takes.
                String memberID = String.valueOf(rs.getInt("gcdMemberID"));
                members.add(memberID);

                // Every admin was already added to members on the line above, so admins come out
                // as a subset of members. Example: rows (7, admin 1) and (8, admin 0) give members
                // {7, 8} and admins {7}.
                if (rs.getInt("gcdIsAdmin") == 1) {
                    admins.add(memberID);
                }
            }

            // Get usernames for member IDs
            if (!members.isEmpty()) {
                // Account IDs are mapped back to usernames with one call per set. The lookup is
                // skipped for an empty set, so the DTO still gets an empty, non-null set.
                List<String> memberUsernames = userRepository.getUsernameByAccountID(members.toArray(new String[0]));
                groupDTO.setGroupMembers(new HashSet<>(memberUsernames));
            } else {
                groupDTO.setGroupMembers(new HashSet<>());
            }

            // Same mapping for admins; a group with no admin rows gets an empty admin set.
            if (!admins.isEmpty()) {
                List<String> adminUsernames = userRepository.getUsernameByAccountID(admins.toArray(new String[0]));
                groupDTO.setGroupAdmins(new HashSet<>(adminUsernames));
            } else {
                groupDTO.setGroupAdmins(new HashSet<>());
            }
        } finally {
            // Only the statement and result set are closed here; conn stays open so getGroupInfo
            // can release it.
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Inserts a new group row and its member rows in one transaction. After that it writes pending
     * notifications, adds the group ID to each member's group list and caches the group. groupDTO
     * must already hold a numeric group ID, such as one from getNewUniqueGroupID, and usernames in
     * its member, admin and creator fields. Any exception is logged and rethrown.
     */
    @Override
    public void createGroup(GroupDTO groupDTO) throws Exception {
        long startTime = System.nanoTime();
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            // Prepare arrays for member and admin retrieval
            String[] groupMemberStrArr = new String[groupDTO.getGroupMembers().size()];
            // Each array is sized from its own set and filled by the loop below.
            String[] groupAdminStrArr = new String[groupDTO.getGroupAdmins().size()];

            Iterator<String> groupMemberIter = groupDTO.getGroupMembers().iterator();
            Iterator<String> groupAdminIter = groupDTO.getGroupAdmins().iterator();

            int memberIndex = 0;
            int adminIndex = 0;

            // One pass per member. Each pass copies the next member and, while any remain, the
            // next admin. Example: members {a, b, c} and admins {a} give a first pass that copies
            // a into both arrays, then two passes that copy only b and c.
            while (memberIndex < groupDTO.getGroupMembers().size()) {
                if (groupMemberIter.hasNext()) {
                    groupMemberStrArr[memberIndex] = groupMemberIter.next();
                }
                if (groupAdminIter.hasNext()) {
                    groupAdminStrArr[adminIndex] = groupAdminIter.next();
                }
                memberIndex++;
                adminIndex++;
            }

            // Get account IDs from usernames
            Set<String> groupMemberIds = new HashSet<>(userRepository.getAccountIDByUsername(groupMemberStrArr));
            // Both arrays are resolved from usernames to account IDs. The HashSets remove repeats
            // and give the contains check used below to set the admin flag.
            Set<String> groupAdminIds = new HashSet<>(userRepository.getAccountIDByUsername(groupAdminStrArr));
            userRepository.getAccountIDByUsername(groupDTO.getGroupCreator());

            // Get connection from pool
            conn = DatabaseManager.getInstance().getConnection();
            // Auto-commit is off so the group row and all member rows commit or roll back
            // together. The finally block turns it back on before the connection is handed back.
            conn.setAutoCommit(false); // Start transaction

            try {
                // Insert group
                String insertGroupQuery = "INSERT INTO iTelBillingbilling.vbGroupChat (gcID, gcTopic, gcCreator, gcGroupType, gcImage, gcIsE2E, " +
                        "gcVersion, gcCreationTime, gcLastModificationTime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                stmt = conn.prepareStatement(insertGroupQuery);
                // The ID is bound through Integer.parseInt here, so it must fit in an int; the
                // other queries bind IDs through Long.parseLong.
                stmt.setInt(1, Integer.parseInt(groupDTO.getGroupID()));
                stmt.setString(2, groupDTO.getGroupName());
                stmt.setString(3, groupDTO.getGroupCreator());
                // Every group written by this method gets type 1.
                stmt.setInt(4, 1); // Group type
                stmt.setString(5, groupDTO.getGroupImage());
                stmt.setInt(6, groupDTO.getE2E());
                // The version is narrowed to int for this insert; the update methods bind it with
                // setLong.
                stmt.setInt(7, (int)groupDTO.getGroupVersion());
                stmt.setLong(8, groupDTO.getGroupCreationTime());
                stmt.setLong(9, groupDTO.getLastModificationTime());
                stmt.executeUpdate();
                // The first statement is closed before stmt is reused for the member insert, which
                // leaves only the latest statement for the finally block.
                stmt.close();

                // Insert group members
                String insertMemberQuery = "INSERT INTO vbGroupChatDetails (gcdID, gcdGroupID, gcdMemberID, gcdIsMemberActive, gcdIsAdmin) " +
                        "VALUES (?, ?, ?, ?, ?)";
                stmt = conn.prepareStatement(insertMemberQuery);

                // Adds one batched row per distinct member account ID, each with a fresh ID from
                // the vbGroupChatDetails sequence. A member whose ID is also in groupAdminIds is
                // written with gcdIsAdmin = 1.
                for (String memberId : groupMemberIds) {
                    boolean isAdmin = groupAdminIds.contains(memberId);
                    stmt.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbGroupChatDetails"));
                    stmt.setLong(2, Long.parseLong(groupDTO.getGroupID()));
                    stmt.setLong(3, Long.parseLong(memberId));
                    stmt.setInt(4, 1);
                    stmt.setInt(5, isAdmin ? 1 : 0);
                    stmt.addBatch();
                }

                // All member rows go to the database in one batch. A failing row raises a
                // SQLException (BatchUpdateException), which the catch below rolls back.
                stmt.executeBatch();
                stmt.close();

                // Commit transaction
                conn.commit();

                // Add notifications for all members
                for (String member : groupDTO.getGroupMembers()) {
                    // Writes one notification per member username, with action type 1 and the full
                    // member set. The creator's own row is stored as already handled. Example:
                    // creator alice with members {alice, bob} gives alice 1 and bob 0. These
                    // inserts run after the commit while auto-commit is still off, so JDBC commits
                    // them when the finally block switches auto-commit back on.
                    addToGroupChatPendingNotification(conn, groupDTO.getGroupID(), member,
                            groupDTO.getGroupCreationTime(), (short)1, groupDTO.getGroupMembers(),
                            groupDTO.getGroupName(), groupDTO.getGroupCreator(), true);

                    // Update user DTO with new group
                    addGroupIDToUserDTO(member, groupDTO.getGroupID());
                }

                // Update caches
                groupCache.put(groupDTO.getGroupID() + ":group:id", groupDTO.toJSON());
                // The group is cached only after the commit, so a rollback leaves no cached copy.
                redisConnector.setAsync(groupDTO.getGroupID() + ":group:id", groupDTO.toJSON());

                logger.info("createGroup Time to process and insert group in DB: {}",
                        (System.nanoTime() - startTime) * 1.0 / 1000000);
            } catch (SQLException e) {
                // The rollback covers the group insert and the member inserts. The SQLException is
                // rethrown and logged again by the outer catch.
                conn.rollback(); // Rollback transaction on error
                logger.error("SQL error in createGroup: " + e.getMessage(), e);
                throw e;
            }
        } catch (Exception ex) {
            logger.error("createGroup Exception: ", ex);
            throw ex;
        } finally {
            // Release resources
            if (conn != null) {
                try {
                    // Restores the default mode for the next user of the pooled connection. Per
                    // JDBC, turning auto-commit on also commits any work still open on the
                    // connection.
                    conn.setAutoCommit(true); // Reset auto-commit to default
                } catch (SQLException e) {
                    logger.error("Error resetting auto-commit", e);
                }
                com.solnetro.db.manager.DatabaseManager.getInstance().freeConnection(conn);
            }
            // stmt may still be open if an exception hit between a prepare and its close. Per
            // JDBC, closing a statement that is already closed has no effect.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error closing PreparedStatement", e);
                }
            }
        }
    }

    /**
     * Writes one row of vbGroupChatPendingNotification for one recipient, on the caller's
     * connection. members is stored comma-joined, name is stored in gcpnGroupName and
     * actionPerformedBy records who made the change. Exceptions are logged and not rethrown, so a
     * failed insert never stops the caller's loop over members.
     */
    private void addToGroupChatPendingNotification(Connection conn, String groupID, String member, long timestamp,
                                                   short actionType, Set<String> members, String name, String actionPerformedBy, boolean addPendingEvent) {
        long startTime = System.nanoTime();
        PreparedStatement stmt = null;

        try {
            int isDeleted = 0;
            // The row starts as handled (1) when the recipient made the change or when the caller
            // passed addPendingEvent false. Otherwise it starts as 0, the state
            // getPendingGroupChatNotification reads. Example: bob adds carol, so bob's row gets 1
            // and carol's gets 0.
            if (member.equals(actionPerformedBy) || !addPendingEvent) {
                isDeleted = 1;
            }

            // Example: {alice, bob} becomes "alice,bob", in HashSet order, which is not fixed. An
            // empty set becomes an empty string, which getPendingGroupChatNotification reads back
            // as no members.
            String membersStr = String.join(",", members);
            String query = "INSERT INTO vbGroupChatPendingNotification (gcpnID, gcpnGroupID, gcpnMember, gcpnTimestamp, gcpnActionType, " +
                    "gcpnMembers, gcpnGroupName, gcpnActionPerformedBy, gcpnIsDeleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

            stmt = conn.prepareStatement(query);
            // Each row takes a new ID from the vbGroupChatPendingNotification sequence.
            stmt.setLong(1, com.solnetro.db.manager.DatabaseManager.getInstance().getNextSequenceId("vbGroupChatPendingNotification"));
            stmt.setString(2, groupID);
            stmt.setString(3, member);
            stmt.setLong(4, timestamp);
            stmt.setInt(5, actionType);
            stmt.setString(6, membersStr);
            stmt.setString(7, name);
            stmt.setString(8, actionPerformedBy);
            stmt.setInt(9, isDeleted);
            stmt.executeUpdate();

            logger.info("createGroupNotification Time to process and insert group in DB = " +
                    (System.nanoTime() - startTime) * 1.0 / 1000000);
        } catch (SQLException ex) {
            logger.error("createGroupNotification SQL Exception: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.error("createGroupNotification Exception: " + ex.getMessage(), ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error closing PreparedStatement", e);
                }
            }
        }
    }

    /**
     * Adds the given usernames to a group. Both caches get the updated DTO with its new version.
     * Member rows are inserted or reactivated and the group's version and time are updated in one
     * transaction. Then every member, old and new, gets a type-2 notification that lists only the
     * added users. The group must exist: if getGroupInfo returns null, the next line throws
     * NullPointerException, which is logged and rethrown.
     */
    @Override
    public void addMemberToGroup(Set<String> groupMembers, String fromUser, String groupID, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            // Fetch group info
            GroupDTO groupDTO = getGroupInfo(groupID);

            // Add new members to group
            groupDTO.getGroupMembers().addAll(groupMembers);
            // The version set by increaseGroupVersion is the value later written to both caches
            // and to vbGroupChat, so all three carry the same number.
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);

            // Update cache
            groupCache.put(groupID + ":group:id", groupDTO.toJSON());
            // Both cache tiers are overwritten here, before any database write starts.
            redisConnector.setAsync(groupID + ":group:id", groupDTO.toJSON());

            // Get connection
            conn = DatabaseManager.getInstance().getConnection();
            // The member rows and the vbGroupChat update commit together.
            conn.setAutoCommit(false); // Start transaction

            try {
                // Get member account IDs
                Set<String> memberAccIdSet = new HashSet<>(userRepository.getAccountIDByUsername(
                        groupMembers.toArray(new String[0])));

                // Insert/update group members
                String insertMemberQuery = "INSERT INTO vbGroupChatDetails (gcdID, gcdGroupID, gcdMemberID, gcdIsMemberActive, gcdIsAdmin) " +
                        "VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE gcdIsMemberActive = ?";
                // ON DUPLICATE KEY UPDATE is MySQL syntax. If an insert collides with an existing
                // unique key, MySQL instead sets that row's gcdIsMemberActive to parameter 6.
                stmt = conn.prepareStatement(insertMemberQuery);

                // Each row gets a fresh gcdID and is added as a non-admin. A row hit by the
                // duplicate-key branch keeps its admin flag, since only gcdIsMemberActive is
                // updated.
                for (String memberId : memberAccIdSet) {
                    stmt.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbGroupChatDetails"));
                    stmt.setLong(2, Long.parseLong(groupID));
                    stmt.setLong(3, Long.parseLong(memberId));
                    stmt.setInt(4, 1); // member is active
                    stmt.setInt(5, 0); // not an admin
                    stmt.setInt(6, 1); // set active if updating
                    stmt.addBatch();
                }

                stmt.executeBatch();
                stmt.close();

                // Update group version and modification time
                String updateGroupQuery = "UPDATE vbGroupChat SET gcVersion = ?, gcLastModificationTime = ? WHERE gcID = ?";
                // The version and time bound here were set on the DTO before the cache write, so
                // the row matches the cached JSON.
                stmt = conn.prepareStatement(updateGroupQuery);
                stmt.setLong(1, groupDTO.getGroupVersion());
                stmt.setLong(2, groupDTO.getLastModificationTime());
                stmt.setLong(3, Long.parseLong(groupID));
                stmt.executeUpdate();
                stmt.close();

                // Commit transaction
                conn.commit();

                // Add notifications for all group members
                for (String member : groupDTO.getGroupMembers()) {
                    // Loops over the full member set, which now includes the added users, while
                    // the stored member list holds only the added users. fromUser's own row starts
                    // as handled. addGroupIDToUserDTO also runs for existing members, where adding
                    // an ID already in the set changes nothing.
                    addToGroupChatPendingNotification(conn, groupDTO.getGroupID(), member,
                            timestamp, (short)2, groupMembers,
                            groupDTO.getGroupName(), fromUser, true);
                    addGroupIDToUserDTO(member, groupID);
                }

                logger.info("addMemberToGroup Time to process and update group in DB: {}",
                        (System.nanoTime() - startTime) * 1.0 / 1000000);
            } catch (SQLException e) {
                // Rolls back both the member rows and the version update, then rethrows.
                conn.rollback();
                logger.error("SQL error in addMemberToGroup: " + e.getMessage(), e);
                throw e;
            }
        } catch (Exception ex) {
            logger.error("addMemberToGroup Exception: ", ex);
            throw ex;
        } finally {
            // Release resources
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    logger.error("Error resetting auto-commit", e);
                }
                com.solnetro.db.manager.DatabaseManager.getInstance().freeConnection(conn);
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error closing PreparedStatement", e);
                }
            }
        }
    }

    /**
     * Removes users from a group. It updates the DTO and both caches, marks the users' rows
     * inactive and updates the group version in one transaction, then notifies the remaining and
     * the removed users with action type 3. Rows are flagged inactive, not deleted;
     * fetchGroupMembersAndAdmins and getGroupIDListOfUser skip them.
     */
    @Override
    public void removeMemberFromGroup(Set<String> groupMembers, String fromUser, String groupID, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            // Fetch group info
            GroupDTO groupDTO = getGroupInfo(groupID);

            // Remove members from group
            groupDTO.getGroupMembers().removeAll(groupMembers);
            // removeAll has already run, so the version bump and the cached JSON reflect the
            // reduced member set.
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);

            // Update cache
            groupCache.put(groupID + ":group:id", groupDTO.toJSON());
            redisConnector.setAsync(groupID + ":group:id", groupDTO.toJSON());

            // Get member account IDs
            Set<String> memberAccIdSet = new HashSet<>(userRepository.getAccountIDByUsername(
                    groupMembers.toArray(new String[0])));

            // Get connection
            conn = DatabaseManager.getInstance().getConnection();
            // The inactive flags and the version update commit together.
            conn.setAutoCommit(false); // Start transaction

            try {
                // Mark members as inactive
                String updateMemberQuery = "UPDATE vbGroupChatDetails SET gcdIsMemberActive = ? WHERE gcdGroupID = ? AND gcdMemberID = ?";
                stmt = conn.prepareStatement(updateMemberQuery);

                // Each account ID gets gcdIsMemberActive = 0 for this group. A user with no row
                // for the group matches nothing and is skipped without error.
                for (String memberId : memberAccIdSet) {
                    stmt.setInt(1, 0);
                    stmt.setLong(2, Long.parseLong(groupID));
                    stmt.setLong(3, Long.parseLong(memberId));
                    stmt.addBatch();
                }

                stmt.executeBatch();
                stmt.close();

                // Update group version and modification time
                String updateGroupQuery = "UPDATE vbGroupChat SET gcVersion = ?, gcLastModificationTime = ? WHERE gcID = ?";
                stmt = conn.prepareStatement(updateGroupQuery);
                stmt.setLong(1, groupDTO.getGroupVersion());
                stmt.setLong(2, groupDTO.getLastModificationTime());
                stmt.setLong(3, Long.parseLong(groupID));
                stmt.executeUpdate();
                stmt.close();

                // Commit transaction
                conn.commit();

                // Add notifications for remaining group members
                for (String member : groupDTO.getGroupMembers()) {
                    // First loop: the remaining members. The removed users are not in groupDTO's
                    // set any more, because removeAll ran earlier.
                    addToGroupChatPendingNotification(conn, groupDTO.getGroupID(), member,
                            timestamp, (short)3, groupMembers,
                            groupDTO.getGroupName(), fromUser, true);
                }
                // Second loop: the removed users get the same type-3 row, and the group ID is
                // dropped from their group lists. A user who removed themselves gets a row that
                // starts as handled.
                for (String member : groupMembers) {
                    addToGroupChatPendingNotification(conn, groupDTO.getGroupID(), member,
                            timestamp, (short)3, groupMembers,
                            groupDTO.getGroupName(), fromUser, true);
                    removeGroupIDFromUserDTO(member, groupID);
                }

                logger.info("removeMemberFromGroup Time to process and update group in DB: {}",
                        (System.nanoTime() - startTime) * 1.0 / 1000000);
            } catch (SQLException e) {
                conn.rollback();
                logger.error("SQL error in removeMemberFromGroup: " + e.getMessage(), e);
                throw e;
            }
        } catch (Exception ex) {
            logger.error("removeMemberFromGroup Exception: ", ex);
            throw ex;
        } finally {
            // Release resources
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    logger.error("Error resetting auto-commit", e);
                }
                com.solnetro.db.manager.DatabaseManager.getInstance().freeConnection(conn);
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error closing PreparedStatement", e);
                }
            }
        }
    }

    /**
     * Grants admin rights to the given usernames. For each account ID, a row count decides between
     * setting gcdIsAdmin on the existing row and inserting a new active admin row. Then the group
     * version is updated, the transaction commits and every member gets a type-10 notification.
     * With addPendingEvent false, every notification row starts as handled.
     */
    @Override
    public void addAdminToGroup(Set<String> groupAdmins, String fromUser, String groupID, long timestamp, boolean addPendingEvent) throws Exception {
        long startTime = System.nanoTime();
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            // Fetch group info
            GroupDTO groupDTO = getGroupInfo(groupID);

            // Add new admins
            groupDTO.getGroupAdmins().addAll(groupAdmins);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);

            // Update cache
            groupCache.put(groupID + ":group:id", groupDTO.toJSON());
            redisConnector.setAsync(groupID + ":group:id", groupDTO.toJSON());

            // Get admin account IDs
            Set<String> adminMemberAccIdSet = new HashSet<>(userRepository.getAccountIDByUsername(
                    groupAdmins.toArray(new String[0])));

            // Get connection
            conn = DatabaseManager.getInstance().getConnection();
            // The per-admin checks, updates, inserts and the version update commit as one
            // transaction.
            conn.setAutoCommit(false); // Start transaction

            try {
                // Check if admin is an existing member
                for (String adminId : adminMemberAccIdSet) {
                    // Check if member exists
                    String checkMemberQuery = "SELECT COUNT(*) FROM vbGroupChatDetails WHERE gcdGroupID = ? AND gcdMemberID = ?";
                    // The count query is prepared again for each admin, because stmt is swapped
                    // for the update or insert inside the loop.
                    stmt = conn.prepareStatement(checkMemberQuery);
                    stmt.setLong(1, Long.parseLong(groupID));
                    stmt.setLong(2, Long.parseLong(adminId));
                    // rs is not closed on its own. Closing stmt a few lines down closes it, since
                    // JDBC closes a statement's current ResultSet along with the statement.
                    ResultSet rs = stmt.executeQuery();

                    boolean memberExists = false;
                    if (rs.next()) {
                        // COUNT(*) returns one row, and any value above 0 means a row exists. The
                        // query does not filter on gcdIsMemberActive, so an inactive row is
                        // updated in place and its active flag stays as it was.
                        memberExists = rs.getInt(1) > 0;
                    }
                    stmt.close();

                    if (memberExists) {
                        // Update existing member to admin
                        String updateAdminQuery = "UPDATE vbGroupChatDetails SET gcdIsAdmin = ? WHERE gcdGroupID = ? AND gcdMemberID = ?";
                        stmt = conn.prepareStatement(updateAdminQuery);
                        stmt.setInt(1, 1);
                        stmt.setLong(2, Long.parseLong(groupID));
                        stmt.setLong(3, Long.parseLong(adminId));
                        stmt.executeUpdate();
                        stmt.close();
                    } else {
                        // Insert new admin
                        String insertAdminQuery = "INSERT INTO vbGroupChatDetails (gcdID, gcdGroupID, gcdMemberID, gcdIsMemberActive, gcdIsAdmin) " +
                                "VALUES (?, ?, ?, ?, ?)";
                        stmt = conn.prepareStatement(insertAdminQuery);
                        // A user with no row for this group is inserted as an active member and an
                        // admin in one statement.
                        stmt.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbGroupChatDetails"));
                        stmt.setLong(2, Long.parseLong(groupID));
                        stmt.setLong(3, Long.parseLong(adminId));
                        stmt.setInt(4, 1); // member is active
                        stmt.setInt(5, 1); // is admin
                        stmt.executeUpdate();
                        stmt.close();
                    }
                }

                // Update group version and modification time
                String updateGroupQuery = "UPDATE vbGroupChat SET gcVersion = ?, gcLastModificationTime = ? WHERE gcID = ?";
                // Runs once, after all admin rows, with the version already stored in the DTO and
                // the caches.
                stmt = conn.prepareStatement(updateGroupQuery);
                stmt.setLong(1, groupDTO.getGroupVersion());
                stmt.setLong(2, groupDTO.getLastModificationTime());
                stmt.setLong(3, Long.parseLong(groupID));
                stmt.executeUpdate();
                stmt.close();

                // Commit transaction
                conn.commit();

                // Add notifications for all group members
                for (String member : groupDTO.getGroupMembers()) {
                    // Notifications go to groupDTO's member set, and the stored list holds the new
                    // admins.
                    addToGroupChatPendingNotification(conn, groupDTO.getGroupID(), member,
                            timestamp, (short)10, groupAdmins,
                            groupDTO.getGroupName(), fromUser, addPendingEvent);
                }

                logger.info("addAdminToGroup Time to process and update group in DB = {}",
                        (System.nanoTime() - startTime) * 1.0 / 1000000);
            } catch (SQLException e) {
                // Rolls back every admin change made in the loop together with the version update.
                conn.rollback();
                logger.error("SQL error in addAdminToGroup: " + e.getMessage(), e);
                throw e;
            }
        } catch (Exception ex) {
            logger.error("addAdminToGroup Exception: ", ex);
            throw ex;
        } finally {
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    logger.error("Error resetting auto-commit", e);
                }
                com.solnetro.db.manager.DatabaseManager.getInstance().freeConnection(conn);
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error closing PreparedStatement", e);
                }
            }
        }
    }

    /**
     * Revokes admin rights. It drops the usernames from the DTO's admin set, writes both caches,
     * sets gcdIsAdmin = 0 for each account ID with one update each, updates the group version and
     * commits. Every member then gets a type-11 notification. Membership itself does not change;
     * only the admin flag does.
     */
    @Override
    public void removeAdminFromGroup(Set<String> groupAdmins, String fromUser, String groupID, long timestamp, boolean addPendingEvent) throws Exception {
        long startTime = System.nanoTime();
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            // Fetch group info
            GroupDTO groupDTO = getGroupInfo(groupID);

            // Remove admins from group
            groupDTO.getGroupAdmins().removeAll(groupAdmins);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);

            // Update cache
            groupCache.put(groupID + ":group:id", groupDTO.toJSON());
            redisConnector.setAsync(groupID + ":group:id", groupDTO.toJSON());

            // Get admin account IDs
            Set<String> adminMemberAccIdSet = new HashSet<>(userRepository.getAccountIDByUsername(
                    groupAdmins.toArray(new String[0])));

            // Get connection
            conn = DatabaseManager.getInstance().getConnection();
            conn.setAutoCommit(false); // Start transaction

            try {
                // Update admin status
                for (String adminId : adminMemberAccIdSet) {
                    // A fresh statement for each admin, run at once rather than batched. An ID
                    // with no row for this group updates nothing.
                    String updateAdminQuery = "UPDATE vbGroupChatDetails SET gcdIsAdmin = ? WHERE gcdGroupID = ? AND gcdMemberID = ?";
                    stmt = conn.prepareStatement(updateAdminQuery);
                    stmt.setInt(1, 0);
                    stmt.setLong(2, Long.parseLong(groupID));
                    stmt.setLong(3, Long.parseLong(adminId));
                    stmt.executeUpdate();
                    stmt.close();
                }

                // Update group version and modification time
                String updateGroupQuery = "UPDATE vbGroupChat SET gcVersion = ?, gcLastModificationTime = ? WHERE gcID = ?";
                // The new version and time were set on the DTO before the caches were written, so
                // the row matches the cached JSON.
                stmt = conn.prepareStatement(updateGroupQuery);
                stmt.setLong(1, groupDTO.getGroupVersion());
                stmt.setLong(2, groupDTO.getLastModificationTime());
                stmt.setLong(3, Long.parseLong(groupID));
                stmt.executeUpdate();
                stmt.close();

                // Commit transaction
                conn.commit();

                // Add notifications for all group members
                for (String member : groupDTO.getGroupMembers()) {
                    // Every member, including the ones who lost admin rights, gets the
                    // notification with the revoked usernames as its member list.
                    addToGroupChatPendingNotification(conn, groupDTO.getGroupID(), member,
                            timestamp, (short)11, groupAdmins,
                            groupDTO.getGroupName(), fromUser, addPendingEvent);
                }

                logger.info("removeAdminFromGroup Time to process and update group in DB: {}",
                        (System.nanoTime() - startTime) * 1.0 / 1000000);
            } catch (SQLException e) {
                conn.rollback();
                logger.error("SQL error in removeAdminFromGroup: " + e.getMessage(), e);
                throw e;
            }
        } catch (Exception ex) {
            logger.error("removeAdminFromGroup Exception: ", ex);
            throw ex;
        } finally {
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    logger.error("Error resetting auto-commit", e);
                }
                com.solnetro.db.manager.DatabaseManager.getInstance().freeConnection(conn);
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error closing PreparedStatement", e);
                }
            }
        }
    }

    /**
     * Renames a group. The DTO and caches are updated first, then one UPDATE of topic, version and
     * modification time runs in a transaction, then every member gets a type-5 notification
     * carrying the new name.
     */
    @Override
    public void updateGroupTopic(String groupID, String groupName, String fromUser, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            // Fetch group info
            GroupDTO groupDTO = getGroupInfo(groupID);

            // Update group name
            groupDTO.setGroupName(groupName);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);

            // Update cache
            groupCache.put(groupID + ":group:id", groupDTO.toJSON());
            redisConnector.setAsync(groupID + ":group:id", groupDTO.toJSON());

            // Get connection
            conn = DatabaseManager.getInstance().getConnection();
            conn.setAutoCommit(false); // Start transaction

            try {
                // Update group topic in database
                String updateGroupQuery = "UPDATE vbGroupChat SET gcTopic = ?, gcVersion = ?, gcLastModificationTime = ? WHERE gcID = ?";
                // Topic, version and time change in one statement, so the transaction holds just
                // this update.
                stmt = conn.prepareStatement(updateGroupQuery);
                stmt.setString(1, groupDTO.getGroupName());
                stmt.setLong(2, groupDTO.getGroupVersion());
                stmt.setLong(3, groupDTO.getLastModificationTime());
                stmt.setLong(4, Long.parseLong(groupID));
                stmt.executeUpdate();
                stmt.close();

                // Commit transaction
                conn.commit();

                // Add notifications for all group members
                for (String member : groupDTO.getGroupMembers()) {
                    // An empty member set is passed, so gcpnMembers is stored as an empty string
                    // and the new name goes in gcpnGroupName.
                    addToGroupChatPendingNotification(conn, groupDTO.getGroupID(), member,
                            timestamp, (short)5, new HashSet<String>(),
                            groupDTO.getGroupName(), fromUser, true);
                }

                logger.info("updateGroupTopic Time to process and update group in DB: {}",
                        (System.nanoTime() - startTime) * 1.0 / 1000000);
            } catch (SQLException e) {
                conn.rollback();
                logger.error("SQL error in updateGroupTopic: " + e.getMessage(), e);
                throw e;
            }
        } catch (Exception ex) {
            logger.error("updateGroupTopic Exception: ", ex);
            throw ex;
        } finally {
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    logger.error("Error resetting auto-commit", e);
                }
                com.solnetro.db.manager.DatabaseManager.getInstance().freeConnection(conn);
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error closing PreparedStatement", e);
                }
            }
        }
    }

    /**
     * Changes a group's image the same way updateGroupTopic changes its name, with action type 9
     * for the notifications.
     */
    @Override
    public void updateGroupImage(String groupID, String groupImage, String fromUser, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            // Fetch group info
            GroupDTO groupDTO = getGroupInfo(groupID);

            // Update group image
            groupDTO.setGroupImage(groupImage);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);

            // Update cache
            groupCache.put(groupID + ":group:id", groupDTO.toJSON());
            redisConnector.setAsync(groupID + ":group:id", groupDTO.toJSON());

            // Get connection
            conn = DatabaseManager.getInstance().getConnection();
            conn.setAutoCommit(false); // Start transaction

            try {
                // Update group image in database
                String updateGroupQuery = "UPDATE vbGroupChat SET gcImage = ?, gcVersion = ?, gcLastModificationTime = ? WHERE gcID = ?";
                stmt = conn.prepareStatement(updateGroupQuery);
                stmt.setString(1, groupDTO.getGroupImage());
                stmt.setLong(2, groupDTO.getGroupVersion());
                stmt.setLong(3, groupDTO.getLastModificationTime());
                stmt.setLong(4, Long.parseLong(groupID));
                stmt.executeUpdate();
                stmt.close();

                // Commit transaction
                conn.commit();

                // Add notifications for all group members
                for (String member : groupDTO.getGroupMembers()) {
                    // The image value is passed as the name argument, so it lands in
                    // gcpnGroupName. getPendingGroupChatNotification puts it back into the DTO's
                    // group name for the image-update type.
                    addToGroupChatPendingNotification(conn, groupDTO.getGroupID(), member,
                            timestamp, (short)9, new HashSet<String>(),
                            groupDTO.getGroupImage(), fromUser, true);
                }

                logger.info("updateGroupImage Time to process and update group in DB: {}",
                        (System.nanoTime() - startTime) * 1.0 / 1000000);
            } catch (SQLException e) {
                conn.rollback();
                logger.error("SQL error in updateGroupImage: " + e.getMessage(), e);
                throw e;
            }
        } catch (Exception ex) {
            logger.error("updateGroupImage Exception: ", ex);
            throw ex;
        } finally {
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    logger.error("Error resetting auto-commit", e);
                }
                com.solnetro.db.manager.DatabaseManager.getInstance().freeConnection(conn);
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error closing PreparedStatement", e);
                }
            }
        }
    }

    /**
     * Marks one pending notification as handled. The row for this group, recipient fromUser and
     * exact timestamp gets gcpnIsDeleted = 1, which removes it from
     * getPendingGroupChatNotification. If nothing matches, zero rows change and no error is
     * raised. The caches are not touched.
     */
    @Override
    public void updateEventResponse(String fromUser, String groupID, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            // Get connection
            conn = DatabaseManager.getInstance().getConnection();
            conn.setAutoCommit(false); // Start transaction

            try {
                // Mark notification as deleted
                String updateQuery = "UPDATE vbGroupChatPendingNotification SET gcpnIsDeleted = ? WHERE gcpnGroupID = ? AND gcpnMember = ? AND gcpnTimestamp = ?";
                stmt = conn.prepareStatement(updateQuery);
                stmt.setInt(1, 1);
                stmt.setLong(2, Long.parseLong(groupID));
                stmt.setString(3, fromUser);
                // A match needs the same timestamp that was stored when the notification was
                // written, which is the timestamp passed to the change method.
                stmt.setLong(4, timestamp);
                stmt.executeUpdate();
                stmt.close();

                // Commit transaction
                conn.commit();

                logger.info("updateEventResponse Time to process and update in DB: {}",
                        (System.nanoTime() - startTime) * 1.0 / 1000000);
            } catch (SQLException e) {
                conn.rollback();
                logger.error("SQL error in updateEventResponse: " + e.getMessage(), e);
                throw e;
            }
        } catch (Exception ex) {
            logger.error("updateEventResponse Exception: ", ex);
            throw ex;
        } finally {
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    logger.error("Error resetting auto-commit", e);
                }
                com.solnetro.db.manager.DatabaseManager.getInstance().freeConnection(conn);
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error closing PreparedStatement", e);
                }
            }
        }
    }

    /**
     * Returns every unhandled notification row for fromUser, one GroupDTO per row. Errors are
     * logged, not thrown, so on a failure the caller gets an empty list or the rows read before
     * the failure.
     */
    @Override
    public ArrayList<GroupDTO> getPendingGroupChatNotification(String fromUser) {
        ArrayList<GroupDTO> pendingNotifications = new ArrayList<>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = com.solnetro.db.manager.DatabaseManager.getInstance().getConnection();

            String query = "SELECT * FROM vbGroupChatPendingNotification WHERE gcpnMember = ? AND gcpnIsDeleted = 0";
            stmt = conn.prepareStatement(query);
            stmt.setString(1, fromUser);
            rs = stmt.executeQuery();

            while (rs.next()) {
                GroupDTO groupDTO = new GroupDTO();
                groupDTO.setGroupID(rs.getString("gcpnGroupID"));
                // fromUser is set to the recipient stored in gcpnMember, not to the user who made
                // the change.
                groupDTO.setFromUser(rs.getString("gcpnMember"));
                // The stored int is cast to byte; every action type written in this class (1, 2,
                // 3, 5, 9, 10, 11) fits.
                groupDTO.setActionType((byte)rs.getInt("gcpnActionType"));

                long timestamp = rs.getLong("gcpnTimestamp");
                groupDTO.setTimestamp(timestamp);

                // Topic and image updates carry their value in gcpnGroupName and an empty member
                // list, so only those two types read the name; every other type reads the member
                // list.
                if (groupDTO.getActionType() == GroupDTO.GROUP_CHAT_TOPIC_UPDATE || groupDTO.getActionType() == GroupDTO.GROUP_CHAT_UPDATE_IMAGE) {
                    groupDTO.setGroupName(rs.getString("gcpnGroupName"));
                } else {
                    // Handle comma-separated list of members
                    String membersStr = rs.getString("gcpnMembers");
                    if (membersStr != null && !membersStr.isEmpty()) {
                        // Splits the comma-joined list written by
                        // addToGroupChatPendingNotification; "alice,bob" gives {alice, bob}. A
                        // null or empty column gives an empty set.
                        Set<String> members = new HashSet<>(Arrays.asList(membersStr.split(",")));
                        groupDTO.setGroupMembers(members);
                    } else {
                        groupDTO.setGroupMembers(new HashSet<>());
                    }
                }

                pendingNotifications.add(groupDTO);
            }
        } catch (SQLException e) {
            logger.error("SQL error in getPendingGroupChatNotification: " + e.getMessage(), e);
        } catch (Exception err) {
            logger.error("Error in getPendingGroupChatNotification: " + err.getMessage(), err);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    logger.error("Error closing ResultSet", e);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error closing PreparedStatement", e);
                }
            }
            if (conn != null) {
                com.solnetro.db.manager.DatabaseManager.getInstance().freeConnection(conn);
            }
        }

        // Rows that were read are returned even if a later row failed.
        return pendingNotifications;
    }

    /**
     * Returns the IDs of the groups in which the user is an active member. It reads the local
     * cache, then Redis, then the database, and writes a database result to both tiers. An unknown
     * username returns an empty set. A SQLException is wrapped in RuntimeException; other
     * exceptions are rethrown.
     */
    @Override
    public Set<String> getGroupIDListOfUser(String username) throws Exception {
        Set<String> groupIDList = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // First check cache
            String key = username + ":groups:user";
            // Example key: "alice:groups:user". addGroupIDToUserDTO and removeGroupIDFromUserDTO
            // write the same key.
            groupIDList = groupsByUserCache.getIfPresent(key);

            // An empty set counts as a miss at both tiers, so a user in no groups goes to the
            // database on every call.
            if (groupIDList == null || groupIDList.isEmpty()) {
                groupIDList = redisConnector.smembers(key);
                if (groupIDList != null && !groupIDList.isEmpty()) {
                    groupsByUserCache.put(key, groupIDList);
                }
            }

            if (groupIDList != null && !groupIDList.isEmpty()) {
                // The set from the cache tier is returned as it is. addGroupIDToUserDTO and
                // removeGroupIDFromUserDTO edit the returned set and put it back.
                return groupIDList;
            }

            // A concurrent key set. This object is put into the shared cache below, and
            // addGroupIDToUserDTO and removeGroupIDFromUserDTO later edit it in place.
            groupIDList = ConcurrentHashMap.newKeySet();
            final String accountID = userRepository.getAccountIDByUsername(username);

            // An unknown user gets an empty set, which is not cached.
            if (accountID == null) {
                return groupIDList;
            }

            conn = DatabaseManager.getInstance().getConnection();

            // Query to get all groups the user is a member of
            String query = "SELECT gcdGroupID FROM vbGroupChatDetails WHERE gcdMemberID = ? AND gcdIsMemberActive = 1";
            stmt = conn.prepareStatement(query);
            stmt.setLong(1, Long.parseLong(accountID));
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Group IDs are read as int and turned into strings, the same form getGroupInfo
                // and the cache keys use.
                groupIDList.add(String.valueOf(rs.getInt("gcdGroupID")));
            }

            // Empty results are not cached, which matches the miss rule above.
            if (!groupIDList.isEmpty()) {
                groupsByUserCache.put(key, groupIDList);
                redisConnector.saddAsync(key, groupIDList);
            }
        } catch (SQLException e) {
            logger.error("SQL error in getGroupIDListOfUser: " + e.getMessage(), e);
            // SQL errors are wrapped in an unchecked RuntimeException; the finally block still
            // releases the resources.
            throw new RuntimeException(e);
        } catch (Exception err) {
            logger.error("Error in getGroupIDListOfUser: " + err.getMessage(), err);
            throw err;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    logger.error("Error closing ResultSet", e);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error closing PreparedStatement", e);
                }
            }
            if (conn != null) {
                DatabaseManager.getInstance().freeConnection(conn);
            }
        }

        return groupIDList;
    }

    /**
     * Adds one group ID to a user's group list in both cache tiers. The database is not written
     * here; createGroup and addMemberToGroup write the membership rows themselves. The list is
     * loaded first through getGroupIDListOfUser, which may fill it from the database.
     */
    @Override
    public void addGroupIDToUserDTO(String username, String groupID) throws Exception {
        try {
            Set<String> groupList = getGroupIDListOfUser(username);
            if (groupList == null) {
                groupList = new HashSet<>();
            }
            // Sets ignore duplicates, so adding an ID the user already has leaves the list
            // unchanged.
            groupList.add(groupID);
            groupsByUserCache.put(username + ":groups:user", groupList);
            // Redis gets only the new ID through SADD, while the local cache gets the whole set.
            redisConnector.saddAsync(username + ":groups:user", groupID);

            logger.debug("Added group ID {} to user {}'s group list in cache", groupID, username);
        } catch (Exception err) {
            logger.error("Error in addGroupIDToUserDTO: " + err.getMessage(), err);
            throw err;
        }
    }

    /**
     * Mirror of addGroupIDToUserDTO. It drops the group ID from the user's list locally and in
     * Redis through SREM, without touching the database.
     */
    @Override
    public void removeGroupIDFromUserDTO(String username, String groupID) throws Exception {
        try {
            Set<String> groupList = getGroupIDListOfUser(username);
            if (groupList == null) {
                groupList = new HashSet<>();
            }
            // Removing an ID that is not in the set changes nothing. If the list becomes empty, it
            // is stored empty locally, and getGroupIDListOfUser treats that as a miss on its next
            // call.
            groupList.remove(groupID);
            groupsByUserCache.put(username + ":groups:user", groupList);
            redisConnector.sremAsync(username + ":groups:user", groupID);

            logger.debug("Removed group ID {} from user {}'s group list in cache", groupID, username);
        } catch (Exception err) {
            logger.error("Error in removeGroupIDFromUserDTO: " + err.getMessage(), err);
            throw err;
        }
    }
}
