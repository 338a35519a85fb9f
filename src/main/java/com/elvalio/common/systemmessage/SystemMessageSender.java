/*
 * Publishes system events through a MessageBroker. Each method returns early when
 * TextUtils.isEmpty reports the user as empty, puts the fields as a JSON string into a
 * SystemMessageDTO of the matching event type, and sends it under its own key. The field names
 * match the ones SystemMessageProcessor reads for each type. Send failures are only logged, so
 * callers get no sign that a message was lost.
 */
package com.elvalio.common.systemmessage;

import com.google.gson.JsonObject;
import com.elvalio.common.broker.MessageBroker;
import com.elvalio.common.dto.SystemMessageDTO;
import com.elvalio.common.util.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemMessageSender {
    private static final Logger logger = LoggerFactory.getLogger(SystemMessageSender.class);

    public static  void sendUserUpdatedMessage(MessageBroker messageBroker, String user){
        if(TextUtils.isEmpty(user)) return;

        SystemMessageDTO message = new SystemMessageDTO(SystemMessageDTO.SystemEventType.UserUpdate);
        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("user", user);
        
        message.setJsonData(jsonData.toString());
        try {
            // The key only labels the message; SystemMessageHandler passes on just the message,
            // and SystemMessageProcessor chooses what to do by the event type inside the DTO.
            messageBroker.sendSystemMessage("user_updated", message.toJSON());
        } catch (Exception e) {
            logger.error("Exception at sending user updated message:",e);
        }
    }

    public static  void sendUserPrivacySettingsUpdatedMessage(MessageBroker messageBroker, String user){
        if(TextUtils.isEmpty(user)) return;

        SystemMessageDTO message = new SystemMessageDTO(SystemMessageDTO.SystemEventType.UserPrivacySettingsUpdate);
        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("user", user);
        
        message.setJsonData(jsonData.toString());
        try {
            messageBroker.sendSystemMessage("user_privacy_settings_updated", message.toJSON());
        } catch (Exception e) {
            logger.error("Exception at sending user privacy settings updated message:",e);
        }
    }

    public static void sendPresenceUpdateMessage(MessageBroker messageBroker, String user, String status, long expireTime, String deviceSignature) {
        if(TextUtils.isEmpty(user)) return;

        SystemMessageDTO message = new SystemMessageDTO(SystemMessageDTO.SystemEventType.PresenceUpdate);
        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("user", user);
        // A null status or deviceSignature is stored as JSON null, and SystemMessageProcessor's
        // getAsString throws on it, so that presence update is logged as an error there and is not
        // applied.
        jsonData.addProperty("status", status);
        jsonData.addProperty("expireTime", expireTime);
        jsonData.addProperty("deviceSignature", deviceSignature);
        
        message.setJsonData(jsonData.toString());
        try {
            messageBroker.sendSystemMessage("presence_update", message.toJSON());
        } catch (Exception e) {
            logger.error("Exception at sending presence update message:",e);
        }
    }
}
