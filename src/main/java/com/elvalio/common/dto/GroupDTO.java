/*
 * Carries a chat group's identity, members, admins, type and version as JSON, alongside action
 * codes, group type constants and a few fields kept out of JSON. The no-argument constructor seeds
 * the name and image, and increaseGroupVersion bumps the version and stamps the modification time
 * in one step.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Set;

import lombok.Data;

@Data
public class GroupDTO implements BaseDTO {

    /**
     * Action codes for a group message, held in actionType; each code is distinct, running from 0
     * to 12.
     */
    public static final byte GROUP_CHAT_MEESAGE_TYPE_SUBSCRIBE = 0;
    public static final byte GROUP_CHAT_GROUP_CREATE = 1;
    public static final byte GROUP_CHAT_MEMBER_ADD = 2;
    public static final byte GROUP_CHAT_MEMBER_DELETE = 3;
    public static final byte GROUP_CHAT_MEMBER_LIST = 4;
    public static final byte GROUP_CHAT_TOPIC_UPDATE = 5;
    public static final byte GROUP_CHAT_EVENT_RESPONSE = 6;
    public static final byte GROUP_CHAT_PENDING_EVENT = 7;
    public static final byte GROUP_CHAT_UPDATE_TYPING_NOTIFICATION = 8;
    public static final byte GROUP_CHAT_UPDATE_IMAGE = 9;
    public static final byte GROUP_CHAT_ADD_ADMIN = 10;
    public static final byte GROUP_CHAT_REMOVE_ADMIN = 11;
    public static final byte GROUP_CHAT_LEAVE_GROUP = 12;

    /**
     * Values stored in groupType.
     */
    public static final int GROUP_TYPE_PUBLIC = 1;
    public static final int GROUP_TYPE_PRIVATE = 0;
    public static final int GROUP_TYPE_BROADCAST = 3;

    /**
     * Excluded from JSON together with the next three fields, so they exist only in memory; -1 and
     * empty strings are their values until a caller sets them.
     */
    @JsonIgnore
    public byte actionType = -1;

    @JsonIgnore
    public long timestamp = -1;

    @JsonIgnore
    public String fromUser = "";

    @JsonIgnore
    public String fromUserImei = "";

    @JsonProperty("groupID")
    @JsonSerialize
    private String groupID;

    @JsonProperty("groupName")
    @JsonSerialize
    private String groupName;

    @JsonProperty("groupImage")
    @JsonSerialize
    private String groupImage;

    @JsonProperty("groupCreator")
    @JsonSerialize
    private String groupCreator;

    @JsonProperty("groupMembers")
    @JsonSerialize
    private Set<String> groupMembers;

    @JsonProperty("groupAdmins")
    @JsonSerialize
    private Set<String> groupAdmins;

    @JsonProperty("groupCreationTime")
    @JsonSerialize
    private long groupCreationTime;

    @JsonProperty("lastModificationTime")
    @JsonSerialize
    private long lastModificationTime;

    @JsonProperty("groupType")
    @JsonSerialize
    private int groupType;

    @JsonProperty("groupVersion")
    @JsonSerialize
    private long groupVersion = 0l;

    /**
     * Serialized under the key isE2E, while Lombok names the accessors after e2E.
     */
    @JsonProperty("isE2E")
    @JsonSerialize
    private short e2E;

    @JsonIgnore
    private String rhTopicName;

    public GroupDTO() {
        groupName = "Untitled";
        groupImage = "";
    }

    /**
     * For example, a version of 0 becomes 1, and lastModificationTime takes the current epoch
     * milliseconds.
     */
    public void increaseGroupVersion() {
        this.groupVersion = this.groupVersion + 1;
        lastModificationTime = System.currentTimeMillis();
    }
}
