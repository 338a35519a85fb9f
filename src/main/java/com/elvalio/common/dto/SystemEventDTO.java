/*
 * Holds a system event's type together with its payload as raw JSON, and rebuilds an event from
 * JSON.
 */
package com.elvalio.common.dto;

import com.elvalio.common.util.SerializerAndDeserializer;

import lombok.Data;

@Data
public class SystemEventDTO implements BaseDTO {
    public enum SystemEventType {
        UserUpdate,
    }
    private SystemEventType eventType;
    private String jsonData;
    /**
     * Any deserialization failure reaches the caller as an exception.
     */
    public static SystemEventDTO fromJSON(String json) throws Exception {
        return SerializerAndDeserializer.JacksonInstance.deserialize(json, SystemEventDTO.class);
    }
}
