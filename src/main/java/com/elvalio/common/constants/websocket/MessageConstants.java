/*
 * Defines the two basic presence states, each holding its lowercase text, and converts text back
 * to a state without regard to case.
 */
package com.elvalio.common.constants.websocket;

public interface MessageConstants {
    enum BASIC_STATUS {
        BASIC_STATUS_ONLINE("online"),
        BASIC_STATUS_OFFLINE("offline");

        private final String status;

        BASIC_STATUS(String status) {
            this.status = status;
        }

        public String STATUS() {
            return status;
        }

        /**
         * Returns null for a status that is neither online nor offline.
         */
        public static BASIC_STATUS fromString(String status) {
            for (BASIC_STATUS basicStatus : values()) {
                // equalsIgnoreCase returns false for a null argument, so fromString(null) falls
                // through to null.
                if (basicStatus.status.equalsIgnoreCase(status)) {
                    return basicStatus;
                }
            }
            return null;
        }
    }
}
