/*
 * End-to-end checks of system messages through Kafka. A test broker sends to a unique topic, a
 * handler built on the same Kafka config acts on the message, and the test polls the repositories
 * until the effect shows. The systemmessage handler works on SQL-backed users, presence and the
 * Redis privacy cache. The processor handler reloads users in a UserRepository on SystemEventDTO
 * events. Sends sit inside the polling loop, so a message the handler misses is sent again every
 * 100 ms until the check passes.
 */
package com.elvalio.common;

import static com.elvalio.common.TestServers.eventually;
import static com.elvalio.common.TestServers.unique;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.broker.KafkaTopic;
import com.elvalio.common.broker.MessageBroker;
import com.elvalio.common.dto.SystemEventDTO;
import com.elvalio.common.repository.BuddyRepository;
import com.elvalio.common.repository.BuddyRepository.BuddyPrivacy;
import com.elvalio.common.repository.UserRepository;
import com.elvalio.common.systemmessage.SystemMessageHandler;
import com.elvalio.common.systemmessage.SystemMessageSender;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SystemMessagesTest {

    /**
     * Returns null instead of throwing, so a failed lookup just makes a polling condition false.
     */
    static String note(UserRepository users, String username) {
        try {
            return users.getUserDTOByUsername(username).getNote();
        } catch (Exception e) {
            return null;
        }
    }

    static MessageBroker sender() throws Exception {
        // Each call makes a topic and a group with fresh names, so tests do not share messages.
        return new MessageBroker(TestServers.config().getKafka(), "sender", new KafkaTopic(unique("sender_"), unique("g"), 1, (short) 1));
    }

    @Test
    void senderKafkaHandlerProcessorReachUsersAndBuddies() throws Exception {
        UserRepository users = TestServers.users();
        BuddyRepository buddies = BuddyRepository.getInstance(users, TestServers.redis(), TestServers.cassandra());
        String alice = unique("alice"), bob = unique("bob");
        long aliceID = TestServers.addUser(alice);
        long bobID = TestServers.addUser(bob);
        // Makes bob alice's buddy; the two waits that follow poll until the background writes of
        // the privacy row, with SEEN_BLOCKED at "0", and of the buddy list are readable.
        buddies.processContactsAndAddBuddyList(alice, new String[]{bob}, new HashMap<>());
        assertTrue(eventually(() -> "0".equals(buddies.getBuddyPrivacyInfoMap(alice, bob, false).get(BuddyPrivacy.SEEN_BLOCKED_FIELD.fieldName))));
        assertTrue(eventually(() -> buddies.getUserBuddyList(alice) != null && buddies.getUserBuddyList(alice).contains(bob)));

        MessageBroker broker = sender();
        SystemMessageHandler handler = new SystemMessageHandler(TestServers.redis(), TestServers.cassandra(), TestServers.config().getKafka(), unique("app"));
        try {
            // A malformed message is dropped by the handler; the ones after it still arrive.
            broker.sendSystemMessage("bad", "not json");
            // The note changes only in SQL, so reading it through users gives "from-db" only once
            // the user-updated message has made the handler reload alice.
            TestServers.sql("UPDATE vbPin SET note = ? WHERE pinNO = ?", "from-db", alice);
            assertTrue(eventually(() -> {
                SystemMessageSender.sendUserUpdatedMessage(broker, alice);
                return "from-db".equals(note(users, alice));
            }));

            assertTrue(eventually(() -> {
                SystemMessageSender.sendPresenceUpdateMessage(broker, bob, "online", 60_000, "dev7");
                // Both the online state and the published device list must reflect the presence
                // message before the wait ends.
                return users.isUserOnline(bob) && users.getUserPublishedDevices(bob).contains("dev7");
            }));

            // Another node changed the privacy hash in Redis; the message drops this node's copy.
            String key = "user:%s:buddy:%s:privacy".formatted(aliceID, bobID);
            // Before the message, getBuddyPrivacyInfoMap can still return the "0" read earlier;
            // "1" shows the map was read again from Redis.
            TestServers.redis().hset(key, BuddyPrivacy.SEEN_BLOCKED_FIELD.fieldName, "1");
            assertTrue(eventually(() -> {
                SystemMessageSender.sendUserPrivacySettingsUpdatedMessage(broker, alice);
                return "1".equals(buddies.getBuddyPrivacyInfoMap(alice, bob, false).get(BuddyPrivacy.SEEN_BLOCKED_FIELD.fieldName));
            }));
        } finally {
            // Stopping the handler and broker in finally keeps their Kafka clients from outliving
            // the test.
            handler.stop();
            broker.stopBroker();
        }
    }

    @Test
    void systemEventsReloadUsers() throws Exception {
        UserRepository users = TestServers.users();
        String carol = unique("carol");
        TestServers.addUser(carol);
        // Loads carol once with note 'hi', so the later read shows "event" only after a reload.
        users.getUserDTOByUsername(carol);
        TestServers.sql("UPDATE vbPin SET note = ? WHERE pinNO = ?", "event", carol);

        MessageBroker broker = sender();
        com.elvalio.common.processor.SystemMessageHandler handler =
                new com.elvalio.common.processor.SystemMessageHandler(TestServers.config().getKafka(), unique("app"), users);
        SystemEventDTO event = new SystemEventDTO();
        event.setEventType(SystemEventDTO.SystemEventType.UserUpdate);
        // For a UserUpdate event the JSON data is just the username.
        event.setJsonData(carol);
        try {
            assertTrue(eventually(() -> {
                try {
                    // An event of unknown type goes out ahead of the real one on each round, and
                    // the UserUpdate must still take effect after it.
                    broker.sendSystemMessage("event", "{\"eventType\":\"Unknown\"}");
                    broker.sendSystemMessage("event", event.toJSON());
                } catch (Exception e) {
                    // The lambda is a BooleanSupplier, which cannot throw checked exceptions, so
                    // send failures are rethrown unchecked.
                    throw new RuntimeException(e);
                }
                return "event".equals(note(users, carol));
            }));
        } finally {
            handler.stop();
            broker.stopBroker();
        }
    }
}
