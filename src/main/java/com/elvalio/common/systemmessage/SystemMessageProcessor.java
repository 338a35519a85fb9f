/*
 * Works through queued system events on its own daemon thread, which starts as soon as the object
 * is built. addToQueue adds a message, and run takes messages one at a time and passes the
 * handling of each to VirtualExecutor.ex. Handling parses the event's JSON data and, by event
 * type, reloads a user, invalidates the cached privacy data between a user and each of their
 * buddies, or stores a presence status. shutdown clears the running flag and interrupts the
 * thread.
 */
package com.elvalio.common.systemmessage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elvalio.common.constants.websocket.MessageConstants;
import com.elvalio.common.dto.SystemMessageDTO;
import com.elvalio.common.repository.BuddyRepository;
import com.elvalio.common.repository.UserRepository;
import com.elvalio.common.util.VirtualExecutor;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemMessageProcessor extends Thread {
	private static final Logger logger = LoggerFactory.getLogger("SystemMessageProcessor");

	private LinkedBlockingQueue<SystemMessageDTO> messageQueue = new LinkedBlockingQueue<>();
	volatile boolean running = false;

	@Setter
	private UserRepository userRepository = null;
	@Setter
	private BuddyRepository buddyRepository = null;

	public SystemMessageProcessor(){
		setDaemon(true);
		// The thread starts before the repository setters can run, so a message handled before
		// they are set skips its update through the null checks below.
		start();
	}

	public void addToQueue(SystemMessageDTO message) {
		try{
			// The queue is unbounded, so offer never refuses for lack of space; a null message
			// makes offer throw, and that is logged here.
			messageQueue.offer(message);
		}catch(Exception ee){
			logger.error("Exception at adding message to queue:", ee);
		}
	}

	@Override
	public void run() {
		running = true;
		while (running) {
			try {
				// take blocks until a message arrives. The running flag is checked between
				// messages; shutdown() interrupts a take() that waits on an empty queue.
				SystemMessageDTO message = messageQueue.take();
				logger.trace("System Message Received: " + message);
				VirtualExecutor.ex(() -> {

					try {
						// A null event type goes to the case null branch instead of throwing, and
						// any other type not listed is ignored.
						switch (message.getEventType()) {
							case UserUpdate: {
								JsonObject userData = JsonParser.parseString(message.getJsonData()).getAsJsonObject();
								if (userData != null && userRepository != null) {
									String user = userData.get("user").getAsString();
									userRepository.reloadUserInfoFromDBAsync(user);
								}
							}
							break;
							case UserPrivacySettingsUpdate: {
								JsonObject subscriptionData = JsonParser.parseString(message.getJsonData()).getAsJsonObject();
								if (subscriptionData != null && buddyRepository != null) {
									String user = subscriptionData.get("user").getAsString();
									Set<String> buddies = buddyRepository.getUserBuddyList(user);
									for (String buddy : buddies) {
										buddyRepository.invalidatePrivacyInfoInCache(user, buddy);
									}
								}
							}
							break;
							case PresenceUpdate: {
								JsonObject presenceData = JsonParser.parseString(message.getJsonData()).getAsJsonObject();
								if (presenceData != null && userRepository != null) {
									String user = presenceData.get("user").getAsString();
									String status = presenceData.get("status").getAsString();
									// All four fields must be present; if one is missing, get
									// returns null and the call on it throws, which is logged
									// below and leaves the cache unchanged.
									long expireTime = presenceData.get("expireTime").getAsLong();
									String deviceSignature =  presenceData.get("deviceSignature").getAsString();										
									
									userRepository.setOnlineStatusInCache(user, MessageConstants.BASIC_STATUS.fromString(status), expireTime, deviceSignature);
									logger.trace("Presence update for user: {}, status: {}, expireTime: {}", user, status, expireTime);
								}
							}
							break;
							case null, default: break;
						}
					} catch (Exception e1) {
						logger.error("Exception : ", e1);
					}
				});
			} catch (Exception e) {
				// An InterruptedException from take lands here; after shutdown the loop then finds
				// running false and ends.
				logger.error("Exception : ", e);
			}
		}
	}

	public void shutdown(){
		running = false;
		interrupt();
	}

}
