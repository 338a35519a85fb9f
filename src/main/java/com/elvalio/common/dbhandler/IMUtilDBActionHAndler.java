package com.elvalio.common.dbhandler;

import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.repository.MessageRepository;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Daemon worker that applies queued message actions to the repository one at a time, in queue
 * order.
 */
public class IMUtilDBActionHAndler  extends Thread {
	static Logger logger = LogManager.getLogger("IMDBAction");
	static volatile IMUtilDBActionHAndler IMUtilDBActionHAndler = null;		
	
	private LinkedBlockingQueue<MessageInfoDTO> dbActionQue = null;
	volatile boolean running;
	
	static long sleepTime = 100;
		
	MessageRepository messageRepository = null;
		
	/**
	 * Only the first call's repository is used; later calls return the existing instance.
	 */
	public static IMUtilDBActionHAndler getInstance(MessageRepository messageRepository) {
		if (IMUtilDBActionHAndler == null) {
			createInstance(messageRepository);
		}
		return IMUtilDBActionHAndler;
	}

	private synchronized static void createInstance(MessageRepository messageRepository) {
		if (IMUtilDBActionHAndler == null) {
			IMUtilDBActionHAndler = new IMUtilDBActionHAndler(messageRepository);
		}
	}
	
	/**
	 * The queue is unbounded, so offer never blocks; a null item is dropped silently.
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
				
				// Other action types are dequeued and ignored.
				switch(messageInfo.actionType) {
					// status update with time; the delivery (status 1) or seen (status 4) time in the message is stored
					case 2 : {	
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
					case 7 : {
						messageRepository.deleteChatThread(messageInfo.getFromUser(), messageInfo.getToUser());
					    
					    break;
					}
					case 9 : {
						messageRepository.clearAllChatThread(messageInfo);
						break;
					}
					default:
						break;
				}
			} catch (Exception ex) {
				// One failing message is logged without stopping the worker.
				logger.fatal("Exception at updating db for im  ...", ex);
			}
		}
	}
		
}
