/*
 * Describes an email to send: its kind, a JSON payload string and two timing longs, with Lombok
 * getters, setters and toString; fromJSON parses one through the shared Jackson helper.
 */
package com.elvalio.common.dto;

import com.elvalio.common.util.SerializerAndDeserializer;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class EmailDTO implements BaseDTO {

    public enum EmailType {
        WelcomeEmail,
        IMContentAlert
    }

    private EmailType type;
    private String JSONData;
    private long sendTime;
    private long expireAfter;

    public static EmailDTO fromJSON(String json) throws Exception {
        return SerializerAndDeserializer.JacksonInstance.deserialize(json, EmailDTO.class);
    }
}
