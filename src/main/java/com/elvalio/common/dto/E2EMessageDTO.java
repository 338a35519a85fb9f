/*
 * Carries one end-to-end message: sender and receiver accounts and devices, the message text, its
 * status and edit count, and its times as long values. Lombok's @Data generates the accessors,
 * equals, hashCode and toString.
 */
package com.elvalio.common.dto;

import com.elvalio.common.util.SerializerAndDeserializer;

import lombok.Data;

/**
 * One row of e2eMessageHistory. The two *AndStatus fields are the device ID and status joined,
 * as the repository queries them.
 */
@Data
public class E2EMessageDTO implements BaseDTO {

    private String emMsgID;
    private String emSessionID;
    private String emGroupID;
    private String emFromUser;
    private String emSrcAccountID;
    private String emSrcDeviceImei;
    private String emSrcDeviceID;
    private String emDestAccountID;
    private String emDestDeviceImei;
    private String emDestDeviceID;
    private String emMessage;
    private int emStatus;
    private long emTimeStamp;
    private int emEditCount;
    private long emBurnAfter;
    private long emReceiveTime;
    private long emDeliveryTime;
    private long emSeenTime;
    private long emFutureTime;
    private long emLastModificationTime;
    private String emSrcDeviceIDAndStatus;
    private String emDestDeviceIDAndStatus;

    public static E2EMessageDTO getInstance() {
        return new E2EMessageDTO();
    }

    /**
     * Reads a JSON string through the shared Jackson instance, and any failure there is passed on
     * to the caller.
     */
    public static E2EMessageDTO fromJson(String data) throws Exception {
        return SerializerAndDeserializer.JacksonInstance.deserialize(data, E2EMessageDTO.class);
    }
}
