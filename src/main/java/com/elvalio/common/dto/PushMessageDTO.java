/*
 * Holds one push notification: its sender, recipient, target device, message text and delivery
 * settings such as time-to-live and retry count. Instances come from the no-arg constructor with
 * its field defaults, from the nested builder, which fills every field in one step, or from
 * fromJSON through the shared Jackson helper. All fields except expirationTime are public and can
 * be changed freely after creation. clone copies the whole record, so a caller can change a copy
 * without touching the original.
 */
package com.elvalio.common.dto;

import com.elvalio.common.util.SerializerAndDeserializer;

public class PushMessageDTO implements Cloneable, BaseDTO {

    /**
     * Leaves the field initializers in effect; build() calls this constructor and then overwrites
     * every field, so those initializers never reach a built DTO.
     */
    public PushMessageDTO() {
    }

    public long id;
    public String deviceToken;
    public String srcUser;
    public String toUser;
    public String imei;
    public int type;
    /**
     * These defaults apply to the no-arg constructor, not to build().
     */
    public int subType = -1;
    public String message;
    public String callid;
    public int deviceType;
    public long lastPushSendTime;
    public String name;
    public String responsemessage = "";
    public int timeToLive = 30;
    /**
     * Starts at zero both here and in the builder, so a retry count only grows if some caller
     * changes it.
     */
    public int pushRetry = 0;
    public String appName;
    /**
     * Has no accessor here; only the builder sets it, and toString prints it.
     */
    private long expirationTime;

    /**
     * Object.clone copies each field, private expirationTime included; every field is a primitive
     * or a String, so the copy shares no mutable state with the original.
     */
    @Override
    public PushMessageDTO clone() {
        try {
            // super.clone returns an object of the runtime class, so the cast holds for subclasses
            // too.
            return (PushMessageDTO) super.clone();

        } catch (CloneNotSupportedException e) {
            // The class declares Cloneable, which is what keeps Object.clone from throwing here.
            throw new AssertionError(); // Can't happen
        }

    }

    /**
     * Any deserialization failure propagates as the declared Exception.
     */
    public static PushMessageDTO fromJSON(String json) throws Exception {
        return SerializerAndDeserializer.JacksonInstance.deserialize(json, PushMessageDTO.class);
    }

    /**
     * Prints only these fields; id, srcUser, type, subType, name and appName are left out.
     */
    @Override
    public String toString() {
        // The label reads MessageInfoDTO, not the class name, so log searches must use that
        // string; null strings print as the word null.
        return "MessageInfoDTO{" +
            "deviceToken='" + deviceToken + '\'' +
            ", toUser='" + toUser + '\'' +
            ", imei='" + imei + '\'' +
            ", message='" + message + '\'' +
            ", callid='" + callid + '\'' +
            ", timeToLive=" + timeToLive +
            ", expirationTime=" + expirationTime +
            ", deviceType=" + deviceType +
            '}';
    }

    /**
     * Each build() creates a new DTO, so one builder can yield several, and later with-calls don't
     * change DTOs already built.
     */
    public static final class PushMessageDTOBuilder {
        private String deviceToken;
        private String srcUser;
        private String toUser;
        private String imei;
        private int type;
        private int subType;
        private String message;
        private String callid;
        private long id;
        private int deviceType;
        private long lastPushSendTime;
        private String name;
        private String responsemessage;
        private int timeToLive;
        private long expirationTime;
        private int pushRetry;
        private String appName;

        /**
         * Reachable only through getBuilder().
         */
        private PushMessageDTOBuilder() {
        }

        /**
         * Every call returns a fresh builder whose fields are all zero or null.
         */
        public static PushMessageDTOBuilder getBuilder() {
            return new PushMessageDTOBuilder();
        }

        /**
         * Every with-method stores its argument and returns the same builder, so calls chain;
         * setting a field twice keeps the last value.
         */
        public PushMessageDTOBuilder withDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public PushMessageDTOBuilder withSrcUser(String srcUser) {
            this.srcUser = srcUser;
            return this;
        }

        public PushMessageDTOBuilder withToUser(String toUser) {
            this.toUser = toUser;
            return this;
        }

        public PushMessageDTOBuilder withImei(String imei) {
            this.imei = imei;
            return this;
        }

        public PushMessageDTOBuilder withType(int type) {
            this.type = type;
            return this;
        }

        public PushMessageDTOBuilder withSubType(int subType) {
            this.subType = subType;
            return this;
        }

        public PushMessageDTOBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Stores the value in callid; there is no separate extra-info field.
         */
        public PushMessageDTOBuilder withExtraInfoWithCallID(String extraInfoWithCallID) {
            this.callid = extraInfoWithCallID;
            return this;
        }

        public PushMessageDTOBuilder withId(long id) {
            this.id = id;
            return this;
        }

        public PushMessageDTOBuilder withDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public PushMessageDTOBuilder withLastPushSendTime(long lastPushSendTime) {
            this.lastPushSendTime = lastPushSendTime;
            return this;
        }

        public PushMessageDTOBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public PushMessageDTOBuilder withResponsemessage(String responsemessage) {
            this.responsemessage = responsemessage;
            return this;
        }

        public PushMessageDTOBuilder withTimeToLive(int timeToLive) {
            this.timeToLive = timeToLive;
            return this;
        }

        /**
         * This is the only way shown to give a DTO a nonzero expirationTime, since the DTO itself
         * has no setter for it.
         */
        public PushMessageDTOBuilder withExpirationTime(long expirationTime) {
            this.expirationTime = expirationTime;
            return this;
        }

        public PushMessageDTOBuilder withPushRetry(int pushRetry) {
            this.pushRetry = pushRetry;
            return this;
        }

        public PushMessageDTOBuilder withAppName(String appName) {
            this.appName = appName;
            return this;
        }

        /**
         * Copies every builder field over the class defaults: unless set, subType becomes 0
         * instead of -1, timeToLive 0 instead of 30, and responsemessage null instead of empty.
         */
        public PushMessageDTO build() {
            // Creating the DTO runs its field initializers first; the seventeen assignments below
            // then cover every DTO field, so none of those defaults survives. The assignments are
            // independent, so their order does not matter.
            PushMessageDTO pushMessageDTO = new PushMessageDTO();
            pushMessageDTO.appName = appName;
            pushMessageDTO.pushRetry = pushRetry;
            pushMessageDTO.callid = callid;
            pushMessageDTO.message = message;
            pushMessageDTO.responsemessage = responsemessage;
            pushMessageDTO.deviceToken = deviceToken;
            pushMessageDTO.type = type;
            pushMessageDTO.imei = imei;
            pushMessageDTO.subType = subType;
            pushMessageDTO.lastPushSendTime = lastPushSendTime;
            pushMessageDTO.srcUser = srcUser;
            pushMessageDTO.timeToLive = timeToLive;
            // A nested class may write the enclosing class's private fields, which is how
            // expirationTime gets set despite having no setter.
            pushMessageDTO.expirationTime = expirationTime;
            pushMessageDTO.toUser = toUser;
            pushMessageDTO.id = id;
            pushMessageDTO.name = name;
            pushMessageDTO.deviceType = deviceType;
            // For example, getBuilder().withToUser("u").build() yields toUser "u", timeToLive 0,
            // subType 0, pushRetry 0 and responsemessage null, while new PushMessageDTO() would
            // give timeToLive 30, subType -1 and an empty responsemessage.
            return pushMessageDTO;
        }
    }
}
