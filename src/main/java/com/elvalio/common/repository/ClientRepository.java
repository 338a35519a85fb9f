/*
 * Keeps client accounts in Cassandra-style tables through the DataStax driver. Each client is a
 * vbClient row, a vbClientDetails row and a vbClientBalance row, all keyed by account ID, plus a
 * vbPin row keyed by pinNO, which UserRepository resolves from the account ID. One shared instance
 * comes from getInstance, and each query fetches the session from CassandraConnector when it runs.
 * Multi-statement writes are gathered into a logged batch, so if any statement applies, all of
 * them eventually do. Recharge and deduct read the stored amounts through getStoredBalance before
 * writing new totals, while the three get methods map a single row onto a DTO or return null.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.cql.BatchStatement;
import com.datastax.oss.driver.api.core.cql.BatchStatementBuilder;
import com.datastax.oss.driver.api.core.cql.BatchType;
import com.datastax.oss.driver.api.core.cql.DefaultBatchType;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.dto.ClientBalanceDTO;
import com.elvalio.common.dto.ClientDTO;
import com.elvalio.common.dto.ClientDetailsDTO;
import com.elvalio.common.dto.ClientSearchForm;
import com.elvalio.common.util.TextUtils;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily created singleton; callers must go through getInstance because the constructor is
 * private.
 */
public class ClientRepository {
    /**
     * Declared volatile so that a thread passing the unsynchronized null check in getInstance sees
     * a fully built object and not a partly constructed one.
     */
    private static volatile ClientRepository instance;
    private final Logger logger = LoggerFactory.getLogger(ClientRepository.class);
    private final RedisConnector redisConnector;
    /**
     * Supplies the session for every CQL statement in this class; the session is fetched anew on
     * each call rather than stored here.
     */
    private final CassandraConnector scyllaDBConnector;
    /**
     * Maps between a client's pinNO (its username) and its account ID, both for the duplicate
     * check on add and for the vbPin statements in dropClient and addPinDeletedFlag.
     */
    private final UserRepository userRepository;

    /**
     * Double-checked locking. The first call builds the instance from its arguments. Every later
     * call returns that same instance and ignores the connectors and repository it is passed.
     */
    public static ClientRepository getInstance(RedisConnector redisConnector, CassandraConnector scyllaDBConnector, UserRepository userRepository) {
        if (instance == null) {
            synchronized (ClientRepository.class) {
                // Checked a second time inside the lock because another thread may have created
                // the instance between the first check and acquiring the monitor.
                if (instance == null) {
                    instance = new ClientRepository(redisConnector, scyllaDBConnector, userRepository);
                }
            }
        }
        return instance;
    }

    private ClientRepository(RedisConnector redisConnector, CassandraConnector scyllaDBConnector, UserRepository userRepository) {
        this.redisConnector = redisConnector;
        this.scyllaDBConnector = scyllaDBConnector;
        this.userRepository = userRepository;
    }


    /**
     * Throws IllegalArgumentException when the customer ID is already taken, either as
     * clCustomerID in vbClient or as a username in the pin table. The message says which table
     * held it. Returning normally means neither check found a match.
     */
    private void validateClientAdd(
            ClientDTO clientDTO, ClientDetailsDTO clientDetailsDTO
    ) throws Exception {
        // 1. Check client pinNO (customerID) duplication in vbClient
        String checkingSQL = "select clCustomerID from vbClient where clCustomerID = ?";
        // The customer ID is bound as the only positional value; any returned row means the ID is
        // in use.
        ResultSet resultSet = scyllaDBConnector.getConnection().execute(checkingSQL, clientDTO.getCustomerID());
        // The loop never runs past its first row: the throw exits at once. So the check fires on
        // the first match, and finding no rows falls through.
        for (Row row : resultSet) {
            String customerID = row.getString("clCustomerID");
            throw new IllegalArgumentException("Client customerID: " + customerID + " is duplicated in vbClient-table.");
        }
        // 2. Check client account any exist on pin table
        String accountID = userRepository.getAccountIDByUsername(clientDTO.getCustomerID());
        // The customer ID doubles as the pin-table username, so a non-empty account ID for it
        // means a pin already exists under that name.
        if (!TextUtils.isEmpty(accountID)) {
            throw new IllegalArgumentException("Client customerID: " + clientDTO.getCustomerID() + " is duplicated in pin-table.");
        }
        if (clientDTO.getCustomerType() != ClientDTO.CUSTOMER_TYPE_ORIGINATING && clientDTO.getCustomerType() == ClientDTO.CUSTOMER_TYPE_BOTH) {

        }

    }

