/*
 * Runs once from top to bottom. The config names every server, and the Cassandra keyspace and
 * tables are made before any repository is built on the connectors. The two demo users are written
 * to MariaDB just before the lookup by username. The repositories are singletons built from the
 * connectors, and the user repository is passed into the other two. Results are printed rather
 * than checked. The broker, Redis and Cassandra are closed before the JVM is ended explicitly.
 */
package example;

import com.datastax.oss.driver.api.core.CqlSession;
import com.elvalio.common.broker.KafkaTopic;
import com.elvalio.common.broker.MessageBroker;
import com.elvalio.common.cassandra.CassandraConnector;
import com.elvalio.common.cassandra.CassandraCreateDatabase;
import com.elvalio.common.cassandra.CassandraInitializeTables;
import com.elvalio.common.dto.GroupDTO;
import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.repository.GroupRepository;
import com.elvalio.common.repository.MessageRepository;
import com.elvalio.common.repository.UserRepository;
import com.elvalio.common.util.config.ConfigLoader;
import com.elvalio.common.util.config.YamlConfig;
import com.solnetro.db.manager.DatabaseManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Set;

/**
 * Uses the library as a messaging service would: reads the example config, opens the connectors,
 * gets the repositories, looks up a user, creates a group and saves a message, and prints what
 * comes back. Run it after scripts/servers.sh start.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The first argument, when given, is the config path. Without one, the file is read
        // relative to the working directory, so the example must be started from the project root.
        YamlConfig config = ConfigLoader.readYaml(new File(args.length > 0 ? args[0] : "src/main/resources/config.yaml"), YamlConfig.class);
        System.out.println("config: " + config);

        RedisConnector redis = RedisConnector.getConnector(config.getRedis());
        // The keyspace is created before the connector opens sessions on it. The tables are then
        // made on a borrowed session, which goes back to the connector's pool straight away.
        CassandraCreateDatabase.createDatabase(config.getCassandra());
        CassandraConnector cassandra = CassandraConnector.getConnector(config.getCassandra());
        CqlSession session = cassandra.getConnection();
        CassandraInitializeTables.createTables(session);
        cassandra.freeConnection(session);
        // The topic has one partition and replication factor 1 under group example_group.
        // stopBroker at the end takes the topic and group down again.
        MessageBroker broker = new MessageBroker(config.getKafka(), "example", new KafkaTopic("example_topic", "example_group", 1, (short) 1));

        // The user repository is built first because the group and message repositories take it as
        // an argument.
        UserRepository users = UserRepository.getInstance(redis, cassandra);
        GroupRepository groups = GroupRepository.getInstance(redis, cassandra, users);
        MessageRepository messages = MessageRepository.getInstance(redis, cassandra, users, false, null);

        // Both demo accounts exist in MariaDB before the lookup, and a second run leaves the
        // existing rows as they are.
        addUser(1001, "8801000001001");
        addUser(1002, "8801000001002");
        UserDTO alice = users.getUserDTOByUsername("8801000001001");
        System.out.println("user looked up: " + alice.getUsername() + " account " + alice.getAccountID() + " note '" + alice.getNote() + "'");

        GroupDTO group = new GroupDTO();
        group.setGroupID(groups.getNewUniqueGroupID());
        group.setGroupName("Example group");
        group.setGroupCreator(alice.getUsername());
        // Set.of gives an immutable set and throws on duplicate elements, so the creator and the
        // second member must be different usernames.
        group.setGroupMembers(Set.of(alice.getUsername(), "8801000001002"));
        group.setGroupAdmins(Set.of(alice.getUsername()));
        group.setGroupVersion(1);
        group.setGroupCreationTime(System.currentTimeMillis());
        group.setLastModificationTime(System.currentTimeMillis());
        groups.createGroup(group);
        // Reading the group back by ID shows what the repository actually stored, not the object
        // built here.
        GroupDTO readGroup = groups.getGroupInfo(group.getGroupID());
        System.out.println("group read back: " + readGroup.getGroupID() + " '" + readGroup.getGroupName() + "' members " + readGroup.getGroupMembers());

        MessageInfoDTO message = new MessageInfoDTO();
        // The millisecond timestamp in the ID keeps each run's message distinct from earlier ones.
        message.setMessageID("example-" + System.currentTimeMillis());
        message.setFromUser(alice.getUsername());
        message.setToUser("8801000001002");
        message.setSrcTimeStamp(System.currentTimeMillis());
        message.setMessageContent("Hello from the example");
        messages.saveIMMessageInfoDTO(message);
        // Polls up to 50 times with 100 ms pauses, about 5 seconds in all, until the message can
        // be read by ID and receiver. If it never appears, stored stays null and the print shows
        // null.
        MessageInfoDTO stored = null;
        for (int i = 0; i < 50 && stored == null; i++) {
            Thread.sleep(100);
            stored = messages.getMessageFromDB(message.getMessageID(), message.getToUser(), true);
        }
        System.out.println("message read back: " + (stored == null ? null : stored.getMessageID() + " '" + stored.getMessageContent() + "' session " + stored.getSessionID()));

        broker.stopBroker();
        redis.close();
        cassandra.close();
        // System.exit ends the JVM even if threads started by the connectors or the broker are
        // still running.
        System.exit(0);
    }

    /**
     * A demo user in MariaDB, left as it is when it already exists.
     */
    private static void addUser(long accountID, String username) throws Exception {
        // The connection comes from the shared pool and is always given back in the finally block,
        // even when an insert throws.
        Connection connection = DatabaseManager.getInstance().getConnection();
        // INSERT IGNORE skips a row whose key already exists, which makes addUser repeatable. The
        // client row for the account goes in before the pin row that names that account.
        try (PreparedStatement client = connection.prepareStatement("INSERT IGNORE INTO vbClient (clAccountID, clBillingPassword) VALUES (?, ?)");
             PreparedStatement pin = connection.prepareStatement("INSERT IGNORE INTO vbPin (pinNO, pinAccountID, onlineStatus, note) VALUES (?, ?, ?, ?)")) {
            client.setLong(1, accountID);
            client.setString(2, "example");
            client.executeUpdate();
            pin.setString(1, username);
            pin.setLong(2, accountID);
            pin.setString(3, "available");
            pin.setString(4, "example user");
            pin.executeUpdate();
        } finally {
            DatabaseManager.getInstance().freeConnection(connection);
        }
    }
}
