/*
 * Keeps instant-message records in the imMessageHistory table of a CQL database, with two caches
 * in front of single-message reads: an in-process Caffeine map and Redis. Reads try Caffeine, then
 * Redis, then the database, and a hit in a lower layer is copied into the layers above. Writes
 * refresh both cache layers first and then hand most database work to the connector's
 * threadPoolExecutor, so a caller usually returns before the row changes. Each message is cached
 * under a bare message-ID key and under a message-ID-plus-recipient key. Usernames are turned into
 * account IDs through UserRepository before any row is keyed. Message text is encrypted on write
 * and decrypted on read when encryption is on, and deleting a thread marks rows with the negative
 * edit counts in Constant instead of removing them.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BatchStatement;
import com.datastax.oss.driver.api.core.cql.BatchStatementBuilder;
import com.datastax.oss.driver.api.core.cql.BatchType;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.BoundStatementBuilder;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.SimpleStatementBuilder;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.insert.Insert;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.error.InvalidSerializedValueException;
import com.elvalio.common.util.NormalIMEncryptionUtil;
import com.elvalio.common.util.TextUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IM Message store/retrieve/updates it
 */
public class MessageRepository {

    /**
     * Created lazily by getInstance. It is volatile so that, under double-checked locking, a
     * thread that sees a non-null reference also sees the fully built object.
     */
    private static volatile MessageRepository instance;
    private final Logger logger = LoggerFactory.getLogger(MessageRepository.class);
    private static final String SEMI_COLON = ";";

    /**
     * Rows per fetched page for the set lookup, the user/status lookup and the future-message
     * scan. Iterating each ResultSet pulls further pages as needed, so this limits the size of one
     * round trip, not the size of the result.
     */
    public static final int PAGE_SIZE = 100;

    private final RedisConnector redisConnector;
    private final CassandraConnector scyllaDBConnector;
    /**
     * Used by most methods to translate between usernames and the account IDs that key the tables.
     */
    private final UserRepository userRepository;
    /**
     * Fixed at construction. When true, each imhMessage value passes through
     * NormalIMEncryptionUtil with encryptionKey on write and on read.
     */
    private boolean isIMEncryptionEnabled;
    private String encryptionKey = "";

    /**
     * Holds serialized MessageInfoDTO JSON under the same keys Redis uses (see
     * cacheMessageInfoDTO). Each layer expires on its own schedule, so an entry can be present in
     * one layer and gone from the other.
     */
    protected Cache<String, String> messageCache;

    /**
     * Negative values written into imhEditCount to record which side of a conversation deleted a
     * message; an edit count of zero or more marks a row no one has deleted. The thread-deletion
     * methods move a row from DELETE_FROM_SRC or DELETE_FROM_TER to DELETE_FROM_EVERYONE once the
     * other side deletes it too.
     */
    public enum Constant {
        DELETE_FROM_EVERYONE(-1),
        DELETE_FROM_SRC(-2),
        DELETE_FROM_TER(-3);

        public final int value;

        Constant(int value) {
            this.value = value;
        }
    }

    /**
     * double-checked locking
     */
    public static MessageRepository getInstance(RedisConnector redisConnector,
                                                CassandraConnector cassandraConnector,
                                                UserRepository userRepository,
                                                boolean isIMEncryptionEnabled,
                                                String encryptionKey) {
        // The arguments are used only by the call that creates the instance. Later calls get the
        // same object, whatever connectors, flag or key they pass.
        if (instance == null) {
            synchronized (MessageRepository.class) {
                if (instance == null) {
                    instance = new MessageRepository(redisConnector, cassandraConnector, userRepository, isIMEncryptionEnabled, encryptionKey);
                }
            }
        }
        return instance;
    }

    private MessageRepository(RedisConnector redisConnector,
                              CassandraConnector cassandraConnector,
                              UserRepository userRepository,
                              boolean isIMEncryptionEnabled,
                              String encryptionKey) {
        this.redisConnector = redisConnector;
        this.scyllaDBConnector = cassandraConnector;
        this.userRepository = userRepository;
        this.isIMEncryptionEnabled = isIMEncryptionEnabled;
        this.encryptionKey = encryptionKey;
        // Holds at most 100000 entries, and each entry is dropped after an hour without reads or
        // writes. Caffeine also evicts by size, independently of that timer.
        this.messageCache = Caffeine.newBuilder()
                .maximumSize(100000)
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build();
    }

    /**
     * Writes one message's JSON to both cache layers under a key chosen by terNumber. The Redis
     * write is asynchronous, so a failure there is not seen here. Callers that change a message
     * call this twice, once with null and once with the recipient, so both key forms stay current.
     */
    public void cacheMessageInfoDTO(String msgId, String terNumber, MessageInfoDTO messageInfo) throws Exception {
        String redisKey = null;
        // Key example: msgId m1 with terNumber bob gives m1;bob:msgId:ter, while a null or empty
        // terNumber gives m1:msgId. getMessageInfoDTO builds the same strings, so the two methods
        // must change together.
        if (terNumber != null && !terNumber.isEmpty()) {
            redisKey = msgId + SEMI_COLON + terNumber + ":msgId:ter";
        } else {
            redisKey = msgId + ":msgId";
        }
        // If toJSON throws, the call fails before either layer is written.
        messageCache.put(redisKey, messageInfo.toJSON());
        redisConnector.setWithExpirationTimeAsync(redisKey, messageInfo.toJSON(), 3600_000L);// 1-hour TTL
    }

    /**
     * Returns the message for msgId, as seen by recipient terNumber when one is given, or null
     * when no row exists. The logged time covers only the cache lookups, not the database read.
     */
    public MessageInfoDTO getMessageInfoDTO(String msgId, String terNumber) throws Exception {
        long startTime = System.nanoTime();
        String redisKey = null;
        if (terNumber != null && !terNumber.isEmpty()) {
            redisKey = msgId + SEMI_COLON + terNumber + ":msgId:ter";
        } else {
            redisKey = msgId + ":msgId";
        }
        String msgInfoString = messageCache.getIfPresent(redisKey);
        if (msgInfoString == null) {
            // Not found message info in CaffeineCache so try to find in Redis
            msgInfoString = redisConnector.get(redisKey);
            if (msgInfoString != null) {
                // A Redis hit is copied into Caffeine so that repeat reads stay in process; a
                // Redis miss leaves Caffeine untouched.
                messageCache.put(redisKey, msgInfoString);
            }
        }
        // A null or empty cached string counts as a miss, and control falls through to the
        // database.
        if (!TextUtils.isEmpty(msgInfoString)) {
            logger.info("Found ter:{} message info with key: {} in cache time = {}", terNumber, msgId,
                    (System.nanoTime() - startTime) * 1.0 / 1_000_000);
            // A value that fails to parse is logged and treated as a miss. Control drops to the
            // database read below, and the fresh row then overwrites the bad entry in both layers.
            try {
                return MessageInfoDTO.fromJSON(msgInfoString);
            } catch (Exception e) {
                logger.error("Error while parsing message info DTO from cache. msgId:{}, ter:{}", msgId, terNumber, e);
            }
        }
        // Passing true makes terNumber a recipient username, so the query is narrowed to that
        // recipient's account ID.
        MessageInfoDTO infoDTO = getMessageFromDB(msgId, terNumber, true);
        // A message that is not found in the database is not cached, so each later read for it
        // reaches the database again.
        if (infoDTO != null) {
            messageCache.put(redisKey, infoDTO.toJSON());
            // Update the message info DTO in Redis cache
            redisConnector.setWithExpirationTimeAsync(redisKey, infoDTO.toJSON(), 3600_000L);// 1-hour TTL
        }
        return infoDTO;
    }