    /**
     * Runs validation, then writes the client, details and balance rows in a single logged batch.
     * Returns true when the batch executes. A validation failure propagates as the original
     * IllegalArgumentException because it happens before the try. A failure inside the try is
     * logged and rethrown as a plain Exception that wraps the cause.
     */
    public boolean addClient(ClientDTO clientDTO, ClientDetailsDTO clientDetailsDTO, ClientBalanceDTO clientBalanceDTO) throws Exception {
        // Validate the client data before inserting into ScyllaDB
        validateClientAdd(clientDTO, clientDetailsDTO);

        // The three rows are keyed by each DTO's own account ID field, so the caller must set the
        // same ID in all three for the rows to describe one client.
        try {

            // Create a batch statement to handle multiple insertions atomically
            BatchStatementBuilder batchStatementBuilder = BatchStatement.builder(DefaultBatchType.LOGGED);
            // Insert into the vbClient table
            String insertQuery = "INSERT INTO vbClient (clAccountID, clCustomerType, clCustomerID, clParentAccountID, clBillingPassword, clStatus, clMaxCalls, clRatePlanID, clTerRatePlan, clIVRCurrencyAndLanguage, clAuthenticationType, clVideoStatus, clLastModificationTime, clDisableChildIVR, clTopUpRatePlan, clProxyMedia, clResPartitionID, clResellerType, clMTRatePlanID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Values bind by position, so the getter order must follow the column list exactly; a
            // swapped pair would write into the wrong columns without any error if the types
            // happen to match.
            SimpleStatement simpleStatement = SimpleStatement.builder(insertQuery)
                    .addPositionalValues(
                            clientDTO.getAccountID(),
                            clientDTO.getCustomerType(),
                            clientDTO.getCustomerID(),
                            clientDTO.getParentAccountID(),
                            clientDTO.getBillingPassword(),
                            clientDTO.getStatus(),
                            clientDTO.getMaxCalls(),
                            clientDTO.getRatePlanID(),
                            clientDTO.getTerRatePlan(),
                            clientDTO.getIvrCurrencyAndLanguage(),
                            clientDTO.getAuthenticationType(),
                            clientDTO.getVideoStatus(),
                            System.currentTimeMillis(),
                            clientDTO.getDisableChildIVR(),
                            clientDTO.getTopUpRatePlan(),
                            clientDTO.isProxyMedia(),
                            clientDTO.getResPartitionID(),
                            clientDTO.getResellerType(),
                            clientDTO.getMtRatePlanID()
                    ).build();
            batchStatementBuilder.addStatement(simpleStatement);

            // Insert into the vbClientDetails table
            insertQuery = "INSERT INTO vbClientDetails (cdClientAccountID, cdCustomerName, cdDesignation, cdRoleID, cdCompanyName, cdPhone, cdFax, cdEmail, cdZip, cdState, cdCountryID, cdBillingName, cdBillingDesignation, cdBillingEmail, cdBillingPhone, cdBillingFax, cdPaymentType, cdLastModificationTime, cdAddress, cdBillingAddress, cdReference, cdReferenceFormNo, cdVatRegNo, cdMobileNo, cdMaxClientLimit, cdPasswordChangeOption, cdMaxAllowedBalanceLimit, cdDisableRatePlanCreation, cdOTPGenerationType, cdOTPSerial, cdCallShopStatus, cdClientTypePermission, cdAlertAtBalance, cdInvoiceDueDate, cdClientCommission, cdReveSecureUserID, cdVerificationStatus, cdMrc) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Unlike the vbClient and vbClientBalance rows, the modification time here comes from
            // the DTO rather than the clock.
            simpleStatement = SimpleStatement.builder(insertQuery)
                    .addPositionalValues(
                            clientDetailsDTO.getClientAccountID(),
                            clientDetailsDTO.getCustomerName(),
                            clientDetailsDTO.getDesignation(),
                            clientDetailsDTO.getRoleID(),
                            clientDetailsDTO.getCompanyName(),
                            clientDetailsDTO.getPhone(),
                            clientDetailsDTO.getFax(),
                            clientDetailsDTO.getEmail(),
                            clientDetailsDTO.getZip(),
                            clientDetailsDTO.getState(),
                            clientDetailsDTO.getCountryID(),
                            clientDetailsDTO.getBillingName(),
                            clientDetailsDTO.getBillingDesignation(),
                            clientDetailsDTO.getBillingEmail(),
                            clientDetailsDTO.getBillingPhone(),
                            clientDetailsDTO.getBillingFax(),
                            clientDetailsDTO.getPaymentType(),
                            clientDetailsDTO.getLastModificationTime(),
                            clientDetailsDTO.getAddress(),
                            clientDetailsDTO.getBillingAddress(),
                            clientDetailsDTO.getReference(),
                            clientDetailsDTO.getReferenceFormNo(),
                            clientDetailsDTO.getVatRegNo(),
                            clientDetailsDTO.getMobileNo(),
                            clientDetailsDTO.getMaxClientLimit(),
                            clientDetailsDTO.getPasswordChangeOption(),
                            clientDetailsDTO.getMaxAllowedBalanceLimit(),
                            clientDetailsDTO.getDisableRatePlanCreation(),
                            clientDetailsDTO.getOtpGenerationType(),
                            clientDetailsDTO.getOtpSerial(),
                            clientDetailsDTO.getCallShopStatus(),
                            clientDetailsDTO.getClientTypePermission(),
                            clientDetailsDTO.getAlertAtBalance(),
                            clientDetailsDTO.getInvoiceDueDate(),
                            clientDetailsDTO.getClientCommission(),
                            clientDetailsDTO.getReveSecureUserID(),
                            clientDetailsDTO.getVerificationStatus(),
                            clientDetailsDTO.getMrc()
                    ).build();
            batchStatementBuilder.addStatement(simpleStatement);

            // insert into vbClientBalance
            insertQuery = "insert into vbClientBalance(cbAccountID, cbCreditLimit,cbBalance, cbLastModificationTime,cbTotalCredit) values(?,?,?,?,?)";
            // This reads the clock separately from the vbClient insert, so the two stored
            // modification times can differ by a few milliseconds.
            simpleStatement = SimpleStatement.builder(insertQuery)
                    .addPositionalValues(
                            clientBalanceDTO.getAccountID(),
                            clientBalanceDTO.getCreditLimit(),
                            clientBalanceDTO.getBalance(),
                            System.currentTimeMillis(),
                            clientBalanceDTO.getTotalCredit()
                    ).build();

            batchStatementBuilder.addStatement(simpleStatement);

            // Execute the batch
            scyllaDBConnector.getConnection().execute(batchStatementBuilder.build());
            // The only possible return value; any failure reaches the caller as an exception
            // instead of false.
            return true;
        } catch (Exception e) {
            // Logged with the cause before rethrowing, so the driver error is recorded even if the
            // caller discards the wrapper.
            logger.error("Error inserting client data into ScyllaDB", e);
            throw new Exception("Failed to add client data", e);
        }
    }


