/*
 * Subscribes this application to a shared system message topic and hands each received message to
 * a SystemMessageProcessor. The constructor builds the topic from the broker settings, with a
 * consumer group named from the application identifier, and wires the user and buddy repositories
 * into the processor. It then registers a callback that parses each message into a
 * SystemMessageDTO and queues it. The broker, topic and processor are static, so each new handler
 * replaces those of the one before it.
 */
package com.elvalio.common.systemmessage;

import com.elvalio.common.broker.KafkaTopic;
import com.elvalio.common.broker.MessageBroker;
import com.elvalio.common.cassandra.CassandraConnector;
import com.solnetro.srk.connector.config.Kafka;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.dto.SystemMessageDTO;
import com.elvalio.common.repository.BuddyRepository;
import com.elvalio.common.repository.UserRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemMessageHandler {
	private static final Logger logger = LoggerFactory.getLogger("SystemMessageHandler");

	static MessageBroker systemBroker = null;
	private static KafkaTopic systemTopic ;
	private static SystemMessageProcessor systemMessageProcessor;
	private String groupName;

	public SystemMessageHandler(RedisConnector redisConnector, CassandraConnector scyllaDBConnector, Kafka messageBroker, String appIdentifier) throws Exception {
		groupName = "System_"+appIdentifier;
		systemTopic = new KafkaTopic("itelim_system_message", groupName   ,  messageBroker.getPartitionCount(), (short) messageBroker.getReplicationFactor() );
			
		systemBroker = new MessageBroker(messageBroker, groupName, systemTopic);
		
		systemMessageProcessor = new SystemMessageProcessor();

		UserRepository userRepository = UserRepository.getInstance(redisConnector, scyllaDBConnector);
		systemMessageProcessor.setUserRepository(userRepository);
		systemMessageProcessor.setBuddyRepository(BuddyRepository.getInstance(userRepository, redisConnector, scyllaDBConnector));

		// Throwable is caught, so a message that fails to parse is logged here and does not escape
		// the callback.
		systemBroker.setOnMessageReceived((key, message) -> {
			try {
				logger.info("System message received at: {} with (key, message): ({},{})", System.currentTimeMillis(), key, message);
				SystemMessageDTO eventDTO = SystemMessageDTO.fromJSON(message);
				systemMessageProcessor.addToQueue(eventDTO);

			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		});
	}

	public void stop() {
		try {
			// A failed group deletion is only logged, so the broker and the processor are still
			// stopped afterwards.
			systemBroker.deleteGroup(groupName);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
    	systemBroker.stopBroker();
    	systemMessageProcessor.shutdown();
    }
}
