/*
 * Sends one JSON request to the signaling switches and returns the first reply that reports
 * success. SignalingIPRepository supplies the addresses, and they are tried in its order, each
 * over a fresh TCP connection. The request goes out as raw UTF-8 JSON text, and the reply comes
 * back as a Java-serialized String that holds JSON. A reply counts only if its "sts" field is 200;
 * any other status, a missing field, bad JSON or a network error is logged, and the next address
 * is tried. If no switch succeeds, or the list is empty, the result is null.
 */
package com.elvalio.common.signalingCommunicator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignalingCommunicator {
    public static final String MESSAGETYPE_MERGE = "mergeCalls";
    public static final String MESSAGETYPE_STOP_RTP = "stopRTP";
    public static final String MESSAGETYPE_REGISTRATIONS_ = "registrations";
    static Logger logger = LogManager.getLogger(SignalingCommunicator.class);

    /**
     * Returns the parsed reply of the first successful switch, or null, so callers must check for
     * null. Every failure for an address is caught inside the loop, so no exception escapes this
     * method.
     */
    public static JsonObject sendMessageToSignaling(JsonObject request) {
        JsonObject reply = null;
        String requestString = request.toString();

        ArrayList<InetSocketAddress> switchAddresses = SignalingIPRepository.getInstance().getSwitchAddresses();
        // Each connect waits up to 5000 ms and each blocking read up to 10000 ms, so three
        // unreachable switches can cost about 15 s in connects alone before null is returned.
        int connectTimeoutMillis = 5000;  // 5 seconds
        int readTimeoutMillis = 10000;

        for (InetSocketAddress switchAddress : switchAddresses) {
            try (Socket sock = new Socket()) {
                logger.debug("Attempting to connect to signaling IP: {}", switchAddress);
                sock.connect(switchAddress, connectTimeoutMillis);
                sock.setSoTimeout(readTimeoutMillis);

                logger.debug("Connected to signaling IP: {} sending {}", switchAddress, requestString);

                try (OutputStream outStream = sock.getOutputStream()) {
                    logger.debug("Sending request to {}: {}", switchAddress, requestString);
                    // The request is written with no length prefix or terminator, so the switch
                    // receives only the bytes of the JSON text.
                    outStream.write(requestString.getBytes(StandardCharsets.UTF_8));
                    outStream.flush();

                    try (ObjectInputStream inStream = new ObjectInputStream(sock.getInputStream())) {
                        // The pattern accepts java.lang.String and rejects every other class, so a
                        // reply serialized as any other type makes readObject throw, and the next
                        // address is tried.
                        inStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
                        // The reply arrives as a single serialized object
                        String data = inStream.readObject().toString();
                        
                        if (data == null) {
                            logger.warn("No data received from signaling server {} (readLine returned null)", switchAddress);
                            continue; // Try next address
                        }
                        
                        logger.debug("Raw response from {}: {}", switchAddress, data);

                        // Parse the data to check for success
                        JsonObject response = JsonParser.parseString(data).getAsJsonObject();
                        logger.debug("Parsed response from {}: {}", switchAddress, response);

                        if (response.has("sts")) {
                            int statusCode = response.get("sts").getAsInt();
                            // Only exactly 200 ends the search; for example {"sts":500} is logged,
                            // and reply stays null unless a later switch answers 200.
                            if (statusCode == 200) {
                                reply = response;
                                logger.info("Successful response from signaling server {}: {}", switchAddress, response);
                                break; // Stop trying other servers
                            } else {
                                logger.warn("Signaling server {} responded with status code: {}", switchAddress, statusCode);
                            }
                        } else {
                            logger.warn("Signaling server {} response missing '{}' field: {}", switchAddress, "sts", response);
                        }
                    }
                }
            } catch (JsonSyntaxException jse) {
                logger.error("Failed to parse JSON response from signaling server {}: {}", switchAddress, jse.getMessage());
                // Continue to try the next switch address if parsing fails
            } catch (IOException ioe) {
                logger.error("IOException communicating with signaling server {}: {}", switchAddress, ioe.getMessage(), ioe); // Log stack trace for IO
                // Try next address on IO error
            } catch (Exception ee) {
                logger.error("Unexpected exception communicating with signaling server {}: {}", switchAddress, ee.getMessage(), ee);
                // Try next address on other errors
            }
        }

        if (reply == null) {
            logger.warn("No signaling server provided a successful response for request: {}", requestString);
        }
        return reply;
    }

}
