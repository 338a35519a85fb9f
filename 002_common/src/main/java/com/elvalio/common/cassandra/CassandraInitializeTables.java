package com.elvalio.common.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the schema with CREATE ... IF NOT EXISTS, so running it again on an existing keyspace
 * leaves existing tables and indexes unchanged. It does not alter a table whose columns differ
 * from the ones listed here.
 */
public class CassandraInitializeTables {
    private static final Logger LOGGER = LoggerFactory.getLogger(CassandraInitializeTables.class);

    /**
     * Declared to throw, but every creator it calls catches its own exceptions.
     */
    public static void createTables(CqlSession connector) throws Exception {
        createUserTables(connector);
    }

    /**
     * Tables have no dependencies on each other, so their order does not matter. Each index must
     * follow its own table, and those pairs are kept together inside each creator.
     */
    private static void createUserTables(CqlSession connector) throws Exception {

        clientTableCreation(connector);
        pinTableCreation(connector);

        groupDetailsTableCreation(connector);
        groupChatPendingNotificationTableCreation(connector);

        imMessageHistoryTableCreation(connector);
        groupConferenceTablesCreation(connector);


        buddyInfoTableCreation(connector);
        pendingBuddyListTableCreation(connector);
        imEventNotification(connector);
        imContentReport(connector);
        pushNotificationURLTablesCreation(connector);
    }


    private static void imContentReport(CqlSession connector) {
        try {
            String sql = "CREATE TABLE IF NOT EXISTS vbReportedContent " +
                    "(" +
                    "rcID text, " +
                    "rcReporter text, " +
                    "rcReportType tinyint, " +
                    "rcReportedUser text, " +
                    "rcGroupID text, " +
                    "rcReportedContent text, " +
                    "rcDescription text, " +
                    "rcLastModificationTime decimal, " +
                    "PRIMARY KEY (rcID)" +
                    ");";

            // The timeout is applied after build(). The returned statement is the one that gets
            // executed.
            SimpleStatement stmt = SimpleStatement.builder(sql)
                    .build()
                    .setTimeout(Duration.ofMinutes(1));
            connector.execute(stmt);
            LOGGER.error("created vbReportedContent table");

        } catch (Exception ex) {
            LOGGER.error("Error creating vbReportedContent table: ", ex);
        }
    }

    public static void buddyInfoTableCreation(CqlSession connector) {
        // The partition is the user and the clustering key is the buddy, so there is one row per
        // (user, buddy) pair. Writing the same pair again overwrites that row.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbBuddyInfo")
                .append("( ")
                .append("biUserAccountID").append(" text, ")
                .append("biBuddyUserAccountID").append(" text, ")
                .append("biAllPrivacyBlocked").append(" int, ")
                .append("biProfilePicBlocked").append(" int, ")
                .append("biStatusBlocked").append(" int, ")
                .append("biSeenBlocked").append(" int, ")
                .append("biUserAccountIDWithAllBlocked").append(" text, ")
                .append("PRIMARY KEY((biUserAccountID), biBuddyUserAccountID))");
        String query = sb.toString();

        try {
            // This step uses a 30-second timeout, unlike the 60 seconds in execute().
            connector.execute(SimpleStatement.builder(query).setTimeout(Duration.ofSeconds(30)).build());
        } catch (Exception e) {
            LOGGER.error("Error creating vbBuddyInfo table: ", e);
        }

        // If the table creation above failed, this statement fails too. It is logged separately
        // and does not throw.
        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbBuddyInfo_biUserAccountIDWithAllBlocked_idx ON vbBuddyInfo (biUserAccountIDWithAllBlocked);");
        query = sb.toString();
        try {
            connector.execute(SimpleStatement.builder(query).setTimeout(Duration.ofSeconds(30)).build());
        } catch (Exception e) {
            LOGGER.error("Error creating index on biUserAccountIDWithAllBlocked: ", e);
        }
    }