    private void validateClientUpdate(
            ClientDTO clientDTO, ClientDetailsDTO clientDetailsDTO
    ) {

    }

    /**
     * Overwrites the vbClient settings in full. From the details it writes only the password
     * change option, and from the balance only the threshold amount plus the timestamp. Balance,
     * credit limit and every other detail column are left as stored. It has no try/catch, so
     * driver errors propagate unchecked, and it returns true once the batch runs.
     */
    public boolean updateClient(ClientDTO clientDTO, ClientDetailsDTO clientDetailsDTO, ClientBalanceDTO clientBalanceDTO) {
        // Validate the client data before updating
        validateClientUpdate(clientDTO, clientDetailsDTO);

        // Collect the updates in one logged batch
        BatchStatementBuilder batchStatementBuilder = BatchStatement.builder(DefaultBatchType.LOGGED);
        // This is the modification time written to the vbClient and vbClientBalance rows.
        long currentTime = System.currentTimeMillis();

        // Every listed column is assigned on each call, so a DTO field left at its default
        // overwrites the stored value. In CQL an UPDATE is an upsert, so an account ID with no row
        // creates one.
        String cql = "update vbClient set clCustomerID=?, clCustomerType=?, clParentAccountID=?, clRatePlanID=?, clTerRatePlan=?," +
                " clBillingPassword=?, clStatus=?, clMaxCalls=?, clIVRCurrencyAndLanguage = ?," +
                "clAuthenticationType=?, clLastModificationTime = ?," +
                "clDisableChildIVR = ? ,clTopUpRatePlan= ?, clProxyMedia= ?," +
                "clANIAsCallBackCallerID=?, clResPartitionID=?,clResellerType=?," +
                "clMTRatePlanID=?,clVideoStatus=? ,clMinAndBalanceIVR=? " +
                "where clAccountID = ? ";
        // ClientDTO carries no ANI call-back or minute-and-balance IVR setting, so those are cleared.
        SimpleStatement simpleStatement = SimpleStatement.builder(cql)
                .addPositionalValues(
                        clientDTO.getCustomerID(),
                        clientDTO.getCustomerType(),
                        clientDTO.getParentAccountID(),
                        clientDTO.getRatePlanID(),
                        clientDTO.getTerRatePlan(),
                        clientDTO.getBillingPassword(),
                        clientDTO.getStatus(),
                        clientDTO.getMaxCalls(),
                        clientDTO.getIvrCurrencyAndLanguage(),
                        clientDTO.getAuthenticationType(),
                        currentTime,
                        clientDTO.getDisableChildIVR(),
                        clientDTO.getTopUpRatePlan(),
                        clientDTO.isProxyMedia(),
                        null,
                        clientDTO.getResPartitionID(),
                        clientDTO.getResellerType(),
                        clientDTO.getMtRatePlanID(),
                        clientDTO.getVideoStatus(),
                        null,
                        clientDTO.getAccountID()
                )
                .build();
        // Only the update statements are batched here. Nothing is validated or read beforehand, so
        // the batch goes out exactly as the DTOs describe it.
        batchStatementBuilder.addStatement(simpleStatement);


        // Keyed by the details DTO's own account ID, which must match clientDTO's for the update
        // to hit the same client.
        cql = "update vbClientDetails set cdPasswordChangeOption = ?  where cdClientAccountID = ?";
         simpleStatement = SimpleStatement.builder(cql)
                .addPositionalValues(
                        clientDetailsDTO.getPasswordChangeOption(),
                        clientDetailsDTO.getClientAccountID()
                )
                .build();
        batchStatementBuilder.addStatement(simpleStatement);


        // Shares currentTime with the vbClient update, so both rows show the same modification
        // time.
        cql = " update vbClientBalance set cbThresholdAmount=?, cbLastModificationTime= ? where cbAccountID=?";
        simpleStatement = SimpleStatement.builder(cql)
                .addPositionalValues(
                        clientBalanceDTO.getThresholdAmount(),
                        currentTime,
                        clientBalanceDTO.getAccountID()
                )
                .build();
        batchStatementBuilder.addStatement(simpleStatement);

        // A single logged batch across the three tables, so either every update eventually applies
        // or none does.
        scyllaDBConnector.getConnection().execute(batchStatementBuilder.build());
        return true;
    }

