/*
 * Stand-in for the ERP login server, a sign-in service that can't be had here. JDK only.
 * Start: java stubs/LoginServer.java PORT USER:PASSWORD ...   (PORT 0 takes a free one)
 * Listens on 127.0.0.1 and prints "listening on PORT". GET /a/loginMobApp?uid=U&pwd=P answers
 * {"uid": U, "status": "login"} with a fresh session cookie when U:P is one of the pairs given,
 * else {"uid": U, "status": "loginFail"}. The app reaches it through http.proxyHost/http.proxyPort.
 */
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class LoginServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> passwords = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            passwords.put(pair[0], pair[1]);
        }
        SecureRandom random = new SecureRandom();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/a/loginMobApp", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] pair = parameter.split("=", 2);
                query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            String uid = query.getOrDefault("uid", "");
            boolean isLogin = passwords.containsKey(uid) && passwords.get(uid).equals(query.get("pwd"));
            if (isLogin)
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + new BigInteger(128, random).toString(16) + "; Path=/");
            String body = "{\"uid\": \"" + uid.replace("\\", "\\\\").replace("\"", "\\\"") + "\", \"status\": \""
                    + (isLogin ? "login" : "loginFail") + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }
}
