/*
 * Wraps one Kafka producer, one optional consumer thread and an admin client, all tagged with an
 * application identifier. Construction builds the admin client, creates the consumer topic, and
 * then builds the producer and a 50-thread pool for handlers. setOnMessageReceived then starts the
 * consumer thread. That thread polls the topic, hands each record to the callback on the pool and
 * commits offsets once the whole batch is done. The send methods publish string key/value records
 * asynchronously and only log the outcome. stopBroker closes the producer and consumer, deletes
 * the consumer topic and group, and clears the shared singleton so getInstance builds a fresh one.
 */
package com.elvalio.common.broker;

import com.google.gson.JsonObject;
import com.solnetro.srk.connector.config.Kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DeleteConsumerGroupsResult;
import org.apache.kafka.clients.admin.DeleteTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageBroker {
	/**
	 * JSON property names that sendDataToRequestHandlerModule sets on, or removes from, the
	 * outgoing message.
	 */
	public static final String RECEIVER = "recvr";
	public static final String IMEI = "imei";
	public static final String RH_TOPIC_NAME = "rhTopicName";

	/**
	 * Static but assigned in every constructor call, so it is set once any broker has been built.
	 */
	private static Logger logger;
	/**
	 * Shared broker returned by getInstance and reset to null by stopBroker.
	 */
	private static MessageBroker instance;
	private final String BOOTSTRAP_SERVER_ADDRESS;
	private final String APP_IDENTIFIER;
	/**
	 * Topic and group this broker reads from; it is also the topic created at construction and
	 * deleted by stopBroker.
	 */
	private final KafkaTopic consumerTopic;
	private Admin kafkaAdmin;
	private KafkaProducer<String, String> kafkaProducer;
	/**
	 * Null until setOnMessageReceived runs, and null again after closeConsumer.
	 */
	private KafkaConsumerThread consumerThread;
	private ExecutorService executor;

	private Properties producerProperties = null;
	private Properties consumerProperties = null;

	/**
	 * Synchronized so that concurrent first calls build only one broker. Once it exists, later
	 * calls return it and ignore all their arguments until stopBroker clears it.
	 */
	public static synchronized MessageBroker getInstance(Kafka kafka, String appIdentifier, KafkaTopic consumerTopic,
			Properties producerProperties, Properties consumerProperties) {
		if (instance == null) {
			instance = new MessageBroker(kafka, appIdentifier, consumerTopic, producerProperties, consumerProperties);
		}
		return instance;
	}

	public static synchronized MessageBroker getInstance(Kafka kafka, String appIdentifier, KafkaTopic consumerTopic) {
		if (instance == null) {
			instance = new MessageBroker(kafka, appIdentifier, consumerTopic, null, null);
		}
		return instance;
	}

	/**
	 * Builds a separate broker with default producer and consumer settings; it is not stored as
	 * the singleton.
	 */
	public MessageBroker(Kafka kafka, String appIdentifier, KafkaTopic consumerTopic) {
		this(kafka, appIdentifier, consumerTopic, null, null);
	}

	/**
	 * The consumer topic is created, or found to exist, before the producer exists.
	 */
	private MessageBroker(Kafka kafka, String appIdentifier, KafkaTopic consumerTopic, Properties producerProperties,
			Properties consumerProperties) {
		logger = LoggerFactory.getLogger(MessageBroker.class);
		BOOTSTRAP_SERVER_ADDRESS = kafka.getAllServers();
		APP_IDENTIFIER = appIdentifier;
		this.consumerTopic = consumerTopic;
		this.producerProperties = producerProperties;
		this.consumerProperties = consumerProperties;
		// createKafkaAdmin returns null on failure, in which case createTopicsIfNotExists tries
		// again.
		kafkaAdmin = createKafkaAdmin();

		// Failures here are logged and swallowed, so construction goes on even if the topic could
		// not be made.
		createTopicsIfNotExists(List.of(consumerTopic));

		init();
	}

	private void init() {
		kafkaProducer = createKafkaProducer();
		// Caps concurrent callbacks at 50; with the default limit of 100 records per poll, a full
		// batch runs 50 at once and queues the rest.
		executor = Executors.newFixedThreadPool(50);
	}

	private Admin createKafkaAdmin() {
		Admin admin = null;
		try {
			Properties properties = new Properties();
			properties.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);

			admin = Admin.create(properties);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return admin;
	}

	private KafkaProducer<String, String> createKafkaProducer() {
		// Given properties are used as they stand only when they name a key serializer; otherwise
		// they are ignored entirely and the defaults below apply.
		if (producerProperties != null && producerProperties.containsKey(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG)) {
			logger.info("{} Kafka producer config configured by given producer properties", APP_IDENTIFIER);
			return new KafkaProducer<>(producerProperties);
		}

		// create Producer properties
		Properties properties = new Properties();

		properties.setProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);

		properties.setProperty(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		properties.setProperty(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());

		// safe producer configs
		properties.setProperty(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, String.valueOf(true));
		// Idempotence with acks=all and unbounded retries keeps a retried send from writing a
		// record twice within a partition.
		properties.setProperty(ProducerConfig.ACKS_CONFIG, "all");
		properties.setProperty(ProducerConfig.RETRIES_CONFIG, String.valueOf(Integer.MAX_VALUE));

		// high throughput producer configs
		properties.setProperty(ProducerConfig.COMPRESSION_TYPE_CONFIG, "snappy");
		// Waiting up to 100 ms lets records fill batches of up to 64 * 1024 = 65536 bytes before
		// they are sent.
		properties.setProperty(ProducerConfig.LINGER_MS_CONFIG, String.valueOf(100));
		properties.setProperty(ProducerConfig.BATCH_SIZE_CONFIG, String.valueOf(64 * 1024));

		properties.setProperty(ProducerConfig.CLIENT_ID_CONFIG, "Producer-" + APP_IDENTIFIER);

		logger.info("{} Kafka producer config configured", APP_IDENTIFIER);

		// create Producer
		return new KafkaProducer<>(properties);
	}

	private KafkaConsumer<String, String> createKafkaConsumer() {
		// Same rule as the producer: a key deserializer entry selects the given properties
		// wholesale, including their group.
		if (consumerProperties != null && consumerProperties.containsKey(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG)) {
			logger.info("{} Kafka consumer configuration configured by given consumer properties", APP_IDENTIFIER);
			return new KafkaConsumer<>(consumerProperties);
		}

		Properties properties = new Properties();

		properties.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);

		properties.setProperty(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		properties.setProperty(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());

		properties.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerTopic.getGroupId());

		// With no committed offset for the group, reading starts at new records, so anything
		// written before the first subscription is skipped.
		properties.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest"); // latest / earliest / none
		// Off because run commits only after the handlers of a batch have finished.
		properties.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, String.valueOf(false));
		properties.setProperty(ConsumerConfig.CLIENT_ID_CONFIG, "Consumer-" + APP_IDENTIFIER);

		properties.setProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, "100");
		properties.setProperty(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "20");
		properties.setProperty(ConsumerConfig.FETCH_MAX_BYTES_CONFIG, String.valueOf(512*1024));
		properties.setProperty(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, "500");
		properties.setProperty(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "45000");
		properties.setProperty(ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG, "10000");
		// The loop waits for every handler of a batch before polling again. A batch that takes
		// longer than 300000 ms (five minutes) therefore makes the consumer leave the group and
		// lose its partitions.
		properties.setProperty(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, "300000");

		logger.info("Kafka consumer configuration configured");

		// create Consumer
		return new KafkaConsumer<>(properties);
	}

	/**
	 * Owns a KafkaConsumer that only this thread touches, apart from wakeup.
	 */
	private class KafkaConsumerThread extends Thread {
		/**
		 * Written by whichever thread stops the consumer and read by the poll loop, hence atomic.
		 */
		AtomicBoolean consumerRunning = new AtomicBoolean(true);
		private final KafkaConsumer<String, String> kafkaConsumer;
		private final OnMessageReceived onMessageReceived;
		private static final int POLL_TIMEOUT_MS = 100;

		private KafkaConsumerThread(OnMessageReceived onMessageReceived) {
			setName(KafkaConsumerThread.class + "-" + APP_IDENTIFIER);
			// Must be built before start(), since run uses it immediately.
			kafkaConsumer = createKafkaConsumer();
			consumerRunning.set(true);
			this.onMessageReceived = onMessageReceived;
			// Starting inside the constructor means polling begins as soon as the object exists.
			start();
			logger.info(APP_IDENTIFIER + " Kafka consumer thread started");
		}

		public void shutdownConsumerThread() {
			consumerRunning.set(false);
			// KafkaConsumer is single-threaded: another thread only wakes the poll and waits for
			// run() to close the consumer.
			if (Thread.currentThread() != this) {
				// wakeup makes the current or next poll throw WakeupException. run's catch logs
				// it, and its finally calls back here on the consumer thread, which does the
				// close.
				kafkaConsumer.wakeup();
				try {
					// Waits until run has closed the consumer; if interrupted, the interrupt flag
					// is restored and the consumer may still be open on return.
					join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return;
			}
			// Reached only on the consumer thread, from run's finally.
			kafkaConsumer.close();
		}

		@Override
		public void run() {
			// Subscribes here rather than in the constructor so that the consumer is used only on
			// its own thread.
			kafkaConsumer.subscribe(Collections.singleton(consumerTopic.getTopicName()));

			try {
				while (consumerRunning.get()) {
					// Poll for new data
					ConsumerRecords<String, String> records = kafkaConsumer.poll(Duration.ofMillis(POLL_TIMEOUT_MS));

					if (!records.isEmpty()) {
						logger.info("{} received record count in consumer : {}", APP_IDENTIFIER, records.count());
						// Process the records
						List<Future<?>> handlers = new ArrayList<>();
						for (ConsumerRecord<String, String> record : records) {
							logger.info("{} Received new data from Kafka: " +
											"Topic: {} Partition: {} Offset: {} Key: {} Value: {}",
									APP_IDENTIFIER,
									record.topic(), record.partition(), record.offset(), record.key(), record.value());

							// Copied into locals so the task captures only the key and value.
							String key = record.key();
							String message = record.value();
							// Records run concurrently on the shared pool, so callbacks can finish
							// in any order, even for the same key.
							handlers.add(executor.submit(() -> {
								onMessageReceived.onMessageReceived(key, message);
							}));
						}
						// Offsets are committed once every handler of the batch has finished, so a
						// stop before then delivers the batch again.
						for (Future<?> handler : handlers) {
							try {
								// A handler that throws is logged and does not stop the commit, so
								// its record is not delivered again.
								handler.get();
							} catch (ExecutionException e) {
								logger.error("{} Exception in message handler", APP_IDENTIFIER, e.getCause());
							}
						}

						// Manually commit offsets
						kafkaConsumer.commitAsync((offsets, exception) -> {
							if (exception != null) {
								logger.error("{} Error committing offsets", APP_IDENTIFIER, exception);
							} else {
								logger.info("{} Committed offsets after processing bulk request", APP_IDENTIFIER);
							}
						});
					}
				}
			}
			catch (final Exception e) {
				// Also catches the WakeupException raised by a stop from another thread.
				logger.error("{} Exception in Consumer:", APP_IDENTIFIER, e);
			}
			finally {
				// Runs on every exit, so the consumer is always closed by its own thread.
				shutdownConsumerThread();
			}
		}
	}

	/**
	 * Invoked on pool threads, up to 50 at a time, so implementations see concurrent calls.
	 */
	public interface OnMessageReceived {
		void onMessageReceived(String key, String message);
	}

	private void closeConsumer() {
		// When called from another thread, blocks until the consumer thread has closed its
		// consumer.
		if (consumerThread != null) {
			consumerThread.shutdownConsumerThread();
			consumerThread = null;
		}
	}

	public void setOnMessageReceived(OnMessageReceived onMessageReceived) throws Exception {
		// A running thread keeps its original callback; a new callback takes effect only after the
		// old thread has stopped.
		if (consumerThread == null || !consumerThread.isAlive()) {
			consumerThread = new KafkaConsumerThread(onMessageReceived);
		}
	}

	public void produceData(String topicName, String key, String data) {
		// Captured so the callback can log the time from this call to the broker's
		// acknowledgement.
		long time = System.currentTimeMillis();
		// send returns at once, and failures appear only in the callback's log, never to the
		// caller.
		kafkaProducer.send(new ProducerRecord<>(topicName, key, data),
				(metadata, exception) -> {
					if (exception == null) {
						logger.info(APP_IDENTIFIER + " produced data in " + (System.currentTimeMillis() - time)
								+ " ms  " + "Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
					} else {
						logger.error(APP_IDENTIFIER + " Error while producing", exception);
					}
				});
	}

	public void sendDataToRequestHandlerModule(String topicName, String toUser, String toIMEI, JsonObject message) {
		try {
			// Mutates the caller's JsonObject: it overwrites any existing receiver and IMEI fields
			// and drops the rhTopicName field before sending.
			message.addProperty(RECEIVER, toUser);
			message.addProperty(IMEI, toIMEI);
			message.remove(RH_TOPIC_NAME);

			// Keying by toUser puts all of one user's messages on the same partition under the
			// default partitioner.
			produceData(topicName, toUser, message.toString());
		} catch (Exception e) {
			// Errors are logged, not thrown to the caller.
			logger.error("Exception at sending message : {}", message, e);
		}
	}

	public void sendSystemMessage(String key, String data) {
		// Same send path as produceData, with a fixed topic name.
		produceData("itelim_system_message", key, data);
	}

	public void sendDataToPresenceModule(String key, String data) {
		logger.info("sendDataToPresenceModule key: {} data: {}", key, data);
		long time = System.currentTimeMillis();
		// Each sendDataTo*Module method repeats produceData with a fixed topic from
		// MessageBrokerTopics, plus a log of key and data before sending.
		String topicName = MessageBrokerTopics.TOPIC_PRESENCE;
		kafkaProducer.send(new ProducerRecord<>(topicName, key, data),
				(metadata, exception) -> {
					if (exception == null) {
						logger.info(APP_IDENTIFIER + " sendDataToPresenceModule done in " + (System.currentTimeMillis() - time)
								+ " ms  " + "Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
					} else {
						logger.error(APP_IDENTIFIER + " Error while producing", exception);
					}
				});
	}

	public void sendDataToSubscriptionModule(String key, String data) {
		logger.info("sendDataToSubscriptionModule : key : " + key + " data: " + data);
		long time = System.currentTimeMillis();
		String topicName = MessageBrokerTopics.TOPIC_SUBSCRIPTION;
		kafkaProducer.send(new ProducerRecord<>(topicName, key, data),
				(metadata, exception) -> {
					if (exception == null) {
						logger.info(APP_IDENTIFIER + " sendDataToSubscriptionModule done in " + (System.currentTimeMillis() - time)
								+ " ms  " + "Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
					} else {
						logger.error(APP_IDENTIFIER + " Error while producing", exception);
					}
				});
	}

	public void sendDataToGroupModule(String key, String data) {
		logger.info("sendDataToGroupModule : key : " + key + " data: " + data);
		long time = System.currentTimeMillis();
		String topicName = MessageBrokerTopics.TOPIC_GROUP;
		kafkaProducer.send(new ProducerRecord<>(topicName, key, data),
				(metadata, exception) -> {
					if (exception == null) {
						logger.info(APP_IDENTIFIER + " sendDataToGroupModule done in " + (System.currentTimeMillis() - time)
								+ " ms  " + "Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
					} else {
						logger.error(APP_IDENTIFIER + " Error while producing", exception);
					}
				});
	}

	public void sendDataToMessageModule(String key, String data) {
		logger.info("sendDataToMessageModule : key : " + key + " data: " + data);
		long time = System.currentTimeMillis();
		String topicName = MessageBrokerTopics.TOPIC_MESSAGE;
		kafkaProducer.send(new ProducerRecord<>(topicName, key, data),
				(metadata, exception) -> {
					if (exception == null) {
						logger.info(APP_IDENTIFIER + " sendDataToMessageModule done in " + (System.currentTimeMillis() - time)
								+ " ms  " + "Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
					} else {
						logger.error(APP_IDENTIFIER + " Error while producing", exception);
					}
				});
	}

	public void sendDataToVideoCallModule(String key, String data) {
		logger.info("sendDataToVideoCallModule : key : " + key + " data: " + data);
		long time = System.currentTimeMillis();
		String topicName = MessageBrokerTopics.TOPIC_VIDEO_CALL;
		kafkaProducer.send(new ProducerRecord<>(topicName, key, data),
				(metadata, exception) -> {
					if (exception == null) {
						logger.info(APP_IDENTIFIER + " sendDataToVideoCallModule done in " + (System.currentTimeMillis() - time)
								+ " ms  " + "Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
					} else {
						logger.error(APP_IDENTIFIER + " Error while producing", exception);
					}
				});
	}

	public void sendDataToPushSenderModule(String key, String data) {
		logger.info("sendDataToPushSenderModule : key : " + key + " data: " + data);
		long time = System.currentTimeMillis();
		String topicName = MessageBrokerTopics.TOPIC_SEND_PUSH_MESSAGE;
		kafkaProducer.send(new ProducerRecord<>(topicName, key, data),
				(metadata, exception) -> {
					if (exception == null) {
						logger.info(APP_IDENTIFIER + " sendDataToPushSenderModule done in " + (System.currentTimeMillis() - time)
								+ " ms  " + "Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
					} else {
						logger.error("{} Error while producing", APP_IDENTIFIER, exception);
					}
				});
	}

	public void createTopicsIfNotExists(List<KafkaTopic> topicList) {
		try {
			if (kafkaAdmin == null) {
				logger.warn("Kafka admin not initialized yet.");
				// Retries admin creation if it failed in the constructor.
				kafkaAdmin = createKafkaAdmin();
			}

			for (KafkaTopic topic : topicList) {
				// Topics are created one at a time, each waiting for the broker; a broker-side
				// failure is logged inside createTopic and the loop moves on.
				createTopic(kafkaAdmin, topic.getTopicName(), topic.getPartition(), topic.getReplicationFactor());
			}
		} catch (final Exception e) {
			logger.error("trying to create topics", e);
		}
	}

	/**
	 * Waits for the broker's answer, so a consumer or producer started next finds the topic made
	 * here, not one the broker creates on its own; an existing topic shows up only as a logged
	 * warning.
	 */
	public void createTopic(Admin admin, String topicName, int partitions, short replicationFactor) {
		logger.warn("Trying to create topicName: {} with {} partitions and replicationFactor: {}", topicName, partitions, replicationFactor);

		Map<String, String> newTopicConfig = new HashMap<>();
		// Compacted topics keep at least the latest record per key, so record keys decide what
		// survives cleanup.
		newTopicConfig.put(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT);
		newTopicConfig.put(TopicConfig.COMPRESSION_TYPE_CONFIG, "lz4");

		// Per-topic lz4 compression applies on the broker, separately from the producer's snappy
		// setting.
		NewTopic newTopic = new NewTopic(topicName, partitions, replicationFactor).configs(newTopicConfig);

		final CreateTopicsResult result = admin.createTopics(Collections.singleton(newTopic));

		result.all().whenComplete((unused, exception) -> {
			if (exception != null) {
				logger.warn("Failed to create topic {}; Reason: {}", topicName, exception);
			} else {
				logger.info("Topic {} created successfully", topicName);
			}
		});
		try {
			// Blocks until the broker answers. An error such as the topic already existing is
			// swallowed here after the callback has logged it.
			result.all().get();
		} catch (Exception e) {
			// Logged above.
		}
	}

	public void deleteGroup(String groupName) throws Exception {
		logger.warn("Trying to delete Consumer Group: {}", groupName);

		// Uses the shared admin client; Kafka refuses to delete a group that still has active
		// members.
		final DeleteConsumerGroupsResult result = kafkaAdmin.deleteConsumerGroups(Collections.singleton(groupName));
		KafkaFuture<Void> future = result.deletedGroups().get(groupName);
		// Waits for the result and throws any failure to the caller as an ExecutionException.
		future.get();
		logger.info("Consumer group {} deleted successfully", groupName);
	}

	public void deleteTopic(String topicName) throws Exception {
		logger.warn("Trying to delete Topic: {}", topicName);

		Properties properties = new Properties();
		properties.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);

		// A short-lived admin client is built and closed for each call instead of using the shared
		// one.
		try (Admin admin = Admin.create(properties)) {
			final DeleteTopicsResult result = admin.deleteTopics(Collections.singleton(topicName));
			KafkaFuture<Void> future = result.topicNameValues().get(topicName);
			future.get();
			logger.info("Topic {} deleted successfully", topicName);
		}
		catch (Exception err) {
			logger.error(err.getMessage(), err);
			// Rethrown after logging, so stopBroker logs it again and skips deleting the group.
			throw err;
		}
	}

	public void stopBroker() {
		// Closing the producer waits for in-flight sends before the topic is removed.
		if (kafkaProducer != null)
			kafkaProducer.close();

		// The consumer must be closed before the group is deleted, or the broker rejects the
		// deletion because the group still has a member.
		closeConsumer();

		try {
			// Removes the consumer topic and then its group, so a later broker starts with an
			// empty topic and no stored offsets.
			deleteTopic(consumerTopic.getTopicName());
			deleteGroup(consumerTopic.getGroupId());
		} catch (Exception err) {
			logger.error(err.getMessage(), err);
		}

		// shutdown lets already queued callbacks finish but accepts no new ones.
		executor.shutdown();
		if (kafkaAdmin != null)
			kafkaAdmin.close();

		// Lets the next getInstance call build a new broker.
		instance = null;
	}
}
