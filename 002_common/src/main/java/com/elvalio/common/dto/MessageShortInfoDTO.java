package com.elvalio.common.dto;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals and hashCode over both fields.
 */
@Data
public class MessageShortInfoDTO {
    private long timestamp;
    private String messageID;
}
