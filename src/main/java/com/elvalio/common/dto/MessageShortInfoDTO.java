/*
 * Holds a message's timestamp, ID and account, ordered so that sorting puts the newest first.
 */
package com.elvalio.common.dto;

import lombok.Data;

@Data
public class MessageShortInfoDTO implements Comparable<MessageShortInfoDTO> {
    private long timestamp;
    private String messageID;
    private String terAccountId;

    // Newer timestamps sort first.
    @Override
    public int compareTo(MessageShortInfoDTO shortInfoDTO) {
        // Timestamps 5 vs 9 give 1, placing the older one after; equal timestamps then become 0.
        int result = this.getTimestamp() < shortInfoDTO.getTimestamp() ? 1 : -1;
        result = this.getTimestamp() == shortInfoDTO.getTimestamp() ? 0 : result;
        return result;
    }
}
