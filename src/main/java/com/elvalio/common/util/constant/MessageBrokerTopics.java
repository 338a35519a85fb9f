/*
 * Holds the message broker topic names as shared string constants.
 */
package com.elvalio.common.util.constant;

/**
 * Interface fields are implicitly public, static and final, so each topic name is a compile-time
 * constant.
 */
public interface MessageBrokerTopics {
    final String TOPIC_MESSAGE = "itelim_message";
    final String TOPIC_GROUP = "itelim_group";
    final String TOPIC_SUBSCRIPTION = "itelim_subscription";
    final String TOPIC_PRESENCE = "itelim_presence";
    final String TOPIC_NOTIFY = "itelim_notify";
    final String TOPIC_VIDEO_CALL = "itelim_video_call";
    final String TOPIC_SEND_TO_CLIENT = "itelim_requesthandler_send-to-client";
    final String TOPIC_MISCELLANEOUS = "itelim_miscellaneous";
    final String TOPIC_SEND_PUSH_MESSAGE = "itelim_send_push_message";
}
