/*
 * Holds the routing fields of one JSON request or response message, with instances shared through
 * a static object pool. Callers take an instance with getInstance, fill it with init, read its
 * fields, and hand it back with returnInstance, which clears every field first. init parses the
 * JSON text, copies each key that is present and not JSON null into a field, fills gaps from
 * fallback keys, and insists on a receiver.
 */
package com.elvalio.common.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.elvalio.common.error.KeyNotFoundException;
import com.elvalio.common.util.ObjectPool;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TextUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains basic information of a response or request It has helper methods meant for basic parsing of a
 * message and identifier
 */

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ResponseDTO {

	/**
	 * Pool shared by every caller of getInstance and returnInstance across the process.
	 */
	public static final ObjectPool<ResponseDTO> responseDTOPool = new ObjectPool<>(ResponseDTO.class, 5000);
	static  Logger logger = LoggerFactory.getLogger("ResponseDTO");
	public  String uid;
	public  String fromUser;
	public  String receiver;
	public  String toUser;
	public  String callID;
	public  String imei;

	/**
	 * Stays -1 when the message has no non-null "rType" key.
	 */
	public  int rType = -1;
	public  int status = -1; // -1 = status not found
	public  JsonObject jsonData = null;

	public static ResponseDTO getInstance() {
		return responseDTOPool.getInstance();
	}

	/**
	 * A null argument is ignored. Fields are cleared before pooling so the next getInstance caller
	 * cannot see this message's data; the caller must not keep using the instance afterwards.
	 */
	public static void returnInstance(ResponseDTO instance) {
		if (instance != null) {
			instance.reset();
			responseDTOPool.returnInstance(instance);
		}
	}

	public static int getCurrentPoolSize() {
		return responseDTOPool.getCurrentPoolSize();
	}

	/**
	 * Needed because init assigns only the keys it finds, so without this a reused instance would
	 * keep values from an earlier message.
	 */
	private void reset() {
		this.uid = null;
		this.fromUser = null;// falls back to uid when "from" is missing
		this.receiver = null;
		this.toUser = null;
		this.callID = null;// keeps "cid" value; the "msgId" value is only kept here
		// when the "cid" field is missing.

		this.imei = null;
		this.rType = -1;
		this.status = -1;
		this.jsonData = null;
	}

	public UserIdentifier getUserIdentifier() {
		return new UserIdentifier(this.receiver, this.imei);
	}

	/**
	 * Keys that are absent or JSON null leave their field at the reset default; a null parse
	 * result is reported as a JsonSyntaxException.
	 */
	public void init(String data) throws KeyNotFoundException, JsonSyntaxException {
		try {
			this.jsonData = SerializerAndDeserializer.GsonInstance.fromJson(data, JsonObject.class);

			if(this.jsonData == null) {
				throw new JsonSyntaxException("jsonData is null after parsing data");
			}

			if (this.jsonData.has("rType") && !this.jsonData.get("rType").isJsonNull())
				this.rType = this.jsonData.get("rType").getAsInt();

			if (this.jsonData.has("sts") && !this.jsonData.get("sts").isJsonNull())
				this.status = this.jsonData.get("sts").getAsInt();

			if (this.jsonData.has("from") && !this.jsonData.get("from").isJsonNull())
				this.fromUser = this.jsonData.get("from").getAsString();

			if (this.jsonData.has("uid") && !this.jsonData.get("uid").isJsonNull())
				this.uid = this.jsonData.get("uid").getAsString();

			// An empty "from" also counts as missing; for example {"from":"","uid":"u7"} gives
			// fromUser "u7".
			if ((this.fromUser == null || this.fromUser.isEmpty()) && this.uid != null)
				this.fromUser = this.uid;

			if (this.jsonData.has("to") && !this.jsonData.get("to").isJsonNull())
				this.toUser = this.jsonData.get("to").getAsString();

			if (this.jsonData.has("recvr") && !this.jsonData.get("recvr").isJsonNull())
				this.receiver = this.jsonData.get("recvr").getAsString();

			// "recvr" wins over "to"; "to" is used only when "recvr" is missing or empty.
			if (TextUtils.isEmpty(this.receiver) && !TextUtils.isEmpty(this.toUser))
				this.receiver = this.toUser;

			if (this.jsonData.has("imei") && !this.jsonData.get("imei").isJsonNull())
				this.imei = this.jsonData.get("imei").getAsString();

			if (this.jsonData.has("cid") && !this.jsonData.get("cid").isJsonNull())
				this.callID = this.jsonData.get("cid").getAsString();

			if (((this.callID == null) || (this.callID.length() == 0))
							&& this.jsonData.has("msgId") && !this.jsonData.get("msgId").isJsonNull())
						this.callID = this.jsonData.get("msgId").getAsString();

			// When this is thrown, jsonData and the other fields are already set, so the caller
			// should still return the instance to the pool.
			if (TextUtils.isEmpty(this.receiver))
				throw new KeyNotFoundException("receiver/touser is not found in response message!!");
		} catch (JsonSyntaxException ee) {
			logger.error("Exception at parsing message:", ee);
			throw ee;
		}
	}
}
