/*
 * Jackson-mapped state of one video conference, with a table of per-member status entries keyed by
 * string. The joined-member counter can be nudged up or down by one, or rebuilt by counting the
 * table entries whose status is joined. Lombok generates the accessors.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.elvalio.common.util.SerializerAndDeserializer;

import java.util.HashMap;

import lombok.Data;

@Data
public class VideoConfDTO implements BaseDTO{
	
	@JsonProperty("groupID") @JsonSerialize
	private String groupID;
	
	@JsonProperty("conferenceID") @JsonSerialize
	private String conferenceID;
		
	@JsonProperty("joinedMemberCount") @JsonSerialize
	private int joinedMemberCount = 0 ;
	
	@JsonProperty("initiationTime") @JsonSerialize
	private long initiationTime;
	
	@JsonProperty("startTime") @JsonSerialize
	private long startTime;
	
	@JsonProperty("endTime") @JsonSerialize
	private long endTime;
	
	@JsonProperty("initiator") @JsonSerialize
	private String initiator = "";
	
	@JsonProperty("conftype") @JsonSerialize
	private short conftype = 0;
	
	@JsonProperty("e2e") @JsonSerialize
	private boolean e2e = false;
	
	@JsonProperty("statusByMember") @JsonSerialize
	private HashMap<String, VideoConfMemberDTO> statusByMember = new HashMap<String, VideoConfMemberDTO>();
	
	
	/**
	 * A new conference starts with one joined member.
	 */
	public VideoConfDTO() {
		// Overrides the field initializer of 0. During deserialization Jackson calls this
		// constructor first, so the count stays 1 unless the JSON supplies joinedMemberCount.
		this.joinedMemberCount = 1;
	}
	
	/**
	 * Changes the counter by one without looking at statusByMember. The value is not clamped, so
	 * it can drift from the table until calculateJoinedMemberCount runs.
	 */
	public void increaseJoinedMemberCount() {
		
		this.joinedMemberCount += 1;
	}
	public void decreaseJoinedMemberCount() {
		
		this.joinedMemberCount -= 1;
	
	}
	
	/**
	 * Recounts from scratch and skips null entries. Example: three members with statuses JOINED,
	 * LEFT and JOINED give 2.
	 */
	public void calculateJoinedMemberCount() {
		int memberCount = 0;
		for (VideoConfMemberDTO memberDTO : statusByMember.values()) {
			if (memberDTO != null && memberDTO.getMemeberStatus() == VideoConfMemberDTO.STATUS_JOINED ) {
				memberCount++;
			}
		}
		this.joinedMemberCount = memberCount;
	}
	
	public static VideoConfDTO fromJSON(String json) throws Exception {
		
		return SerializerAndDeserializer.JacksonInstance.deserialize(json, VideoConfDTO.class);
	}
	
}