    static void imEventNotification(CqlSession session) {
        try {
            // enToUser is the partition. A second event of the same type from the same sender
            // overwrites enData instead of adding a row.
            String createTableCQL = "CREATE TABLE IF NOT EXISTS vbEventNotification" +
                    " (" +
                    "enToUser TEXT, " +
                    "enFromUser TEXT, " +
                    "enEventType INT, " +
                    "enData TEXT, " +
                    "PRIMARY KEY (enToUser" +
                    ", enFromUser" +
                    ", enEventType" +
                    ")" +
                    ")" +
                    " WITH CLUSTERING ORDER BY (enFromUser ASC, " +
                    "enEventType ASC);";
            SimpleStatement stmt = SimpleStatement.builder(createTableCQL)
                    .build()
                    .setTimeout(Duration.ofMinutes(1));
            // Success goes to stdout and failures go to stderr, not to LOGGER like the other
            // creators.
            session.execute(stmt);
            System.out.println("Table vbEventNotification created successfully.");
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    //Users Information
    public static void clientTableCreation(CqlSession connector) {
        // clAccountID is the whole primary key.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbClient")
                .append("( ").append("clAccountID").append(" bigint, ")
                .append("clCustomerID").append(" varchar, ")
                .append("clCustomerType").append(" smallint, ")
                .append("clParentAccountID").append(" bigint, ")
                .append("clRatePlanID").append(" int, ")
                .append("clBillingPassword").append(" varchar, ")
                .append("clStatus").append(" smallint, ")
                .append("clMaxCalls").append(" smallint, ")
                .append("clTerRatePlan").append(" int, ")
                .append("clIVRCurrencyAndLanguage").append(" int, ")
                .append("clAuthenticationType").append(" smallint, ")
                .append("clVideoStatus").append(" smallint, ")
                .append("clIsDeleted").append(" smallint, ")
                .append("clDisableChildIVR").append(" smallint, ")
                .append("clTopUpRatePlan").append(" int, ")
                .append("clLastModificationTime").append(" timestamp, ")
                .append("clProxyMedia").append(" smallint, ")
                .append("clANIAsCallBackCallerID").append(" smallint, ")
                .append("clResPartitionID").append(" int, ")
                .append("clResellerType").append(" smallint, ")
                .append("clPackageID").append(" int, ")
                .append("clMTRatePlanID").append(" int, ")
                .append("clMinAndBalanceIVR").append(" int, ")
                .append("clStatusUpdateTime").append(" timestamp, ")
                .append("PRIMARY KEY(clAccountID))");
        String query = sb.toString();
        execute(connector, query);

        // The index allows lookups by clCustomerID, which is not part of the key.
        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbClient_clCustomerID_idx ON vbClient (clCustomerID);");
        query = sb.toString();
        execute(connector, query);
    }

    public static void pinTableCreation(CqlSession connector) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbPin").append("( ")
                .append("pinNO").append(" varchar, ").append("pinSerialNo").append(" bigint, ")
                .append("pinBatchID").append(" bigint, ").append("pinActivationTime")
                .append(" timestamp, ").append("pinFirstUseTime").append(" timestamp, ")
                .append("pinExpirationTime").append(" timestamp, ").append("pinAccountID").append(" bigint, ")
                .append("pinBillingPassword").append(" text, ").append("pinIsDeleted")
                .append(" smallint, ").append("pinLastModificationTime").append(" timestamp, ")
                .append("pinLastRegistrationTime").append(" timestamp, ").append("pinLastRegSwitchID")
                .append(" int, ").append("onlineStatus").append(" varchar, ")
                .append("note").append(" varchar, ").append("pinGroupList").append(" SET<text>, ")
                .append("PRIMARY KEY(pinNO))");
        String query = sb.toString();
        execute(connector, query);

        // The index allows lookups of pins by pinAccountID, which is not part of the key.
        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbPin_pinAccountID_idx ON vbPin (pinAccountID);");
        query = sb.toString();
        execute(connector, query);
    }

    public static void pendingBuddyListTableCreation(CqlSession connector) {
        // One row per user. The pending buddies are held in a single set column.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbPendingBuddyInfo").append("( ")
                .append("pbiUserAccountID").append(" text, ").append("pbiPendingBuddyList").append(" set <text>, ")
                .append("PRIMARY KEY(pbiUserAccountID))");
        String query = sb.toString();
        execute(connector, query);
    }

    //Groups Information
    public static void groupDetailsTableCreation(CqlSession connector) {
        // The double parentheses make gdGroupId a partition key with no clustering columns, so
        // there is one row per group.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbGroupDetails").append("( ")
                .append("gdGroupId").append(" text, ").append("gdGroupName").append(" varchar, ")
                .append("gdGroupCreator").append(" varchar, ").append("gdAdminList").append(" set <varchar>, ")
                .append("gdMemberList").append(" set <varchar>, ").append("gdGroupCreationTime")
                .append(" bigint, ").append("gdLastModificationTime").append(" bigint, ").append("gdGroupImage")
                .append(" varchar, ").append("gdVersion").append(" int, ").append("gdIsE2E").append(" smallint, ")
                .append("PRIMARY KEY((gdGroupId)))");

        String query = sb.toString();
        execute(connector, query);
    }

    public static void groupChatPendingNotificationTableCreation(CqlSession connector) {
        // gcpnID is not part of the key. Two notifications for the same member, group and
        // timestamp therefore occupy one row, and the later write replaces the earlier one.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbGroupChatPendingNotification")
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
                .append("PRIMARY KEY((gcpnMember), ")
                .append("gcpnGroupID, ")
                .append("gcpnTimestamp))");
        String query = sb.toString();
        execute(connector, query);
    }

    public static void imMessageHistoryTableCreation(CqlSession connector) {
        // imhMessageID alone is the partition key. The other key columns only order and
        // distinguish rows within one message.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbIMMessageHistory").append("( ")
                .append("imhMessageID").append(" text, ").append("imhTerAccountID").append(" text, ")
                .append("imhSrcTimestamp").append(" bigint, ").append("imhOrgAccountID").append(" text, ")
                .append("imhGroupID").append(" text, ").append("imhSessionID").append(" text, ")
                .append("imhEditCount").append(" int, ").append("imhStatus").append(" smallint, ")
                .append("imhMessage").append(" text, ").append("imhReceivedTimestamp").append(" bigint, ")
                .append("imhFutureTimestamp").append(" bigint, ").append("imhDeliveryTime").append(" bigint, ")
                .append("imhSeenTime").append(" bigint, ").append("imhBurnAfter").append(" int, ")
                .append("imhIsE2E").append(" smallint, ").append("imhLastModificationTime").append(" bigint, ")
                .append("imhOrgWithStatus").append(" text, ").append("imhTerWithStatus").append(" text, ")
                .append("PRIMARY KEY((").append("imhMessageID").append("),")
                .append("imhTerAccountID").append(", ")
                .append("imhSrcTimestamp").append(",").append("imhOrgAccountID").append(", ")
                .append("imhGroupID").append(")")
                .append(")");
        String query = sb.toString();
        execute(connector, query);

        // Secondary indexes allow lookups by these status columns without knowing the message ID.
        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS msgHistory_imhOrgWithStatus_idx ON vbIMMessageHistory (imhOrgWithStatus);");
        query = sb.toString();
        execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS msgHistory_imhTerWithStatus_idx ON vbIMMessageHistory (imhTerWithStatus);");
        query = sb.toString();
        execute(connector, query);
    }

    public static void OrgTerMessageHistoryTableCreation(CqlSession connector) {
        // The partition is (group, originator, terminator) and rows are newest first. Two rows
        // with the same imothSrcTimestamp in one partition overwrite each other.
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

    private static void terMessageHistoryTableCreation(CqlSession connector) {
        // The partition is (group, terminator), newest first. Rows sharing imthSrcTimestamp in one
        // partition collapse into one.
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

    public static void OrgMessageHistoryTableCreation(CqlSession connector) {
        // The partition is (group, originator), newest first. Rows sharing imohSrcTimestamp in one
        // partition collapse into one.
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
     * Every statement goes through here with a 60-second timeout. Errors are logged and swallowed,
     * so a failed table or index never stops the statements after it, and the caller cannot tell
     * that anything failed.
     */
    private static void execute(CqlSession database, String query) {
        try {
            database.execute(SimpleStatement.builder(query).setTimeout(Duration.ofSeconds(60)).build());
        } catch (Exception ignore) {
            LOGGER.error(ignore.getMessage(), ignore);
        }
    }

    /**
     * Returns true only when the DROP completes without an exception. There is no IF EXISTS, so
     * dropping an absent table throws and yields false, the same result as a timeout or any other
     * error.
     */
    public static boolean dropTable(CqlSession session, String tableName) {
        boolean status = false;
        try {
            // The name is placed into the statement text exactly as passed.
            SimpleStatement simpleStatement = SimpleStatement.builder("DROP Table " + tableName).setTimeout(Duration.ofMinutes(1)).build();
            session.execute(simpleStatement);
            status = true;
        } catch (Exception err) {
            LOGGER.error(err.getMessage(), err);
        }
        return status;
    }

    public static void groupConferenceTablesCreation(CqlSession connector) {
        // ccID is the only key column. The two indexes below allow queries by end time and by
        // group.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbConfCall")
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

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbConfCall_ccCallEndTime_idx ON vbConfCall (ccCallEndTime);");
        query = sb.toString();
        execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbConfCall_ccGroupID_idx ON vbConfCall (ccGroupID);");
        query = sb.toString();
        execute(connector, query);

        // The partition is the conference and the clustering key is the member, so there is one
        // row per member per conference.
        sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbConfCallDetails")
                .append("( ")
                .append("ccdConfID              uuid, ")
                .append("ccdMember              varchar, ")
                .append("ccdMemberStatus        smallint, ")
                .append("ccdMemberJoinedType    smallint, ")
                .append("PRIMARY KEY((ccdConfID), ccdMember))");
        query = sb.toString();
        execute(connector, query);

        // The index allows finding every conference a member appears in without knowing ccdConfID.
        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbConfCallDetails_ccdMember_idx ON vbConfCallDetails (ccdMember);");
        query = sb.toString();
        execute(connector, query);
    }

    public static void pushNotificationURLTablesCreation(CqlSession connector) {
        // One row per device of a user. Saving a new URL for the same device overwrites the old
        // one.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbPushNotificationURL").append("( ")
                .append("pnUserName             text, ")
                .append("pnDeviceID             text, ")
                .append("pnPushURL              text, ")
                .append("pnLastModificationTime timestamp, ")
                .append("PRIMARY KEY((pnUserName), pnDeviceID))");
        String query = sb.toString();
        execute(connector, query);

        // The index allows lookups by push URL, which is not part of the key.
        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbPushNotificationURL_pnPushURL_idx ON vbPushNotificationURL (pnPushURL);");
        query = sb.toString();
        execute(connector, query);
    }
}
