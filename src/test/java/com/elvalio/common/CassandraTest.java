package com.elvalio.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.Row;
import com.elvalio.common.cassandra.CassandraConnector;

import java.util.HashSet;
import java.util.Set;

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
    }
}
