/*
 * Receives system events from a Kafka topic and passes them to a background processor. The
 * constructor creates the topic, a broker bound to it and the processor, then registers a callback
 * that parses each message into an event and queues it. stop() shuts down both.
 */
package com.elvalio.common.processor;

import com.elvalio.common.broker.KafkaTopic;
import com.elvalio.common.broker.MessageBroker;
import com.solnetro.srk.connector.config.Kafka;
import com.elvalio.common.dto.SystemEventDTO;
import com.elvalio.common.repository.UserRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger("SystemMessageHandler");
    /**
     * These fields are static, so constructing another handler replaces the broker, topic and
     * processor that every instance and stop() share.
     */
    static MessageBroker systemBroker = null;
    private static KafkaTopic systemTopic;
    private static SystemMessageProcessor systemMessageProcessor;

    public SystemMessageHandler(Kafka kafka, String appIdentifier, UserRepository userRepository) throws Exception {
        systemTopic = new KafkaTopic("itelim_system_message", "System_" + appIdentifier, kafka.getPartitionCount(), (short) kafka.getReplicationFactor());
        systemBroker = new MessageBroker(kafka, appIdentifier, systemTopic);
        systemMessageProcessor = new SystemMessageProcessor(userRepository);
        systemBroker.setOnMessageReceived((key, message) -> {
            // Any failure, including a parse error, is logged and the message dropped, so the
            // callback stays registered for later messages.
            try {
                logger.info("System message received at: {} with (key, message): ({},{})", System.currentTimeMillis(), key, message);
                SystemEventDTO eventDTO = SystemEventDTO.fromJSON(message);
                systemMessageProcessor.addToQueue(eventDTO);
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        });
    }

    public void stop() {
        systemBroker.stopBroker();
        systemMessageProcessor.shutdown();
    }

}
