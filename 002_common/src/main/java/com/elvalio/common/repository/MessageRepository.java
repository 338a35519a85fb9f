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
import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.error.InvalidSerializedValueException;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TextUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageRepository {
    private final Logger logger = LoggerFactory.getLogger(com.elvalio.common.repository.MessageRepository.class);

    private final static String SEMI_COLON = ";";
    private final RedisConnector redisConnector;
    private final CassandraConnector scyllaDBConnector;
    private final UserRepository userRepository;

    /**
     * Markers kept in imhEditCount. deleteChatThread writes -1, -2 and -3 as literals instead of
     * reading this enum, so a change here does not reach it.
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

    public MessageRepository(RedisConnector redisConnector, CassandraConnector cassandraConnector, UserRepository userRepository) {
        this.redisConnector = redisConnector;
        this.scyllaDBConnector = cassandraConnector;
        this.userRepository = userRepository;
    }

    /**
     * The key format must match getMessageInfoDTO: "msgId;ter:msgInfo:by:msg:id:and:ter" when ter
     * is non-empty, else "msgId:msgInfo:by:msg:id".
     */
    public void cacheMessageInfoDTO(String msgId, String terNumber, MessageInfoDTO messageInfo) throws JsonProcessingException {
        String redisKey = null;
        if (terNumber != null && !terNumber.isEmpty()) {
            redisKey = msgId + SEMI_COLON + terNumber + ":msgInfo:by:msg:id:and:ter";
        } else {
            redisKey = msgId + ":msgInfo:by:msg:id";
        }

        this.redisConnector.set(redisKey, SerializerAndDeserializer.serialize(messageInfo));
    }

    /**
     * Read-through cache. Only a non-null database result is cached, so a missing message is
     * looked up in the database on every call.
     */
    public MessageInfoDTO getMessageInfoDTO(String msgId, String terNumber) throws JsonProcessingException {
        long startTime = System.nanoTime();

        String redisKey = null;
        if (terNumber != null && !terNumber.isEmpty()) {
            redisKey = msgId + SEMI_COLON + terNumber + ":msgInfo:by:msg:id:and:ter";
        } else {
            redisKey = msgId + ":msgInfo:by:msg:id";
        }

        MessageInfoDTO infoDTO = null;
        String msgInfoString = this.redisConnector.get(redisKey);
        if (!TextUtils.isEmpty(msgInfoString)) {
            // The elapsed time is logged in milliseconds, nanoseconds divided by 1,000,000. For
            // example, 2,500,000 ns logs 2.5.
            logger.info("Found ter:{} message info with key: {} in cache time = {}", terNumber, msgId, (double) (System.nanoTime() - startTime) * 1.000000 / 1000000.000000);
            infoDTO = SerializerAndDeserializer.getInstance().readValue(msgInfoString, MessageInfoDTO.class);
            return infoDTO;
        }
        infoDTO = getMessageFromDB(msgId, terNumber);
        if (infoDTO != null) {
            redisConnector.set(redisKey, SerializerAndDeserializer.serialize(infoDTO));
        }
        return infoDTO;

    }

    /*
     * Only called when the entry is not found in the Redis cache
     * */
    private MessageInfoDTO getMessageFromDB(String messageID, String terAccID) {

        MessageInfoDTO messageInfoDTO = null;

        try {
            Select query =
                    QueryBuilder.selectFrom(scyllaDBConnector.getDatabase(), "vbIMMessageHistory")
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
                            .column("imhIsE2E")
                            .whereColumn("imhMessageID").isEqualTo(QueryBuilder.literal(messageID));

            if ((terAccID != null) && !terAccID.isEmpty()) {
                query = query.whereColumn("imhTerAccountID").isEqualTo(QueryBuilder.literal(terAccID));
            }

            SimpleStatement statement = query.build();

            logger.info("Get message from DB. Query: {}", statement.getQuery());

            CqlSession cassandraConnection = scyllaDBConnector.getConnection();
            ResultSet rs = cassandraConnection.execute(statement);
            // Only the first row is read; any further matches are ignored.
            Row row = rs.one();

            if (row != null) {
                messageInfoDTO = new MessageInfoDTO();
                messageInfoDTO.setMessageID(row.getString("imhMessageID"));

                messageInfoDTO.setFromUser(userRepository.getUsernameByAccountID(row.getString("imhOrgAccountID")));
                messageInfoDTO.setToUser(userRepository.getUsernameByAccountID(row.getString("imhTerAccountID")));

                messageInfoDTO.setGroupID(row.getString("imhGroupID"));

                messageInfoDTO.setSessionID(row.getString("imhSessionID"));
                messageInfoDTO.setSrcTimeStamp(row.getLong("imhSrcTimestamp"));
                messageInfoDTO.setMessageReceivedTime(row.getLong("imhReceivedTimestamp"));
                messageInfoDTO.setMessagefutureTimeStamp(row.getLong("imhFutureTimestamp"));
                messageInfoDTO.setMessageDeliveryTime(row.getLong("imhDeliveryTime"));
                messageInfoDTO.setMessageSeenTime(row.getLong("imhSeenTime"));
                messageInfoDTO.setMessageContent(row.getString("imhMessage"));
                messageInfoDTO.setBurnAfterReadInSec(row.getInt("imhBurnAfter"));
                messageInfoDTO.setMessageEditCount(row.getInt("imhEditCount"));
                messageInfoDTO.setMessageStatus(row.getShort("imhStatus"));
                // Any positive imhIsE2E counts as true here, while
                // getMessageInfoDTOByUserPinAndStatus accepts only 1.
                messageInfoDTO.setE2e(row.getShort("imhIsE2E") > 0);
            }
            return messageInfoDTO;
        } catch (Exception ex) {
            logger.error("error while scylla action", ex);
            // The exception is rethrown after logging, so a database failure also fails
            // getMessageInfoDTO.
            throw ex;
        }
    }

    public List<MessageInfoDTO> getMessageFromDB(Set<String> messageIDSet) {
        List<MessageInfoDTO> messageInfoDTOList = new ArrayList<>();

        try {
            long startTime = System.currentTimeMillis();

            StringBuilder queryBuilder = new StringBuilder("SELECT ");
            // BYPASS CACHE is a ScyllaDB extension that reads without using or filling the
            // server's row cache.
            queryBuilder.append("imhOrgAccountID, imhTerAccountID, imhGroupID, imhSessionID, imhMessageID, imhSrcTimestamp, ")
                    .append("imhReceivedTimestamp, imhFutureTimestamp, imhDeliveryTime, imhSeenTime, imhMessage, ")
                    .append("imhBurnAfter, imhEditCount, imhStatus, imhIsE2E ")
                    .append("FROM vbIMMessageHistory ")
                    .append("WHERE imhMessageID IN ? ")
                    .append("BYPASS CACHE");

            CqlSession cassandraConnection = scyllaDBConnector.getConnection();
            // The statement is prepared again on every call.
            PreparedStatement preparedStatement = cassandraConnection.prepare(queryBuilder.toString());
            BoundStatementBuilder boundStatementBuilder = preparedStatement.boundStatementBuilder();

            boundStatementBuilder.setList(0, new ArrayList(messageIDSet), String.class);
            BoundStatement boundStatement = boundStatementBuilder.build();

            logger.info("Get message from DB. Query: {} with positional values:{}", boundStatement.getPreparedStatement().getQuery(), messageIDSet);

            ResultSet rs = cassandraConnection.execute(boundStatement);

            logger.info("Query executed. Time required: {} ms for fetching message info", System.currentTimeMillis() - startTime);
            // Results follow database order, not the set's order. IDs with no row are simply
            // missing from the list.
            for (Row row : rs) {
                MessageInfoDTO messageInfoDTO = new MessageInfoDTO();
                messageInfoDTO.setMessageID(row.getString("imhMessageID"));

                messageInfoDTO.setFromUser(userRepository.getUsernameByAccountID(row.getString("imhOrgAccountID")));
                messageInfoDTO.setToUser(userRepository.getUsernameByAccountID(row.getString("imhTerAccountID")));

                messageInfoDTO.setGroupID(row.getString("imhGroupID"));
                messageInfoDTO.setSessionID(row.getString("imhSessionID"));

                messageInfoDTO.setSrcTimeStamp(row.getLong("imhSrcTimestamp"));
                messageInfoDTO.setMessageReceivedTime(row.getLong("imhReceivedTimestamp"));
                messageInfoDTO.setMessagefutureTimeStamp(row.getLong("imhFutureTimestamp"));
                messageInfoDTO.setMessageDeliveryTime(row.getLong("imhDeliveryTime"));
                messageInfoDTO.setMessageSeenTime(row.getLong("imhSeenTime"));
                messageInfoDTO.setMessageContent(row.getString("imhMessage"));
                messageInfoDTO.setBurnAfterReadInSec(row.getInt("imhBurnAfter"));
                messageInfoDTO.setMessageEditCount(row.getInt("imhEditCount"));
                messageInfoDTO.setMessageStatus(row.getShort("imhStatus"));
                messageInfoDTO.setE2e(row.getShort("imhIsE2E") > 0);

                messageInfoDTOList.add(messageInfoDTO);
            }
        } catch (Exception ex) {
            logger.error("Error while querying ScyllaDB", ex);
            throw ex;
        }
        return messageInfoDTOList;
    }


    /**
     * Four inserts run one after another, not in a batch. Any exception is logged and swallowed,
     * so the caller cannot tell whether none, some or all rows were written.
     */
    public void storeMessageOnDB(MessageInfoDTO messageInfo) {
        long startTime = System.nanoTime();
        try {

            String orgAccountID = userRepository.getAccountIDByUsername(messageInfo.getFromUser());
            String terAccountID = userRepository.getAccountIDByUsername(messageInfo.toUser);

            final CqlSession cassandraConnection = scyllaDBConnector.getConnection();

            long time = System.currentTimeMillis();
            long nanoTime = System.nanoTime();

            // Composite "accountID;status" values. getMessageInfoDTOByUserPinAndStatus queries on
            // exactly this form and both updateMessageStatus methods rewrite it, so all of them
            // must use the same separator and status number.
            String imhOrgWithStatus = orgAccountID + ";" + messageInfo.getMessageStatus();
            String imhTerWithStatus = terAccountID + ";" + messageInfo.getMessageStatus();

            // The write timestamp is in microseconds: wall-clock milliseconds times 1000 plus the
            // sub-millisecond part of nanoTime. Example: time = 1,000,000 ms and nanoTime =
            // 5,123,456,789 ns give 1,000,000,000 + 5,123,456 - 5,123,000 = 1,000,000,456. When
            // nanoTime is at most 1,000,000 nothing is subtracted, so at most 1,000 µs is added.
            Insert query = QueryBuilder.insertInto(scyllaDBConnector.getDatabase(), "vbIMMessageHistory")
                    .value("imhMessageID", QueryBuilder.literal(messageInfo.getMessageID()))
                    .value("imhTerAccountID", QueryBuilder.literal(terAccountID))
                    .value("imhSrcTimestamp", QueryBuilder.literal(messageInfo.getSrcTimeStamp()))
                    .value("imhOrgAccountID", QueryBuilder.literal(orgAccountID))
                    .value("imhGroupID", QueryBuilder.literal(messageInfo.getGroupID()))
                    .value("imhSessionID", QueryBuilder.literal(messageInfo.getSessionID()))
                    .value("imhReceivedTimestamp", QueryBuilder.literal(messageInfo.getMessageReceivedTime()))
                    .value("imhFutureTimestamp", QueryBuilder.literal(messageInfo.getMessagefutureTimeStamp()))
                    .value("imhLastModificationTime", QueryBuilder.literal(System.currentTimeMillis()))
                    .value("imhMessage", QueryBuilder.literal(messageInfo.getMessageContent()))
                    .value("imhBurnAfter", QueryBuilder.literal(messageInfo.getBurnAfterReadInSec()))
                    .value("imhEditCount", QueryBuilder.literal(messageInfo.getMessageEditCount()))
                    .value("imhStatus", QueryBuilder.literal(messageInfo.getMessageStatus()))
                    .value("imhDeliveryTime", QueryBuilder.literal(messageInfo.getMessageDeliveryTime()))
                    .value("imhSeenTime", QueryBuilder.literal(messageInfo.getMessageSeenTime()))
                    .value("imhIsE2E", QueryBuilder.literal(messageInfo.isE2e() ? 1 : 0))
                    .value("imhOrgWithStatus", QueryBuilder.literal(imhOrgWithStatus))
                    .value("imhTerWithStatus", QueryBuilder.literal(imhTerWithStatus))
                    .usingTimestamp((time * 1000 + nanoTime / 1000 - (nanoTime > 1000000L ? nanoTime / 1000000L * 1000 : 0)));

            SimpleStatement statement = query.build();

            logger.info("Store into ScyllaDB: {} with positionalValues: {}", statement.getQuery(), statement.getPositionalValues());

            cassandraConnection.execute(statement);

            // The three side tables get the same five values in the same order; only the column
            // prefixes differ.
            String insertQuery = "INSERT INTO vbimorgmessagehistory (imohgroupid,imohOrgAccountID,imohsrctimestamp,imohmessageid,imohTerAccountID) VALUES(?,?,?,?,?)";
            statement = SimpleStatement.builder(insertQuery)
                    .addPositionalValues(messageInfo.getGroupID(), orgAccountID, messageInfo.getSrcTimeStamp(), messageInfo.getMessageID(), terAccountID)
                    .build();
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

            logger.info("createMessage Time to process and insert message in DB = " + (double) (System.nanoTime() - startTime) * 1.000000 / 1000000.000000);
        } catch (Exception err) {
            logger.error("Error in storing message info DTO", err);
        }
    }

    public void updateMessageStatus(List<String> sessionIDs, int newStatus) throws Exception {
        // A logged batch: the statements for all session IDs are applied together or not at all.
        BatchStatementBuilder batchBuilder = BatchStatement.builder(BatchType.LOGGED);
        for (String sessionId : sessionIDs) {
            // An ID with fewer than five parts throws and aborts the whole call before the batch
            // is sent, but cache entries for IDs earlier in the list have already been updated.
            HashMap<String, Object> deserializedSessionID = deserializeMessageSessionID(sessionId);

            String messageID = deserializedSessionID.get("messageID").toString();
            String orgAccountID = userRepository.getAccountIDByUsername(deserializedSessionID.get("fromUser").toString());
            String terAccountID = userRepository.getAccountIDByUsername(deserializedSessionID.get("toUser").toString());

            // The account ID, not the username, becomes part of the cache key and the
            // imhTerAccountID filter on a miss. The srcTimestamp parsed from the session ID is not
            // used; the key columns come from this stored DTO.
            MessageInfoDTO messageInfoDTO = getMessageInfoDTO(messageID, terAccountID);
            messageInfoDTO.setMessageStatus((short) newStatus);
            // The cache is updated right away. The database write runs later on the executor and
            // its errors are only logged, so the cache can hold a status that never reached the
            // database.
            cacheMessageInfoDTO(messageID, terAccountID, messageInfoDTO);
            String query = "UPDATE vbIMMessageHistory SET imhStatus = ?, imhOrgWithStatus=?, imhTerWithStatus=?";

            // Status 1 also sets the delivery time and status 4 the seen time. The positional
            // values below must be added in the same order as these SET columns.
            if (newStatus == 1) {
                query += ", imhDeliveryTime=? ";
            } else if (newStatus == 4) {
                query += ", imhSeenTime=? ";
            }

            query += " WHERE imhMessageID = ? and imhTerAccountID=? and imhsrctimestamp=? and imhOrgAccountID=? and imhGroupId=?";

            SimpleStatementBuilder statementBuilder = SimpleStatement.builder(query)
                    .addPositionalValue((short) newStatus)
                    .addPositionalValue(orgAccountID + ";" + newStatus)
                    .addPositionalValue(terAccountID + ";" + newStatus);

            if (newStatus == 1) {
                // The delivery and seen times come from the stored DTO, so this writes back the
                // value the record already holds.
                statementBuilder.addPositionalValue(messageInfoDTO.getMessageDeliveryTime());
            } else if (newStatus == 4) {
                statementBuilder.addPositionalValue(messageInfoDTO.getMessageSeenTime());
            }

            statementBuilder.addPositionalValue(messageInfoDTO.getMessageID())
                    .addPositionalValue(terAccountID)
                    .addPositionalValue(messageInfoDTO.getSrcTimeStamp())
                    .addPositionalValue(orgAccountID)
                    .addPositionalValue(messageInfoDTO.getGroupID());

            batchBuilder.addStatement(statementBuilder.build());
        }

        // The batch is sent only after every ID has been processed, and it runs off the calling
        // thread, so this method returns before the write is done.
        scyllaDBConnector.threadPoolExecutor.execute(() -> {
            try {
                CqlSession cassandraConnection = scyllaDBConnector.getConnection();
                BatchStatement batchStatement = batchBuilder.build();
                cassandraConnection.execute(batchStatement);
            } catch (Exception err) {
                logger.error("Error in updating message status when list of sessionIds are used.", err);
            }
        });
    }

    private HashMap<String, Object> deserializeMessageSessionID(String sessionID) throws Exception {
        // split drops trailing empty strings, so "m;a;;t;" yields four parts and is rejected,
        // while "m;a;;t;b" yields five. Part 2 and any parts after part 4 are ignored.
        String[] partsOfSessionID = sessionID.split(";");
        HashMap<String, Object> deserializedKeyAndValue = new HashMap<>();

        if (partsOfSessionID.length < 5)
            throw new InvalidSerializedValueException("serializedSessionID value is of wrong format. Format should be 'messageID;Org;;SrcTimestamp;ter'");

        deserializedKeyAndValue.put("messageID", partsOfSessionID[0]);
        deserializedKeyAndValue.put("fromUser", partsOfSessionID[1]);
        deserializedKeyAndValue.put("srcTimestamp", partsOfSessionID[3]);
        deserializedKeyAndValue.put("toUser", partsOfSessionID[4]);

        return deserializedKeyAndValue;
    }

    public void updateMessageStatus(MessageInfoDTO infoDTO) {
        try {
            String messageID = infoDTO.getMessageID();
            String orgAccountID = userRepository.getAccountIDByUsername(infoDTO.getFromUser());
            String terAccountID = userRepository.getAccountIDByUsername(infoDTO.getToUser());
            short newStatus = infoDTO.getMessageStatus();

            // The cache gets the stored record with only the status replaced. The database update
            // below takes the delivery, seen and source timestamps and the group ID from the
            // passed-in infoDTO instead.
            MessageInfoDTO messageInfoDTO = getMessageInfoDTO(messageID, terAccountID);
            messageInfoDTO.setMessageStatus(newStatus);
            cacheMessageInfoDTO(messageID, terAccountID, messageInfoDTO);

            // Runs asynchronously; errors inside are logged and not passed back to the caller.
            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                try {

                    String query = "UPDATE vbIMMessageHistory SET imhStatus = ?, imhOrgWithStatus=?, imhTerWithStatus=?";

                    if (newStatus == 1) {
                        query += ", imhDeliveryTime=? ";
                    } else if (newStatus == 4) {
                        query += ", imhSeenTime=? ";
                    }

                    query += " WHERE imhMessageID = ? and imhTerAccountID=? and imhSrcTimestamp=? and imhOrgAccountID=? and imhGroupId=?";

                    SimpleStatementBuilder statementBuilder = SimpleStatement.builder(query)
                            .addPositionalValue(newStatus)
                            .addPositionalValue(orgAccountID + ";" + newStatus)
                            .addPositionalValue(terAccountID + ";" + newStatus);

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

                    scyllaDBConnector.executeSimpleStatement(statementBuilder.build());

                } catch (Exception ex) {
                    logger.error("Error updating status of MessageInfoDTO into scylla DB", ex);
                }
            });


        } catch (Exception ee) {
            logger.error("Exception at updating messages:", ee);
        }
    }


    public void updateMessageInfoDTO(MessageInfoDTO infoDTO) {
        CqlSession session = null;
        try {
            // Status is written to imhDeliveryStatus only when the edit count is above 0, and the
            // index i then shifts by one for every later value.
            StringBuilder sql = new StringBuilder("UPDATE vbIMMessageHistory SET imhFutureTimeStamp=?, imhMessage=?, imhEditCount=?");
            if (infoDTO.getMessageEditCount() > 0) {
                sql.append(", imhDeliveryStatus=?");
            }

            sql.append(" WHERE imhMessageId=? and imhterAccountId=? and imhsrctimestamp=? and imhorgaccountid=? and imhgroupid=?");

            session = scyllaDBConnector.getConnection();
            PreparedStatement ps = session.prepare(sql.toString());

            // BoundStatement is immutable. Each setter returns a new instance, so the result must
            // be reassigned.
            BoundStatement boundStatement = ps.bind();

            int i = 0;

            // A future timestamp of 0 means none was given, and the source timestamp is written
            // instead.
            long futureTimeStamp = infoDTO.getMessagefutureTimeStamp();
            if (futureTimeStamp == 0) {
                futureTimeStamp = infoDTO.getSrcTimeStamp();
            }

            boundStatement = boundStatement.setLong(i++, futureTimeStamp);
            boundStatement = boundStatement.setString(i++, infoDTO.getMessageContent());
            boundStatement = boundStatement.setLong(i++, infoDTO.getMessageEditCount());

            if (infoDTO.getMessageEditCount() > 0) {
                boundStatement = boundStatement.setInt(i++, infoDTO.getMessageStatus());
            }

            boundStatement = boundStatement.setString(i++, infoDTO.getMessageID());

            boundStatement = boundStatement.setString(i++, userRepository.getAccountIDByUsername(infoDTO.getToUser()));

            // imhsrctimestamp is matched against the old timestamp, not getSrcTimeStamp().
            boundStatement = boundStatement.setLong(i++, infoDTO.getMessageOldTimestamp());
            boundStatement = boundStatement.setString(i++, userRepository.getAccountIDByUsername(infoDTO.getFromUser()));
            boundStatement = boundStatement.setString(i, infoDTO.getGroupID());

            logger.info("CQL: {}", ps.getQuery());

            session.execute(boundStatement);

            logger.debug("**** Message Updated. Set futureTimestamp: {}, messageContent:{}, editCount: {}, deliveryStatus: {} where messageID:{}, oldtimestamp: {} ****",
                    infoDTO.getMessagefutureTimeStamp(),
                    infoDTO.getMessageContent(),
                    infoDTO.getMessageEditCount(),
                    infoDTO.getMessageStatus(),
                    infoDTO.getMessageID(),
                    infoDTO.getMessageOldTimestamp());
        } catch (Exception ex) {
            logger.error("Exception at updating messages:", ex);
        }
    }

    /**
     * Deletion overwrites the content and edit count with values the caller supplies; the row
     * itself stays. Errors are logged and rethrown.
     */
    public void deleteMessage(MessageInfoDTO messageInfo) {
        CqlSession session = null;
        try {
            session = scyllaDBConnector.getConnection();
            String sql = "UPDATE vbIMMessageHistory SET imhMessage = ?, imhEditCount = ? WHERE imhmessageid=? and imhteraccountid=? and imhsrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
            PreparedStatement ps = session.prepare(SimpleStatement.builder(sql).build());
            BoundStatement boundStatement = ps.bind();

            int i = 0;
            String message = messageInfo.getMessageContent();
            boundStatement = boundStatement.setString(i++, message);
            boundStatement = boundStatement.setLong(i++, messageInfo.getMessageEditCount());
            boundStatement = boundStatement.setString(i++, messageInfo.getMessageID());
            boundStatement = boundStatement.setString(i++, userRepository.getAccountIDByUsername(messageInfo.getToUser()));
            boundStatement = boundStatement.setLong(i++, messageInfo.getMessageOldTimestamp());
            boundStatement = boundStatement.setString(i++, userRepository.getAccountIDByUsername(messageInfo.getFromUser()));
            boundStatement = boundStatement.setString(i, messageInfo.getGroupID());

            logger.info("**** Message Deleted. Whose MessageID:{}, old time stamp:{} ****",
                    messageInfo.getMessageID(),
                    messageInfo.getMessageOldTimestamp());

            session.execute(boundStatement);
        } catch (Exception e) {
            logger.error("Exception at updating messages:", e);
            throw e;
        }
    }

    /**
     * Uses orgClientID and terClientID directly as account IDs, with no username lookup. Errors
     * are logged and not rethrown, so a failure between steps leaves the earlier steps applied.
     */
    public void deleteChatThread(MessageInfoDTO infoDTO) {
        CqlSession session = null;
        try {
            session = this.scyllaDBConnector.getConnection();
            // Step 1 of four, and the order matters. Rows sent from org to ter that are not yet
            // marked (edit count at least 0) become -2 with delivery status 6.
            String sql = "UPDATE vbIMMessageHistory SET imhEditCount=?, imhDeliveryStatus=? WHERE imhorgaccountid=? and imhteraccountid=? AND imhEditCount>=0";
            PreparedStatement ps = session.prepare(sql);
            BoundStatement boundStatement = ps.bind(-2, 6, infoDTO.orgClientID, infoDTO.terClientID);
            logger.debug(boundStatement.toString());
            session.execute(boundStatement);
            // Step 2: org-to-ter rows already at -3 become -1. It runs after step 1, so only rows
            // marked before this call match, not the ones step 1 just set to -2.
            sql = "UPDATE vbIMMessageHistory SET imhEditCount=?, imhDeliveryStatus=? WHERE imhorgaccountid=? and imhteraccountid=? AND imhEditCount=? ";
            ps = session.prepare(sql);
            boundStatement = ps.bind(-1, 6, infoDTO.orgClientID, infoDTO.terClientID, -3);
            logger.debug(boundStatement.toString());
            session.execute(boundStatement);
            // Step 3 works on the reverse direction, ter to org (see the swapped binding below),
            // marking unmarked rows -3. Unlike the other steps it leaves the delivery status as it
            // is.
            sql = "UPDATE vbIMMessageHistory SET imhEditCount=? WHERE imhorgaccountid=? and imhteraccountid=?  AND imhEditCount>=0";
            ps = session.prepare(sql);
            boundStatement = ps.bind(-3, infoDTO.terClientID, infoDTO.orgClientID);
            logger.debug(boundStatement.toString());
            session.execute(boundStatement);
            // Step 4: reverse-direction rows already at -2 become -1 with status 6. The rows step
            // 3 just set to -3 do not match.
            sql = "UPDATE vbIMMessageHistory SET imhEditCount=?, imhDeliveryStatus=? WHERE imhorgaccountid=? and imhteraccountid=? AND imhEditCount=?";
            ps = session.prepare(sql);
            boundStatement = ps.bind(-1, 6, infoDTO.terClientID, infoDTO.orgClientID, -2);
            logger.debug(boundStatement.toString());
            session.execute(boundStatement);
        } catch (Exception ee) {
            logger.error("Exception at deleting chat thread: ", ee);
        }
    }

    public void clearAllChatThread(MessageInfoDTO infoDTO) {
    }

    public List<MessageInfoDTO> getMessageInfoDTOByUserPinAndStatus(String userPin, int messageStatus, boolean isOrg) {

        List<MessageInfoDTO> messages = new ArrayList<>();

        try {
            String userAccountID = userRepository.getAccountIDByUsername(userPin);

            String query = "SELECT imhmessageid,imhTerAccountID,imhsrctimestamp,imhOrgAccountID,imhburnafter,imhdeliverytime,imheditcount,imhfuturetimestamp,imhgroupid,imhise2e,imhmessage,imhreceivedtimestamp,imhlastmodificationtime,imhseentime,imhsessionid,imhstatus FROM vbIMMessageHistory";

            // Matches the composite "accountID;status" column written by storeMessageOnDB and
            // updateMessageStatus. isOrg picks the sender or the recipient side.
            query += isOrg ? " WHERE imhOrgWithStatus = ?" : " WHERE imhTerWithStatus = ?";

            // The 10-minute timeout applies to this statement only and overrides the session
            // default.
            SimpleStatement statement = SimpleStatement.builder(query)
                    .addPositionalValue(userAccountID + ";" + messageStatus)
                    .build()
                    .setTimeout(Duration.ofMinutes(10));
            CqlSession cassandraConnection = scyllaDBConnector.getConnection();

            logger.info("CQL: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

            ResultSet rs = cassandraConnection.execute(statement);

            for (Row row : rs) {
                MessageInfoDTO messageInfoDTO = new MessageInfoDTO();
                messageInfoDTO.setMessageID(row.getString("imhmessageid"));

                messageInfoDTO.setGroupID(row.getString("imhgroupid"));
                messageInfoDTO.setMessageStatus(row.getShort("imhStatus"));

                messageInfoDTO.setFromUser(userRepository.getUsernameByAccountID(row.getString("imhOrgAccountID")));
                messageInfoDTO.setToUser(userRepository.getUsernameByAccountID(row.getString("imhTerAccountID")));

                messageInfoDTO.setSessionID(row.getString("imhsessionid"));
                messageInfoDTO.setMessageContent(row.getString("imhmessage"));
                // Only exactly 1 counts as E2E here.
                messageInfoDTO.setE2e(row.getShort("imhise2e") == 1);
                messageInfoDTO.setMessageEditCount(row.getInt("imheditcount"));
                messageInfoDTO.setBurnAfterReadInSec(row.getInt("imhburnafter"));

                messageInfoDTO.setSrcTimeStamp(row.getLong("imhSrcTimestamp"));
                messageInfoDTO.setMessageReceivedTime(row.getLong("imhReceivedTimestamp"));
                messageInfoDTO.setMessagefutureTimeStamp(row.getLong("imhFutureTimestamp"));
                messageInfoDTO.setMessageDeliveryTime(row.getLong("imhDeliveryTime"));
                messageInfoDTO.setMessageSeenTime(row.getLong("imhSeenTime"));

                messages.add(messageInfoDTO);
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }

        return messages;
    }
}
