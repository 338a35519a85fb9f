/*
 * Creates the Cassandra schema through a CqlSession: createTables calls createUserTables, which
 * runs one helper per table group in a fixed sequence. Each helper builds CQL text for IF NOT
 * EXISTS statements and sends it with a timeout, mostly through execute, which logs and swallows
 * failures so later statements still run. Indexes and materialized views are issued after their
 * base table in the same helper, so a failed table makes its dependents fail and be logged too.
 * Because every create is IF NOT EXISTS, running this again leaves existing tables unchanged, and
 * column edits in this code do not reach a table that already exists. Names are unqualified, so
 * everything lands in the keyspace the session is bound to; dropTable is the separate removal
 * path.
 */
package com.elvalio.common.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and the shared logger; no instance state, so callers use the class
 * name directly.
 */
public class CassandraInitializeTables {

    private static final Logger logger = LoggerFactory.getLogger(CassandraInitializeTables.class);

    /**
     * Public entry point. Every statement below sits in its own try/catch, so one failing
     * statement is logged and the rest still run; a caller sees no failure from the schema
     * statements themselves.
     */
    public static void createTables(CqlSession connector) throws Exception {
        createUserTables(connector);
    }

    /**
     * The tables created here do not depend on one another, so order matters only inside each
     * helper, where indexes and views follow their base table. A new table helper has to be added
     * to this sequence to run at startup.
     */
    private static void createUserTables(CqlSession connector) throws Exception {
        clientTableCreation(connector);
        pinTableCreation (connector);
        groupDetailsTableCreation(connector);
        groupChatPendingNotificationTableCreation(connector);
        imMessageHistoryTableCreation(connector);
        OrgMessageHistoryTableCreation(connector);
        terMessageHistoryTableCreation(connector);
        OrgTerMessageHistoryTableCreation(connector);
        e2EMessageNotificationTable(connector);
        groupConferenceTablesCreation(connector);
        buddyInfoTableCreation(connector);
        pendingBuddyListTableCreation(connector);
        imEventNotification(connector);
        imContentReport(connector);
        pushNotificationURLTablesCreation(connector);
        createE2eUserDevicesTable(connector);
        createE2eSessionsTable(connector);
        createE2eMessagesTable(connector);
        createClientDetailsTable(connector);
        createClientBalanceTable(connector);
    }

    /**
     * Creates vbReportedContent, keyed by rcID alone, so each report ID is one row and a repeat
     * insert with the same ID replaces it. It uses its own try/catch rather than execute, so the
     * query text is not logged, and rcLastModificationTime is decimal rather than the bigint used
     * by most other tables.
     */
    private static void imContentReport(CqlSession connector) {

        try {
            String sql = "CREATE TABLE IF NOT EXISTS vbReportedContent (rcID text, rcReporter text, rcReportType tinyint," +
                    " rcReportedUser text, rcGroupID text, rcReportedContent text, rcDescription text," +
                    " rcLastModificationTime decimal, PRIMARY KEY (rcID));";

            // Statements are immutable in driver 4: setTimeout returns a new statement carrying
            // the one-minute timeout, and that returned copy is the one assigned and executed.
            SimpleStatement stmt = SimpleStatement.builder(sql).build().setTimeout(Duration.ofMinutes(1));
            connector.execute(stmt);
            logger.error("created vbReportedContent table");

        } catch(Exception ex) {
            logger.error("Error creating vbBuddyInfo table: ", ex);
        }
    }

    /**
     * Partition key biUserAccountID with clustering column biBuddyUserAccountID gives one row per
     * user and buddy pair; a second write for the same pair overwrites it. Each of the two
     * statements has its own try block, so the index is still attempted if the table create
     * throws. Both use a 30-second timeout.
     */
    public static void buddyInfoTableCreation(CqlSession connector){


        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("vbBuddyInfo").append("( ")
                .append("biUserAccountID text, ")
                .append("biBuddyUserAccountID text, ")
                .append("biBuddyName text, ")
                .append("biAllPrivacyBlocked int, ")
                .append("biProfilePicBlocked int, ")
                .append("biStatusBlocked int, ")
                .append("biSeenBlocked int, ")
                .append("biUserAccountIDWithAllBlocked text, ")
                .append("PRIMARY KEY((biUserAccountID), biBuddyUserAccountID))");

        String query = sb.toString();
        try {
            SimpleStatement simpleStatement = SimpleStatement.builder(query).setTimeout(Duration.ofSeconds(30)).build();
            connector.execute(simpleStatement);
        } catch(Exception e){
            logger.error("Error creating vbBuddyInfo table: ", e);
        }

        // The secondary index lets a query filter on biUserAccountIDWithAllBlocked = ? without the
        // partition key. It must follow the table create, since indexing a table that does not
        // exist fails.
        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbBuddyInfo_biUserAccountIDWithAllBlocked_idx ON vbBuddyInfo (biUserAccountIDWithAllBlocked);");
        query = sb.toString();
        try {
            SimpleStatement simpleStatement = SimpleStatement.builder(query).setTimeout(Duration.ofSeconds(30)).build();
            connector.execute(simpleStatement);

        } catch(Exception e){
            logger.error("Error creating index on biUserAccountIDWithAllBlocked: ", e);

        }

    }

