package com.elvalio.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.elvalio.common.cassandra.CassandraConnector;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CassandraTest {

    @Test
    void keyspaceTablesAndStatements() throws Exception {
        CassandraConnector connector = TestServers.cassandra();
        CqlSession session = connector.getConnection();
        assertEquals("elvalio", session.getKeyspace().orElseThrow().asInternal());
        Set<String> tables = new HashSet<>();
        for (Row row : session.execute("SELECT table_name FROM system_schema.tables WHERE keyspace_name = 'elvalio'")) {
            tables.add(row.getString("table_name"));
        }
        for (Row row : session.execute("SELECT view_name FROM system_schema.views WHERE keyspace_name = 'elvalio'")) {
            tables.add(row.getString("view_name"));
        }
        connector.freeConnection(session);
        for (String table : new String[]{"vbpin", "vbpininfo", "vbbuddyinfo", "immessagehistory", "vbimorgmessagehistory",
                "vbimtermessagehistory", "vbimorgtermessagehistory", "e2emessagehistory", "vbclient",
                "vbclientdetails", "vbclientbalance", "vbpushnotificationurl", "vbconfcall", "vbimorgtermessagehistoryview", "vbimchatlistorgmessagehistoryview", "e2esessions"}) {
            assertTrue(tables.contains(table), table + " in " + tables);
        }

        String id = TestServers.unique("rc");
        connector.executeSimpleStatement(SimpleStatement.newInstance(
                "INSERT INTO vbReportedContent (rcID, rcReporter) VALUES (?, ?)", id, "alice"));
        connector.executeSimpleStatementAsync(SimpleStatement.newInstance(
                "UPDATE vbReportedContent SET rcDescription = ? WHERE rcID = ?", "spam", id)).toCompletableFuture().get(10, TimeUnit.SECONDS);
        Row row = connector.executeBuildableQuery(QueryBuilder.selectFrom("vbReportedContent").all()
                .whereColumn("rcID").isEqualTo(QueryBuilder.literal(id))).one();
        assertNotNull(row);
        assertEquals("alice", row.getString("rcReporter"));
        assertEquals("spam", row.getString("rcDescription"));
        connector.executeBuildableQueryAsync(QueryBuilder.deleteFrom("vbReportedContent")
                .whereColumn("rcID").isEqualTo(QueryBuilder.literal(id))).toCompletableFuture().get(10, TimeUnit.SECONDS);
        assertFalse(connector.executeSimpleStatement(SimpleStatement.newInstance(
                "SELECT rcID FROM vbReportedContent WHERE rcID = ?", id)).iterator().hasNext());
    }
}
