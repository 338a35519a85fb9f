/*
 * Wraps a system event as an event type plus a JSON payload kept as a raw string, and converts
 * from JSON through Jackson.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.elvalio.common.util.SerializerAndDeserializer;

import lombok.Data;

@Data
public class SystemMessageDTO implements BaseDTO
{
    public SystemMessageDTO()
    {
    }

    /**
     * Leaves jsonData null, for events that carry no payload.
     */
    public SystemMessageDTO(SystemEventType eventType)
    {
        this.eventType = eventType;
    }

    @JsonProperty("eventType")
    private SystemEventType eventType;

    @JsonProperty("jsonData")
    private String jsonData;

    public SystemMessageDTO(@JsonProperty("eventType") SystemEventType eventType, @JsonProperty("jsonData") String jsonData)
    {
        this.eventType = eventType;
        this.jsonData = jsonData;
    }

    public static SystemMessageDTO fromJSON(String json) throws Exception
    {
        return SerializerAndDeserializer.JacksonInstance.deserialize(json, SystemMessageDTO.class);
    }

    /**
     * Jackson writes and reads these by constant name by default, so renaming a constant changes
     * the value on the wire.
     */
    public enum SystemEventType
    {
        UserUpdate,
        UserPrivacySettingsUpdate,
        PresenceUpdate
    }

}
