/*
 * Jackson-mapped status of one conference participant. The short constants give the values
 * memeberStatus can hold, and VideoConfDTO counts STATUS_JOINED entries.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.elvalio.common.util.SerializerAndDeserializer;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class VideoConfMemberDTO implements BaseDTO{
	
	public static final short STATUS_NOTIFICATION_SENT = 0;
	public static final short STATUS_JOINED = 1;
	public static final short STATUS_LEFT = 2;
	
	/**
	 * The JSON keys are fixed by these annotations, so renaming a Java field leaves the wire
	 * format unchanged. Changing a key string breaks existing payloads. The default of 0 equals
	 * STATUS_NOTIFICATION_SENT.
	 */
	@JsonProperty("memeberStatus") @JsonSerialize
	private short memeberStatus = 0;
	
	@JsonProperty("videoStaus") @JsonSerialize
	private short videoStaus;
	
	@JsonProperty("imei") @JsonSerialize
	private String imei ;
	
	@JsonProperty("michrophone") @JsonSerialize
	private int michrophone = 1;
	
	@JsonProperty("memberID") @JsonSerialize
	private String memberID = "";
	
	@JsonProperty("pushExpireTime") @JsonSerialize
	private long pushExpireTime = 0;
	
	@JsonProperty("lastKeepAliveTime") @JsonSerialize
	private long lastKeepAliveTime;
	
	/**
	 * Does not use this instance. It returns a new deserialized object, so the receiver is
	 * unchanged.
	 */
	public  VideoConfMemberDTO fromJSON(String json) throws Exception {
		
		return SerializerAndDeserializer.JacksonInstance.deserialize(json, VideoConfMemberDTO.class);
	}
	
}