    /**
     * vbEventNotification is partitioned by enToUser and clustered by enFromUser then enEventType,
     * both ascending, so one recipient's rows read back grouped by sender. Each sender and event
     * type pair holds one row per recipient; a newer insert with the same three values replaces
     * enData. Failures go to standard error and success to standard output instead of the class
     * logger.
     */
    static void imEventNotification(CqlSession session){
        try {
            String createTableCQL = "CREATE TABLE IF NOT EXISTS vbEventNotification (" +
                    "enToUser TEXT, " +
                    "enFromUser TEXT, " +
                    "enEventType INT, " +
                    "enData TEXT, " +
                    "PRIMARY KEY (enToUser, enFromUser, enEventType)" +
                    ") WITH CLUSTERING ORDER BY (enFromUser ASC, enEventType ASC);";

            // Execute the CQL statement
            SimpleStatement stmt = SimpleStatement.builder(createTableCQL).build().setTimeout(Duration.ofMinutes(1));
            session.execute(stmt);

            System.out.println("Table vbEventNotification created successfully.");
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Partitioned by enDeviceID with enMessageID and enNotificationType as clustering columns, so
     * one device's notifications share a partition and each message and type pair keeps one enData
     * value.
     */
    public static void e2EMessageNotificationTable(CqlSession session){
        try {
            // The embedded \n only formats the text; CQL treats newlines as whitespace here.
            String createTableCQL = "CREATE TABLE IF NOT EXISTS e2eMessageNotification (\n" +
                    "enDeviceID TEXT,\n" +
                    "enMessageID TEXT,\n" +
                    "enNotificationType TEXT,\n" +
                    "enData TEXT,\n" +
                    "PRIMARY KEY (enDeviceID, enMessageID, enNotificationType)" +
                    ");";

            // Execute the CQL statement
            SimpleStatement stmt = SimpleStatement.builder(createTableCQL).build().setTimeout(Duration.ofMinutes(1));
            session.execute(stmt);

            System.out.println("Table e2eMessageNotification created successfully.");
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Issues three statements through execute: vbPin keyed by pinNO, an index on pinAccountID,
     * then vbPinInfo keyed by pinAccountID. Each failure is logged and the next statement still
     * runs.
     */
    public static void pinTableCreation(CqlSession connector) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("vbPin").append("( ")
                .append("pinNO varchar, ")
                .append("pinSerialNo bigint, ")
                .append("pinBatchID bigint, ")
                .append("pinActivationTime timestamp, ")
                .append("pinFirstUseTime timestamp, ")
                .append("pinExpirationTime timestamp, ")
                .append("pinAccountID bigint, ")
                .append("pinBillingPassword text, ")
                .append("pinIsDeleted smallint, ")
                .append("pinLastModificationTime timestamp, ")
                .append("pinLastRegistrationTime timestamp, ")
                .append("pinLastRegSwitchID int, ")
                .append("onlineStatus varchar, ")
                .append("note varchar, ")
                .append("PRIMARY KEY(pinNO))");

        String query = sb.toString();
        execute(connector, query);

        // Produces CREATE INDEX IF NOT EXISTS vbPin_pinAccountID_idx ON vbPin (pinAccountID);
        // following the table_column_idx pattern, so pins can be found by account without knowing
        // pinNO.
        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append("vbPin").append("_").append("pinAccountID").append("_idx ")
                .append("ON ").append("vbPin").append(" (").append("pinAccountID").append(");");
        query = sb.toString();
        execute(connector, query);

        // One row per pinAccountID. pinGroupList is a CQL set, which drops duplicates and returns
        // elements sorted, so adding the same group ID twice leaves one entry.
        sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("vbPinInfo").append("( ")
                .append("pinAccountID bigint, ")
                .append("lastE2EDeviceLoginTime bigint, ")
                .append("pinGroupList SET<text>, ")
                .append("pinJoinNotificationStatus smallint, ")
                .append("pinJoinWelcomeEmailStatus smallint, ")
                .append("PRIMARY KEY(pinAccountID))");

        query = sb.toString();
        execute(connector, query);

    }

    /**
     * Creates two tables that each keep one set of text per key; adding an element already in the
     * set changes nothing, and removing the last element leaves the set empty or absent on read.
     */
    public static void pendingBuddyListTableCreation(CqlSession connector){

        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("vbPendingBuddyInfo").append("( ")
                .append("pbiUserAccountID text, ")
                .append("pbiPendingBuddyList set <text>, ")
                .append("PRIMARY KEY(pbiUserAccountID))");

        String query = sb.toString();
        execute(connector, query);


        sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("vbPendingSubscriberInfo").append("( ")
                .append("psiUserNumber text, ")
                .append("psiPendingSubscriberList set <text>, ")
                .append("PRIMARY KEY(psiUserNumber))");

        query = sb.toString();
        execute(connector, query);
    }

    /**
     * PRIMARY KEY((gdGroupId)) is a one-column partition key; the extra parentheses change
     * nothing, so each group is exactly one row. Admins and members are stored as sets of varchar,
     * deduplicated by Cassandra.
     */
    public static void groupDetailsTableCreation(CqlSession connector){
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("vbGroupDetails").append("( ")
                .append("gdGroupId text, ")
                .append("gdGroupName varchar, ")
                .append("gdGroupCreator varchar, ")
                .append("gdAdminList set <varchar>, ")
                .append("gdMemberList set <varchar>, ")
                .append("gdGroupCreationTime bigint, ")
                .append("gdLastModificationTime bigint, ")
                .append("gdGroupImage varchar, ")
                .append("gdVersion int, ")
                .append("gdIsE2E smallint, ")
                .append("PRIMARY KEY((gdGroupId)))");

        String query = sb.toString();
        execute(connector, query);

    }


    /**
     * Partitioned by gcpnMember and clustered by gcpnGroupID then gcpnTimestamp, both ascending by
     * default. gcpnID is not in the key, so two rows for the same member, group and timestamp
     * become one row. gcpnMembers is frozen, so the set is written and replaced as one value
     * rather than element by element.
     */
    public static void groupChatPendingNotificationTableCreation(CqlSession connector){
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("vbGroupChatPendingNotification")
                .append("( ")
                .append("gcpnID                 uuid, ")
                .append("gcpnGroupID            text, ")
                .append("gcpnMember             varchar, ")
                .append("gcpnTimestamp          timestamp, ")
                .append("gcpnActionType         smallint, ")
                .append("gcpnMembers            frozen<set <varchar>>, ")
                .append("gcpnGroupName          varchar, ")
                .append("gcpnActionPerformedBy  varchar, ")
                .append("gcpnIsDeleted          smallint, ")
                .append("PRIMARY KEY((gcpnMember), gcpnGroupID, gcpnTimestamp))");

        String query = sb.toString();
        execute(connector, query);

    }


    /**
     * imMessageHistory is partitioned by imhMessageID alone, so all rows of one message share a
     * partition, ordered by imhTerAccountID then imhSrcTimestamp, both descending. The two indexes
     * and five views are issued after the table because they depend on it.
     */
    public static void imMessageHistoryTableCreation(CqlSession connector) {

        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("imMessageHistory").append("( ")
                .append("imhMessageID text, ")
                .append("imhTerAccountID text, ")
                .append("imhSrcTimestamp bigint, ")
                .append("imhOrgAccountID text, ")
                .append("imhGroupID text, ")
                .append("imhSessionID text, ")
                .append("imhEditCount int, ")
                .append("imhStatus int, ")
                .append("imhMessage text, ")
                .append("imhReceivedTimestamp bigint, ")
                .append("imhFutureTimestamp bigint, ")
                .append("imhDeliveryTime bigint, ")
                .append("imhSeenTime bigint, ")
                .append("imhBurnAfter int, ")
                .append("imhIsE2E int, ")
                .append("imhLastModificationTime bigint, ")
                .append("imhOrgWithStatus text, ")
                .append("imhTerWithStatus text, ")
                .append("PRIMARY KEY((imhMessageID),imhTerAccountID, imhSrcTimestamp,imhOrgAccountID, imhGroupID)")
                .append(") WITH CLUSTERING ORDER BY (imhTerAccountID desc,imhSrcTimestamp desc)");


        String query = sb.toString();
        execute(connector, query);


        // Produces an index on imhOrgWithStatus, allowing an equality lookup on that column across
        // all partitions without the message ID.
        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS msgHistory_imhOrgWithStatus_idx ON ").append("imMessageHistory").append(" (imhOrgWithStatus");
        sb.append(");");
        query = sb.toString();
        execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS msgHistory_imhTerWithStatus_idx ON ").append("imMessageHistory").append(" (imhTerWithStatus");
        sb.append(");");
        query = sb.toString();
        execute(connector, query);

        // Runs last here because each view selects from imMessageHistory and cannot be created
        // before it exists.
        historyMaterializedViews(connector);
    }


    /**
     * The partition key spans three columns, so a read must supply imothGroupID, imothOrgAccountID
     * and imothTerAccountID together. Rows cluster on imothSrcTimestamp descending, so each
     * partition holds at most one row per timestamp. For example, rows at timestamps 5 and 9 for
     * the same three IDs read back as 9 then 5.
     */
    public static void OrgTerMessageHistoryTableCreation(CqlSession connector) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbIMOrgTerMessageHistory")
                .append("( ")
                .append("imothGroupID").append(" text, ")
                .append("imothOrgAccountID").append(" varchar, ")
                .append("imothTerAccountID").append(" varchar, ")
                .append("imothSrcTimestamp").append(" bigint, ")
                .append("imothMessageID").append(" text, ")
                .append("PRIMARY KEY((")
                .append("imothGroupID").append(",")
                .append("imothOrgAccountID").append(",")
                .append("imothTerAccountID").append("), ")
                .append("imothSrcTimestamp").append(")")
                .append(") with clustering order by (")
                .append("imothSrcTimestamp").append(" desc)");
        String query = sb.toString();
        execute(connector, query);
    }

    /**
     * Partitioned by imthGroupID and imthTerAccountID with imthSrcTimestamp descending;
     * imthOrgAccountID is an ordinary column and cannot be filtered on without ALLOW FILTERING or
     * an index.
     */
    private static void terMessageHistoryTableCreation(CqlSession connector) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbIMTerMessageHistory")
                .append("( ")
                .append("imthGroupID").append(" text, ")
                .append("imthTerAccountID").append(" text, ")
                .append("imthSrcTimestamp").append(" bigint, ")
                .append("imthMessageID").append(" text, ")
                .append("imthOrgAccountID").append(" text, ")
                .append("PRIMARY KEY((")
                .append("imthGroupID").append(",").append("imthTerAccountID")
                .append("), ")
                .append("imthSrcTimestamp").append(")")
                .append(") with clustering order by (")
                .append("imthSrcTimestamp").append(" desc)");
        String query = sb.toString();
        execute(connector, query);
    }

    /**
     * Partitioned by imohGroupID and imohOrgAccountID with imohSrcTimestamp descending;
     * imohTerAccountID and imohMessageID are ordinary columns carried with each row.
     */
    public static void OrgMessageHistoryTableCreation(CqlSession connector) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbIMOrgMessageHistory")
                .append("( ")
                .append("imohGroupID").append(" text, ")
                .append("imohOrgAccountID").append(" varchar, ")
                .append("imohSrcTimestamp").append(" bigint, ")
                .append("imohMessageID").append(" text, ")
                .append("imohTerAccountID").append(" text, ")
                .append("PRIMARY KEY((")
                .append("imohGroupID").append(",")
                .append("imohOrgAccountID")
                .append("), ")
                .append("imohSrcTimestamp").append(")")
                .append(") with clustering order by (")
                .append("imohSrcTimestamp").append(" desc)");
        String query = sb.toString();
        execute(connector, query);
    }

    /**
     * Creates five views over imMessageHistory. Each view key holds all five base key columns, and
     * every view key column is filtered IS NOT NULL, as Cassandra requires for views. The first
     * three also add imheditcount, the one non-key base column a view key may include. Unquoted
     * identifiers are case-insensitive, so the lowercase names match the mixed-case columns.
     */
    private static void historyMaterializedViews(CqlSession connector){

        String query;
        // Partition (imhgroupid, imhorgaccountid), newest imhsrctimestamp first, then imheditcount
        // ascending. A base row whose imhEditCount is null is absent from this view and the next
        // two, yet still appears in both chat-list views.
        query = "CREATE MATERIALIZED VIEW IF NOT EXISTS vbImOrgMessageHistoryView" +
                " As\n" +
                " SELECT * from imMessageHistory\n" +
                " where imhgroupid is not null\n" +
                " and  imhorgaccountid is not null\n" +
                " and  imhsrctimestamp is not null\n" +
                " and  imhMessageID is not null\n" +
                " and  imhteraccountid is not null\n" +
                " and  imheditcount is not null\n" +
                " PRIMARY KEY ( (imhgroupid, imhorgaccountid),imhsrctimestamp, imheditcount, imhMessageID,imhteraccountid)" +
                " with clustering order by (imhsrctimestamp desc, imheditcount asc, imhMessageID asc, imhteraccountid asc)";

        execute(connector, query);

        // Same layout as the previous view with imhteraccountid in the partition key in place of
        // imhorgaccountid, which becomes the last clustering column.
        query = "CREATE MATERIALIZED VIEW IF NOT EXISTS vbImTerMessageHistoryView" +
                " As\n" +
                "    SELECT * from imMessageHistory\n" +
                "    where imhgroupid is not null\n" +
                "    and  imhorgaccountid is not null\n" +
                "    and  imhsrctimestamp is not null\n" +
                "    and  imhMessageID is not null\n" +
                "    and  imhteraccountid is not null\n" +
                "    and  imheditcount is not null\n" +
                "    PRIMARY KEY ( (imhgroupid, imhteraccountid),imhsrctimestamp, imheditcount, imhMessageID,imhorgaccountid)" +
                " with clustering order by (imhsrctimestamp desc, imheditcount asc, imhMessageID asc, imhorgaccountid asc)";

        execute(connector, query);

        // Partition key covers group, org and ter accounts together, so one read returns a single
        // conversation newest first, with edit count breaking ties.
        query = "CREATE MATERIALIZED VIEW IF NOT EXISTS vbImOrgTerMessageHistoryView" +
                " As\n" +
                "    SELECT * from imMessageHistory\n" +
                "    where imhgroupid is not null\n" +
                "    and  imhorgaccountid is not null\n" +
                "    and  imhsrctimestamp is not null\n" +
                "    and  imhMessageID is not null\n" +
                "    and  imhteraccountid is not null\n" +
                "    and  imheditcount is not null\n" +
                "    PRIMARY KEY ( (imhgroupid, imhorgaccountid, imhteraccountid),imhsrctimestamp, imheditcount, imhMessageID)" +
                " with clustering order by (imhsrctimestamp desc, imheditcount asc, imhMessageID asc);";

        execute(connector, query);

        // Partitioned by imhorgaccountid only. Within one account's partition rows sort by group,
        // then ter account, then newest timestamp, so one partition read lists every conversation
        // of that account grouped together.
        query = "CREATE MATERIALIZED VIEW IF NOT EXISTS vbImChatListOrgMessageHistoryView" + " As\n" +
                "SELECT * from imMessageHistory\n" +
                "where imhorgaccountid is not null\n" +
                "and  imhteraccountid is not null\n" +
                "and  imhgroupid is not null\n" +
                "and  imhsrctimestamp is not null\n" +
                "and  imhMessageID is not null\n" +
                "PRIMARY KEY ( (imhorgaccountid), imhgroupid, imhteraccountid ,imhsrctimestamp, imhMessageID)" +
                " with clustering order by (imhgroupid asc, imhteraccountid asc, imhsrctimestamp desc, imhMessageID asc);";

        execute(connector, query);

        // Mirror of the previous view, partitioned by imhteraccountid with imhorgaccountid as the
        // second clustering column.
        query = "CREATE MATERIALIZED VIEW IF NOT EXISTS vbImChatListTerMessageHistoryView" + " As\n" +
                "SELECT * from imMessageHistory\n" +
                "where imhorgaccountid is not null\n" +
                "and  imhteraccountid is not null\n" +
                "and  imhgroupid is not null\n" +
                "and  imhsrctimestamp is not null\n" +
                "and  imhMessageID is not null\n" +
                "PRIMARY KEY ( (imhteraccountid), imhgroupid,imhorgaccountid ,imhsrctimestamp, imhMessageID)" +
                " with clustering order by (imhgroupid asc, imhorgaccountid asc, imhsrctimestamp desc, imhMessageID asc);";

        execute(connector, query);

    }

    /**
     * Shared runner for most helpers: logs the query text at info, runs it with a 60-second
     * timeout and catches any Exception, logging its message and stack trace. Callers get no
     * result and cannot tell success from failure, so later statements always run.
     */
    private static void execute(CqlSession connector, String query){

        try {
            logger.info("Query: {}", query);
            SimpleStatement simpleStatement = SimpleStatement.builder(query).setTimeout(Duration.ofSeconds(60)).build();
            connector.execute(simpleStatement);
        } catch(Exception ignore){
            logger.error(ignore.getMessage(), ignore);
        }
    }

    /**
     * Returns true only when execute returns without throwing; otherwise the error is logged and
     * false is returned. The statement has no IF EXISTS, so an absent table yields false.
     * tableName is placed into the text as given, and an unqualified name resolves to the session
     * keyspace. Cassandra refuses to drop a table that still has materialized views, so
     * dropTable(session, "imMessageHistory") returns false while its five views exist.
     */
    public static boolean dropTable(CqlSession connector, String tableName){
        boolean status = false;
        try {

            SimpleStatement simpleStatement = SimpleStatement.builder("DROP Table " + tableName).setTimeout(Duration.ofMinutes(1)).build();
            connector.execute(simpleStatement);
            status = true;

        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }
        return status;
    }

    /**
     * vbConfCall is keyed by ccID alone and indexed on ccCallEndTime and ccGroupID so conferences
     * can be found by either. vbConfCallDetails is partitioned by ccdConfID and clustered by
     * ccdMember, giving one row per member per conference, and its ccdMember index finds a
     * member's conferences across partitions.
     */
    public static void groupConferenceTablesCreation(CqlSession connector){
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("vbConfCall")
                .append("( ")
                .append("ccID                   uuid, ")
                .append("ccGroupID              text, ")
                .append("ccInitiatorID          varchar, ")
                .append("ccConfSetupTime        timestamp, ")
                .append("ccCallStartTime        timestamp, ")
                .append("ccCallEndTime          timestamp, ")
                .append("ccConfType             smallint, ")
                .append("PRIMARY KEY((ccID)))");

        String query = sb.toString();
        execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append("vbConfCall").append("_").append("ccCallEndTime").append("_idx ")
                .append("ON ").append("vbConfCall").append(" (").append("ccCallEndTime").append(");");
        query = sb.toString();
        execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append("vbConfCall").append("_").append("ccGroupID").append("_idx ")
                .append("ON ").append("vbConfCall").append(" (").append("ccGroupID").append(");");
        query = sb.toString();
        execute(connector, query);



        sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("vbConfCallDetails")
                .append("( ")
                .append("ccdConfID              uuid, ")
                .append("ccdMember              varchar, ")
                .append("ccdMemberStatus        smallint, ")
                .append("ccdMemberJoinedType    smallint, ")
                .append("PRIMARY KEY((ccdConfID), ccdMember))");

        query = sb.toString();
        execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append("vbConfCallDetails").append("_").append("ccdMember").append("_idx ")
                .append("ON ").append("vbConfCallDetails").append(" (").append("ccdMember").append(");");
        query = sb.toString();
        execute(connector, query);
    }


    /**
     * Partitioned by pnUserName and clustered by pnDeviceID, so each user and device pair keeps
     * one push URL and a new write replaces it. The pnPushURL index supports looking a URL back to
     * its user and device.
     */
    public static void pushNotificationURLTablesCreation(CqlSession connector){

        StringBuilder sb;
        String query;
        sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("vbPushNotificationURL")
                .append("( ")
                .append("pnUserName             text, ")
                .append("pnDeviceID             text, ")
                .append("pnPushURL              text, ")
                .append("pnLastModificationTime timestamp, ")
                .append("PRIMARY KEY((pnUserName), pnDeviceID))");

        query = sb.toString();
        execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append("vbPushNotificationURL").append("_").append("pnPushURL").append("_idx ").append("ON ").append("vbPushNotificationURL").append(" (").append("pnPushURL").append(");");
        query = sb.toString();
        execute(connector, query);

    }

    /**
     * CQL treats // as a comment running to the end of the line, and the embedded \n ends each
     * one. Removing those newlines would comment out the rest of the statement. Rows are
     * partitioned by udPinAccountID with udDeviceImei as clustering column; the view is created
     * afterwards.
     */
    public static void createE2eUserDevicesTable(CqlSession connector) {
        String query = "CREATE TABLE IF NOT EXISTS e2eUserDevices (\n" +
                "    udPinAccountID text,     // Partition Key\n" +
                "    udDeviceImei text,       // Clustering Key\n" +
                "    udID text,               // Additional column for device ID\n" +
                "    udIdentityKey text,\n" +
                "    udSignatureKey text,\n" +
                "    udSignedPreKey text,\n" +
                "    udTimeStamp bigint,      // Changed to bigint to match your usage in Java\n" +
                "    udDescription text,\n" +
                "    PRIMARY KEY (udPinAccountID, udDeviceImei)\n" +
                ");\n";

        execute(connector, query);

        createDeviceMaterializedViews(connector);
    }

    /**
     * The view swaps the key: partitioned by udDeviceImei with udPinAccountID as clustering
     * column, so a lookup by IMEI returns every account row for that device. Both columns are
     * filtered IS NOT NULL as views require.
     */
    private static void createDeviceMaterializedViews(CqlSession connector){

        StringBuilder sb = new StringBuilder("CREATE MATERIALIZED VIEW IF NOT EXISTS ")
                .append("e2eUserDevicesViewIMEIAndAccID").append(" AS ")
                .append("SELECT * FROM ").append("e2eUserDevices").append(" ")
                .append("WHERE udPinAccountID IS NOT NULL ")
                .append("AND udDeviceImei IS NOT NULL ")
                .append("PRIMARY KEY (udDeviceImei, udPinAccountID);");

        String query = sb.toString();
        execute(connector, query);

    }

    /**
     * Partition (e2eSrcDeviceImei, e2eDestDeviceImei) with e2eSessionID clustering, so one device
     * pair can hold several sessions. Reads need both IMEIs unless they go through the views
     * created after the table.
     */
    public static void createE2eSessionsTable(CqlSession connector) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("e2eSessions").append(" ( ")
                .append("e2eSrcDeviceID text, ")
                .append("e2eSrcDeviceImei text, ")
                .append("e2eDestDeviceImei text, ")
                .append("e2eDestDeviceID text, ")
                .append("e2eSessionID text, ")
                .append("e2eDestDesc text, ")
                .append("e2eDestIDK text, ")
                .append("e2eDestSPK text, ")
                .append("e2eDestSPKSig text, ")
                .append("e2eDestOTPK text, ")
                .append("PRIMARY KEY ((e2eSrcDeviceImei, e2eDestDeviceImei), e2eSessionID) ")
                .append(");");

        String query = sb.toString();
        execute(connector, query);

        createSessionMaterializedViews(connector);


    }

    /**
     * Two views, each partitioned by one side of the pair, so sessions can be read by source IMEI
     * or destination IMEI alone. Each view key contains all three base key columns, with the other
     * IMEI as last clustering column.
     */
    private static void createSessionMaterializedViews(CqlSession connector){
        StringBuilder sb = new StringBuilder("CREATE MATERIALIZED VIEW IF NOT EXISTS ")
                .append("e2eSessions_bySrc").append(" AS ")
                .append("SELECT * FROM ").append("e2eSessions").append(" ")
                .append("WHERE e2eSrcDeviceImei IS NOT NULL ")
                .append("AND e2eSessionID IS NOT NULL ")
                .append("AND e2eDestDeviceImei IS NOT NULL ")
                .append("PRIMARY KEY (e2eSrcDeviceImei, e2eSessionID,e2eDestDeviceImei);");


        String query = sb.toString();
        execute(connector, query);

        sb = new StringBuilder("CREATE MATERIALIZED VIEW IF NOT EXISTS ")
                .append("e2eSessions_byDest").append(" AS ")
                .append("SELECT * FROM ").append("e2eSessions").append(" ")
                .append("WHERE e2eDestDeviceImei IS NOT NULL ")
                .append("AND e2eSessionID IS NOT NULL ")
                .append("AND e2eSrcDeviceImei IS NOT NULL ")
                .append("PRIMARY KEY (e2eDestDeviceImei, e2eSessionID,e2eSrcDeviceImei);");

        query = sb.toString();
        execute(connector, query);

    }

    /**
     * Partitioned by emDestDeviceID with emMsgID clustering, so reading one receiving device's
     * messages hits a single partition. Lookups by sender or status go through the two indexes
     * created next.
     */
    public static void createE2eMessagesTable(CqlSession connector) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("e2eMessageHistory").append(" ( ")
                .append("emMsgID text, ")
                .append("emSessionID text, ")
                .append("emGroupID text, ")
                .append("emFromUser text, ")
                .append("emSrcAccountID text, ")
                .append("emSrcDeviceImei text, ")
                .append("emSrcDeviceID text, ")
                .append("emDestAccountID text, ")
                .append("emDestDeviceImei text, ")
                .append("emDestDeviceID text, ")
                .append("emMessage text, ")
                .append("emStatus int, ")
                .append("emTimeStamp bigint, ")
                .append("emEditCount int, ")
                .append("emBurnAfter bigint, ")
                .append("emReceiveTime bigint, ")
                .append("emDeliveryTime bigint, ")
                .append("emSeenTime bigint, ")
                .append("emFutureTime bigint, ")
                .append("emLastModificationTime bigint, ")
                .append("emSrcDeviceIDAndStatus text, ")
                .append("emDestDeviceIDAndStatus text, ")
                .append("PRIMARY KEY (emDestDeviceID, emMsgID) ")
                .append(");");

        String query = sb.toString();
        execute(connector, query);

        // Indexes emSrcDeviceIDAndStatus and emDestDeviceIDAndStatus for equality lookups; both
        // need the table to exist first.
        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append("emSrcDeviceIDAndStatus_idx ").append("ON ")
                .append("e2eMessageHistory").append(" (emSrcDeviceIDAndStatus").append(");");
        query = sb.toString();
        execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append("emDestDeviceIDAndStatus_idx ").append("ON ")
                .append("e2eMessageHistory").append(" (emDestDeviceIDAndStatus").append(");");
        query = sb.toString();
        execute(connector, query);
    }

