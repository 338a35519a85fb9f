/*
 * Tests MessageBroker against a running Kafka. Its constructor creates the topic and subscribes,
 * and produced data reaches the callback. The module send methods must land on their own topics.
 * Extra topics can be created and deleted, and stopping removes the broker's topic and consumer
 * group. An Admin client watches topics and groups, and polling through TestServers.eventually
 * absorbs Kafka's delays.
 */
package com.elvalio.common;

import static com.elvalio.common.TestServers.eventually;
import static com.elvalio.common.TestServers.unique;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.broker.KafkaTopic;
import com.elvalio.common.broker.MessageBroker;
import com.elvalio.common.broker.MessageBrokerTopics;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;

class KafkaTest {

    /**
     * Checked exceptions from the admin call are wrapped, so the helper can be called inside the
     * lambdas passed to eventually.
     */
    static Set<String> topics(Admin admin) {
        try {
            return admin.listTopics().names().get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void brokerProducesConsumesAndManagesTopics() throws Exception {
        String servers = TestServers.config().getKafka().getAllServers();
        // Unique topic and group names keep runs apart on a shared Kafka.
        KafkaTopic topic = new KafkaTopic(unique("test_topic_"), unique("test_group_"), 1, (short) 1);
        MessageBroker broker = new MessageBroker(TestServers.config().getKafka(), "test", topic);
        Map<String, String> received = new ConcurrentHashMap<>();
        // Received values are stored by key in a concurrent map, since the callback's results are
        // read from the test thread.
        broker.setOnMessageReceived(received::put);

        Properties adminProperties = new Properties();
        adminProperties.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        try (Admin admin = Admin.create(adminProperties)) {
            // The broker's constructor creates its topic, and the test waits until the admin lists
            // it.
            assertTrue(eventually(() -> topics(admin).contains(topic.getTopicName())));
            // The consumer starts at the latest offset, so send until one arrives after it joined.
            assertTrue(eventually(() -> {
                broker.produceData(topic.getTopicName(), "k1", "hello");
                return "hello".equals(received.get("k1"));
            }));

            Properties consumerProperties = new Properties();
            consumerProperties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
            // A fresh group with the earliest offset reset lets this reader see records produced
            // before it subscribed.
            consumerProperties.put(ConsumerConfig.GROUP_ID_CONFIG, unique("reader_"));
            consumerProperties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
            consumerProperties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
            consumerProperties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
            String key = unique("user");
            // One record goes to each module topic, all under the same unique key.
            broker.sendDataToPresenceModule(key, "presence");
            broker.sendDataToGroupModule(key, "group");
            broker.sendSystemMessage(key, "system");
            JsonObject message = new JsonObject();
            // This property is set on the outgoing message; the checks below expect it to be
            // absent from what reaches the topic.
            message.addProperty(MessageBroker.RH_TOPIC_NAME, "dropped");
            broker.sendDataToRequestHandlerModule(MessageBrokerTopics.TOPIC_MESSAGE, key, "imei1", message);
            Map<String, String> seen = new ConcurrentHashMap<>();
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProperties)) {
                consumer.subscribe(List.of(MessageBrokerTopics.TOPIC_PRESENCE, MessageBrokerTopics.TOPIC_GROUP,
                        "itelim_system_message", MessageBrokerTopics.TOPIC_MESSAGE));
                assertTrue(eventually(() -> {
                    for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                        // These topics are shared, so only records carrying this run's key count.
                        if (key.equals(record.key())) {
                            seen.put(record.topic(), record.value());
                        }
                    }
                    return seen.size() == 4;
                }), seen.toString());
            }
            assertTrue(seen.get(MessageBrokerTopics.TOPIC_PRESENCE).equals("presence"));
            assertTrue(seen.get("itelim_system_message").equals("system"));
            // The request-handler record is JSON, with the key as its recvr field.
            assertTrue(seen.get(MessageBrokerTopics.TOPIC_MESSAGE).contains("\"recvr\":\"" + key + "\""));
            assertTrue(!seen.get(MessageBrokerTopics.TOPIC_MESSAGE).contains(MessageBroker.RH_TOPIC_NAME));

            KafkaTopic extra = new KafkaTopic(unique("extra_topic_"), "g", 1, (short) 1);
            // Creating and deleting a second topic is checked through the admin listing.
            broker.createTopicsIfNotExists(List.of(extra));
            assertTrue(eventually(() -> topics(admin).contains(extra.getTopicName())));
            broker.deleteTopic(extra.getTopicName());
            assertTrue(eventually(() -> !topics(admin).contains(extra.getTopicName())));

            // Stopping closes the consumer and removes its topic and group.
            broker.stopBroker();
            assertTrue(eventually(() -> !topics(admin).contains(topic.getTopicName())));
            assertTrue(eventually(() -> {
                try {
                    // An error while listing groups counts as not yet gone, so eventually keeps
                    // polling.
                    return admin.listConsumerGroups().all().get().stream().noneMatch(g -> g.groupId().equals(topic.getGroupId()));
                } catch (Exception e) {
                    return false;
                }
            }));
        }
    }
}
