/*
 * A Lombok bean for a notification between two users, with sender device, status text and last
 * online time.
 */
package com.elvalio.common.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class NotifyDTO {
    private String toUser;
    private String fromUser;
    private String fromImei;
    private String status;
    private String note;
    private String basic;
    private long lastOnlineTime;

}
