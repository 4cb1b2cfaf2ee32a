/*
 * Stand-in for the dispatch server, which cannot be had here. It does the real socket.io work
 * on netty-socketio, for the calls the app makes: a client's "connected" {"room": id} joins it
 * to that room, and each JSON line typed on standard input goes to every connected client as an
 * "api_service" event (the app picks out its own room). Listens on 127.0.0.1, port given on the
 * command line; README.md tells how to start it by hand.
 */
package com.privano.dispatch;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class DispatchServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    public static SocketIOServer start(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);

        SocketIOServer server = new SocketIOServer(config);
        server.addEventListener("connected", Map.class, (client, data, ack) -> {
            String room = String.valueOf(data.get("room"));
            client.joinRoom(room);
            System.out.println("joined room " + room);
        });
        server.start();
        return server;
    }

    public static void send(SocketIOServer server, String line) throws IOException {
        server.getBroadcastOperations().sendEvent("api_service", JSON.readValue(line, Map.class));
    }

    public static void main(String[] args) throws IOException {
        SocketIOServer server = start(Integer.parseInt(args[0]));
        System.out.println("dispatch stand-in on 127.0.0.1:" + args[0] + "; type api_service events as JSON lines");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                send(server, line);
            }
        }
        server.stop();
    }
}
