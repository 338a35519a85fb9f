/*
 * Holds one Kafka topic's settings: its name, the consumer group that reads it, and the partition
 * count and replication factor used to create it.
 */
package com.elvalio.common.broker;

import lombok.Data;

@Data
public class KafkaTopic {
	private String topicName;
	private String groupId;
	private int partition;
	private short replicationFactor;

	public KafkaTopic(String topicName, String groupId, int partition, short replicationFactor) {
		this.topicName = topicName;
		this.groupId = groupId;
		this.partition = partition;
		this.replicationFactor = replicationFactor;
	}
}
