/*
 * Reads chat history from three message-history tables through a Cassandra-driver session. It
 * returns either the newest message per conversation, or a set of message IDs for a group or for a
 * thread between two accounts. Each public method resolves usernames to account IDs through
 * UserRepository and then calls private query helpers in rounds. Each helper reads rows at or
 * before a cutoff timestamp, merges them into a map or set the caller owns, and returns the oldest
 * timestamp it saw. The public loops feed that timestamp back as the next cutoff and raise the row
 * limit each round until enough entries are found or a round brings nothing new. The helpers log
 * query failures and swallow them, so a failed read looks like an empty one.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.dto.MessageShortInfoDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHistoryRepository {
    
    private final Logger logger = LoggerFactory.getLogger(MessageHistoryRepository.class);

    /**
     * Separator between the two account IDs in the map key of a conversation that has no group ID,
     * giving keys such as "U;V".
     */
    private static final String SEMI_COLON = ";";
    /**
     * Used both as the number of entries the public methods try to collect and as the per-round
     * page size, which is multiplied by the round number: 15, 30, 45 rows per query.
     */
    private static final int RECORD_LIMIT = 15;
    
    /**
     * Every query asks this connector for its session through getConnection(); the session is not
     * held here.
     */
    private final CassandraConnector scyllaDBConnector;
    private final UserRepository userRepository;


    public MessageHistoryRepository(CassandraConnector scyllaDBConnector, UserRepository userRepository) {
        this.scyllaDBConnector = scyllaDBConnector;
        this.userRepository = userRepository;
    }

    /**
     * Merges rows of vbImOrgMessageHistory in which the user is the org account into
     * messageHistory, keeping one entry per conversation key. Returns the smallest timestamp read,
     * or srcTimestamp if no rows came back.
     */
    private long getMessageHistoryFromOrgTable(String orgAccountID, long srcTimestamp, Set<String> groupIdSet,
            int recordLimit, HashMap<String, MessageShortInfoDTO> messageHistory) {
        long minTimestamp = srcTimestamp;
        try {
            String query = "SELECT imohgroupid,imohorgAccountID,imohsrctimestamp,imohmessageid,imohterAccountID from vbImOrgMessageHistory where ";
            // With a null set the group column is matched against the empty string bound below, so
            // only rows stored without a group ID are read; with a set, IN matches any of the
            // user's groups.
            query += (groupIdSet == null ? " imohgroupid = ? " : "imohgroupid IN ? ");
            // The limit is concatenated into the text rather than bound. Because of <=, rows at
            // exactly the cutoff are read again in the next round, and the merge below absorbs
            // them.
            query += " and imohorgAccountID =? and imohsrctimestamp <= ? limit " + recordLimit;

            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(
                    groupIdSet == null ? "" : groupIdSet,
                    orgAccountID,
                    srcTimestamp).build();
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {
                String groupID = row.getString("imohgroupid");
                String terAccountID = row.getString("imohterAccountID");
                long messageTimestamp = row.getLong("imohsrctimestamp");
                // A row with a group ID is keyed by that ID, so rows from different members of one
                // group fold into one entry; otherwise the key is org then ter, for example "U;V"
                // for user U and peer V.
                String key = (groupID == null || groupID.isBlank()) ? (orgAccountID + SEMI_COLON + terAccountID) : groupID;
                MessageShortInfoDTO  prevMsgInfo = messageHistory.get(key);
                if (prevMsgInfo != null) {
                    // Only a strictly newer row replaces the stored timestamp and message ID; on
                    // equal timestamps the first row seen stays.
                    if (prevMsgInfo.getTimestamp() < messageTimestamp) {
                        prevMsgInfo.setTimestamp(messageTimestamp);
                        prevMsgInfo.setMessageID(row.getString("imohmessageid"));
                    }
                } else {
                    MessageShortInfoDTO shortMessageInfo = new MessageShortInfoDTO();
                    shortMessageInfo.setTimestamp(messageTimestamp);
                    shortMessageInfo.setMessageID(row.getString("imohmessageid"));
                    messageHistory.put(key,shortMessageInfo);
                }
                // Tracks the oldest row read so that the caller can move its cutoff further back
                // in the next round.
                minTimestamp = Math.min(minTimestamp, messageTimestamp);
            }
        } catch (Exception e) {
            // On any failure the minimum gathered so far is still returned, so the caller may see
            // no progress and end its loop.
            logger.error(e.getMessage(), e);
        }
        return minTimestamp;
    }

    /**
     * Mirrors the org-table merge for vbImTerMessageHistory, with the user bound as the ter
     * account.
     */
    private long getMessageHistoryFromTerTable(String terAccountID, long srcTimestamp, Set<String> groupIdSet,
            int recordLimit, HashMap<String, MessageShortInfoDTO> messageHistory) {
        long minTimestamp = srcTimestamp;
        try {
            String query = "SELECT imthgroupid,imthorgAccountID,imthsrctimestamp,imthmessageid,imthterAccountID from vbImTerMessageHistory where ";
            query += (groupIdSet == null ? " imthgroupid = ? " : "imthgroupid IN ? ");
            query += " and imthTerAccountID =? and imthSrcTimestamp <= ? limit " + recordLimit;

            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(
                    groupIdSet == null ? "" : groupIdSet,
                    terAccountID,
                    srcTimestamp).build();
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {

                String groupID = row.getString("imthgroupid");
                String orgAccountID = row.getString("imthorgAccountID");
                long messageTimestamp = row.getLong("imthsrctimestamp");
                // The key is the user first and the peer second, which matches the org table's key
                // when the user is the org account there; a chat between U and V found in both
                // tables therefore merges into "U;V".
                String key = (groupID == null || groupID.isBlank()) ? (terAccountID + SEMI_COLON + orgAccountID) : groupID;
                MessageShortInfoDTO prevMsgInfo = messageHistory.get(key);
                if (prevMsgInfo != null) {
                    if (prevMsgInfo.getTimestamp() < messageTimestamp) {
                        prevMsgInfo.setTimestamp(messageTimestamp);
                        prevMsgInfo.setMessageID(row.getString("imthmessageid"));
                    }
                } else {
                    MessageShortInfoDTO shortMessageInfo = new MessageShortInfoDTO();
                    shortMessageInfo.setTimestamp(messageTimestamp);
                    shortMessageInfo.setMessageID(row.getString("imthmessageid"));
                    messageHistory.put(key, shortMessageInfo);
                }
                minTimestamp = Math.min(minTimestamp, messageTimestamp);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return minTimestamp;
    }

    /**
     * Adds the message IDs of one group in which the user is the org account; the Set drops IDs
     * that later rounds read again.
     */
    private long getDataFromOrgTableForGroupChat(String orgAccountID, long srcTimestamp, String groupId,
            int recordLimit, Set<String> messageHistory) {
        long minTimestamp = srcTimestamp;
        try {
            String query = "SELECT imohgroupid,imohorgAccountID,imohsrctimestamp,imohmessageid,imohterAccountID from vbImOrgMessageHistory where ";

            query += " imohgroupid = ? and imohorgAccountID =? and imohsrctimestamp <= ? limit " + recordLimit;

            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(
                    groupId,
                    orgAccountID,
                    srcTimestamp).build();
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {
                String messageId = row.getString("imohmessageid");
                long messageTimestamp = row.getLong("imohsrctimestamp");
                messageHistory.add(messageId);
                minTimestamp = Math.min(minTimestamp, messageTimestamp);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return minTimestamp;
    }

    /**
     * Same as the org-side group read, but the user is matched as the ter account in
     * vbImTerMessageHistory.
     */
    private long getDataFromTerTableForGroupChat(String terAccountID, long srcTimestamp, String groupId, int recordLimit,
            Set<String> messageHistory) {
        long minTimestamp = srcTimestamp;
        try {
            String query = "SELECT imthgroupid,imthorgAccountID,imthsrctimestamp,imthmessageid,imthterAccountID from vbImTerMessageHistory where ";

            query += " imthgroupid = ? and imthTerAccountID =? and imthSrcTimestamp <= ? limit " + recordLimit;

            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(
                    groupId,
                    terAccountID,
                    srcTimestamp).build();
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {
                String messageId = row.getString("imthmessageid");
                long messageTimestamp = row.getLong("imthsrctimestamp");
                messageHistory.add(messageId);
                minTimestamp = Math.min(minTimestamp, messageTimestamp);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return minTimestamp;
    }

    /**
     * Reads one direction of a two-account thread from vbImOrgTerMessageHistory, with the first
     * account as org, adding message IDs to the set and returning the oldest timestamp seen.
     */
    private long getMessageHistoryFromOrgTerTable(String orgAccountID, String terAccountID, String groupId,
            long timestamp,
            int recordLimit, HashSet<String> messageHistory) {

        long minTimestamp = timestamp;
        try {
            String query = "SELECT imothgroupid,imothorgAccountID,imothterAccountID,imothsrctimestamp,imothmessageid from vbImOrgTerMessageHistory where imothgroupid =? and imothorgAccountID=? and imothterAccountID =? and imothsrctimestamp <= ? limit "
                    + recordLimit;
            // A null groupId is bound as the empty string, so callers passing null read only rows
            // stored without a group.
            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(
                    groupId == null ? "" : groupId,
                    orgAccountID,
                    terAccountID,
                    timestamp).build();
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {
                // These names differ in case from the SELECT list; the driver resolves unquoted
                // column names case-insensitively.
                String messageID = row.getString("imothMessageId");
                long messageTimestamp = row.getLong("imothSrcTimestamp");
                messageHistory.add(messageID);
                minTimestamp = Math.min(minTimestamp, messageTimestamp);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return minTimestamp;
    }

    /**
     * Returns at most one entry per conversation key, holding its newest message, newest
     * conversation first. Group rows are queried only when the user has at least one group.
     */
    public List<MessageShortInfoDTO> getChatListOfUser(String username, long srcTimestamp) throws Exception {
        logger.info("Chat list history fetching for {} where timestamp: {}", username, srcTimestamp);
        // The same account ID is matched as the org side in one query and as the ter side in the
        // other, so both directions of each chat are read.
        String userAccountID = userRepository.getAccountIDByUsername(username);
        Set<String> groupSet = userRepository.getGroupIDListOfUser(username);
        HashMap<String, MessageShortInfoDTO> messageHistory = new HashMap<>();
        // Round number, used to grow the per-query limit.
        int factor = 1;
        long nextTimestamp, minTimestamp = srcTimestamp;

        // widen the page until enough chats are found or a round reaches no older message
        do {
            // Each round starts at the oldest timestamp seen so far, with a larger limit. A round
            // that reads nothing older, including one whose queries all failed, ends the loop,
            // even when its rows all belong to chats already found.
            nextTimestamp = minTimestamp;
            minTimestamp = Math.min(minTimestamp,
                    getMessageHistoryFromOrgTable(userAccountID, nextTimestamp, null, factor * RECORD_LIMIT,
                            messageHistory));

            minTimestamp = Math.min(minTimestamp,
                    getMessageHistoryFromTerTable(userAccountID, nextTimestamp, null, factor * RECORD_LIMIT,
                            messageHistory));
            // Group rows use the same cutoff and limit as the direct chats and are keyed by group
            // ID rather than by account pair.
            if (groupSet != null && !groupSet.isEmpty()) {
                minTimestamp = Math.min(minTimestamp,
                        getMessageHistoryFromOrgTable(userAccountID, nextTimestamp, groupSet, factor * RECORD_LIMIT,
                                messageHistory));
                minTimestamp = Math.min(minTimestamp,
                        getMessageHistoryFromTerTable(userAccountID, nextTimestamp, groupSet, factor * RECORD_LIMIT,
                                messageHistory));
            }
            ++factor;
        } while (messageHistory.size() < RECORD_LIMIT && minTimestamp < nextTimestamp);
        
        List<MessageShortInfoDTO> chatList = new ArrayList<>(messageHistory.values());
        // Order comes from MessageShortInfoDTO's own comparison, since the map has none. Each
        // entry holds only a timestamp and a message ID, so the conversation key does not appear
        // in the result.
        Collections.sort(chatList);
        return chatList;
    }

    /**
     * Collects message IDs of one group from both history tables, in rounds with a growing limit,
     * until 15 IDs are held or a round adds none.
     */
    public Set<String> getGroupChatHistory(String username, String groupID, long srcTimestamp) {
        logger.info("Group chat history fetching for {} where groupID: {} and timestamp: {}", username, groupID, srcTimestamp);
        String userAccountID = userRepository.getAccountIDByUsername(username);
        Set<String> messageHistory = new HashSet<>();
        int factor = 1;
        long nextTimestamp = srcTimestamp, minTimestamp = srcTimestamp;
        long prevNumOfMessages = 0;

        do {
            // Snapshot of the size before the round; the loop ends when the round leaves it
            // unchanged.
            prevNumOfMessages = messageHistory.size();
            minTimestamp = Math.min(minTimestamp,
                    getDataFromOrgTableForGroupChat(userAccountID, nextTimestamp, groupID, factor * RECORD_LIMIT,
                            messageHistory));

            minTimestamp = Math.min(minTimestamp,
                    getDataFromTerTableForGroupChat(userAccountID, nextTimestamp, groupID, factor * RECORD_LIMIT,
                            messageHistory));

            // The cutoff moves only after both reads. Example: round one fills 15 IDs with the
            // oldest at t=100; round two reads up to 30 rows at or before 100, and if it finds
            // only the already held row at 100, the size stays the same and the loop stops.
            nextTimestamp = minTimestamp;
            ++factor;
        } while (messageHistory.size() < RECORD_LIMIT && prevNumOfMessages != messageHistory.size());

        return messageHistory;

    }

    /**
     * Collects message IDs exchanged between two users, reading the thread in both directions each
     * round, with the same stop rule as the group history.
     */
    public Set<String> getSingleThreadChatHistory(String username, String toUser, long srcTimestamp) {
        logger.info("One to One chat history fetching for {} where toUser: {} and timestamp: {}", username, toUser, srcTimestamp);
        String userAccountID = userRepository.getAccountIDByUsername(username);
        String toUserAccountID = userRepository.getAccountIDByUsername(toUser);
        HashSet<String> messageHistory = new HashSet<>();
        int factor = 1;
        long nextTimestamp = srcTimestamp, minTimestamp = srcTimestamp;
        long prevNumOfMessages = 0;

        do {
            prevNumOfMessages = messageHistory.size();
            // The first call binds the user as org and toUser as ter, and the second swaps them,
            // so messages in both directions land in one set.
            minTimestamp = Math.min(minTimestamp,
                    getMessageHistoryFromOrgTerTable(userAccountID, toUserAccountID, null, nextTimestamp,
                            factor * RECORD_LIMIT, messageHistory));

            minTimestamp = Math.min(minTimestamp,
                    getMessageHistoryFromOrgTerTable(toUserAccountID, userAccountID, null, nextTimestamp,
                            factor * RECORD_LIMIT, messageHistory));

            nextTimestamp = minTimestamp;
            ++factor;
        } while (messageHistory.size() < RECORD_LIMIT && prevNumOfMessages != messageHistory.size());

        // Only IDs are returned, and the HashSet gives them no order.
        return messageHistory;
    }
}
