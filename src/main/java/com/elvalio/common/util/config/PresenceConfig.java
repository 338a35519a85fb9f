/*
 * Holds a single presence option read from YAML and exposes it through one getter and toString.
 */
package com.elvalio.common.util.config;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PresenceConfig {
    /**
     * The value stays false unless the YAML sets it, because Jackson builds the object through the
     * implicit no-arg constructor.
     */
    @JsonProperty
    @JsonFormat(shape = JsonFormat.Shape.BOOLEAN)
    private boolean sendAutomaticNotifyForPublishInfoChange=false;

    @Override
    public String toString() {
        return "PresenceConfig {" +
                "sendAutomaticNotifyForPublishInfoChange=" + sendAutomaticNotifyForPublishInfoChange +
                '}';
    }

    public boolean isSendAutomaticNotifyForPublishInfoChange() {
        return sendAutomaticNotifyForPublishInfoChange;
    }
}
