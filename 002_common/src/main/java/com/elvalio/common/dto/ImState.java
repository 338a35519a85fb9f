package com.elvalio.common.dto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ImState {
    
    /**
     * Constants without an argument keep value 0, the same as IM_SEND, so getValue() does not
     * identify them.
     */
    IM_RECEIVED, TRYING_SEND,
        IM_SEND (0),
        MSG_DELIVERED_TO_RECEIVER (1),
        IM_ACK_SEND,
        IM_OK_SEND,
        IM_ACK_RECEIVED (2),
        IM_READ_RECEIVED (4),
        IM_READ_OK_SEND,
        IM_READ_SEND,
        IM_READ_OK_RECEIVED (5),
        IM_FAILED (3);
        
        private final static Logger logger = LoggerFactory.getLogger(ImState.class);
        
        ImState(int value) {
            this.value = value;
        }
        
        ImState() {}
        
        /**
         * Sets state from the numeric status 0 to 5; any other status leaves state unchanged, and
         * a null argument is logged.
         */
        public static void setMessageStateByStatus(MessageInfoDTO messageInfoDTO){
            try{
                // Status 0 always maps to IM_SEND, never to the other constants that also hold 0.
                if(messageInfoDTO.getMessageStatus() == IM_SEND.getValue()){
                    messageInfoDTO.state = IM_SEND;
                }else if(messageInfoDTO.getMessageStatus() == MSG_DELIVERED_TO_RECEIVER.getValue()){
                    messageInfoDTO.state = MSG_DELIVERED_TO_RECEIVER;
                }else if(messageInfoDTO.getMessageStatus() == IM_FAILED.getValue()){
                    messageInfoDTO.state = IM_FAILED;
                }else if(messageInfoDTO.getMessageStatus() == IM_READ_RECEIVED.getValue()){
                    messageInfoDTO.state = IM_READ_RECEIVED;
                }else if(messageInfoDTO.getMessageStatus() == IM_READ_OK_RECEIVED.getValue()){
                    messageInfoDTO.state = IM_READ_OK_RECEIVED;
                }else if(messageInfoDTO.getMessageStatus() == IM_ACK_RECEIVED.getValue()){
                    messageInfoDTO.state = IM_ACK_RECEIVED;
                }
            }catch(Exception ee){
                logger.error("Exception at setting message state:", ee);
            }   
        }
        
        public int getValue() {
            return this.value;
        }

        private int value = 0;
    
}
