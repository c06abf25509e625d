/*
 * Stand-in for the JVM-monitoring web service that ZVRobot snapshots; the real service cannot be
 * had here. It listens on loopback only and reports on its own JVM, from the live thread stacks
 * taken at each request:
 *   /ticks/profile          the sampled methods, ranked within their kind by how many frames
 *                           show them and listed rank by rank, as
 *                           pc_ref (the topmost Java frame of a thread), stubcode_ref (a native frame),
 *                           codeblob_ref (a JDK frame) and interpreter_codelet_ref (any other frame)
 *   /poll_ops               the same methods as entries with pc, url_type and method_name
 *   /<kind>?id=<id>         one method's details (kind pc, codeblob, stubcode or interpreter);
 *                           with &view=callee, the methods the samples show it calling
 * Any other path, or an id it has not listed, answers 404.
 * Started with a user and password, it is secured: a client address that has not logged in is
 * redirected to /login, and a POST of username and password to /process_login logs it in.
 *
 * Run: java stubs/MonitoringServiceStub.java <port> [<user> <password>]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MonitoringServiceStub {

    static final String[] KINDS = {"pc", "codeblob", "stubcode", "interpreter"};
    static final String[] TAGS = {"pc_ref", "codeblob_ref", "stubcode_ref", "interpreter_codelet_ref"};
    static final String[] URL_TYPES = {"nativecode", "codelet", "stubcode", "interpreter"};

    /** Every id listed so far, with its "kind method" key. */
    static final Map<String, String> listed = new ConcurrentHashMap<>();
    static final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
    static String user, password;

    public static void main(String[] args) throws IOException {
        if (args.length >= 3) {
            user = args[1];
            password = args[2];
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                                                                    Integer.parseInt(args[0])), 0);
        server.createContext("/", MonitoringServiceStub::handle);
        server.start();
        System.out.println("Monitoring service stand-in on " + server.getAddress()
                           + (user != null ? " (secured)" : ""));
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (user != null && path.equals("/process_login")) {
            Map<String, String> form = parse(body);
            if (user.equals(form.get("username")) && password.equals(form.get("password"))) {
                loggedIn.add(client);
                reply(ex, 200, page("<login><status>logged in</status></login>"));
            } else {
                reply(ex, 401, page("<login><status>wrong user or password</status></login>"));
            }
        } else if (user != null && path.equals("/login")) {
            reply(ex, 200, page("<login><page>" + escape(parse(query).get("page")) + "</page>"
                                + "<form>POST username and password to /process_login</form></login>"));
        } else if (user != null && !loggedIn.contains(client)) {
            String asked = path + (query != null ? "?" + query : "");
            ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host")
                                        + "/login?page=" + asked);
            reply(ex, 302, "");
        } else if (path.equals("/ticks/profile")) {
            reply(ex, 200, page(profile(sample())));
        } else if (path.equals("/poll_ops")) {
            reply(ex, 200, page(pollOps(sample())));
        } else if (path.length() > 1 && List.of(KINDS).contains(path.substring(1))) {
            Map<String, String> q = parse(query);
            String key = listed.get(String.valueOf(q.get("id")));
            if (key == null || !key.startsWith(path.substring(1) + " ")) {
                reply(ex, 404, "");
            } else {
                reply(ex, 200, page(details(key, q.get("id"), "callee".equals(q.get("view")), sample())));
            }
        } else {
            reply(ex, 404, "");
        }
    }

    /** The frames of every live thread, top frame first. */
    static List<StackTraceElement[]> sample() {
        return new ArrayList<>(Thread.getAllStackTraces().values());
    }

    static String kindOf(StackTraceElement[] stack, int depth) {
        StackTraceElement frame = stack[depth];
        if (frame.isNativeMethod()) return "stubcode";
        int topmostJava = 0;
        while (stack[topmostJava].isNativeMethod()) topmostJava++;
        if (depth == topmostJava) return "pc";
        if (frame.getModuleName() != null && frame.getModuleName().startsWith("java.")) return "codeblob";
        return "interpreter";
    }

    static String methodOf(StackTraceElement frame) {
        return frame.getClassName() + "." + frame.getMethodName();
    }

    static String idOf(String key) {
        return Integer.toHexString(key.hashCode() & 0x7fffffff);
    }

    /**
     * Ticks of each "kind method" key, ranked within its kind, then taken rank by rank: the first
     * of each kind, then the second of each kind, and so on. Each row: kind index, key, ticks.
     */
    static List<Object[]> rank(List<StackTraceElement[]> stacks) {
        Map<String, Integer> ticks = new LinkedHashMap<>();
        for (StackTraceElement[] stack : stacks) {
            for (int depth = 0; depth < stack.length; depth++) {
                ticks.merge(kindOf(stack, depth) + " " + methodOf(stack[depth]), 1, Integer::sum);
            }
        }
        List<List<Map.Entry<String, Integer>>> byKind = new ArrayList<>();
        for (String kind : KINDS) byKind.add(new ArrayList<>());
        for (Map.Entry<String, Integer> e : ticks.entrySet()) {
            byKind.get(List.of(KINDS).indexOf(e.getKey().substring(0, e.getKey().indexOf(' ')))).add(e);
            listed.put(idOf(e.getKey()), e.getKey());
        }
        for (List<Map.Entry<String, Integer>> list : byKind) {
            list.sort(Collections.reverseOrder(Map.Entry.comparingByValue()));
        }
        List<Object[]> rows = new ArrayList<>();
        for (int r = 0; rows.size() < ticks.size(); r++) {
            for (int k = 0; k < KINDS.length; k++) {
                List<Map.Entry<String, Integer>> list = byKind.get(k);
                if (r < list.size()) rows.add(new Object[] {k, list.get(r).getKey(), list.get(r).getValue()});
            }
        }
        return rows;
    }

    static String profile(List<StackTraceElement[]> stacks) {
        StringBuilder xml = new StringBuilder("<ticks_profile threads=\"" + stacks.size() + "\">\n");
        for (Object[] row : rank(stacks)) {
            String tag = TAGS[(Integer) row[0]];
            String key = (String) row[1];
            String id = idOf(key);
            String name = escape(key.substring(key.indexOf(' ') + 1) + "()");
            xml.append(" <").append(tag).append(">")
               .append(tag.equals("pc_ref") ? "<pretty_name>" + name + "</pretty_name><address>" + id + "</address>"
                                            : "<name>" + name + "</name><id>" + id + "</id>")
               .append("<ticks>").append(row[2]).append("</ticks></").append(tag).append(">\n");
        }
        return xml.append("</ticks_profile>").toString();
    }

    static String pollOps(List<StackTraceElement[]> stacks) {
        StringBuilder xml = new StringBuilder("<poll_ops>\n");
        for (Object[] row : rank(stacks)) {
            String key = (String) row[1];
            xml.append(" <entry><pc>").append(idOf(key)).append("</pc><url_type>").append(URL_TYPES[(Integer) row[0]])
               .append("</url_type><method_name>").append(escape(key.substring(key.indexOf(' ') + 1)))
               .append("</method_name><polls>").append(row[2]).append("</polls></entry>\n");
        }
        return xml.append("</poll_ops>").toString();
    }

    /** The method's ticks in this sample; for the callee view, the frames right above it. */
    static String details(String key, String id, boolean callee, List<StackTraceElement[]> stacks) {
        String kind = key.substring(0, key.indexOf(' '));
        String method = key.substring(key.indexOf(' ') + 1);
        int ticks = 0;
        Map<String, Integer> callees = new LinkedHashMap<>();
        for (StackTraceElement[] stack : stacks) {
            for (int depth = 0; depth < stack.length; depth++) {
                if (!key.equals(kindOf(stack, depth) + " " + methodOf(stack[depth]))) continue;
                ticks++;
                if (depth > 0) callees.merge(methodOf(stack[depth - 1]), 1, Integer::sum);
            }
        }
        StringBuilder xml = new StringBuilder("<" + kind + " id=\"" + id + "\">\n <name>" + escape(method)
                                              + "</name>\n <ticks>" + ticks + "</ticks>\n");
        if (callee) {
            xml.append(" <callees>\n");
            callees.forEach((name, n) -> xml.append("  <callee><name>").append(escape(name))
                                            .append("</name><ticks>").append(n).append("</ticks></callee>\n"));
            xml.append(" </callees>\n");
        }
        return xml.append("</").append(kind).append(">").toString();
    }

    static Map<String, String> parse(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return values;
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String page(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
             + "<?xml-stylesheet type=\"text/xsl\" href=\"/hotspot.xsl\"?>\n" + body + "\n";
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
