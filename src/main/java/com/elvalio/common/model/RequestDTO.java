/*
 * Holds the fields of one JSON request, filled by init from the raw text, and reuses instances
 * through a shared pool. Callers take an object with getInstance, call init with the message text,
 * read the fields, then hand it back with returnInstance, which first calls reset. Because init
 * only assigns keys that are present and non-null, a reused object depends on that reset to avoid
 * carrying values over from the previous request. The getters for fromUser and messageID fill
 * those fields from uid and callID when they are unset.
 */
package com.elvalio.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.elvalio.common.error.KeyNotFoundException;
import com.elvalio.common.util.ObjectPool;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TextUtils;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class RequestDTO {
	private static Logger logger = LoggerFactory.getLogger(RequestDTO.class.getSimpleName());
    /**
     * Shared by getInstance and returnInstance, so every instance that goes back into the pool
     * passes through reset first.
     */
    private static final ObjectPool<RequestDTO> requestDTOPool = new ObjectPool<>(RequestDTO.class, 5000);

    private String fromUser;
    public String toUser;

    public String callID;

    public String messageID;

    public String imei;
    public String tag;

    /**
     * The value -1 marks "no type given", because init assigns it only when the "type" key is
     * present, and reset restores it.
     */
    public int type = -1;
    public int rtype = -1;
    public String subType;
    public String version;

    /**
     * Empty rather than null when there is no group; init also maps the "-1" sentinel to this
     * value.
     */
    public String groupID = "";

    public String nonce;
    public String password;

    public long timestamp;

    public long futureTimestamp;

    public int editCount;
    
    public int expireTime;

    public JsonObject jsonData = null;
    public String note = null;


    public String imStatus = null;

    public String uid = null;

    private String recvr = null;
    private String sessionID = null;
    private long emBurnAfter;

    private String messageContent = null;

    private String deviceID = null;
    private String dstDeviceID = null;
    private int e2e;
    private String rhTopicName;


    public static RequestDTO getInstance() {
        return requestDTOPool.getInstance();
    }

    /**
     * A null argument is ignored. The instance is cleared before pooling, so the caller must not
     * keep using it afterwards.
     */
    public static void returnInstance(RequestDTO instance) {
        if (instance == null) return;
        instance.reset();
        requestDTOPool.returnInstance(instance);
    }

    @JsonIgnore
    public static int getCurrentPoolSize() {
        return requestDTOPool.getCurrentPoolSize();
    }

    /**
     * These values must match the field initializers, such as -1 for type and "" for groupID, so a
     * pooled object behaves like a new one.
     */
    private void reset() {
    	fromUser = null;
		toUser = null;

		callID = null;
		messageID = null;

		imei = null;
		tag = null;
		type = -1;
		rtype = -1;
		subType = null;
		version = null;
		groupID = "";

		nonce = null;
		password = null;
		timestamp = 0;
		futureTimestamp = 0;
		editCount = 0;
		expireTime = 0;

		jsonData = null;
		note = null;

		imStatus = null;

		uid = null;

		recvr = null;
		sessionID = null;
		emBurnAfter = 0;
		deviceID = null;
		dstDeviceID = null;
		e2e = 0;
		rhTopicName = null;
		messageContent = null;
    }

    @JsonIgnore
    public UserIdentifier getUserIdentifier() {
        // Reads the fromUser field directly, so the uid fallback in getFromUser is not applied
        // here.
        return new UserIdentifier(fromUser, imei);
    }

		public String getFromUser() {
		// This fallback stores the value, not just returns it: with fromUser null and uid "u1", it
		// returns "u1" and keeps it.
		if (this.fromUser == null && this.uid != null) fromUser = uid;
		return fromUser;
	}
	
	public String getMessageID() {
		// Falls back to callID and keeps it, so later reads still return that value even if callID
		// changes.
		if (messageID == null) messageID = callID;
		return messageID;
	}

    public void init(String data) throws KeyNotFoundException, JsonSyntaxException {
        try {
            this.jsonData = SerializerAndDeserializer.GsonInstance.fromJson(data, JsonObject.class);

            if (jsonData.has("type") && !jsonData.get("type").isJsonNull()) {
                this.type = jsonData.get("type").getAsInt();
            }

            if (jsonData.has("rType") && !jsonData.get("rType").isJsonNull()) {
                this.rtype = jsonData.get("rType").getAsInt();
            }

            if (jsonData.has("sub") && !jsonData.get("sub").isJsonNull()) {
                this.subType = jsonData.get("sub").getAsString();
            }

            if (jsonData.has("from") && !jsonData.get("from").isJsonNull()) {
                this.fromUser = jsonData.get("from").getAsString();
            }

            if (jsonData.has("uid") && !jsonData.get("uid").isJsonNull()) {
                uid = jsonData.get("uid").getAsString();
            }

            // An empty "from" is replaced as well: "from":"" with "uid":"u7" gives fromUser "u7".
            if ((this.fromUser == null || this.fromUser.isEmpty()) && this.uid != null) this.fromUser = this.uid;

            if (jsonData.has("to") && !jsonData.get("to").isJsonNull()) {
                this.toUser = jsonData.get("to").getAsString();
            }

            if (jsonData.has("imei") && !jsonData.get("imei").isJsonNull()) {
                this.imei = jsonData.get("imei").getAsString();
            }

            if (jsonData.has("v") && !jsonData.get("v").isJsonNull()) {
                this.version = jsonData.get("v").getAsString();
            }

            if (jsonData.has("cid") && !jsonData.get("cid").isJsonNull()) {
                this.callID = jsonData.get("cid").getAsString();
            }

            if (jsonData.has("msgId") && !jsonData.get("msgId").isJsonNull()) {
                this.messageID = jsonData.get("msgId").getAsString();
            }

            // When cid is missing or empty, msgId fills both fields: {"msgId":"m1"} sets callID
            // and messageID to "m1".
            if ((this.callID == null || this.callID.isEmpty()) && jsonData.has("msgId") && !jsonData.get("msgId").isJsonNull()) {
                this.callID = jsonData.get("msgId").getAsString();
            }

            if (jsonData.has("ts") && !jsonData.get("ts").isJsonNull()) {
                this.timestamp = jsonData.get("ts").getAsLong();
            } else {
                // Unlike the other keys, a missing "ts" explicitly zeroes the timestamp instead of
                // leaving the previous value.
                this.timestamp = 0;
            }


            if (jsonData.has("ecnt") && !jsonData.get("ecnt").isJsonNull()) {
                this.editCount = jsonData.get("ecnt").getAsInt();
            }

            if (jsonData.has("gid") && !jsonData.get("gid").isJsonNull()) {
                this.groupID = jsonData.get("gid").getAsString();
                if (this.groupID.equals("-1")) this.groupID = "";
            }

            if (jsonData.has("rhTopicName") && !jsonData.get("rhTopicName").isJsonNull()) {
                this.rhTopicName = jsonData.get("rhTopicName").getAsString();
            }

            if (jsonData.has("recvr") && !jsonData.get("recvr").isJsonNull()) {
                this.recvr = jsonData.get("recvr").getAsString();
            }

            if (jsonData.has("ssnid") && !jsonData.get("ssnid").isJsonNull()) {
                this.sessionID = jsonData.get("ssnid").getAsString();
            }

            if (jsonData.has("dvID") && !jsonData.get("dvID").isJsonNull()) {
                this.deviceID = jsonData.get("dvID").getAsString();
            }

            // srcDvID is used only when dvID was absent or null.
            if (deviceID == null && jsonData.has("srcDvID") && !jsonData.get("srcDvID").isJsonNull()) {
                this.deviceID = jsonData.get("srcDvID").getAsString();
            }

            if (jsonData.has("dstDvID") && !jsonData.get("dstDvID").isJsonNull()) {
                this.dstDeviceID = jsonData.get("dstDvID").getAsString();
            }

            if (jsonData.has("e2e") && !jsonData.get("e2e").isJsonNull()) {
                this.e2e = jsonData.get("e2e").getAsInt();
            }

            if (jsonData.has("fts") && !jsonData.get("fts").isJsonNull()) {
                this.futureTimestamp = jsonData.get("fts").getAsLong();
            }

            if (jsonData.has("msg") && !jsonData.get("msg").isJsonNull()) {

                try {
                    // An object "msg" is stored as its JSON text. For a plain string,
                    // getAsJsonObject throws, and the catch stores the string value instead.
                    this.messageContent = jsonData.get("msg").getAsJsonObject().toString();
                } catch (Exception e) {
                    this.messageContent = jsonData.get("msg").getAsString();
                }
            }

            // Checked only after every key is parsed, so the other fields are already filled when
            // this exception is thrown.
            if (TextUtils.isEmpty(this.fromUser))
                throw new KeyNotFoundException("fromUser is not found in request message!!");
        } catch (JsonSyntaxException ee) {
        	// Only JSON syntax errors are logged here, and they are rethrown so the caller still
        	// sees them.
        	logger.error("Exception at parsing message:", ee);
            throw ee;
        }
    }
}
