package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Set;

import lombok.Getter;
import lombok.ToString;

/**
 * Group state sent as JSON, plus in-memory action and sender fields that are not serialized.
 */
@ToString
@Getter
public class GroupDTO implements BaseDTO {
	
	/**
	 * Action codes 0 to 12 for the actionType field; -1 there means none was set.
	 */
	public static final byte GROUP_CHAT_MEESAGE_TYPE_SUBSCRIBE = 0;
	public static final byte GROUP_CHAT_GROUP_CREATE = 1;
	public static final byte GROUP_CHAT_MEMBER_ADD = 2;
	public static final byte GROUP_CHAT_MEMBER_DELETE = 3;
	public static final byte GROUP_CHAT_MEMBER_LIST = 4;
	public static final byte GROUP_CHAT_TOPIC_UPDATE = 5;
	public static final byte GROUP_CHAT_EVENT_RESPONSE = 6;
	public static final byte GROUP_CHAT_PENDING_EVENT= 7;
	public static final byte GROUP_CHAT_UPDATE_TYPING_NOTIFICATION = 8;
	public static final byte GROUP_CHAT_UPDATE_IMAGE= 9;
	public static final byte GROUP_CHAT_ADD_ADMIN=10;
	public static final byte GROUP_CHAT_REMOVE_ADMIN=11;
	public static final byte GROUP_CHAT_LEAVE_GROUP = 12;
	
	/**
	 * There is no group type 2; broadcast is 3.
	 */
	public static final int GROUP_TYPE_PUBLIC = 1;
	public static final int GROUP_TYPE_PRIVATE = 0;
	public static final int GROUP_TYPE_BROADCAST = 3;
	
	/**
	 * Fields marked JsonIgnore, together with their setters, stay out of the JSON form in both
	 * directions and are only carried in memory.
	 */
	@com.fasterxml.jackson.annotation.JsonIgnore
	public byte actionType = -1;
	@com.fasterxml.jackson.annotation.JsonIgnore
	public long timestamp = -1;
	@com.fasterxml.jackson.annotation.JsonIgnore
	public String fromUser = "";
	@com.fasterxml.jackson.annotation.JsonIgnore
	public String fromUserImei = "";
	
	@JsonProperty("groupID")
	@JsonSerialize
	private String groupID;
	
	/**
	 * A group name absent from incoming JSON stays "Untitled".
	 */
	@JsonProperty("groupName")
	@JsonSerialize
	private String groupName = "Untitled";
	
	@JsonProperty("groupImage")
	@JsonSerialize
	private String groupImage = "";
	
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
	
	/**
	 * Starts at 0 and is raised by increaseGroupVersion; a JSON value replaces it outright.
	 */
	@JsonProperty("groupVersion")
	@JsonSerialize
	private long groupVersion = 0;
	
	/**
	 * The explicit name keeps the key "isE2E"; without it Jackson would derive the name from the
	 * getter or from setE2E.
	 */
	@JsonProperty("isE2E")
	@JsonSerialize
	private boolean isE2E;
	
	@com.fasterxml.jackson.annotation.JsonIgnore
	private String rhTopicName;
	
	public void increaseGroupVersion() { this.groupVersion++;}
	
	@com.fasterxml.jackson.annotation.JsonIgnore
	public void setActionType(byte actionType) {this.actionType = actionType;}
	
	@com.fasterxml.jackson.annotation.JsonIgnore
	public void setTimestamp(long timestamp) {this.timestamp = timestamp;}
	
	@com.fasterxml.jackson.annotation.JsonIgnore
	public void setFromUser(String fromUser) { this.fromUser = fromUser; }
	
	@com.fasterxml.jackson.annotation.JsonIgnore
	public void setFromUserImei(String fromUserImei) {this.fromUserImei = fromUserImei;}
	
	@JsonProperty("groupID")
	public void setGroupID(String groupID) { this.groupID = groupID; }
	
	@JsonProperty("groupName")
	public void setGroupName(String groupName) { this.groupName = groupName; }
	
	@JsonProperty("groupImage")
	public void setGroupImage(String groupImage) { this.groupImage = groupImage; }
	
	@JsonProperty("groupCreator")
	public void setGroupCreator(String groupCreator) { this.groupCreator = groupCreator; }
	
	@JsonProperty("groupMembers")
	public void setGroupMembers(Set<String> groupMembers) { this.groupMembers = groupMembers; }
	
	@JsonProperty("groupAdmins")
	public void setGroupAdmins(Set<String> groupAdmins) { this.groupAdmins = groupAdmins; }
	
	@JsonProperty("groupCreationTime")
	public void setGroupCreationTime(long groupCreationTime) { this.groupCreationTime = groupCreationTime; }
	
	@JsonProperty("lastModificationTime")
	public void setLastModificationTime(long lastModificationTime) { this.lastModificationTime = lastModificationTime; }
	
	@JsonProperty("groupType")
	public void setGroupType(int groupType) { this.groupType = groupType; }
	
	@JsonProperty("groupVersion")
	public void setGroupVersion(long groupVersion) { this.groupVersion = groupVersion; }
	
	/**
	 * Mapped explicitly because the setter name alone does not match the "isE2E" key.
	 */
	@JsonProperty("isE2E")
	public void setE2E(boolean isE2E) { this.isE2E = isE2E; }
	
	@com.fasterxml.jackson.annotation.JsonIgnore
	public void setRhTopicName(String rhTopicName) {this.rhTopicName = rhTopicName; }
	
	
}