    /**
     * Writes one vbClient row directly without a batch. The status change time and the general
     * modification time get the same clock value, so they are equal after the call. The method
     * returns true once the statement executes; the value in status is stored as given.
     */
    public boolean updateClientStatus(int status, long accountID) {
        long currentTime = System.currentTimeMillis();
        // In CQL an UPDATE is an upsert, so an unknown accountID creates a vbClient row holding
        // only these columns.
        String updateClient = "UPDATE vbClient SET clStatus = ?, clStatusUpdateTime = ?, clLastModificationTime = ? WHERE clAccountID = ?";
        SimpleStatement simpleStatement = SimpleStatement.builder(updateClient)
                .addPositionalValues(
                        status,
                        currentTime,
                        currentTime,
                        accountID
                )
                .build();
        scyllaDBConnector.getConnection().execute(simpleStatement);

        return true;
    }


    /**
     * Sets the deleted flags to 1; a permanent deletion also renames the client and moves its
     * vbPin row to the renamed key. A client with no pin has no vbPin statements. All statements
     * share one timestamp and run in one logged batch. Returns true once the batch executes.
     */
    public boolean dropClient(long accountID, boolean isPermanentDeletion) {
        // One clock read reused by every statement, so all rows touched by this deletion carry the
        // same modification time.
        long currentTime = System.currentTimeMillis();
        BatchStatementBuilder batchStatementBuilder = BatchStatement.builder(BatchType.LOGGED);
        String cql = "UPDATE vbClient SET clIsDeleted = 1, clLastModificationTime = ? WHERE clAccountID = ?";
        batchStatementBuilder.addStatement(
                SimpleStatement.builder(cql)
                        .addPositionalValues(
                                currentTime,
                                accountID
                        ).build()
        );

        // The details row is flagged in the same batch so that it cannot stay live while vbClient
        // shows the client as deleted.
        cql = "UPDATE vbClientDetails SET cdIsDeleted = 1, cdLastModificationTime =? WHERE cdClientAccountID =? ";
        batchStatementBuilder.addStatement(
                SimpleStatement.builder(cql)
                        .addPositionalValues(
                                currentTime,
                                accountID
                        ).build()
        );


        /*
         *  If isPermanentDeletion is true, then we will permanently delete the client, and set pinNO = pinNO_currentTime: the vbPin row moves to that key and the flags stay set
         */

        if (isPermanentDeletion) {
            // The account ID is passed as a string to the lookup; the pinNO it returns is both the
            // key to move and the base of the new suffixed name.
            String pinNO = userRepository.getUsernameByAccountID(String.valueOf(accountID));
            // vbPin is keyed by pinNO, which CQL cannot change in place, so the row moves to the
            // new key.
            if (pinNO != null) {
                // Example: pinNO "1001" with currentTime 5000 becomes the key "1001_5000", which
                // frees "1001" for reuse. Only these four columns are written under the new key,
                // and the delete below removes the old row.
                cql = "INSERT INTO vbPin (pinNO, pinAccountID, pinIsDeleted, pinLastModificationTime) VALUES (?, ?, 1, ?)";
                batchStatementBuilder.addStatement(
                        SimpleStatement.builder(cql)
                                .addPositionalValues(
                                        pinNO + "_" + currentTime,
                                        accountID,
                                        currentTime
                                ).build()
                );
                // Deletes the old partition in the same batch as the insert, so the pin never
                // exists under both keys once the batch has applied.
                batchStatementBuilder.addStatement(SimpleStatement.newInstance("DELETE FROM vbPin WHERE pinNO = ?", pinNO));
            }

            // Sets clCustomerID to the same suffixed value as the new pin key, e.g. "1001_5000",
            // so the customer ID matches the moved pin. This also means the original ID no longer
            // trips the duplicate check in validateClientAdd.
            String vbClientPermanentDeleteSql = "UPDATE vbClient SET clCustomerID = ?, clIsDeleted = 1, clLastModificationTime = ? WHERE clAccountID = ?";
            batchStatementBuilder.addStatement(
                    SimpleStatement.builder(vbClientPermanentDeleteSql)
                            .addPositionalValues(
                                    pinNO + "_" + currentTime,
                                    currentTime,
                                    accountID
                            ).build()
            );

        } else {
            // Soft deletion keeps the pin under its original key and only raises its deleted flag,
            // so recoverClient can clear it again.
            addPinDeletedFlag(batchStatementBuilder, accountID, (short) 1, currentTime);
        }


        // Execute the batch
        scyllaDBConnector.getConnection().execute(batchStatementBuilder.build());

        return true;
    }


