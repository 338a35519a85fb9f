/*
 * Lists message delivery states and maps a message's numeric status onto one of them. Constants
 * declared without an argument use the no-argument constructor and keep value 0.
 */
package com.elvalio.common.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor
public enum ImState {
    IM_RECEIVED, TRYING_SEND,
    IM_SEND(0),
    MSG_DELIVERED_TO_RECEIVER(1),
    IM_ACK_SEND, IM_OK_SEND,
    IM_ACK_RECEIVED(2),
    IM_READ_RECEIVED(4),
    IM_READ_OK_SEND,
    IM_READ_SEND,
    IM_READ_OK_RECEIVED(5),
    IM_FAILED(3);

    private static final Logger logger = LoggerFactory.getLogger(ImState.class);

    @Getter
    private int value = 0;

    ImState(int value) {
        this.value = value;
    }

    /**
     * Tests the status in a fixed order and sets state to the first match, so status 0 yields
     * IM_SEND rather than the other 0-valued constants; an unmatched status such as 6 leaves state
     * unchanged, and any exception, such as one from a null argument, is logged and not rethrown.
     */
    public static void identifyMessageStateByStatus(MessageInfoDTO messageInfoDTO) {
        try {
            if (messageInfoDTO.getMessageStatus() == IM_SEND.getValue()) {
                messageInfoDTO.state = IM_SEND;
            } else if (messageInfoDTO.getMessageStatus() == MSG_DELIVERED_TO_RECEIVER.getValue()) {
                messageInfoDTO.state = MSG_DELIVERED_TO_RECEIVER;
            } else if (messageInfoDTO.getMessageStatus() == IM_FAILED.getValue()) {
                messageInfoDTO.state = IM_FAILED;
            } else if (messageInfoDTO.getMessageStatus() == IM_READ_RECEIVED.getValue()) {
                messageInfoDTO.state = IM_READ_RECEIVED;
            } else if (messageInfoDTO.getMessageStatus() == IM_READ_OK_RECEIVED.getValue()) {
                messageInfoDTO.state = IM_READ_OK_RECEIVED;
            } else if (messageInfoDTO.getMessageStatus() == IM_ACK_RECEIVED.getValue()) {
                messageInfoDTO.state = IM_ACK_RECEIVED;
            }
        } catch (Exception ee) {
            logger.error("Exception at setting message state:", ee);
        }
    }
}