    /**
     * Reads one imMessageHistory row by message ID and maps it to a DTO, or returns null when no
     * row matches. When terNoIsTerNumber is true and terNo is non-empty, terNo is a recipient
     * username: it narrows the query and becomes toUser directly. Otherwise terNo is ignored and
     * toUser is looked up from the row's account ID.
     */
    public MessageInfoDTO getMessageFromDB(String messageID, String terNo, boolean terNoIsTerNumber) {
        MessageInfoDTO messageInfoDTO = null;
        try {
            long start = System.currentTimeMillis();
            // Values are inlined with QueryBuilder.literal rather than bound, so each distinct
            // message ID produces distinct query text.
            Select query = QueryBuilder.selectFrom(scyllaDBConnector.getDatabase(), "imMessageHistory")
                    .column("imhOrgAccountID")
                    .column("imhTerAccountID")
                    .column("imhGroupID")
                    .column("imhSessionID")
                    .column("imhMessageID")
                    .column("imhSrcTimestamp")
                    .column("imhReceivedTimestamp")
                    .column("imhFutureTimestamp")
                    .column("imhDeliveryTime")
                    .column("imhSeenTime")
                    .column("imhMessage")
                    .column("imhBurnAfter")
                    .column("imhEditCount")
                    .column("imhStatus")
                    .whereColumn("imhMessageID").isEqualTo(QueryBuilder.literal(messageID));
            // if terNo is the ter number, its account ID is appended to the where clause to avoid a full table scan.
            if (terNo != null && !terNo.isEmpty() && terNoIsTerNumber == true) {
                // The recipient username must resolve to the account ID stored in imhTerAccountID,
                // or no row will match.
                String terAccID = userRepository.getAccountIDByUsername(terNo);
                query = query.whereColumn("imhTerAccountID").isEqualTo(QueryBuilder.literal(terAccID));
            }
            SimpleStatement statement = query.build();
            logger.info("Get message from DB. Query: {}", statement.getQuery());
            CqlSession cassandraConnection = scyllaDBConnector.getConnection();
            ResultSet rs = cassandraConnection.execute(statement);
            // Only the first row is used. Without the recipient filter, a message stored once per
            // recipient returns whichever of its rows the database yields first.
            Row row = rs.one();
            if (row != null) {
                messageInfoDTO = new MessageInfoDTO();
                messageInfoDTO.setMessageID(row.getString("imhMessageID"));
                messageInfoDTO.setGroupID(row.getString("imhGroupID"));
                messageInfoDTO.setFromUser(userRepository.getUsernameByAccountID(row.getString("imhOrgAccountID")));
                if (terNo != null && !terNo.isEmpty() && terNoIsTerNumber == true) {
                    messageInfoDTO.setToUser(terNo);
                } else {
                    messageInfoDTO.setToUser(userRepository.getUsernameByAccountID(row.getString("imhTerAccountID")));
                }
                messageInfoDTO.setSessionID(row.getString("imhSessionID"));
                // The driver's primitive getters return 0 for a null column, so an unset timestamp
                // or count comes back as 0 instead of failing.
                messageInfoDTO.setSrcTimeStamp(row.getLong("imhSrcTimestamp"));
                messageInfoDTO.setMessageReceivedTime(row.getLong("imhReceivedTimestamp"));
                messageInfoDTO.setMessageFutureTimeStamp(row.getLong("imhFutureTimestamp"));
                messageInfoDTO.setMessageDeliveryTime(row.getLong("imhDeliveryTime"));
                messageInfoDTO.setMessageSeenTime(row.getLong("imhSeenTime"));
                // Stored text is ciphertext when encryption is on, so reading it back needs the
                // same flag and key that encrypted it.
                if (isIMEncryptionEnabled == true) {
                    messageInfoDTO.setMessageContent(NormalIMEncryptionUtil.decrypt(row.getString("imhMessage"), encryptionKey));
                } else {
                    messageInfoDTO.setMessageContent(row.getString("imhMessage"));
                }
                messageInfoDTO.setBurnAfterReadInSec(row.getInt("imhBurnAfter"));
                messageInfoDTO.setMessageEditCount(row.getInt("imhEditCount"));
                messageInfoDTO.setMessageStatus(row.getInt("imhStatus"));
            }
            logger.debug("time required: {} for fetching messageHistory from DB by messageID:{} ter:{}", (System.currentTimeMillis() - start), messageID, terNo);
        } catch (Exception ex) {
            logger.error("error while scylla action", ex);
            // The error is logged here and rethrown unchanged, so callers such as
            // getMessageInfoDTO see the original exception.
            throw ex;
        }
        return messageInfoDTO;
    }

    /** Fetches a list of messages from ScyllaDB using a set of message IDs.
     * This method uses a prepared statement and binds the message IDs as a list to the IN clause.
     * @param messageIDSet A set of message IDs to retrieve messages from.
     * @return A list of MessageInfoDTO objects containing the message content and
     * other attributes; empty if no matching messages are found.
     */

    public List<MessageInfoDTO> getMessageFromDB(Set<String> messageIDSet) {
        // Unlike the single-row lookup, this returns one DTO per stored row, so a message kept
        // once per recipient appears once for each recipient. toUser here comes from the row's
        // account ID in every case.
        List<MessageInfoDTO> messageInfoDTOList = new ArrayList<>(); // instantiate the list
        try {
            // Get the current time for logging purposes
            long startTime = System.currentTimeMillis();

            // Construct a query to select specific columns from the imMessageHistory table
            StringBuilder queryBuilder = new StringBuilder("SELECT ")
                    .append("imhOrgAccountID, imhTerAccountID, imhGroupID, imhSessionID, imhMessageID, imhSrcTimestamp, ")
                    .append("imhReceivedTimestamp, imhFutureTimestamp, imhDeliveryTime, imhSeenTime, imhMessage, ")
                    .append("imhBurnAfter, imhEditCount, imhStatus FROM imMessageHistory ")
                    .append("WHERE imhMessageID IN ? ");

            // Get a Cassandra connection and prepare the query
            CqlSession cassandraConnection = scyllaDBConnector.getConnection();
            // The statement is prepared on every call. The bind marker takes the whole ID list as
            // one value, so the query text stays the same whatever the size of the set.
            PreparedStatement preparedStatement = cassandraConnection.prepare(queryBuilder.toString());

            // Create a builder to bind values to the prepared statement
            BoundStatementBuilder boundStatementBuilder = preparedStatement.boundStatementBuilder();

            // Bind the messageIDSet to the prepared statement
            boundStatementBuilder.setList(0, new ArrayList<>(messageIDSet), String.class);

            // Set the page size for the bound statement
            BoundStatement boundStatement = boundStatementBuilder.setPageSize(PAGE_SIZE).build();

            // Log the query and positional values
            logger.info("Get message from DB. Query: {} with positional values:{}", boundStatement.getPreparedStatement().getQuery(), messageIDSet);

            // Execute the query and get the result set
            ResultSet rs = cassandraConnection.execute(boundStatement);

            // Log the time required for the query execution
            logger.info("Query executed. Time required: {} ms for fetching message info", (System.currentTimeMillis() - startTime));
            // Iterating the ResultSet fetches later pages synchronously as the loop reaches them,
            // so the list holds every matching row, not only the first 100. The elapsed time
            // logged above covers only the first page.
            for (Row row : rs) {
                MessageInfoDTO messageInfoDTO = new MessageInfoDTO();
                messageInfoDTO.setMessageID(row.getString("imhMessageID"));
                // Two UserRepository lookups per row turn both account IDs back into usernames.
                messageInfoDTO.setFromUser(userRepository.getUsernameByAccountID(row.getString("imhOrgAccountID")));
                messageInfoDTO.setToUser(userRepository.getUsernameByAccountID(row.getString("imhTerAccountID")));
                messageInfoDTO.setGroupID(row.getString("imhGroupID"));
                messageInfoDTO.setSessionID(row.getString("imhSessionID"));
                messageInfoDTO.setSrcTimeStamp(row.getLong("imhSrcTimestamp"));
                messageInfoDTO.setMessageReceivedTime(row.getLong("imhReceivedTimestamp"));
                messageInfoDTO.setMessageFutureTimeStamp(row.getLong("imhFutureTimestamp"));
                messageInfoDTO.setMessageDeliveryTime(row.getLong("imhDeliveryTime"));
                messageInfoDTO.setMessageSeenTime(row.getLong("imhSeenTime"));
                if (isIMEncryptionEnabled == true) {
                    messageInfoDTO.setMessageContent(NormalIMEncryptionUtil.decrypt(row.getString("imhMessage"), encryptionKey));
                } else {
                    messageInfoDTO.setMessageContent(row.getString("imhMessage"));
                }
                messageInfoDTO.setBurnAfterReadInSec(row.getInt("imhBurnAfter"));
                messageInfoDTO.setMessageEditCount(row.getInt("imhEditCount"));
                messageInfoDTO.setMessageStatus(row.getInt("imhStatus"));
                messageInfoDTOList.add(messageInfoDTO);

            }
        } catch (Exception ex) {
            logger.error("Error while querying ScyllaDB", ex);
            throw ex;
        }
        return messageInfoDTOList;
    }