    /**
     * vbClient is keyed by clAccountID (bigint), one row per account; the clCustomerID index that
     * follows supports lookup by customer ID.
     */
    public static void clientTableCreation(CqlSession connector) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append("vbClient")
                .append("( ")
                .append("clAccountID bigint, ")
                .append("clCustomerID varchar, ")
                .append("clCustomerType bigint, ")
                .append("clParentAccountID bigint, ")
                .append("clRatePlanID bigint, ")
                .append("clBillingPassword varchar, ")
                .append("clStatus int, ")
                .append("clMaxCalls int, ")
                .append("clTerRatePlan bigint, ")
                .append("clIVRCurrencyAndLanguage varchar, ")
                .append("clAuthenticationType varchar, ")
                .append("clVideoStatus int, ")
                .append("clDisableChildIVR int, ")
                .append("clTopUpRatePlan int, ")
                .append("clLastModificationTime timestamp, ")
                .append("clProxyMedia boolean, ")
                .append("clANIAsCallBackCallerID smallint, ")
                .append("clResPartitionID int, ")
                .append("clResellerType varchar, ")
                .append("clPackageID int, ")
                .append("clMTRatePlanID int, ")
                .append("clMinAndBalanceIVR int, ")
                .append("clStatusUpdateTime timestamp, ")
                .append("clIsDeleted smallint, ")

