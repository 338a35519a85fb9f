/*
 * Handles system events one at a time on a daemon thread that starts when the processor is built.
 * addToQueue puts events on an unbounded queue, and run() takes them in arrival order; a
 * user-update event makes the repository reload that user. shutdown() ends the loop.
 */
package com.elvalio.common.processor;

import com.elvalio.common.dto.SystemEventDTO;
import com.elvalio.common.repository.UserRepository;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemMessageProcessor extends Thread {
    private static final Logger logger = LoggerFactory.getLogger("SystemMessageProcessor");
    private LinkedBlockingQueue<SystemEventDTO> messageQueue = new LinkedBlockingQueue<>();
    volatile boolean running = false;
    private UserRepository userRepository;

    public SystemMessageProcessor(UserRepository userRepository) {
        this.userRepository = userRepository;
        this.setDaemon(true);
        start();
    }

    public void addToQueue(SystemEventDTO message) {
        try {
            // The queue is unbounded, so offer never blocks or refuses an event for lack of space;
            // a null event throws, and that is logged here.
            messageQueue.offer(message);
        } catch (Exception ee) {
            logger.error("Exception at adding message to queue:", ee);
        }
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            try {
                SystemEventDTO message = messageQueue.take();
                logger.info("System Message Received: " + message);
                if (message != null) {
                    switch (message.getEventType()) {
                        case UserUpdate -> {
                            String user = message.getJsonData();
                            if (user != null) {
                                userRepository.reloadUserInfoFromDB(user);
                            }
                        }
                        // Listing null avoids the NullPointerException a switch throws on a null
                        // event type; other types are ignored.
                        case null, default -> {}
                    }
                }
            } catch (Exception e) {
                // An interrupt from shutdown() arrives here as InterruptedException, after which
                // the loop re-checks running.
                logger.error("Exception at processing message:", e);
            }
        }
    }

    public void shutdown() {
        // The loop checks this flag after take() returns; interrupting wakes a take() that waits
        // on an empty queue.
        running = false;
        interrupt();
    }
}
