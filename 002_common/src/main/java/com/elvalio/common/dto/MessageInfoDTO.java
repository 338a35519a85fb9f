package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import java.net.InetAddress;

@Data

public class MessageInfoDTO implements Cloneable {

    public static final int MESSAGE_CLEARING_TIME_IN_MILLIS = 60000;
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

    public InetAddress srcAddress = null;
    public String messageID;
    public int srcPort;
    public String tertableKey;
    public long messageReceivedTime;
    public long messageClearingTime;
    public String sessionID;
    public ImState state;
    /**
     * Jackson leaves this field out when writing and reading JSON.
     */
    @JsonIgnore
    public int video;
    public String fromUser;
    public String toUser;
    public String messageContent;
    private short messageStatus;

    public String multipart;
    public String groupID = "";
    /**
     * The explicit getter replaces Lombok's and turns a null set through setGroupID back into "",
     * so callers never get null.
     */
    public String getGroupID() {
        if (groupID == null) groupID = "";
        return groupID;
    }

    public byte type = 1;
    public long imbroadcastInfoID = -1;
    public String deviceToken;
    public long orgClientID = -1;
    public long terClientID = -1;
    public int actionType = 1;
    public long messageHistoryId;
    public long messageEditCount;

    public String oldMessage;
    public int burnAfterReadInSec;
    public long srcTimeStamp;
    public long messagefutureTimeStamp;
    public long messageOldTimestamp;
    public long messageDeliveryTime;
    public long messageSeenTime;
    public String srcIMEI = null;
    public String terIMEI = null;
    public String senderName = null;
    public boolean e2e = false;

    /**
     * state and messageStatus are separate fields and start at different values: IM_RECEIVED and
     * IM_SEND.
     */
    public MessageInfoDTO() {
        state = ImState.IM_RECEIVED;
        messageStatus = (short) ImState.IM_SEND.getValue();
    }

    /**
     * Sets the clearing deadline one minute after the call, e.g. a call at 1,000,000 ms gives
     * 1,060,000.
     */
    public void updateClearingTime() {
        messageClearingTime = System.currentTimeMillis() + MESSAGE_CLEARING_TIME_IN_MILLIS;
    }

    @Override
    public MessageInfoDTO clone() {
        MessageInfoDTO obj = null;
        try {
            obj = (MessageInfoDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return obj;
    }

}