                .append("PRIMARY KEY(clAccountID))");

        String query = sb.toString();
        execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append("vbClient").append("_").append("clCustomerID").append("_idx ")
                .append("ON ").append("vbClient").append(" (").append("clCustomerID").append(");");
        query = sb.toString();
        execute(connector, query);
    }

    /**
     * One row per cdClientAccountID with no index, so every read needs the account ID. Monetary
     * limits here are DOUBLE, read through the driver as Double.
     */
    public static void createClientDetailsTable(CqlSession connector){
        String query = "CREATE TABLE IF NOT EXISTS vbClientDetails (\n" +
                "                                   cdClientAccountID BIGINT,\n" +
                "                                   cdCustomerName TEXT,\n" +
                "                                   cdDesignation TEXT,\n" +
                "                                   cdRoleID INT,\n" +
                "                                   cdCompanyName TEXT,\n" +
                "                                   cdPhone TEXT,\n" +
                "                                   cdFax TEXT,\n" +
                "                                   cdEmail TEXT,\n" +
                "                                   cdZip TEXT,\n" +
                "                                   cdState TEXT,\n" +
                "                                   cdCountryID INT,\n" +
                "                                   cdBillingName TEXT,\n" +
                "                                   cdBillingDesignation TEXT,\n" +
                "                                   cdBillingEmail TEXT,\n" +
                "                                   cdBillingPhone TEXT,\n" +
                "                                   cdBillingFax TEXT,\n" +
                "                                   cdPaymentType INT,\n" +
                "                                   cdAddress TEXT,\n" +
                "                                   cdBillingAddress TEXT,\n" +
                "                                   cdReference TEXT,\n" +
                "                                   cdReferenceFormNo TEXT,\n" +
                "                                   cdVatRegNo TEXT,\n" +
                "                                   cdIsDeleted TINYINT,\n" +
                "                                   cdMobileNo TEXT,\n" +
                "                                   cdMaxClientLimit INT,\n" +
                "                                   cdMaxAllowedBalanceLimit DOUBLE,\n" +
                "                                   cdPasswordChangeOption INT,\n" +
                "                                   cdDisableRatePlanCreation INT,\n" +
                "                                   cdLastModificationTime BIGINT,\n" +
                "                                   cdOTPGenerationType INT,\n" +
                "                                   cdOTPSerial TEXT,\n" +
                "                                   cdCallShopStatus INT,\n" +
                "                                   cdAlertAtBalance DOUBLE,\n" +
                "                                   cdClientTypePermission INT,\n" +
                "                                   cdInvoiceDueDate INT,\n" +
                "                                   cdClientCommission DOUBLE,\n" +
                "                                   cdReveSecureUserID TEXT,\n" +
                "                                   cdVerificationStatus INT,\n" +
                "                                   cdRejectionCount TINYINT,\n" +
                "                                   cdMrc DOUBLE,\n" +
                "                                   PRIMARY KEY(cdClientAccountID)\n" +
                "  );";
        execute(connector, query);
    }

    /**
     * cbBillAfterLastRecharge and cbBalanceToDeduct are DECIMAL, mapped by the driver to
     * BigDecimal, while the other amounts are DOUBLE, mapped to Double; reading code must use the
     * matching getter or the driver raises a codec error.
     */
    public static void createClientBalanceTable(CqlSession connector){
        // cbAccountID is BIGINT, as the client tables above key account IDs.
        String query = "CREATE TABLE IF NOT EXISTS vbClientBalance (\n" +
                "                                     cbAccountID BIGINT,\n" +
                "                                     cbCreditLimit DOUBLE,\n" +
                "                                     cbBalance DOUBLE,\n" +
                "                                     cbTotalCredit DOUBLE,\n" +
                "                                     cbLastModificationTime BIGINT,\n" +
                "                                     cbPackageBalance DOUBLE,\n" +
                "                                     cbBillAfterLastRecharge DECIMAL,\n" +
                "                                     cbBilledDurationAfterLastRecharge INT,\n" +
                "                                     cbBalanceToDeduct DECIMAL,\n" +
                "                                     cbThresholdAmount DOUBLE,\n" +
                "                                     PRIMARY KEY(cbAccountID)\n" +
                "    );";
        execute(connector, query);
    }
}
