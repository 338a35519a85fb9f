/*
 * Holds a push registration record: a user name, a device id, a push URL and a last modification
 * time, each read and written under the same JSON key through Jackson.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.elvalio.common.util.SerializerAndDeserializer;

import lombok.Data;

@Data
public class PushTokenDTO implements BaseDTO
{
    @JsonProperty("userName")
    @JsonSerialize
    private String userName;

    @JsonProperty("deviceId")
    @JsonSerialize
    private String deviceId;

    @JsonProperty("pushUrl")
    @JsonSerialize
    private String pushUrl;

    @JsonProperty("lastModificationTime")
    @JsonSerialize
    private long lastModificationTime;

    /**
     * Instance method that ignores the receiver's own fields and returns a newly deserialized
     * object.
     */
    public PushTokenDTO fromJSON(String json) throws Exception
    {
        return SerializerAndDeserializer.JacksonInstance.deserialize(json, PushTokenDTO.class);
    }


}
