// Stand-in for the union account server's token check, which can't be had here: on 127.0.0.1 at a
// free port, success with the umid as user id and a new token when umid and token are both given.
package com.elbeto.sdk.union.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenCheckServer {
    private final HttpServer mServer;

    public TokenCheckServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/token/check", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request;
            try {
                request = new JSONObject(body);
            } catch (JSONException e) {
                request = new JSONObject();
            }
            String umid = request.optString("umid");
            boolean success = !umid.isEmpty() && !request.optString("token").isEmpty();
            Map<String, Object> answer = new HashMap<>();
            answer.put("success", success);
            if (success) {
                answer.put("userId", umid);
                answer.put("token", UUID.randomUUID().toString());
            } else {
                answer.put("msg", "umid或token为空。");
            }
            byte[] bytes = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/token/check";
    }

    public void stop() {
        mServer.stop(0);
    }
}
