/*
 * Holds push-type codes, time-to-live values, device-type codes and platform names, and turns a
 * MessageInfoDTO into a PushMessageDTO. getPushMessageDTO builds an extra-info string that starts
 * with the message ID, or else the first ';' segment of the terTableKey, then adds "{{}}key=value"
 * pairs. For example, message ID "m1" in non-e2e group "g" named "Team" gives
 * "m1{{}}grpID=g{{}}im.e2e=0{{}}grpName=Team{{}}title=@Team". The expiry is set in epoch seconds
 * from a type-dependent time to live.
 */
package com.elvalio.common.push;

import com.elvalio.common.dto.GroupDTO;
import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.dto.PushMessageDTO;
import com.elvalio.common.repository.GroupRepository;
import com.elvalio.common.util.TextUtils;

public class PushNotification {
	
	public static final byte PUSH_TYPE_CALL = 0;
	public static final byte PUSH_TYPE_MESSAGE = 1;
	public static final byte PUSH_TYPE_NOTIFICATION = 0x03;
	public static final byte PUSH_TYPE_NOTIFICATION_NO_PROCESSING_AT_APP = 0x04;
	public static final byte PUSH_TYPE_VIDEO_CONF = 0x05;
	public static final byte PUSH_TYPE_GROUP_EVENT_CHANGE = 0x06;
	public static final byte PUSH_TYPE_MISSED_CALL_NOTIFICATION = 0x07;
	public static final byte PUSH_TYPE_EXIT_DIALER = 100;
	public static final byte PUSH_TYPE_SMS = 110;

	public static final int MESSAGE_TIME_TO_LIVE	 		= 28 * 24 * 60 * 60;//Message will be delivered in next 28 days
	public static final int MISSED_CALL_NOTIFICATION_TIME_TO_LIVE = 24 * 60 * 60;
	public static final int CALL_TIME_TO_LIVE		 		= 15;//Call will be delivered in next 15 sec
	public static final int PUSH_RETRANSMISSION_TIME	 	= 30;

	public static final int DEVICE_TYPE_ANDROID				= 1;
	public static final int DEVICE_TYPE_IOS					= 2;
	public static final int DEVICE_TYPE_ANDROID_HUAWEI		= 3;

	public static final String WINDOWS = "Windows";
	public static final String IOS = "IOS";
	public static final String ANDROID = "Android";
	public static final String BLACKBERRY = "Black Berry";
	

	/**
	 * A null groupRepository skips the group lookup, so group messages then carry no group fields.
	 */
	public static PushMessageDTO getPushMessageDTO(MessageInfoDTO messageInfoDTO, GroupRepository groupRepository) throws Exception {
		StringBuilder extraInfoWithCallID;

		if (!TextUtils.isEmpty(messageInfoDTO.getMessageID())) {
			extraInfoWithCallID = new StringBuilder(messageInfoDTO.getMessageID());
		} else {
			// For example a key "k1;k2" contributes "k1"; with neither the ID nor the key present
			// the string starts empty.
			if (!TextUtils.isEmpty(messageInfoDTO.getTerTableKey()))
				extraInfoWithCallID = new StringBuilder(messageInfoDTO.getTerTableKey().split(";")[0]);
			else
				extraInfoWithCallID = new StringBuilder();
		}

		String title = "", groupID = messageInfoDTO.getGroupID();

		long timeToLive = MESSAGE_TIME_TO_LIVE;//in seconds 2419200

		if (!TextUtils.isEmpty(groupID)) {
			// End-to-end group messages, and groups the repository does not return, get no grpID
			// or grpName and keep an empty title.
			if(!messageInfoDTO.e2e && groupRepository != null) {
				GroupDTO groupchatDTO = groupRepository.getGroupInfo(groupID);
				if (groupchatDTO != null) {
					extraInfoWithCallID.append("{{}}grpID=").append(groupID);

					extraInfoWithCallID.append("{{}}im.e2e=0");
					extraInfoWithCallID.append("{{}}grpName=").append(groupchatDTO.getGroupName());
					title = title + "@" + groupchatDTO.getGroupName();
				}
			}
		}
		if (messageInfoDTO.video == 1)
			extraInfoWithCallID.append("{{}}video=1");

		// The future timestamp is added only when it differs from the received time.
		if (messageInfoDTO.getMessageReceivedTime() != messageInfoDTO.getMessageFutureTimeStamp())
			extraInfoWithCallID.append("{{}}sendFutureTime=").append(messageInfoDTO.getMessageFutureTimeStamp());

		if (messageInfoDTO.getSessionID() != null)
			extraInfoWithCallID.append("{{}}sessionID=").append(messageInfoDTO.getSessionID());

		// The title pair is always appended, even when empty, so the string always ends with
		// "{{}}title=".
		extraInfoWithCallID.append("{{}}title=").append(title);

		// call types get the short call time to live
		if (messageInfoDTO.type == 0 || messageInfoDTO.type == 5)
			timeToLive = CALL_TIME_TO_LIVE;

		// For example, at 1,000,000 s a type 0 or 5 message expires at 1,000,015, and any other
		// type at 3,419,200.
		long expirationTime = System.currentTimeMillis() / 1000 + timeToLive;//unit seconds

		PushMessageDTO.PushMessageDTOBuilder pushMessageDTOBuilder = PushMessageDTO.PushMessageDTOBuilder.getBuilder();

		pushMessageDTOBuilder.withType(messageInfoDTO.getType())
				.withSrcUser(messageInfoDTO.getFromUser())
				.withToUser(messageInfoDTO.getToUser())
				.withImei(messageInfoDTO.getTerIMEI())
				.withMessage(messageInfoDTO.getMessageContent())
				.withExtraInfoWithCallID(extraInfoWithCallID.toString())
				.withExpirationTime(expirationTime);

		return pushMessageDTOBuilder.build();
	}


}
