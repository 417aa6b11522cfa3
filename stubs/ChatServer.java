/*
 * Stand-in for the chat server, which can't be had here: a small working server with just what the
 * app calls, over HTTPS on localhost with the self-signed stubs/localhost.p12. Run it from the
 * project folder as `java stubs/ChatServer.java [port]`. It prints the pairing link; each line typed
 * into it is one incoming message as JSON, and it prints the replies and reactions that come back.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Lines typed at the console become messages in receive, which numbers each as the list size plus
 * one and then calls notifyAll on the class monitor to wake any poll waiting in after. Because seq
 * n sits at index n-1, after(2) with three messages returns only seq 3. handle routes each
 * exchange: POST /api/claim trades the code for a new bearer token, any other request without a
 * known token gets 401, and send accepts a reply or reaction only for a chat that some message has
 * named. Every shared set and the list are used under the class lock, which the wait in after
 * releases for up to POLL_MS.
 */
public class ChatServer {
    static final long POLL_MS = 25_000;
    static final String CODE = String.format("%06d", new SecureRandom().nextInt(1_000_000));
    static final String USER = System.getProperty("user.name");
    static final Set<String> tokens = new HashSet<>();
    static final Set<Long> chats = new HashSet<>();
    static final Set<String> applied = new HashSet<>();
    static final List<Map<String, Object>> messages = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        char[] pass = "valbenex".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/", ChatServer::handle);
        server.start();
        System.out.println("Open in the app: valbenex://pair?server=https://localhost:" + port + "&code=" + CODE);
        System.out.println("Type one message a line, e.g. {\"chat\":5,\"chat_name\":\"ann\",\"dm\":true,"
            + "\"sender\":\"ann\",\"text\":\"hi\",\"popup\":true,\"quick\":[\"ok\"],\"reactions\":[\"👍\"]}");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                receive(asMap(new Json(line).value()));
            } catch (RuntimeException e) {
                System.out.println("not a message: " + e.getMessage());
            }
        }
    }

    /** Gives the message its seq, msg id and time, and hands it to the waiting polls. */
    static synchronized void receive(Map<String, Object> m) {
        for (String key : List.of("chat", "chat_name", "dm", "sender", "text", "popup")) {
            if (!m.containsKey(key)) throw new IllegalArgumentException("no " + key);
        }
        long seq = messages.size() + 1;
        m.put("seq", seq);
        m.put("msg", seq);
        m.put("at", System.currentTimeMillis());
        chats.add(((Number) m.get("chat")).longValue());
        messages.add(m);
        ChatServer.class.notifyAll();
        System.out.println("queued as seq " + seq);
    }

    static void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            String auth = x.getRequestHeaders().getFirst("Authorization");
            boolean known;
            synchronized (ChatServer.class) {
                known = auth != null && tokens.contains(auth.replaceFirst("^Bearer ", ""));
            }
            if (path.equals("/api/claim") && x.getRequestMethod().equals("POST")) {
                claim(x, asMap(new Json(body(x)).value()));
            } else if (!known) {
                answer(x, 401, Map.of());
            } else if (path.equals("/api/updates") && x.getRequestMethod().equals("GET")) {
                String query = x.getRequestURI().getQuery();
                long after = query != null && query.startsWith("seq=") ? Long.parseLong(query.substring(4)) : -1;
                answer(x, 200, Map.of("messages", after(after)));
            } else if (path.matches("/api/chats/-?\\d+/send") && x.getRequestMethod().equals("POST")) {
                send(x, Long.parseLong(path.split("/")[3]), asMap(new Json(body(x)).value()));
            } else {
                answer(x, 404, Map.of());
            }
        } catch (RuntimeException e) {
            answer(x, 400, Map.of());
        } catch (InterruptedException e) {
            answer(x, 503, Map.of());
        }
    }

    static synchronized void claim(HttpExchange x, Map<String, Object> body) throws IOException {
        if (!CODE.equals(body.get("code"))) {
            answer(x, 400, Map.of());
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        System.out.println("paired with " + body.get("name"));
        answer(x, 200, Map.of("token", token, "user", USER));
    }

    /** The messages after seq, oldest first, waiting up to POLL_MS for one to come. */
    static synchronized List<Map<String, Object>> after(long seq) throws InterruptedException {
        int from = (int) Math.max(seq, 0);
        long until = System.currentTimeMillis() + POLL_MS;
        for (long left = POLL_MS; messages.size() <= from && left > 0; left = until - System.currentTimeMillis()) {
            ChatServer.class.wait(left);
        }
        return new ArrayList<>(messages.subList(Math.min(from, messages.size()), messages.size()));
    }

    static synchronized void send(HttpExchange x, long chat, Map<String, Object> body) throws IOException {
        if (!chats.contains(chat)) {
            answer(x, 404, Map.of());
        } else if (body.get("text") == null && body.get("react") == null) {
            answer(x, 400, Map.of());
        } else {
            if (applied.add(String.valueOf(body.get("op")))) {
                System.out.println(body.get("text") != null
                    ? "reply in chat " + chat + ": " + body.get("text")
                    : "reaction " + body.get("react") + " to msg " + body.get("msg") + " in chat " + chat);
            }
            answer(x, 200, Map.of());
        }
    }

    static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange x, int status, Object json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("not an object");
        return (Map<String, Object>) o;
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false and null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                for (i++; !next('}'); next(',')) {
                    skip();
                    String key = (String) value();
                    if (!next(':')) throw new IllegalArgumentException("':' expected at " + i);
                    map.put(key, value());
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                for (i++; !next(']'); next(',')) list.add(value());
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; ) {
                    if (c != '\\') {
                        b.append(c);
                        continue;
                    }
                    c = s.charAt(i++);
                    if (c == 'u') {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    } else {
                        b.append(switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; });
                    }
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            }
        }

        boolean next(char c) {
            skip();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return false;
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object o) {
            if (o instanceof Map<?, ?> map) {
                StringBuilder b = new StringBuilder("{");
                map.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(write(k)).append(':').append(write(v)));
                return b.append('}').toString();
            }
            if (o instanceof List<?> list) {
                StringBuilder b = new StringBuilder("[");
                list.forEach(v -> b.append(b.length() > 1 ? "," : "").append(write(v)));
                return b.append(']').toString();
            }
            if (o instanceof String str) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            return String.valueOf(o);
        }
    }
}
