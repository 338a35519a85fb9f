/*
 * Runs one daemon worker thread that applies queued message database actions in the background.
 * getInstance creates and starts the thread once; addToQueue hands it MessageInfoDTO objects,
 * which the thread takes in arrival order and dispatches on actionType to the repository. shutdown
 * clears running and interrupts the thread.
 */
package com.elvalio.common.dbhandler;

import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.repository.MessageRepository;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IMUtilDBActionHAndler  extends Thread {
	static Logger logger = LogManager.getLogger("IMDBAction");
	/**
	 * Volatile so the unlocked null check in getInstance sees a fully built instance.
	 */
	static volatile IMUtilDBActionHAndler instance = null;		
	
	private LinkedBlockingQueue<MessageInfoDTO> dbActionQue = null;
	volatile boolean running;
	
	static long sleepTime = 100;
		
	MessageRepository messageRepository = null;
		
	/**
	 * Only the repository from the first call is kept; later arguments are ignored.
	 */
	public static IMUtilDBActionHAndler getInstance(MessageRepository messageRepository) {
		if (instance == null) {
			createInstance(messageRepository);
		}
		return instance;
	}

	private synchronized static void createInstance(MessageRepository messageRepository) {
		if (instance == null) {
			instance = new IMUtilDBActionHAndler(messageRepository);
		}
	}
	
	/**
	 * The queue has no capacity bound, so offer does not block the caller.
	 */
	public synchronized void addToQueue(MessageInfoDTO infoDTO) {
		try {
			dbActionQue.offer(infoDTO);
		}catch(Exception ex) {
			
		}
	}
	
	private IMUtilDBActionHAndler(MessageRepository messageRepository) {
		dbActionQue = new LinkedBlockingQueue<MessageInfoDTO>();
		this.messageRepository = messageRepository;
		// Set before start so the worker does not keep the JVM alive.
		this.setDaemon(true);
		start();
	}
	
	public void shutdown() {
		running = false;
		// Wakes a take() that waits on an empty queue.
		interrupt();
	}
	
	@Override
	public void run() {
		
		running = true;
		
		while(running) {
			try {
				MessageInfoDTO messageInfo = dbActionQue.take();
				
				switch(messageInfo.actionType) {
					// status update with time; the delivery (status 1) or seen (status 4) time in the message is stored
					case MessageInfoDTO.UPDATE_STATUS_IN_DB : {	
						// With status 1 the delivery time is logged, with 4 the seen time,
						// otherwise now; time feeds only the debug log.
						long time = System.currentTimeMillis();
						if(messageInfo.getMessageStatus() == 1) {
							time = messageInfo.messageDeliveryTime;
						}
						else if(messageInfo.getMessageStatus() == 4) {
							time = messageInfo.messageSeenTime;
						}
						logger.debug("Status {} at {} for message {}", messageInfo.getMessageStatus(), time, messageInfo.getMessageID());
						messageRepository.updateMessageStatus(messageInfo);
						break;
					}
					case MessageInfoDTO.DELETE_CHAT_THREAD : {
						messageRepository.deleteChatThread(messageInfo.getFromUser(), messageInfo.getToUser());
					    
					    break;
					}
					case MessageInfoDTO.DELETE_ALL_CHAT_THREAD : {
						messageRepository.clearAllChatThread(messageInfo);
						break;
					}
					default:
						break;
				}
			} catch (Exception ex) {
				logger.fatal("Exception at updating db for im  ...", ex);
			}
		}
	}
		
}
