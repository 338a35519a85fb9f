/*
 * Names of the Kafka topics that modules exchange messages on; several are the fixed targets of
 * MessageBroker's sendDataTo*Module methods.
 */
package com.elvalio.common.broker;

public interface MessageBrokerTopics {
	String TOPIC_MESSAGE = "itelim_message";
	String TOPIC_GROUP = "itelim_group";
	String TOPIC_SUBSCRIPTION = "itelim_subscription";
	String TOPIC_PRESENCE = "itelim_presence";
	String TOPIC_NOTIFY = "itelim_notify";
	String TOPIC_VIDEO_CALL = "itelim_video_call";
	String TOPIC_SEND_TO_CLIENT = "itelim_requesthandler_send-to-client";
	String TOPIC_MISCELLANEOUS = "itelim_miscellaneous";
	String TOPIC_SEND_PUSH_MESSAGE = "itelim_send_push_message";
}