    /**
     * Validates the DTO, assigns its session ID, writes both cache keys, then queues the database
     * inserts on the connector's executor and returns. Exceptions thrown by validation or caching
     * reach the caller; exceptions raised inside the queued task do not.
     */
    public void saveIMMessageInfoDTO(MessageInfoDTO messageInfo) throws Exception {
        long startTime = System.nanoTime();
        try {
            logger.info("Saving MessageInfoDTO: {}", messageInfo);
            // Rejects a missing message ID, sender or recipient, a null group ID, and a source
            // timestamp of zero or less. An empty group ID passes, and elsewhere in this class
            // that empty value is what marks a one-to-one message.
            if (TextUtils.isEmpty(messageInfo.getMessageID()) || TextUtils.isEmpty(messageInfo.getFromUser()) || TextUtils.isEmpty(messageInfo.getToUser()) || messageInfo.getGroupID() == null || messageInfo.getSrcTimeStamp() <= 0) {
                throw new Exception("Invalid message info comes to save. Please check messageID: " + messageInfo.getMessageID() + ", fromUser: " + messageInfo.getFromUser() + ", toUser: " + messageInfo.getToUser() + ", GroupID: " + messageInfo.getGroupID() + ", timestamp: " + messageInfo.getSrcTimeStamp());
            }
            if (messageInfo.getFromUser().equals(messageInfo.getToUser())) {
                // from user and to user can't be the same.
                throw new Exception("Failed to save message in ScyllaDB. From user and To user are the same. MessageID: " + messageInfo.getMessageID());
            }
            // Example: message m1 from alice to bob at source timestamp 1700 gets session ID
            // m1;alice;;1700;bob. The empty third field keeps the layout
            // deserializeMessageSessionID expects, with the timestamp at index 3 and the recipient
            // at index 4.
            messageInfo.setSessionID(messageInfo.getMessageID() + SEMI_COLON + messageInfo.getFromUser() + SEMI_COLON + SEMI_COLON + messageInfo.getSrcTimeStamp() + SEMI_COLON + messageInfo.getToUser()); //update sessionID
            // The caches are filled before any database work, so a read right after this call is
            // served from cache even if the row does not exist yet.
            cacheMessageInfoDTO(messageInfo.getMessageID(), null, messageInfo);
            cacheMessageInfoDTO(messageInfo.getMessageID(), messageInfo.getToUser(), messageInfo);
            // The lambda holds the DTO itself, so any change the caller makes to it after this
            // method returns can reach the values written.
            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                // The username-to-account lookups run on the executor thread, after the caller has
                // returned.
                String orgAccountID = userRepository.getAccountIDByUsername(messageInfo.getFromUser());
                String terAccountID = userRepository.getAccountIDByUsername(messageInfo.toUser);
                CqlSession cassandraConnection = scyllaDBConnector.getConnection();
                // The write timestamp is built in microseconds: wall-clock milliseconds times
                // 1000, plus the sub-millisecond microseconds of nanoTime. Example: time 1000 and
                // nanoTime 5123456 give 1000000 + 5123 - 5000 = 1000123. When nanoTime is 1000000
                // or less, the subtraction is skipped and nanoTime/1000 is added whole.
                long time = System.currentTimeMillis();
                long nanoTime = System.nanoTime();
                // The composite sender;status and recipient;status values let
                // getMessageInfoDTOByUserPinAndStatus find rows by account and status with one
                // equality match, so each status change rewrites both. Example: account A1 with
                // status 2 stores A1;2.
                String imhOrgWithStatus = orgAccountID + SEMI_COLON + messageInfo.getMessageStatus();
                String imhTerWithStatus = terAccountID + SEMI_COLON + messageInfo.getMessageStatus();
                Insert query = QueryBuilder.insertInto(scyllaDBConnector.getDatabase(), "imMessageHistory")
                        .value("imhMessageID", QueryBuilder.literal(messageInfo.getMessageID()))
                        .value("imhTerAccountID", QueryBuilder.literal(terAccountID))
                        .value("imhSrcTimestamp", QueryBuilder.literal(messageInfo.getSrcTimeStamp()))
                        .value("imhOrgAccountID", QueryBuilder.literal(orgAccountID))
                        .value("imhGroupID", QueryBuilder.literal(messageInfo.getGroupID()))
                        .value("imhSessionID", QueryBuilder.literal(messageInfo.getSessionID()))
                        .value("imhReceivedTimestamp", QueryBuilder.literal(messageInfo.getMessageReceivedTime()))
                        .value("imhFutureTimestamp", QueryBuilder.literal(messageInfo.getMessageFutureTimeStamp()))
                        .value("imhLastModificationTime", QueryBuilder.literal(System.currentTimeMillis()))
                        .value("imhMessage", (isIMEncryptionEnabled == true) ? QueryBuilder.literal(NormalIMEncryptionUtil.encrypt(messageInfo.getMessageContent(), encryptionKey)) : QueryBuilder.literal(messageInfo.getMessageContent()))
                        .value("imhBurnAfter", QueryBuilder.literal(messageInfo.getBurnAfterReadInSec()))
                        .value("imhEditCount", QueryBuilder.literal(messageInfo.getMessageEditCount()))
                        .value("imhStatus", QueryBuilder.literal(messageInfo.getMessageStatus()))
                        .value("imhDeliveryTime", QueryBuilder.literal(messageInfo.getMessageDeliveryTime()))
                        .value("imhSeenTime", QueryBuilder.literal(messageInfo.getMessageSeenTime()))
                        .value("imhOrgWithStatus", QueryBuilder.literal(imhOrgWithStatus))
                        .value("imhTerWithStatus", QueryBuilder.literal(imhTerWithStatus))
                        .usingTimestamp(time * 1000L + nanoTime / 1000L - ((nanoTime > 1000000) ? (nanoTime / 1000000L * 1000) : 0));
                // Sets a ten-minute timeout for this single insert request.
                SimpleStatement statement = query.build().setTimeout(Duration.ofMinutes(10));
                logger.info("Store into ScyllaDB: {} with positionalValues: {}", statement.getQuery(), statement.getPositionalValues());
                // The main insert is sent asynchronously and its result is not checked. The three
                // side-table inserts below run synchronously on this same thread.
                cassandraConnection.executeAsync(statement);
                // Only messages with a non-empty group ID update the group's last modification
                // time.
                if (!TextUtils.isEmpty(messageInfo.getGroupID())) {
                    Update updateQuery = QueryBuilder.update(scyllaDBConnector.getDatabase(), "vbGroupDetails")
                            .setColumn("gdLastModificationTime", QueryBuilder.literal(System.currentTimeMillis()))
                            .whereColumn("gdGroupId").isEqualTo(QueryBuilder.literal(messageInfo.getGroupID()));
                    statement = updateQuery.build();
                    cassandraConnection.executeAsync(statement);
                }

                // The same five values go to three side tables. clearAllChatThread reads the first
                // two back, and because unquoted CQL names are case-insensitive,
                // vbimorgmessagehistory there is the same table as vbImOrgMessageHistory.
                String insertQuery = "INSERT INTO vbimorgmessagehistory (imohgroupid,imohOrgAccountID,imohsrctimestamp,imohmessageid,imohTerAccountID) VALUES(?,?,?,?,?)";
                statement = SimpleStatement.builder(insertQuery)
                        .addPositionalValues(messageInfo.getGroupID(), orgAccountID, messageInfo.getSrcTimeStamp(), messageInfo.getMessageID(), terAccountID)
                        .build();
                // Each synchronous execute blocks the executor thread, and a failure here stops
                // the remaining inserts of this task.
                cassandraConnection.execute(statement);

                insertQuery = "INSERT INTO vbimtermessagehistory (imthgroupid,imthOrgAccountID,imthsrctimestamp,imthmessageid,imthTerAccountID) VALUES(?,?,?,?,?)";
                statement = SimpleStatement.builder(insertQuery)
                        .addPositionalValues(messageInfo.getGroupID(), orgAccountID, messageInfo.getSrcTimeStamp(), messageInfo.getMessageID(), terAccountID)
                        .build();
                cassandraConnection.execute(statement);

                insertQuery = "INSERT INTO vbimorgtermessagehistory (imothgroupid,imothOrgAccountID,imothsrctimestamp,imothmessageid,imothTerAccountID) VALUES(?,?,?,?,?)";
                statement = SimpleStatement.builder(insertQuery)
                        .addPositionalValues(messageInfo.getGroupID(), orgAccountID, messageInfo.getSrcTimeStamp(), messageInfo.getMessageID(), terAccountID)
                        .build();

                cassandraConnection.execute(statement);

                // startTime was taken on the caller's thread, so this figure includes the time the
                // task waited in the executor queue.
                logger.info("createMessage Time to process and insert message in DB: {}", (System.nanoTime() - startTime) * 1.0 / 1_000_000);
            });

        } catch (Exception err) {
            // Only failures raised before the task is queued are logged and rethrown here.
            logger.error("Error in storing message info DTO", err);
            throw err;
        }
    }

    public void updateMessageStatus(List<String> sessionIDs, int newStatus) throws Exception {
        // The whole update runs on the connector's executor and errors are only logged. The caller
        // returns before any row or cache entry changes and never learns of a failure. Status 1
        // and 4 record the time of this call as the delivery or seen time.
        long statusTime = System.currentTimeMillis();
        scyllaDBConnector.threadPoolExecutor.execute(() -> {
            try {
                // An UNLOGGED batch sends all the status updates in one request without the batch
                // log, so they are not applied as a single atomic unit.
                BatchStatementBuilder batchBuilder = BatchStatement.builder(BatchType.UNLOGGED);
                for (String sessionId : sessionIDs) {
                    // Each session ID is parsed into its message ID, sender and recipient.
                    HashMap<String, Object> deserializedSessionID = deserializeMessageSessionID(sessionId);
                    String messageID = deserializedSessionID.get("messageID").toString();
                    String orgAccountID = userRepository.getAccountIDByUsername(deserializedSessionID.get("fromUser").toString());
                    String terAccountID = userRepository.getAccountIDByUsername(deserializedSessionID.get("toUser").toString());
                    // The lookup and the refreshed entries use the toUser username, and both entries
                    // are refreshed, as updateMessageStatus(MessageInfoDTO) does.
                    MessageInfoDTO messageInfoDTO = getMessageInfoDTO(messageID, deserializedSessionID.get("toUser").toString());
                    // If the lookup returns null, this line throws and the catch below logs it. No
                    // update in the list is sent, because the batch is only executed after the
                    // whole loop completes.
                    messageInfoDTO.setMessageStatus(newStatus);
                    if (newStatus == 1) {
                        messageInfoDTO.setMessageDeliveryTime(statusTime);
                    } else if (newStatus == 4) {
                        messageInfoDTO.setMessageSeenTime(statusTime);
                    }
                    cacheMessageInfoDTO(messageID, null, messageInfoDTO);
                    cacheMessageInfoDTO(messageID, deserializedSessionID.get("toUser").toString(), messageInfoDTO);
                    // The SET list gains one column for status 1 or 4. The positional values below
                    // must follow the same order: status, sender;status, recipient;status, the
                    // optional time, then the five key columns.
                    String query = "UPDATE imMessageHistory SET imhStatus = ?, imhOrgWithStatus=?, imhTerWithStatus=?";
                    if (newStatus == 1) {
                        query += ", imhDeliveryTime=? ";
                    } else if (newStatus == 4) {
                        query += ", imhSeenTime=? ";
                    }
                    // These five WHERE columns are the same ones every other update in this class
                    // uses to address one imMessageHistory row.
                    query += " WHERE imhMessageID = ? and imhTerAccountID=? and imhSrcTimestamp=? and imhOrgAccountID=? and imhGroupId=? ";
                    SimpleStatementBuilder statementBuilder = SimpleStatement.builder(query);
                    statementBuilder.addPositionalValue(newStatus)
                            .addPositionalValue(orgAccountID + SEMI_COLON + newStatus)
                            .addPositionalValue(terAccountID + SEMI_COLON + newStatus);
                    if (newStatus == 1) {
                        statementBuilder.addPositionalValue(messageInfoDTO.getMessageDeliveryTime());
                    } else if (newStatus == 4) {
                        statementBuilder.addPositionalValue(messageInfoDTO.getMessageSeenTime());
                    }
                    // The source timestamp and group ID come from the fetched DTO, not from the
                    // session ID.
                    statementBuilder.addPositionalValue(messageInfoDTO.getMessageID())
                            .addPositionalValue(terAccountID)
                            .addPositionalValue(messageInfoDTO.getSrcTimeStamp())
                            .addPositionalValue(orgAccountID)
                            .addPositionalValue(messageInfoDTO.getGroupID());

                    batchBuilder.addStatement(statementBuilder.build());
                }
                CqlSession cassandraConnection = scyllaDBConnector.getConnection();
                // The timeout grows with the batch at ten minutes per session ID, so three IDs
                // allow thirty minutes.
                BatchStatement batchStatement = batchBuilder.build().setTimeout(Duration.ofMinutes(sessionIDs.size() * 10L));
                // The batch is sent asynchronously and not awaited, so the success line below is
                // logged before the database replies, and a failed batch is not logged here.
                cassandraConnection.executeAsync(batchStatement);
                logger.info("Message status updated successfully. Where number of SessionIDs: {} and newStatus = {}", sessionIDs.size(), newStatus);
            } catch (Exception err) {
                logger.error("Error in updating message status when list of sessionIds are used.", err);
            }
        });
    }

    /**
     * Splits a session ID built by saveIMMessageInfoDTO back into named parts. All values stay
     * strings, including the timestamp.
     */
    private HashMap<String, Object> deserializeMessageSessionID(String sessionID) throws Exception {
        // Example: m1;alice;;1700;bob splits into m1, alice, empty, 1700 and bob. String.split
        // drops trailing empty strings, so an empty recipient leaves four parts and triggers the
        // exception below; parts after index 4 are ignored.
        String partsOfSessionID[] = sessionID.split(SEMI_COLON);
        HashMap<String, Object> deserializedKeyAndValue = new HashMap<>();
        if (partsOfSessionID.length < 5) {
            throw new InvalidSerializedValueException("serializedSessionID value is of wrong format. Format should be 'messageID;Org;;SrcTimestamp;ter'");
        }
        // from the messageSessionID we have to extract
        // the messageID, the original (from) user, the source timestamp
        // and the destination (to) user
        deserializedKeyAndValue.put("messageID", partsOfSessionID[0]);
        deserializedKeyAndValue.put("fromUser", partsOfSessionID[1]);
        deserializedKeyAndValue.put("srcTimestamp", partsOfSessionID[3]);
        deserializedKeyAndValue.put("toUser", partsOfSessionID[4]);
        return deserializedKeyAndValue;
    }


    /**
     * Writes infoDTO's status into the cached copy and queues the row update. The synchronous part
     * can throw to the caller; failures in the queued update are only logged.
     */
    public void updateMessageStatus(MessageInfoDTO infoDTO) throws Exception {
        // getFromUser must be non-null. A sender equal to the recipient is rejected before any
        // cache entry changes.
        if (infoDTO.getFromUser().equals(infoDTO.getToUser())) {
            throw new Exception("Failed to update message status in ScyllaDB. From user and To user are the same. MessageID: " + infoDTO.getMessageID());
        }

        String messageID = infoDTO.getMessageID();
        String orgAccountID = userRepository.getAccountIDByUsername(infoDTO.getFromUser());
        String terAccountID = userRepository.getAccountIDByUsername(infoDTO.getToUser());
        int newStatus = infoDTO.getMessageStatus();
        // The current message is loaded through the cache chain using the recipient username; a
        // null result makes the next line throw.
        MessageInfoDTO messageInfoDTO = getMessageInfoDTO(messageID, infoDTO.getToUser());
        // Only the status is copied into the cached copy. The delivery or seen time written to the
        // row below comes from infoDTO itself.
        messageInfoDTO.setMessageStatus(newStatus);
        cacheMessageInfoDTO(messageID, null, messageInfoDTO);
        cacheMessageInfoDTO(messageID, infoDTO.getToUser(), messageInfoDTO);
        // The task reads infoDTO when it runs, so changes the caller makes to it before then reach
        // the written values.
        scyllaDBConnector.threadPoolExecutor.execute(() -> {
            try {
                String query = "UPDATE imMessageHistory SET imhStatus = ?, imhOrgWithStatus=?, imhTerWithStatus=?";
                // Status 1 adds the delivery time and status 4 the seen time; any other status
                // updates only the three status columns.
                if (newStatus == 1) {
                    query += ", imhDeliveryTime=? ";
                } else if (newStatus == 4) {
                    query += ", imhSeenTime=? ";
                }
                query += " WHERE imhMessageID = ? and imhTerAccountID=? and imhSrcTimestamp=? and imhOrgAccountID=? and imhGroupId=?";
                SimpleStatementBuilder statementBuilder = SimpleStatement.builder(query);
                statementBuilder.addPositionalValue(newStatus)
                        .addPositionalValue(orgAccountID + SEMI_COLON + newStatus)
                        .addPositionalValue(terAccountID + SEMI_COLON + newStatus);
                if (newStatus == 1) {
                    statementBuilder.addPositionalValue(infoDTO.getMessageDeliveryTime());
                } else if (newStatus == 4) {
                    statementBuilder.addPositionalValue(infoDTO.getMessageSeenTime());
                }
                statementBuilder.addPositionalValue(infoDTO.getMessageID())
                        .addPositionalValue(terAccountID)
                        .addPositionalValue(infoDTO.getSrcTimeStamp())
                        .addPositionalValue(orgAccountID)
                        .addPositionalValue(infoDTO.getGroupID());
                SimpleStatement statement = statementBuilder.build();
                logger.info("Query: {}", statement.getQuery());
                // Sent asynchronously; the success log that follows does not mean the row has
                // changed.
                scyllaDBConnector.getConnection().executeAsync(statement);
                logger.info("Message status updated successfully. Where new status: {} and MessageID: {}", newStatus, messageID);
            } catch (Exception ex) {
                logger.error("Error updating status of MessageInfoDTO into scylla DB", ex);
            }
        });
    }

    /**
     * Rewrites the message's future timestamp, text, edit count and, for an edited message,
     * status, after first refreshing both cache keys with infoDTO as given. Unlike the status
     * updates, the prepare and the account lookups run on the caller's thread; only the final
     * execute is asynchronous.
     */
    public void updateMessageInfoDTO(MessageInfoDTO infoDTO) throws Exception {
        if (infoDTO.getFromUser().equals(infoDTO.getToUser())) {
            // from user and to user can't be the same.
            throw new Exception("Failed to update message Info in ScyllaDB due to From user and To user are the same. MessageID: " + infoDTO.getMessageID());
        }
        cacheMessageInfoDTO(infoDTO.getMessageID(), null, infoDTO);
        cacheMessageInfoDTO(infoDTO.getMessageID(), infoDTO.getToUser(), infoDTO);
        CqlSession session = null;
        StringBuilder sql = new StringBuilder("UPDATE imMessageHistory SET imhFutureTimeStamp=?, imhMessage=?, imhEditCount=?");
        // The status placeholder exists only when the edit count is positive, so the statement has
        // eight or nine markers. Example: edit count 0 binds indices 0 to 7 with the message ID at
        // 3; edit count 2 binds 0 to 8 with the message ID at 4.
        if (infoDTO.getMessageEditCount() > 0) {
            sql.append(", imhStatus=?");
        }
        sql.append(" WHERE imhMessageId=? and imhTerAccountId=? and imhSrcTimestamp=? and imhOrgAccountId=? and imhGroupId=?");
        session = scyllaDBConnector.getConnection();
        // Prepared on every call, because the text depends on the edit count.
        PreparedStatement ps = session.prepare(sql.toString());
        BoundStatement boundStatement = ps.bind();
        int i = 0;
        long futureTimeStamp = infoDTO.getMessageFutureTimeStamp();
        // A zero future timestamp is replaced with the source timestamp before binding.
        if (futureTimeStamp == 0) {
            futureTimeStamp = infoDTO.getSrcTimeStamp();
        }
        boundStatement = boundStatement.setLong(i++, futureTimeStamp);
        // The caches above hold the plaintext DTO; only the stored column is encrypted.
        boundStatement = boundStatement.setString(i++, (isIMEncryptionEnabled == true) ? NormalIMEncryptionUtil.encrypt(infoDTO.getMessageContent(), encryptionKey) : infoDTO.getMessageContent());
        boundStatement = boundStatement.setInt(i++, (int) infoDTO.getMessageEditCount());
        if (infoDTO.getMessageEditCount() > 0) {
            boundStatement = boundStatement.setInt(i++, infoDTO.getMessageStatus());
        }
        boundStatement = boundStatement.setString(i++, infoDTO.getMessageID());
        boundStatement = boundStatement.setString(i++, userRepository.getAccountIDByUsername(infoDTO.getToUser()));
        boundStatement = boundStatement.setLong(i++, infoDTO.getSrcTimeStamp());
        boundStatement = boundStatement.setString(i++, userRepository.getAccountIDByUsername(infoDTO.getFromUser()));
        boundStatement = boundStatement.setString(i, infoDTO.getGroupID());
        logger.info("CQL: {}", ps.getQuery());
        // Not awaited, so exceptions from the write itself are not seen here.
        session.executeAsync(boundStatement);
        logger.debug("**** Message Updated. Set futureTimestamp: {}, messageContent:{}, editCount: {}, Status: {} where messageID:{}, srcTimestamp: {} ****",
                infoDTO.getMessageFutureTimeStamp(), infoDTO.getMessageContent(),
                infoDTO.getMessageEditCount(), infoDTO.getMessageStatus(),
                infoDTO.getMessageID(), infoDTO.getSrcTimeStamp());
    }

    /**
     * Copies the caller's edit count onto each affected row, refreshes the caches and queues the
     * row updates. It returns true once the updates are queued, not once they succeed.
     */
    public boolean deleteMessage(MessageInfoDTO messageInfo) throws Exception {
        try {
            List<MessageInfoDTO> messageInfoDTOList;
            if (!TextUtils.isEmpty(messageInfo.getGroupID())) {
                // For group messages, every stored row sharing this message ID is loaded (one per
                // recipient row) and given the caller's edit count, so all copies are updated. A
                // one-to-one message uses the given DTO as its only row.
                messageInfoDTOList = getMessageFromDB(new HashSet<>(List.of(messageInfo.getMessageID())));
            } else {
                messageInfoDTOList = List.of(messageInfo);
            }
            if (messageInfoDTOList == null) {
                return false;
            }
            // This loop changes the same DTO objects the queued updates use, so the edit count
            // bound later is the caller's value.
            for (MessageInfoDTO messageInfoDTO : messageInfoDTOList) {
                messageInfoDTO.setMessageEditCount(messageInfo.getMessageEditCount());
                // For a group message, each row writes the same bare message-ID key, so afterwards
                // that key holds the last row in the list.
                cacheMessageInfoDTO(messageInfoDTO.getMessageID(), null, messageInfoDTO);
                cacheMessageInfoDTO(messageInfoDTO.getMessageID(), messageInfoDTO.getToUser(), messageInfoDTO);
            }
            // Every prepare, username lookup and write runs on the executor. An exception on any
            // row ends the loop and leaves the remaining rows unchanged.
            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                try {
                    CqlSession session = scyllaDBConnector.getConnection();
                    for (MessageInfoDTO messageInfoDTO : messageInfoDTOList) {
                        // Rows whose sender and recipient match are skipped with a warning, but
                        // their cache entries were already rewritten above.
                        if (messageInfoDTO.getFromUser().equals(messageInfoDTO.getToUser())) {
                            logger.warn("From user and To user are the same while deleting single message from one-one or group chat thread. MessageID: {}", messageInfo.getMessageID());
                            continue;
                        }
                        String sql = "UPDATE imMessageHistory SET imhEditCount = ? WHERE imhMessageID=? and imhTerAccountId=? and imhSrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                        PreparedStatement ps = session.prepare(SimpleStatement.builder(sql).build());
                        BoundStatement boundStatement = ps.bind().setTimeout(Duration.ofMinutes(10));
                        int i = 0;
                        boundStatement = boundStatement.setInt(i++, (int) messageInfoDTO.getMessageEditCount());
                        boundStatement = boundStatement.setString(i++, messageInfoDTO.getMessageID());
                        boundStatement = boundStatement.setString(i++, userRepository.getAccountIDByUsername(messageInfoDTO.getToUser()));
                        boundStatement = boundStatement.setLong(i++, messageInfoDTO.getSrcTimeStamp());
                        boundStatement = boundStatement.setString(i++, userRepository.getAccountIDByUsername(messageInfoDTO.getFromUser()));
                        boundStatement = boundStatement.setString(i, messageInfoDTO.getGroupID());
                        // getMessageOldTimestamp is only logged; the WHERE clause uses the source
                        // timestamp.
                        logger.info("**** Message Deleted. Whose MessageID:{}, old time stamp:{} ****", messageInfoDTO.getMessageID(), messageInfoDTO.getMessageOldTimestamp());
                        session.executeAsync(boundStatement);
                    }
                } catch (Exception error) {
                    logger.error("Exception at deleting messages in ScyllaDB:", error);
                }
            });
        } catch (Exception e) {
            logger.error("Exception at updating messages:", e);
            throw e;
        }
        return true;
    }

    /**
     * Marks each one-to-one message between the two users as deleted for fromUser, in two
     * synchronous passes over the sender-recipient history view, one per direction. Rows are
     * updated one by one on the caller's thread, and any failure is logged and rethrown.
     */
    public void deleteChatThread(@Nonnull String fromUser, @Nonnull String toUser) throws Exception {
        try {
            if (Objects.equals(fromUser, toUser)) {
                throw new Exception("From user and To user are the same while deleting single message from one-one or group chat thread. FromUser: " + fromUser + ", toUser: " + toUser);
            }
            String orgAccountId = userRepository.getAccountIDByUsername(fromUser);
            String terAccountId = userRepository.getAccountIDByUsername(toUser);
            // Pass one covers messages fromUser sent to toUser; the empty group ID selects
            // one-to-one rows only.
            String query = "SELECT imhgroupid,imhorgAccountID,imhterAccountID,imhsrctimestamp,imhmessageid,imheditcount from vbImOrgTerMessageHistoryView " +
                    "where imhGroupId =? and imhOrgAccountID=? and imhTerAccountID =?";
            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues("", orgAccountId, terAccountId).build().setTimeout(Duration.ofMinutes(10));
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());
            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {
                String messageID = row.getString("imhmessageid");
                long timestamp = row.getLong("imhsrctimestamp");
                int editCount = row.getInt("imheditcount");
                // An undeleted row becomes DELETE_FROM_SRC, and a row the recipient already
                // deleted becomes DELETE_FROM_EVERYONE; both branches also set status 6. Rows
                // already at DELETE_FROM_SRC or DELETE_FROM_EVERYONE match neither branch and are
                // left alone.
                if (editCount >= 0) {
                    // set editCount in original;
                    String sql = "UPDATE imMessageHistory SET imhEditCount=?, imhStatus=? WHERE imhMessageID=? and imhTerAccountid=? and imhSrcTimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql)
                            .addPositionalValues(Constant.DELETE_FROM_SRC.value, 6, messageID, terAccountId, timestamp, orgAccountId, "")
                            .build();
                    scyllaDBConnector.getConnection().execute(statement);
                } else if (editCount == Constant.DELETE_FROM_TER.value) {
                    // totally delete;
                    String sql = "UPDATE imMessageHistory SET imhEditCount=?, imhStatus=? WHERE imhMessageID=? and imhTerAccountid=? and imhSrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql)
                            .addPositionalValues(Constant.DELETE_FROM_EVERYONE.value, 6, messageID, terAccountId, timestamp, orgAccountId, "")
                            .build();
                    scyllaDBConnector.getConnection().execute(statement);
                }
            }
            // Pass two covers messages toUser sent to fromUser, so fromUser is the recipient and
            // the two account IDs swap places in the key.
            query = "SELECT imhgroupid,imhorgAccountID,imhterAccountID,imhsrctimestamp,imhmessageid, imheditcount from vbImOrgTerMessageHistoryView " +
                    "where imhGroupId =? and imhOrgAccountID=? and imhTerAccountID =?";
            // messages sent by toUser to fromUser
            statement = SimpleStatement.builder(query).addPositionalValues("", terAccountId, orgAccountId).build().setTimeout(Duration.ofMinutes(10));
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());
            resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {
                String messageID = row.getString("imhmessageid");
                long timestamp = row.getLong("imhsrctimestamp");
                int editCount = row.getInt("imheditcount");
                // Here an undeleted row becomes DELETE_FROM_TER with its status unchanged, and a
                // row its sender already deleted becomes DELETE_FROM_EVERYONE with status 6.
                // Example: alice clears her thread with bob, turning a message she sent from 0 to
                // DELETE_FROM_SRC. When bob later clears his thread with alice, pass two finds
                // that message at DELETE_FROM_SRC and sets it to DELETE_FROM_EVERYONE.
                if (editCount >= 0) {
                    // set editCount in original;
                    String sql = "UPDATE imMessageHistory SET imhEditCount=? WHERE imhMessageID=? and imhTerAccountId=? and imhSrcTimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    // The key order is reversed: imhTerAccountId takes fromUser's account and
                    // imhOrgAccountId takes toUser's.
                    statement = SimpleStatement.builder(sql)
                            .addPositionalValues(Constant.DELETE_FROM_TER.value, messageID, orgAccountId, timestamp, terAccountId, "")
                            .build();
                    scyllaDBConnector.getConnection().execute(statement);
                } else if (editCount == Constant.DELETE_FROM_SRC.value) {
                    // totally delete;
                    String sql = "UPDATE imMessageHistory SET imhEditCount=?, imhStatus=? WHERE imhMessageID=? and imhTerAccountId=? and imhSrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql)
                            .addPositionalValues(Constant.DELETE_FROM_EVERYONE.value, 6, messageID, orgAccountId, timestamp, terAccountId, "")
                            .build();
                    scyllaDBConnector.getConnection().execute(statement);
                }
            }
        } catch (Exception ee) {
            logger.error("Exception at deleting chat thread: ", ee);
            throw ee;
        }
    }

    /**
     * Applies the same deletion marks as deleteChatThread to fromUser's messages in one group,
     * first those fromUser sent and then those fromUser received. Unlike deleteChatThread,
     * failures are logged and not rethrown, so callers carry on after an error.
     */
    public void deleteGroupChatThread(String fromUser, String groupID) throws Exception {
        try {
            String orgAccountId = userRepository.getAccountIDByUsername(fromUser);
            String query = "SELECT imhGroupId,imhorgAccountID,imhterAccountID,imhsrctimestamp,imhmessageid,imheditcount from vbImOrgMessageHistoryView " +
                    "where imhGroupId =? and imhOrgAccountID=?";
            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(groupID, orgAccountId).build().setTimeout(Duration.ofMinutes(10));
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());
            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {
                String messageID = row.getString("imhmessageid");
                // A group message has one row per recipient, so the recipient comes from each row
                // rather than from an argument.
                String terAccountId = row.getString("imhTerAccountID");
                long timestamp = row.getLong("imhsrctimestamp");
                int editCount = row.getInt("imheditcount");
                // Rows whose sender and recipient accounts match are skipped, so such rows keep
                // their edit count.
                if (Objects.equals(orgAccountId, terAccountId)) {
                    logger.warn("From user and To user are the same while deleting group chat thread utterly. FromUser: {}, groupID: {}", fromUser, groupID);
                    continue;
                }
                // Same transitions as pass one of deleteChatThread, limited to this group ID.
                if (editCount >= 0) {
                    // set editCount in original;
                    String sql = "UPDATE imMessageHistory SET imhEditCount=?, imhStatus=? WHERE imhMessageID=? and imhTerAccountid=? and imhSrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql)
                            .addPositionalValues(Constant.DELETE_FROM_SRC.value, 6, messageID, terAccountId, timestamp, orgAccountId, groupID)
                            .build();
                    scyllaDBConnector.getConnection().execute(statement);
                } else if (editCount == Constant.DELETE_FROM_TER.value) {
                    // totally delete;
                    String sql = "UPDATE imMessageHistory SET imhEditCount=?, imhStatus=? WHERE imhMessageID=? and imhTerAccountid=? and imhSrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql)
                            .addPositionalValues(Constant.DELETE_FROM_EVERYONE.value, 6, messageID, terAccountId, timestamp, orgAccountId, groupID)
                            .build();
                    scyllaDBConnector.getConnection().execute(statement);
                }
            }
            // Pass two reads the rows in this group where fromUser's account is the recipient.
            query = "SELECT imhgroupid,imhorgAccountID,imhterAccountID,imhsrctimestamp,imhmessageid, imheditcount from vbimtermessagehistoryview where imhGroupId =? and imhteraccountid=?";
            statement = SimpleStatement.builder(query).addPositionalValues(groupID, orgAccountId).build().setTimeout(Duration.ofMinutes(10));
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());
            resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {
                String messageID = row.getString("imhmessageid");
                // fromUser is the receiver here, so the other party is the sender of the message
                String terAccountId = row.getString("imhorgAccountID");
                long timestamp = row.getLong("imhsrctimestamp");
                int editCount = row.getInt("imheditcount");
                if (Objects.equals(orgAccountId, terAccountId)) {
                    logger.warn("From user and To user are the same while deleting group chat thread utterly. FromUser: {}, groupID: {}", fromUser, groupID);
                    continue;
                }
                // Same transitions as pass two of deleteChatThread; as there, the keys swap, with
                // fromUser's account in imhTerAccountId.
                if (editCount >= 0) {
                    // set editCount in original;
                    String sql = "UPDATE imMessageHistory SET imhEditCount=? WHERE imhMessageID=? and imhTerAccountId=? and imhSrcTimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql)
                            .addPositionalValues(Constant.DELETE_FROM_TER.value, messageID, orgAccountId, timestamp, terAccountId, groupID)
                            .build();
                    scyllaDBConnector.getConnection().execute(statement);
                } else if (editCount == Constant.DELETE_FROM_SRC.value) {
                    // totally delete;
                    String sql = "UPDATE imMessageHistory SET imhEditCount=?, imhStatus=? WHERE imhMessageID=? and imhTerAccountId=? and imhSrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql)
                            .addPositionalValues(Constant.DELETE_FROM_EVERYONE.value, 6, messageID, orgAccountId, timestamp, terAccountId, groupID)
                            .build();
                    scyllaDBConnector.getConnection().execute(statement);
                }
            }
        } catch (Exception ee) {
            logger.error("Exception at deleting chat thread: ", ee);
        }
    }

    /**
     * Clears every chat thread of the message's sender: each one-to-one peer found in the history
     * side tables (empty group ID), then each group of the user.
     */
    public void clearAllChatThread(MessageInfoDTO infoDTO) throws Exception {
        // Everything here runs synchronously on the caller's thread, including each thread
        // deletion.
        String user = infoDTO.getFromUser();
        String accountID = userRepository.getAccountIDByUsername(user);
        CqlSession session = scyllaDBConnector.getConnection();
        // A set, so a peer found in both side tables, or in many rows, is cleared once.
        Set<String> peerAccountIDs = new HashSet<>();
        // Peers that fromUser sent one-to-one messages to, taken from the first side table
        // saveIMMessageInfoDTO fills.
        for (Row row : session.execute(SimpleStatement.newInstance(
                "SELECT imohTerAccountID FROM vbImOrgMessageHistory WHERE imohGroupID = ? AND imohOrgAccountID = ?", "", accountID))) {
            peerAccountIDs.add(row.getString("imohTerAccountID"));
        }
        // Peers that sent one-to-one messages to fromUser, taken from the second side table.
        for (Row row : session.execute(SimpleStatement.newInstance(
                "SELECT imthOrgAccountID FROM vbImTerMessageHistory WHERE imthGroupID = ? AND imthTerAccountID = ?", "", accountID))) {
            peerAccountIDs.add(row.getString("imthOrgAccountID"));
        }
        // deleteChatThread rethrows, so one failing peer stops this method before the remaining
        // peers and all the groups are processed.
        for (String peerAccountID : peerAccountIDs) {
            deleteChatThread(user, userRepository.getUsernameByAccountID(peerAccountID));
        }
        // Group deletions log their own errors, so one failing group does not stop the others.
        for (String groupID : userRepository.getGroupIDListOfUser(user)) {
            deleteGroupChatThread(user, groupID);
        }
    }

    /**
     * Lists messages sent by userPin (isOrg true) or to userPin (isOrg false) whose current status
     * is messageStatus. It matches the composite column written on save and on each status change,
     * and maps each row with usernames, decrypted text and timestamps.
     */
    public List<MessageInfoDTO> getMessageInfoDTOByUserPinAndStatus(String userPin, int messageStatus, boolean isOrg) {
        List<MessageInfoDTO> messages = new ArrayList<>();
        try {
            String userAccountID = userRepository.getAccountIDByUsername(userPin);
            String query = "SELECT imhmessageid, imhTerAccountID, imhsrctimestamp, imhOrgAccountID, imhburnafter, " +
                    "imhdeliverytime, imheditcount, imhfuturetimestamp, imhgroupid, " +
                    "imhmessage, imhreceivedtimestamp, imhlastmodificationtime, " +
                    "imhseentime, imhsessionid, imhstatus FROM imMessageHistory";
            if (isOrg) {
                query += " WHERE imhOrgWithStatus = ?";
            } else {
                query += " WHERE imhTerWithStatus = ?";
            }

            // Example: account A1, status 2 and isOrg false bind A1;2 against imhTerWithStatus.
            SimpleStatement statement = SimpleStatement.builder(query)
                    .addPositionalValue(userAccountID + SEMI_COLON + messageStatus)
                    .setTimeout(Duration.ofMinutes(10))
                    .setPageSize(PAGE_SIZE)
                    .build();
            CqlSession cassandraConnection = scyllaDBConnector.getConnection();
            ResultSet rs = cassandraConnection.execute(statement);
            // The loop pulls every page of PAGE_SIZE rows, so the list can hold more than 100
            // messages.
            for (Row row : rs) {
                MessageInfoDTO messageInfoDTO = new MessageInfoDTO();
                messageInfoDTO.setMessageID(row.getString("imhmessageid"));
                messageInfoDTO.setGroupID(row.getString("imhgroupid"));
                messageInfoDTO.setMessageStatus(row.getInt("imhStatus"));
                messageInfoDTO.setFromUser(userRepository.getUsernameByAccountID(row.getString("imhOrgAccountID")));
                messageInfoDTO.setToUser(userRepository.getUsernameByAccountID(row.getString("imhTerAccountID")));
                messageInfoDTO.setSessionID(row.getString("imhsessionid"));
                if (isIMEncryptionEnabled == true) {
                    messageInfoDTO.setMessageContent(NormalIMEncryptionUtil.decrypt(row.getString("imhMessage"), encryptionKey));
                } else {
                    messageInfoDTO.setMessageContent(row.getString("imhMessage"));
                }
                messageInfoDTO.setMessageEditCount(row.getInt("imheditcount"));
                messageInfoDTO.setBurnAfterReadInSec(row.getInt("imhburnafter"));
                messageInfoDTO.setSrcTimeStamp(row.getLong("imhSrcTimestamp"));
                messageInfoDTO.setMessageReceivedTime(row.getLong("imhReceivedTimestamp"));
                messageInfoDTO.setMessageFutureTimeStamp(row.getLong("imhFutureTimestamp"));
                messageInfoDTO.setMessageDeliveryTime(row.getLong("imhDeliveryTime"));
                messageInfoDTO.setMessageSeenTime(row.getLong("imhSeenTime"));
                messages.add(messageInfoDTO);
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            // Errors are logged with their message and rethrown to the caller.
            throw err;
        }
        return messages;
    }

    /**
     * Returns messages with status -1 whose future timestamp is earlier than the given one. The
     * rows are mapped as stored, without going through UserRepository.
     */
    public List<MessageInfoDTO> getPendingFutureMessages(long timestamp) throws Exception {
        List<MessageInfoDTO> pendingMessages = new ArrayList<>();
        try {
            // Query to select pending future messages from the imMessageHistory table
            String query = "SELECT imhMessageID, imhTerAccountID, imhSrcTimestamp, imhOrgAccountID, imhGroupID, imhSessionID, imhStatus, imhMessage, imhFutureTimestamp, imhDeliveryTime, imhSeenTime, imhBurnAfter "
                    + "FROM imMessageHistory "
                    + "WHERE imhStatus = -1 AND imhFutureTimestamp < ? ALLOW FILTERING;";
            logger.info("CQL for future messages: {}", query);
            // Execute the query
            CqlSession cqlSession = scyllaDBConnector.getConnection();
            // ALLOW FILTERING lets the database scan rows to apply both conditions. Results are
            // paged at PAGE_SIZE, and the loop reads all pages.
            ResultSet resultSet = cqlSession.execute(SimpleStatement.builder(query).addPositionalValue(timestamp).setPageSize(PAGE_SIZE).build());

            // Iterate through the result set and populate the MessageInfoDTO objects
            for (Row row : resultSet) {
                MessageInfoDTO messageInfo = new MessageInfoDTO();
                messageInfo.setMessageID(row.getString("imhMessageID"));
                // These fields carry raw account IDs: the recipient's goes into terTableKey and
                // the sender's into fromUser, and toUser is not set. The other readers in this
                // class store usernames instead.
                messageInfo.setTerTableKey(row.getString("imhTerAccountID"));
                messageInfo.setSrcTimeStamp(row.getLong("imhSrcTimestamp"));
                messageInfo.setFromUser(row.getString("imhOrgAccountID"));
                messageInfo.setGroupID(row.getString("imhGroupID"));
                messageInfo.setSessionID(row.getString("imhSessionID"));
                messageInfo.setMessageStatus(row.getInt("imhStatus"));
                if (isIMEncryptionEnabled == true) {
                    messageInfo.setMessageContent(NormalIMEncryptionUtil.decrypt(row.getString("imhMessage"), encryptionKey));
                } else {
                    messageInfo.setMessageContent(row.getString("imhMessage"));
                }
                messageInfo.setMessageFutureTimeStamp(row.getLong("imhFutureTimestamp"));
                messageInfo.setMessageDeliveryTime(row.getLong("imhDeliveryTime"));
                messageInfo.setMessageSeenTime(row.getLong("imhSeenTime"));
                messageInfo.setBurnAfterReadInSec(row.getInt("imhBurnAfter"));
                pendingMessages.add(messageInfo);
            }
            logger.info("Fetch total future messages: {} Time taken: {}", pendingMessages.size(), (System.currentTimeMillis() - timestamp));
        } catch (Exception ex) {
            logger.error("Error fetching pending future messages", ex);
            // Errors are logged and rethrown, so a failed scan returns nothing to the caller.
            throw ex;
        }

        return pendingMessages;
    }

}