    /**
     * Clears the deleted flags on vbClient, vbClientDetails and, for a client with a pin, vbPin in
     * one logged batch, using one timestamp. It does not touch pinNO or clCustomerID, so a client
     * that was permanently deleted comes back under its suffixed ID.
     */
    public boolean recoverClient(long accountID) {
        // One timestamp for every statement in the recovery batch, matching the way dropClient
        // stamps its rows.
        long currentTime = System.currentTimeMillis();
        BatchStatementBuilder batchStatementBuilder = BatchStatement.builder(BatchType.LOGGED);
        String cql = "UPDATE vbClient SET clIsDeleted = 0, clLastModificationTime = ? WHERE clAccountID = ?";
        batchStatementBuilder.addStatement(
                SimpleStatement.builder(cql)
                        .addPositionalValues(
                                currentTime,
                                accountID
                        ).build()
        );

        cql = "UPDATE vbClientDetails SET cdIsDeleted = 0, cdLastModificationTime =? WHERE cdClientAccountID =? ";
        batchStatementBuilder.addStatement(
                SimpleStatement.builder(cql)
                        .addPositionalValues(
                                currentTime,
                                accountID
                        ).build()
        );

        // The pin is found again through the account ID, and only its flag is reset; its key stays
        // as it is.
        addPinDeletedFlag(batchStatementBuilder, accountID, (short) 0, currentTime);


        // Execute the batch
        scyllaDBConnector.getConnection().execute(batchStatementBuilder.build());

        // Always true once the batch runs; a failure surfaces as a driver exception.
        return true;

    }

    /**
     * Sets the vbPin deleted flag of the client's pin in the batch; a client with no pin has no
     * vbPin row to change.
     */
    private void addPinDeletedFlag(BatchStatementBuilder batchStatementBuilder, long accountID, short deleted, long currentTime) {
        // Looked up at batch-building time, so the pin whose flag changes is whichever name is
        // mapped to the account at that moment.
        String pinNO = userRepository.getUsernameByAccountID(String.valueOf(accountID));
        if (pinNO != null) {
            // The flag is bound from the short parameter, which the callers pass as (short) 1 for
            // delete and (short) 0 for recover.
            String vbPinSoftDeleteSql = "UPDATE vbPin SET pinIsDeleted = ?, pinLastModificationTime = ? WHERE pinNO = ?";
            batchStatementBuilder.addStatement(
                    SimpleStatement.builder(vbPinSoftDeleteSql)
                            .addPositionalValues(
                                    deleted,
                                    currentTime,
                                    pinNO
                            ).build()
            );
        }
    }

    /**
     * CQL can add only to counter columns, so recharge and deduct read the stored amounts and write
     * the new ones. Two changes to one account at the same moment can overwrite each other.
     */
    private Row getStoredBalance(long accountID) {
        // one() yields the first row, or null when the account has no balance row; callers use the
        // result directly.
        return scyllaDBConnector.getConnection().execute("select cbBalance, cbCreditLimit, cbTotalCredit from vbClientBalance where cbAccountID = ?", accountID).one();
    }

