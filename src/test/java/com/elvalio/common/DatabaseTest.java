/*
 * Tests the database managers, the radius configuration and the signaling client against running
 * servers. Rows are written with TestServers.sql, and each cached repository is then reloaded with
 * forceReload, since its reads are served from memory in between. The signaling test puts a closed
 * port and a local server into the registrar table, so the client must move on to the second
 * address.
 */
package com.elvalio.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.radius.RadiusConfiguration;
import com.elvalio.common.signalingCommunicator.SignalingCommunicator;
import com.elvalio.common.signalingCommunicator.SignalingIPRepository;
import com.elvalio.stubs.signaling.SignalingServerStandIn;
import com.google.gson.JsonObject;
import com.solnetro.db.manager.DBManagerFailed;
import com.solnetro.db.manager.DBManagerImpl;
import com.solnetro.db.manager.DBManagerPinProtector;
import com.solnetro.db.manager.DBManagerReseller;
import com.solnetro.db.manager.DBManagerSMS;
import com.solnetro.db.manager.DBManagerSuccessful;
import com.solnetro.db.manager.DatabaseManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatabaseTest {

    @Test
    void managersPoolConnectionsHandOutSequenceIdsAndRunFiles() throws Exception {
        DatabaseManager manager = DatabaseManager.getInstance();
        // The URL comes from the entry selected in the database XML.
        assertEquals("jdbc:mariadb://127.0.0.1:3306/iTelBillingbilling", manager.getDatabaseURL());
        Connection first = manager.getConnection();
        manager.freeConnection(first);
        // The pool hands back the most recently freed connection, so the same object must return.
        assertTrue(first == manager.getConnection(), "a freed connection is handed out again");
        manager.freeConnection(first);

        // A unique table name gives this run a sequence no other run has used.
        String table = TestServers.unique("seq");
        long previous = manager.getNextSequenceId(table);
        // Twenty-five more ids must each follow the last by one, across any block refills inside
        // the manager.
        for (int i = 0; i < 25; i++) {
            long next = manager.getNextSequenceId(table);
            assertEquals(previous + 1, next);
            previous = next;
        }
        // Another manager reserves its own block past the ids already handed out.
        assertTrue(DBManagerSMS.getInstance().getNextSequenceId(table) > previous);
        long unbuffered = ((DBManagerImpl) manager).getNextSequenceIdUnbuffered(table);
        // Unbuffered ids are reserved one per call, so two calls in a row differ by one.
        assertEquals(unbuffered + 1, ((DBManagerImpl) manager).getNextSequenceIdUnbuffered(table));

        // Each other manager must hand out a connection that passes a validity check within 2
        // seconds, and must take it back.
        for (DatabaseManager other : List.of(DBManagerFailed.getInstance(), DBManagerPinProtector.getInstance(),
                DBManagerReseller.getInstance(), DBManagerSuccessful.getInstance())) {
            Connection connection = other.getConnection();
            assertTrue(connection.isValid(2));
            other.freeConnection(connection);
        }

        File script = File.createTempFile("script", ".sql");
        String name = TestServers.unique("t");
        // The script has a comment line and two statements, each ending with a semicolon at the
        // end of its line.
        Files.writeString(script.toPath(), "-- two statements\nCREATE TABLE " + name + " (id INT);\nINSERT INTO " + name + " VALUES (7);\n");
        manager.executeFile(script.getPath());
        Connection connection = manager.getConnection();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT id FROM " + name)) {
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
            statement.execute("DROP TABLE " + name);
        } finally {
            manager.freeConnection(connection);
        }
    }

    @Test
    void radiusConfigurationReadsAndReloads() throws Exception {
        // REPLACE lets the test rerun with the same configuration ID.
        TestServers.sql("REPLACE INTO vbRadiusConfiguration VALUES (?, ?)", 901, "first");
        RadiusConfiguration configuration = RadiusConfiguration.getInstance();
        configuration.forceReload();
        assertEquals("first", configuration.getConfigurationValue(901));
        TestServers.sql("UPDATE vbRadiusConfiguration SET configurationValue = ? WHERE configurationID = ?", "second", 901);
        // Within the refresh interval the cached value stays; a forced reload sees the change.
        assertEquals("first", configuration.getConfigurationValue(901));
        configuration.forceReload();
        assertEquals("second", configuration.getConfigurationValue(901));
        // An ID with no row gives null.
        assertNull(configuration.getConfigurationValue(902));
    }

    @Test
    void signalingTriesRegistrarsUntilOneAnswers200() throws Exception {
        // A port is bound and then released, so nothing listens there and connects to it are
        // refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (SignalingServerStandIn server = new SignalingServerStandIn()) {
            TestServers.sql("DELETE FROM vbRegistrar");
            // The address is stored with spaces around it; the expected list shows it trimmed.
            TestServers.sql("INSERT INTO vbRegistrar VALUES (?, ?)", " 127.0.0.1 ", closedPort);
            TestServers.sql("INSERT INTO vbRegistrar VALUES (?, ?)", "127.0.0.1", server.getPort());
            SignalingIPRepository.getInstance().forceReload();
            // The addresses keep the table's order, with the closed port first.
            assertEquals(List.of(new InetSocketAddress("127.0.0.1", closedPort), new InetSocketAddress("127.0.0.1", server.getPort())),
                    SignalingIPRepository.getInstance().getSwitchAddresses());
            // A reload that fails keeps the addresses it had.
            TestServers.sql("RENAME TABLE vbRegistrar TO vbRegistrarOff");
            try {
                SignalingIPRepository.getInstance().forceReload();
            } finally {
                // The table is renamed back even if the reload throws, so later tests still find
                // it.
                TestServers.sql("RENAME TABLE vbRegistrarOff TO vbRegistrar");
            }
            assertEquals(2, SignalingIPRepository.getInstance().getSwitchAddresses().size());

            JsonObject request = new JsonObject();
            request.addProperty("type", SignalingCommunicator.MESSAGETYPE_STOP_RTP);
            request.addProperty("callID", "c{1}");
            // The first registrar refuses the connection, so the reply must come from the second,
            // with status 200 and the callID echoed back.
            JsonObject reply = SignalingCommunicator.sendMessageToSignaling(request);
            assertNotNull(reply);
            assertEquals(200, reply.get("sts").getAsInt());
            assertEquals("c{1}", reply.get("callID").getAsString());

            request.addProperty("type", "unknown");
            // An unknown type gets no usable reply, and sendMessageToSignaling returns null.
            assertNull(SignalingCommunicator.sendMessageToSignaling(request));
        } finally {
            // The registrar table is emptied so its rows do not reach other tests.
            TestServers.sql("DELETE FROM vbRegistrar");
        }
    }
}
