/*
 * Holds a session ID, source and destination device identifiers and destination key strings;
 * Lombok generates accessors, equality and toString, and fromJson rebuilds an instance from JSON
 * through the shared Jackson helper.
 */
package com.elvalio.common.dto;

import com.elvalio.common.util.SerializerAndDeserializer;

import lombok.Data;

@Data
public class E2ESessionDTO implements BaseDTO {

    private String sessionID;

    private String srcDeviceIMEI;
    private String srcDeviceID;

    private String destDeviceIMEI;
    private String destDeviceID;
    private String destDesc;
    private String destIDK;
    private String destSPK;
    private String destSPKSig;
    private String destOTPK;

    public static E2ESessionDTO fromJson(String data) throws Exception {
        return SerializerAndDeserializer.JacksonInstance.deserialize(data, E2ESessionDTO.class);
    }
}