    /*
     * The recharge form the client and update the client balance
     * */
    public boolean recharge(@Nonnull ClientBalanceDTO clientBalanceDTO) {
        // Adds the DTO amounts to the stored ones. Balance and total credit grow by the DTO's
        // balance and total credit, and credit limit grows by its credit limit. Both
        // billed-since-last-recharge counters are reset to 0. The two updates go out in one logged
        // batch that shares a single timestamp, and the method returns true once it executes.
        long currentTime = System.currentTimeMillis();
        BatchStatementBuilder batchStatementBuilder = BatchStatement.builder(BatchType.LOGGED);
        // Read once, before any statement is built; both new values below derive from this single
        // snapshot.
        Row stored = getStoredBalance(clientBalanceDTO.getAccountID());
        String cql = "update vbClientBalance set cbBalance = ?, cbBillAfterLastRecharge = 0, cbBilledDurationAfterLastRecharge = 0, cbLastModificationTime = ?, cbTotalCredit = ? where cbAccountID = ?";
        // Example: stored balance 100.0 with DTO balance 25.0 writes 125.0, and stored total
        // credit 500.0 with DTO total credit 25.0 writes 525.0.
        batchStatementBuilder.addStatement(
                SimpleStatement.builder(cql)
                        .addPositionalValues(
                                stored.getDouble("cbBalance") + clientBalanceDTO.getBalance(),
                                currentTime,
                                stored.getDouble("cbTotalCredit") + clientBalanceDTO.getTotalCredit(),
                                clientBalanceDTO.getAccountID()
                        ).build()
        );

        // A second statement on the same row, carrying the credit-limit change and repeating the
        // counter resets.
        cql = "update vbClientBalance set cbCreditLimit = ?," +
                "cbBillAfterLastRecharge = 0, cbBilledDurationAfterLastRecharge = 0," +
                "cbLastModificationTime = ? where cbAccountID = ?";

        // Example: stored credit limit 50.0 with DTO credit limit 10.0 writes 60.0. A DTO amount
        // of 0 leaves the value unchanged.
        batchStatementBuilder.addStatement(
                SimpleStatement.builder(cql)
                        .addPositionalValues(
                                stored.getDouble("cbCreditLimit") + clientBalanceDTO.getCreditLimit(),
                                currentTime,
                                clientBalanceDTO.getAccountID()
                        ).build()
        );

        scyllaDBConnector.getConnection().execute(batchStatementBuilder.build());

        return true;

    }


    /*
     * The deduct form the client and update the client balance
     */
    public boolean deduct(@Nonnull ClientBalanceDTO clientBalanceDTO) {
        // Mirrors recharge with subtraction. The stored balance, total credit and credit limit
        // each drop by the matching DTO amount, and the billed-since-last-recharge counters are
        // reset to 0 here too. Returns true once the batch executes.
        long currentTime = System.currentTimeMillis();
        BatchStatementBuilder batchStatementBuilder = BatchStatement.builder(BatchType.LOGGED);
        // Same single read-then-write snapshot as in recharge, so both statements derive from one
        // read.
        Row stored = getStoredBalance(clientBalanceDTO.getAccountID());
        String cql = "update vbClientBalance set cbBalance = ?, cbBillAfterLastRecharge = 0, cbBilledDurationAfterLastRecharge = 0, cbLastModificationTime = ?, cbTotalCredit = ? where cbAccountID = ?";
        // Example: stored balance 100.0 minus DTO balance 25.0 writes 75.0. No bound is applied,
        // so 20.0 minus 30.0 writes -10.0.
        batchStatementBuilder.addStatement(
                SimpleStatement.builder(cql)
                        .addPositionalValues(
                                stored.getDouble("cbBalance") - clientBalanceDTO.getBalance(),
                                currentTime,
                                stored.getDouble("cbTotalCredit") - clientBalanceDTO.getTotalCredit(),
                                clientBalanceDTO.getAccountID()
                        ).build()
        );

        cql = "update vbClientBalance set cbCreditLimit = ?," +
                "cbBillAfterLastRecharge = 0, cbBilledDurationAfterLastRecharge = 0," +
                "cbLastModificationTime = ? where cbAccountID = ?";

        // Example: stored credit limit 50.0 minus DTO credit limit 10.0 writes 40.0.
        batchStatementBuilder.addStatement(
                SimpleStatement.builder(cql)
                        .addPositionalValues(
                                stored.getDouble("cbCreditLimit") - clientBalanceDTO.getCreditLimit(),
                                currentTime,
                                clientBalanceDTO.getAccountID()
                        ).build()
        );

        scyllaDBConnector.getConnection().execute(batchStatementBuilder.build());

        return true;
    }

