/*
 * Carries one chat message and the database action to apply to it as a Lombok data object with
 * mostly public fields; it can be copied with clone or parsed from JSON through the shared Jackson
 * helper.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elvalio.common.util.SerializerAndDeserializer;

import lombok.Data;

@Data
public class MessageInfoDTO implements BaseDTO {

    /**
     * A new instance starts with state IM_RECEIVED, while messageStatus holds the numeric value of
     * IM_SEND.
     */
    public MessageInfoDTO() {
        state = ImState.IM_RECEIVED;
        messageStatus = ImState.IM_SEND.getValue();
    }

    public String messageID;
    public String terTableKey;
    public long messageReceivedTime;
    public String sessionID;
    public ImState state;
    /**
     * Excluded from Jackson serialization, so video is neither written to nor read from JSON.
     */
    @JsonIgnore
    public int video;
    public String fromUser;
    public String toUser;
    public String messageContent;

    private int messageStatus;

    /**
     * Turns a null groupID into an empty string on first read, so this getter never returns null.
     */
    public String getGroupID() {
        if (groupID == null)
            groupID = "";
        return groupID;
    }

    public String groupID = "";

    public byte type = 1;

    public long imBroadcastInfoID = -1;
    /**
     * One of the action constants below; IMUtilDBActionHAndler applies it to the message store.
     */
    public int actionType = INSERT_NEW_MESSAGE_TO_DB;
    public static final int INSERT_NEW_MESSAGE_TO_DB = 1;
    public static final int UPDATE_STATUS_IN_DB = 2;
    public static final int UPDATE_BROADCAST_STATE = 3;
    public static final int GET_MESSAGE_INFO_FROM_DB = 4;
    public static final int UPDATE_MESSAGE = 5;
    public static final int DELETE_FUTURE_MESSAGE = 6;
    public static final int DELETE_CHAT_THREAD = 7;
    public static final int DELETE_MESSAGE = 8;
    public static final int DELETE_ALL_CHAT_THREAD = 9;
    public static final int FETCH_NON_DELIVERED_MESSAGE = 10;
    public String deviceToken;

    public long messageEditCount;
    public int burnAfterReadInSec;
    public long srcTimeStamp;

    public long messageFutureTimeStamp = 0;
    public long messageOldTimestamp;
    public long messageDeliveryTime;
    public long messageSeenTime;
    public String terIMEI = null;
    public boolean e2e = false;

    @Override
    public MessageInfoDTO clone() {
        MessageInfoDTO dto = null;
        try {
            // Object.clone copies each field as is, so the copy shares its String references.
            dto = (MessageInfoDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            // If cloning is refused, the trace is printed and null is returned.
            e.printStackTrace();
        }
        return dto;
    }

    public static MessageInfoDTO fromJSON(String json) throws Exception {
        return SerializerAndDeserializer.JacksonInstance.deserialize(json, MessageInfoDTO.class);
    }
}
