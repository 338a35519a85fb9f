/*
 * Carries one subscription request parsed from a JSON message, and recycles instances through a
 * shared static pool. Callers take an instance with getInstance, fill it with init, and hand it
 * back with returnInstance. Before an instance goes back into the pool, returnInstance resets
 * every field to its default, so the next user starts clean. init reads short keys such as from,
 * to, gid and ts with Gson and requires a sender. fromJSON instead builds an unpooled instance
 * through Jackson.
 */
package com.elvalio.common.dto;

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
public class SubscriptionDTO implements BaseDTO
{

    // region public methods

    public static SubscriptionDTO getInstance()
    {
        return subscriptionDTOPool.getInstance();
    }

    /**
     * Null is ignored. reset must run before the instance re-enters the pool, because init only
     * overwrites keys that are present in the message.
     */
    public static void returnInstance(SubscriptionDTO instance)
    {
        if (instance != null)
        {
            instance.reset();
            subscriptionDTOPool.returnInstance(instance);
        }
    }

    @JsonIgnore
    public static int getCurrentPoolSize()
    {
        return subscriptionDTOPool.getCurrentPoolSize();
    }

    // endregion


    // region Properties

    private String fromUser;

    private String uid = null;

    private String toUser;

    private String imei;

    /**
     * -1 marks that no type key was read; reset restores it.
     */
    private int type = -1;

    private String subType;

    /**
     * An empty string means no group; init maps a gid of "-1" to this same value.
     */
    private String groupID = "";

    private long timestamp;

    private JsonObject jsonData = null;
    private JsonObject body = null;

    private String rhTopicName;

    // endregion


    // region Private members

    private static final Logger logger = LoggerFactory.getLogger("SubscriptionDTO");
    private static final ObjectPool<SubscriptionDTO> subscriptionDTOPool = new ObjectPool<SubscriptionDTO>(SubscriptionDTO.class, 5000);

    // endregion


    // region Private methods

    private void reset()
    {
        fromUser = null;
        toUser = null;
        imei = null;
        type = -1;
        subType = null;
        groupID = "";
        timestamp = 0;
        jsonData = null;
        uid = null;
        rhTopicName = null;
        body = null;
    }

    /**
     * Each field is set only when its key exists and is not JSON null, so absent keys keep
     * whatever the instance already held. Calling this on an instance that was not reset can
     * therefore mix in old values.
     */
    public void init(String data) throws KeyNotFoundException, JsonSyntaxException
    {
        try
        {
            jsonData = SerializerAndDeserializer.GsonInstance.fromJson(data, JsonObject.class);

            if (jsonData.has("type") && !jsonData.get("type").isJsonNull())
            {
                type = jsonData.get("type").getAsInt();
            }
            if (jsonData.has("sub") && !jsonData.get("sub").isJsonNull())
            {
                subType = jsonData.get("sub").getAsString();
            }
            if (jsonData.has("from") && !jsonData.get("from").isJsonNull())
            {
                fromUser = jsonData.get("from").getAsString();
            }
            if (jsonData.has("uid") && !jsonData.get("uid").isJsonNull())
            {
                uid = jsonData.get("uid").getAsString();
            }

            // When from is missing or empty, the uid stands in: for example {"uid":"42"} yields
            // fromUser "42".
            if ((fromUser == null || fromUser.isEmpty()) && uid != null)
            {
                fromUser = uid;
            }

            if (jsonData.has("to") && !jsonData.get("to").isJsonNull())
            {
                toUser = jsonData.get("to").getAsString();
            }
            if (jsonData.has("imei") && !jsonData.get("imei").isJsonNull())
            {
                imei = jsonData.get("imei").getAsString();
            }
            if (jsonData.has("ts") && !jsonData.get("ts").isJsonNull())
            {
                timestamp = jsonData.get("ts").getAsLong();
            }
            if (jsonData.has("gid") && !jsonData.get("gid").isJsonNull())
            {
                groupID = jsonData.get("gid").getAsString();

                if (groupID.equals("-1")) groupID = "";
            }
            if (jsonData.has("rhTopicName") && !jsonData.get("rhTopicName").isJsonNull())
            {
                rhTopicName = jsonData.get("rhTopicName").getAsString();
            }
            if (jsonData.has("body") && !jsonData.get("body").isJsonNull())
            {
                // The cast assumes body is a JSON object; any other element type fails with
                // ClassCastException, which the catch below does not intercept.
                body = (JsonObject) jsonData.get("body");
            }

            // This check runs last, so when it throws, the instance already holds the other parsed
            // fields.
            if (TextUtils.isEmpty(fromUser))
            {
                throw new KeyNotFoundException("fromUser is not found in request message!!");
            }
        }
        catch (JsonSyntaxException ee)
        {
            logger.error("Exception at parsing message:", ee);
            throw ee;
        }
    }

    // endregion

    public static SubscriptionDTO fromJSON(String jsonString) throws Exception {
        // Maps by Jackson property names such as fromUser rather than the short keys init reads,
        // and the result is not taken from the pool.
        return SerializerAndDeserializer.JacksonInstance.deserialize(jsonString, SubscriptionDTO.class);
    }

}