    /*
     * The get the client information from the database the account id and return the clientDTO
     */
    public ClientDTO getClientDTO(
            long accountID
    ) {
        // Stays null when no vbClient row has this account ID, so callers must null-check the
        // result.
        ClientDTO clientDTO = null;
        String selectQuery = "select clAccountID, clCustomerID, clCustomerType,clParentAccountID,clBillingPassword, clStatus, clMaxCalls, clRatePlanID,clTerRatePlan,  clIVRCurrencyAndLanguage, clAuthenticationType, clVideoStatus, clIsDeleted, clDisableChildIVR ,clTopUpRatePlan, clProxyMedia,clANIAsCallBackCallerID,clResPartitionID,clResellerType,clMTRatePlanID,clVideoStatus ,clMinAndBalanceIVR from vbClient where clAccountID = ?";
        ResultSet resultSet = scyllaDBConnector.getConnection().execute(selectQuery, accountID);
        // Account ID is the key, so at most one row is expected and only the first is read.
        Row row = resultSet.one();
        // The driver's primitive getters return 0 or false for a null column, so unset numeric or
        // flag columns come back as 0 or false rather than failing.
        if (row != null) {
            clientDTO = new ClientDTO();
            clientDTO.setAccountID(row.getLong("clAccountID"));
            clientDTO.setCustomerID(row.getString("clCustomerID"));
            // The deleted flag comes back as a short: 1 after dropClient, 0 after recoverClient.
            clientDTO.setDeleted(row.getShort("clIsDeleted"));
            clientDTO.setCustomerType(row.getLong("clCustomerType"));
            clientDTO.setParentAccountID(row.getLong("clParentAccountID"));
            clientDTO.setBillingPassword(row.getString("clBillingPassword"));
            clientDTO.setStatus(row.getInt("clStatus"));
            clientDTO.setMaxCalls(row.getInt("clMaxCalls"));
            clientDTO.setRatePlanID(row.getLong("clRatePlanID"));
            clientDTO.setTerRatePlan(row.getLong("clTerRatePlan"));
            clientDTO.setIvrCurrencyAndLanguage(row.getString("clIVRCurrencyAndLanguage"));
            clientDTO.setAuthenticationType(row.getString("clAuthenticationType"));
            clientDTO.setVideoStatus(row.getInt("clVideoStatus"));
            clientDTO.setDisableChildIVR(row.getInt("clDisableChildIVR"));
            clientDTO.setTopUpRatePlan(row.getInt("clTopUpRatePlan"));
            clientDTO.setProxyMedia(row.getBoolean("clProxyMedia"));
            clientDTO.setResPartitionID(row.getInt("clResPartitionID"));
            clientDTO.setResellerType(row.getString("clResellerType"));
            clientDTO.setMtRatePlanID(row.getInt("clMTRatePlanID"));
        }
        return clientDTO;
    }



