/*
 * Stand-in for the signaling server that SignalingCommunicator talks to, which is not available.
 * It reads the raw JSON request (no length prefix or terminator: the object ends where its braces
 * close), and answers one Java-serialized String of JSON: the request's fields back, with "sts"
 * 200 for a message type it knows and 400 for any other.
 */
package com.elvalio.stubs.signaling;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class SignalingServerStandIn implements AutoCloseable {
    private static final Set<String> KNOWN_TYPES = Set.of("mergeCalls", "stopRTP", "registrations");
    private final ServerSocket serverSocket;

    public SignalingServerStandIn() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "SignalingServerStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                JsonObject request = JsonParser.parseString(readObject(socket.getInputStream())).getAsJsonObject();
                JsonObject reply = request.deepCopy();
                boolean known = request.has("type") && KNOWN_TYPES.contains(request.get("type").getAsString());
                reply.addProperty("sts", known ? 200 : 400);
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(reply.toString());
                out.flush();
            } catch (Exception e) {
                // a broken request ends only its own connection
            }
        }
    }

    /**
     * Reads until the outer JSON object closes, counting braces outside strings.
     */
    private static String readObject(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false, escaped = false, started = false;
        int b;
        while ((b = in.read()) != -1) {
            buffer.write(b);
            if (inString) {
                if (escaped) escaped = false;
                else if (b == '\\') escaped = true;
                else if (b == '"') inString = false;
            } else if (b == '"') {
                inString = true;
            } else if (b == '{') {
                depth++;
                started = true;
            } else if (b == '}' && --depth == 0 && started) {
                break;
            }
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
