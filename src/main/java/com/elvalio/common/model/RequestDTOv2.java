/*
 * Turns request JSON into pooled RequestDTOv2 instances and writes them back out with Jackson.
 * deserialize parses the text into a tree and takes an instance from the shared pool. It copies a
 * fixed set of keys into fields, falls back to other keys for the sender and the call id, and
 * rejects requests with no sender. Callers hand finished instances to returnInstance, which clears
 * every field before pooling so the next request starts from defaults.
 */
package com.elvalio.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonSyntaxException;
import com.elvalio.common.error.KeyNotFoundException;
import com.elvalio.common.util.ObjectPool;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TextUtils;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@NoArgsConstructor
public class RequestDTOv2
{
    /**
     * Supplies the instances that deserialize hands out and takes back those given to
     * returnInstance.
     */
    private static final ObjectPool<RequestDTOv2> requestDTOV2Pool = new ObjectPool<>(RequestDTOv2.class, 5000);
    @JsonIgnore
    private static final Logger logger = LoggerFactory.getLogger("RequestDTOv2");

    /**
     * The fields are cleared before the instance goes back into the pool, so the next deserialize
     * starts from default values, not the previous request's.
     */
    public static void returnInstance(RequestDTOv2 instance)
    {
        if (instance == null) return;
        instance.reset();
        requestDTOV2Pool.returnInstance(instance);
    }

    /**
     * Must match the field initializers: type and groupID go back to -1.
     */
    private void reset()
    {
        // Dropping the tree stops a pooled instance from keeping the last parsed message
        // reachable.
        fullJsonNode = null;
        fromUser = null;
        toUser = null;
        callID = null;
        messageID = null;
        imei = null;
        tag = null;
        type = -1;
        subType = null;
        version = null;
        groupID = -1;
        nonce = null;
        password = null;
        // The three numeric fields without initializers go back to 0, the Java default they start
        // with.
        timestamp = 0;
        futureTimestamp = null;
        oldTimestamp = null;
        editCount = 0;
        expireTime = 0;
        note = null;
        imStatus = null;
        uid = null;
        rhTopicName = null;
    }
    
    public static int getCurrentPoolSize() {
    	return requestDTOV2Pool.getCurrentPoolSize();
    }

    /**
     * Kept out of serialize output; deserialize stores the whole tree here so callers can read
     * keys that are not copied into fields.
     */
    @JsonIgnore
    public JsonNode fullJsonNode;
    @JsonProperty("from")
    public String fromUser;
    @JsonProperty("to")
    public String toUser;
    @JsonProperty("cid")
    public String callID;
    @JsonProperty("msgId")
    public String messageID;
    @JsonProperty("imei")
    public String imei;
    @JsonProperty("ftag")
    public String tag;
    @JsonProperty("type")
    public int type = -1;
    @JsonProperty("sub")
    public String subType;
    @JsonProperty("v")
    public String version;
    @JsonProperty("gid")
    public long groupID = -1;
    @JsonProperty("nonce")
    public String nonce;
    @JsonProperty("pass")
    public String password;

    @JsonProperty("ts")
    public long timestamp;
    /**
     * Without an annotation Jackson serializes these under their field names; deserialize never
     * sets them.
     */
    public String futureTimestamp;
    public String oldTimestamp;
    @JsonProperty("ecnt")
    public int editCount;

    @JsonProperty("ex")
    public int expireTime;

    @JsonProperty("nt")
    public String note = null;
    @JsonProperty("sts")
    public String imStatus = null;
    @JsonProperty("uid")
    public String uid = null;
    @JsonProperty("rhTopicName")
    private String rhTopicName;

    /**
     * Builds a new identifier on each call, so a null fromUser or imei passes straight through.
     */
    public UserIdentifier getUserIdentifier()
    {
        return new UserIdentifier(fromUser, imei);
    }

    public static RequestDTOv2 deserialize(String json) throws KeyNotFoundException, JsonSyntaxException
    {
        try {
            // The tree is parsed before an instance is taken, so malformed text fails before
            // anything leaves the pool.
            JsonNode jsonNode = SerializerAndDeserializer.JacksonInstance.getInstance().readTree(json);
            RequestDTOv2 requestDTOv2 = requestDTOV2Pool.getInstance();
            requestDTOv2.fullJsonNode = jsonNode;
            if(jsonNode.has("type"))
            {
                // asInt converts numeric text, so {"type":"7"} gives 7, while text that is not a
                // number gives 0.
                requestDTOv2.type = jsonNode.get("type").asInt();
            }
            if(jsonNode.has("sub"))
            {
                requestDTOv2.subType = jsonNode.get("sub").asText();
            }
            if(jsonNode.has("from"))
            {
                requestDTOv2.fromUser = jsonNode.get("from").asText();
            }
            if(jsonNode.has("uid"))
            {
                requestDTOv2.uid = jsonNode.get("uid").asText();
            }
            // Sender fallback: {"uid":"u1"} with no "from" sets fromUser to "u1"; an empty uid
            // leaves it empty, and the check further down then throws.
            if(((requestDTOv2.fromUser == null || requestDTOv2.fromUser.isEmpty())) && (requestDTOv2.uid != null))
            {
                requestDTOv2.fromUser = requestDTOv2.uid;
            }
            if(jsonNode.has("to"))
            {
                requestDTOv2.toUser = jsonNode.get("to").asText();
            }
            if(jsonNode.has("imei"))
            {
                requestDTOv2.imei = jsonNode.get("imei").asText();
            }
            if(jsonNode.has("v"))
            {
                requestDTOv2.version = jsonNode.get("v").asText();
            }
            if(jsonNode.has("cid"))
            {
                requestDTOv2.callID = jsonNode.get("cid").asText();
            }
            // msgId fills callID only when cid is absent or empty; the messageID field itself is
            // not filled here.
            if(((requestDTOv2.callID == null || requestDTOv2.callID.isEmpty()) && jsonNode.has("msgId")))
            {
                requestDTOv2.callID = jsonNode.get("msgId").asText();
            }
            if(jsonNode.has("ts"))
            {
                requestDTOv2.timestamp = jsonNode.get("ts").asLong();
            }
            if(jsonNode.has("ecnt"))
            {
                requestDTOv2.editCount = jsonNode.get("ecnt").asInt();
            }

            if(jsonNode.has("gid"))
            {
                requestDTOv2.groupID = jsonNode.get("gid").asLong();
            }

            // Runs after the uid fallback, so the request is rejected only when neither key
            // supplied a sender.
            if(TextUtils.isEmpty(requestDTOv2.fromUser))
            {
                throw new KeyNotFoundException("fromUser is not found in request message!!");
            }
            return requestDTOv2;
        } catch (JsonSyntaxException ee)
        {
            logger.error("Exception at parsing message:", ee);
            throw ee;
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String serialize(RequestDTOv2 dto) throws Exception
    {
        // Output uses the annotated short names, such as "from" and "cid", not the field names.
        return SerializerAndDeserializer.JacksonInstance.getInstance().writeValueAsString(dto);
    }
}