    // get clientDetails by account id
    public ClientDetailsDTO getClientDetailsDTO(
            long accountID
    ){
        // Null when the account has no details row; otherwise each selected column is copied into
        // the DTO field of the same name.
        ClientDetailsDTO clientDetailsDTO = null;
        String selectQuery = "SELECT cdClientAccountID, cdCustomerName, cdDesignation, cdRoleID, cdCompanyName, cdPhone, cdFax, cdEmail,\n" +
                "cdZip, cdState, cdCountryID, cdBillingName, cdBillingDesignation, cdBillingEmail, cdBillingPhone,\n" +
                "cdBillingFax, cdPaymentType, cdLastModificationTime, cdAddress, cdBillingAddress, cdReference,\n" +
                "cdReferenceFormNo, cdVatRegNo, cdMobileNo, cdMaxClientLimit, cdPasswordChangeOption,\n" +
                "cdMaxAllowedBalanceLimit, cdDisableRatePlanCreation, cdOTPGenerationType, cdOTPSerial, cdCallShopStatus,\n" +
                "cdClientTypePermission, cdAlertAtBalance, cdInvoiceDueDate, cdClientCommission, cdReveSecureUserID,\n" +
                "cdVerificationStatus, cdMrc\n" +
                "FROM vbClientDetails\n" +
                "WHERE cdClientAccountID = ?";
        ResultSet resultSet = scyllaDBConnector.getConnection().execute(selectQuery, accountID);
        // Only the first row is read; the account ID key allows one row per client.
        Row row = resultSet.one();
        if(row != null){
            clientDetailsDTO = new ClientDetailsDTO();
            clientDetailsDTO.setClientAccountID(row.getLong("cdClientAccountID"));
            clientDetailsDTO.setCustomerName(row.getString("cdCustomerName"));
            clientDetailsDTO.setDesignation(row.getString("cdDesignation"));
            clientDetailsDTO.setRoleID(row.getInt("cdRoleID"));
            clientDetailsDTO.setCompanyName(row.getString("cdCompanyName"));
            clientDetailsDTO.setPhone(row.getString("cdPhone"));
            clientDetailsDTO.setFax(row.getString("cdFax"));
            clientDetailsDTO.setEmail(row.getString("cdEmail"));
            clientDetailsDTO.setZip(row.getString("cdZip"));
            clientDetailsDTO.setState(row.getString("cdState"));
            clientDetailsDTO.setCountryID(row.getInt("cdCountryID"));
            clientDetailsDTO.setBillingName(row.getString("cdBillingName"));
            clientDetailsDTO.setBillingDesignation(row.getString("cdBillingDesignation"));
            clientDetailsDTO.setBillingEmail(row.getString("cdBillingEmail"));
            clientDetailsDTO.setBillingPhone(row.getString("cdBillingPhone"));
            clientDetailsDTO.setBillingFax(row.getString("cdBillingFax"));
            clientDetailsDTO.setPaymentType(row.getInt("cdPaymentType"));
            // This is the stored details modification time, which dropClient and recoverClient
            // overwrite with their own timestamp.
            clientDetailsDTO.setLastModificationTime(row.getLong("cdLastModificationTime"));
            clientDetailsDTO.setAddress(row.getString("cdAddress"));
            clientDetailsDTO.setBillingAddress(row.getString("cdBillingAddress"));
            clientDetailsDTO.setReference(row.getString("cdReference"));
            clientDetailsDTO.setReferenceFormNo(row.getString("cdReferenceFormNo"));
            clientDetailsDTO.setVatRegNo(row.getString("cdVatRegNo"));
            clientDetailsDTO.setMobileNo(row.getString("cdMobileNo"));
            clientDetailsDTO.setMaxClientLimit(row.getInt("cdMaxClientLimit"));
            clientDetailsDTO.setPasswordChangeOption(row.getInt("cdPasswordChangeOption"));
            clientDetailsDTO.setMaxAllowedBalanceLimit(row.getDouble("cdMaxAllowedBalanceLimit"));
            clientDetailsDTO.setDisableRatePlanCreation(row.getInt("cdDisableRatePlanCreation"));
            clientDetailsDTO.setOtpGenerationType(row.getInt("cdOTPGenerationType"));
            clientDetailsDTO.setOtpSerial(row.getString("cdOTPSerial"));
            clientDetailsDTO.setCallShopStatus(row.getInt("cdCallShopStatus"));
            clientDetailsDTO.setClientTypePermission(row.getInt("cdClientTypePermission"));
            clientDetailsDTO.setAlertAtBalance(row.getDouble("cdAlertAtBalance"));
            clientDetailsDTO.setInvoiceDueDate(row.getInt("cdInvoiceDueDate"));
            clientDetailsDTO.setClientCommission(row.getDouble("cdClientCommission"));
            clientDetailsDTO.setReveSecureUserID(row.getString("cdReveSecureUserID"));
            clientDetailsDTO.setVerificationStatus(row.getInt("cdVerificationStatus"));
            clientDetailsDTO.setMrc(row.getDouble("cdMrc"));
        }
        return clientDetailsDTO;
    }

    // get clientBalanceDto by account id
    public ClientBalanceDTO getClientBalanceDTO(
            long accountID
    ){
        // Null when no balance row exists for the account.
        ClientBalanceDTO clientBalanceDTO = null;
        // Only these four columns are read, so the returned DTO has no total credit or
        // modification time filled in.
        String selectQuery = "select cbAccountID, cbCreditLimit ,cbBalance,cbThresholdAmount from vbClientBalance where cbAccountID=?";

        ResultSet resultSet = scyllaDBConnector.getConnection().execute(selectQuery, accountID);
        Row row = resultSet.one();
        if(row != null){
            clientBalanceDTO = new ClientBalanceDTO();
            clientBalanceDTO.setAccountID(row.getLong("cbAccountID"));
            clientBalanceDTO.setCreditLimit(row.getDouble("cbCreditLimit"));
            clientBalanceDTO.setBalance(row.getDouble("cbBalance"));
            // The threshold amount is the value that updateClient writes into cbThresholdAmount.
            clientBalanceDTO.setThresholdAmount(row.getDouble("cbThresholdAmount"));

        }
        return clientBalanceDTO;
    }

    // search client
    public void searchClient(ClientSearchForm form){


    }

    // searchRecharging client
    public void searchRechargingClient(){

    }


}
