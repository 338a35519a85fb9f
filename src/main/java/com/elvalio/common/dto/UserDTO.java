/*
 * Pooled, mutable record of a user account that can be serialized to JSON with Jackson. Instances
 * come from a shared pool of capacity 5000, either directly through getInstance or through
 * Builder, which fills a pooled object in place. returnInstance clears every field to empty or
 * zero before giving the object back, so a caller must stop using its reference after returning
 * it. Lombok generates the accessors and field-only equality.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elvalio.common.util.ObjectPool;
import com.elvalio.common.util.SerializerAndDeserializer;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=false)
public class UserDTO implements Cloneable{
	
	private static final ObjectPool<UserDTO> userDtoPool = new ObjectPool<>(UserDTO.class, 5000);
	
	public static UserDTO getInstance() {
		return userDtoPool.getInstance();
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * A null argument is ignored. The reset runs before the pool gets the object back, so the next
	 * borrower never sees the previous user's values.
	 */
	public static void returnInstance(UserDTO instance) {
		if(instance != null) {
			instance.reset();
			userDtoPool.returnInstance(instance);
		}
	}
	
	public static int getCurrentPoolSize() {
		return userDtoPool.getCurrentPoolSize();
	}
	
	/**
	 * Strings are cleared to the empty string rather than null, so a recycled object reads like a
	 * fresh one whose note is "".
	 */
	private void reset() {
		accountID = 0;
		username = "";
		callerID = "";
		password = "";
		onlineStatusBasic = "";
		availabilityStatus = "";
		note = "";
		lastPublishTime = 0;
		lastSyncTimeWithDB = 0;
		isDeleted = 0;
	}
	
	
	@JsonIgnore
	public String toJSON() throws Exception {
		return SerializerAndDeserializer.JacksonInstance.serialize(this);
	}
	@JsonIgnore
	public static UserDTO fromJSON(String json) throws Exception {
		
		return SerializerAndDeserializer.JacksonInstance.deserialize(json, UserDTO.class);
	}
	
	/**
	 * Object.clone copies the fields shallowly. The AssertionError path cannot be reached because
	 * this class implements Cloneable.
	 */
	@Override
	public UserDTO clone()	{
		try {
			return (UserDTO)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
	}
	private long accountID;
	private String username;
	private String callerID;
	private String password;
	
	private String onlineStatusBasic;
	private String availabilityStatus;
	private String note = "";
	
	private long lastPublishTime = 0;
	private long lastSyncTimeWithDB = 0;
	
	private short isDeleted;
	
	/**
	 * Borrows its pooled object when the Builder is created, not when build is called, so every
	 * Builder takes one instance from the pool.
	 */
	public static class Builder {
		
		private final UserDTO userDTO = UserDTO.getInstance();
		
		private Builder() {
			
		}
		public Builder accountID(long accountID) {
			userDTO.accountID = accountID;
			
			return this;
		}
		public Builder username(String username) {
			userDTO.username = username;
			
			return this;
		}
		public Builder callerID(String callerID) {
			userDTO.callerID = callerID;
			
			return this;
		}
		public Builder password(String password) {
			userDTO.password = password;
			
			return this;
		}
		public Builder onlineStatusBasic(String onlineStatusBasic) {
			userDTO.onlineStatusBasic = onlineStatusBasic;
			
			return this;
		}
		public Builder availabilityStatus(String availabilityStatus) {
			userDTO.availabilityStatus = availabilityStatus;
			
			return this;
		}
		public Builder note(String note) {
			userDTO.note = note;
			
			return this;
		}
		/**
		 * Stores the value in lastPublishTime; no field is named lastOnlineTime.
		 */
		public Builder lastOnlineTime(long lastOnlineTime) {
			userDTO.lastPublishTime = lastOnlineTime;
			return this;
		}
		
		public Builder lastSyncTimeWithDB(long lastSyncTimeWithDB) {
			userDTO.lastSyncTimeWithDB = lastSyncTimeWithDB;
			return this;
		}
		public Builder isDeleted(short isDeleted) {
			userDTO.isDeleted = isDeleted;
			return this;
		}
		
		/**
		 * Returns the same object on every call, so calling build twice on one Builder yields one
		 * shared instance.
		 */
		public UserDTO build() {
			
			return userDTO;
		}
		
	}
}
