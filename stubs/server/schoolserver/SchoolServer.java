/*
 * Stand-in for the driving school's server ("fmobile" interface) that the app talks to:
 * student login data, exam dates, payments, lesson calendar and booking, recorded routes and the
 * learning-progress sync. It answers every path ending in fmobile/<name> (so "/fmobile/x.php" and
 * "/meinfuxx/fmobile/x.php" both work), computes each answer from school-data.json and the request,
 * and keeps changes in memory only (the data file is never written). It binds 127.0.0.1 only.
 *
 * Start it (from the project root), then scan one of the printed login QR texts in the app:
 *   mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=schoolserver.SchoolServer -Dexec.args="8080"
 * Arguments: port (0 = any free port), optional data file (default stubs/server/school-data.json).
 * In tests: SchoolServer s = SchoolServer.start(0, Paths.get("stubs/server/school-data.json")); ... s.stop();
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the data file once into three mutable lists of JSON objects, turning each lesson's day
 * offset into absolute start and end stamps (then sorting lessons by start) and each exam row's
 * day offset into a dd.MM.yyyy date. Every request goes through one synchronized handler, so
 * changes to lessons, routes and learning progress happen one at a time. The handler merges query
 * parameters with a form body (body keys win), and the endpoint name picks a builder that returns
 * pipe- and hash-joined text or JSON. An unknown endpoint gives 404, a thrown error gives 500, and
 * an unknown student mostly gets an empty, "[]" or "0" answer.
 */
public final class SchoolServer {
    private static final DateTimeFormatter DB_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    private final HttpServer http;
    private final List<JSONObject> students, lessons, routes;

    private SchoolServer(HttpServer http, JSONObject data) throws JSONException {
        this.http = http;
        students = list(data.getJSONArray("students"));
        lessons = list(data.getJSONArray("lessons"));
        routes = list(data.getJSONArray("routes"));
        LocalDate today = LocalDate.now();
        for (JSONObject l : lessons) {   // lesson dates relative to the start day
            LocalDate d = today.plusDays(l.getInt("day"));
            l.put("start", DB_TIME.format(d.atTime(LocalTime.parse(l.getString("from")))));
            l.put("end", DB_TIME.format(d.atTime(LocalTime.parse(l.getString("to")))));
        }
        lessons.sort(Comparator.comparing(l -> l.optString("start")));
        for (JSONObject s : students)    // exam rows may give a day offset instead of a date
            for (String key : new String[] {"theorie", "praxis"})
                for (JSONObject row : list(s.getJSONArray(key)))
                    if (row.has("day")) row.put("datum", DAY.format(today.plusDays(row.getInt("day"))));
    }

    public static SchoolServer start(int port, Path dataFile) throws IOException {
        try {
            JSONObject data = new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            SchoolServer server = new SchoolServer(http, data);
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** What the app's login QR code holds: Base64 of "http://127.0.0.1:<port>|<studentId>". */
    public String loginQrText(int studentId) {
        String text = "http://127.0.0.1:" + getPort() + "|" + studentId;
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/server/school-data.json");
        SchoolServer server = start(port, file);
        System.out.println("Driving school server on http://127.0.0.1:" + server.getPort() + "/fmobile/ (data: " + file + ")");
        for (JSONObject s : server.students)
            System.out.printf("student %d  %s %s  password: %s  login QR text: %s%n", s.getInt("id"),
                    s.getString("vorname"), s.getString("name"), s.getString("passwort"), server.loginQrText(s.getInt("id")));
        Thread.currentThread().join();   // serve until the process is stopped
    }

    // ---- HTTP plumbing ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int at = path.lastIndexOf("/fmobile/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = null;
            int status = 200;
            if (at >= 0) {
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                if (!body.trim().startsWith("{")) p.putAll(form(body));
                try {
                    answer = answer(path.substring(at + "/fmobile/".length()), p, body);
                } catch (JSONException | RuntimeException e) {
                    status = 500;
                    answer = "Error: " + e;
                }
            }
            if (answer == null) { status = 404; answer = "not found: " + path; }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            boolean json = answer.startsWith("{") || answer.startsWith("[");
            ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        } finally {
            ex.close();
        }
    }

    /** Lenient form decoding: the app sends some values unencoded (spaces, raw text). */
    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** The answer for endpoint name, or null (404) for an unknown one. */
    private String answer(String name, Map<String, String> p, String body) throws JSONException {
        JSONObject s = student(p.get("student_id"));
        switch (name) {
            case "student_data.php": return studentData(s, p.get("passwort"));
            case "student_theorie.php": return s == null ? "" : rows(s.getJSONArray("theorie"), "thema", "klasse", "typ", "datum");
            case "student_praxis.php": return s == null ? "" : rows(s.getJSONArray("praxis"), "klasse", "art", "zeit", "datum");
            case "zahlungen.php": return s == null ? "" : balance(s);
            case "student_leistungen.php": return s == null ? "" : services(s);
            case "student_zahlungen.php": return s == null ? "" : payments(s);
            case "pruefungsgeb.php": return s == null ? "" : examFees(s);
            case "kalender_termine.php": return s == null ? "[]" : calendar(s);
            case "kalender_termin_post.php": return book(num(p.get("fahrlehrer_id")), student(p.get("sid")), p);
            case "calendar_changed_events.php": return s == null ? "[]" : changedEvents(s);
            case "calendar_confirm_event.php": return confirmEvent(num(p.get("eventId")), p.get("confirm"));
            case "v2/get_route_list.php": return routeList(s);
            case "get_route_data.php": return routeData(num(p.get("route_id")), s);
            case "v2/post_praxis_aufnahme.php": return s == null ? "0" : recordRoute(s, p);
            case "sync_learning.php": return syncLearning(body);
            default: return null;
        }
    }

    // ---- student data, exams, payments ----

    private String studentData(JSONObject s, String password) throws JSONException {
        if (s == null || !s.getString("passwort").equals(password)) return new JSONObject().put("status", "0").toString();
        JSONObject o = new JSONObject().put("status", "1").put("student_id", s.getInt("id"))
                .put("vorname", s.getString("vorname")).put("name", s.getString("name"))
                .put("fahrlehrer_id", s.getInt("fahrlehrer_id"))
                .put("ausbildung_klassen", s.getJSONArray("ausbildung_klassen"))
                .put("ausbildung_vorbesitz", s.getJSONArray("ausbildung_vorbesitz"));
        for (String flag : new String[] {"online_streckenaufnahme", "online_kalender", "online_elearning"})
            o.put(flag, s.optInt(flag, 0));
        return o.toString();
    }

    /** id|vorname|name|services total|payments total|balance (payments - services)|currency */
    private String balance(JSONObject s) throws JSONException {
        double services = 0, paid = 0;
        for (JSONObject l : list(s.getJSONArray("leistungen"))) services += l.getDouble("betrag") * l.getInt("anzahl");
        for (JSONObject z : list(s.getJSONArray("zahlungen"))) paid += z.getDouble("betrag");
        return String.join("|", "" + s.getInt("id"), s.getString("vorname"), s.getString("name"),
                money(services), money(paid), money(paid - services), "EUR");
    }

    private String services(JSONObject s) throws JSONException {
        StringJoiner out = new StringJoiner("#");
        for (JSONObject l : list(s.getJSONArray("leistungen")))
            out.add(String.join("|", clean(l.getString("datum")), clean(l.getString("posten")), money(l.getDouble("betrag")), "" + l.getInt("anzahl")));
        return out.toString();
    }

    private String payments(JSONObject s) throws JSONException {
        StringJoiner out = new StringJoiner("#");
        for (JSONObject z : list(s.getJSONArray("zahlungen")))
            out.add(String.join("|", clean(z.getString("datum")), clean(z.getString("zahlung")), money(z.getDouble("betrag"))));
        return out.toString();
    }

    private String examFees(JSONObject s) throws JSONException {
        StringJoiner out = new StringJoiner("#");
        for (JSONObject f : list(s.getJSONArray("pruefungsgebuehren")))
            out.add(String.join("|", clean(f.getString("pruefung")), clean(f.getString("datum")),
                    money(f.getDouble("betrag")), f.optInt("bezahlt", 0) == 1 ? "1" : "0"));
        return out.toString();
    }

    // ---- calendar ----

    private String calendar(JSONObject s) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject l : lessons) {
            if (l.getInt("teacher") != s.getInt("fahrlehrer_id")) continue;
            int owner = l.optInt("student", 0);
            boolean mine = owner == s.getInt("id");
            String cls = owner == 0 ? "frei" : !mine ? "belegt" : l.optInt("confirmed", 0) == 1 ? "meine" : "unbest";
            JSONObject e = new JSONObject().put("id", l.getInt("id"))
                    .put("title", owner == 0 ? "frei" : mine ? "Fahrstunde " + s.getString("vorname") : "belegt")
                    .put("start", l.getString("start")).put("end", l.getString("end")).put("className", cls);
            if (mine) e.put("standort", l.optString("standort", ""));
            out.put(e);
        }
        return out.toString();
    }

    /** Books the teacher's free slot with the posted start and end (compared by minute). */
    private String book(int teacher, JSONObject s, Map<String, String> p) throws JSONException {
        String start = minute(p.get("start")), end = minute(p.get("end"));
        if (s == null || start == null || end == null) return "0";
        for (JSONObject l : lessons) {
            if (l.getInt("teacher") == teacher && l.optInt("student", 0) == 0
                    && minute(l.getString("start")).equals(start) && minute(l.getString("end")).equals(end)) {
                l.put("student", s.getInt("id")).put("confirmed", 0).put("changed", 0)
                        .put("standort", p.getOrDefault("standort", "").trim());
                return "1";
            }
        }
        return "0";
    }

    private String changedEvents(JSONObject s) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject l : lessons)
            if (l.optInt("student", 0) == s.getInt("id") && l.optInt("changed", 0) == 1)
                out.put(new JSONObject().put("id", l.getInt("id")).put("start", l.getString("start"))
                        .put("end", l.getString("end")).put("meetingPlace", l.optString("standort", "")));
        return out.toString();
    }

    /** confirm 1 keeps the changed lesson, 0 cancels it and frees the slot. */
    private String confirmEvent(int id, String confirm) throws JSONException {
        for (JSONObject l : lessons) {
            if (l.getInt("id") != id || l.optInt("student", 0) == 0) continue;
            if ("1".equals(confirm)) l.put("changed", 0);
            else if ("0".equals(confirm)) l.put("student", JSONObject.NULL).put("confirmed", 0).put("changed", 0).put("standort", "");
            else return "0";
            return "1";
        }
        return "0";
    }

    // ---- routes ----

    private boolean visible(JSONObject route, JSONObject s) throws JSONException {
        int owner = route.optInt("student", 0);
        return owner == 0 || owner == s.getInt("id");
    }

    private String routeList(JSONObject s) throws JSONException {
        JSONArray out = new JSONArray();
        if (s != null)
            for (JSONObject r : routes)
                if (visible(r, s))
                    out.put(new JSONObject().put("id", r.getInt("id")).put("datum", r.getString("datum"))
                            .put("zeit", r.getString("zeit")).put("name", r.getString("name"))
                            .put("laenge", km(r.getDouble("laenge"))).put("dauer", r.getInt("dauer"))
                            .put("pruefung", r.optInt("pruefung", 0)).put("schuelerstrecke", r.optInt("schuelerstrecke", 0)));
        return new JSONObject().put("routes", out).toString();
    }

    /** id|name|datum|zeit|minutes|km{lat;lng|...}{S|lat,lng|drawable|category|description#...} */
    private String routeData(int id, JSONObject s) throws JSONException {
        for (JSONObject r : routes) {
            if (r.getInt("id") != id || s == null || !visible(r, s)) continue;
            StringJoiner points = new StringJoiner("|"), pois = new StringJoiner("#");
            for (int i = 0; i < r.getJSONArray("points").length(); i++) {
                JSONArray pt = r.getJSONArray("points").getJSONArray(i);
                points.add(pt.getDouble(0) + ";" + pt.getDouble(1));
            }
            for (JSONObject poi : list(r.getJSONArray("pois")))
                pois.add(String.join("|", poi.getString("s"), poi.getDouble("lat") + "," + poi.getDouble("lng"),
                        clean(poi.getString("drawable")), clean(poi.getString("category")), clean(poi.getString("description"))));
            return String.join("|", "" + id, clean(r.getString("name")), r.getString("datum"), r.getString("zeit"),
                    "" + r.getInt("dauer"), km(r.getDouble("laenge"))) + "{" + points + "}{" + pois + "}";
        }
        return "";
    }

    /** Stores a recorded route (daten_strecke "lat;lng|...", daten_poi "S,lat,lng;category;description;drawable|..."). */
    private String recordRoute(JSONObject s, Map<String, String> p) throws JSONException {
        int minutes;
        double length;
        try {
            minutes = Integer.parseInt(p.getOrDefault("dauer", "").trim());
            length = Double.parseDouble(p.getOrDefault("laenge", "").trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return "0";
        }
        JSONArray points = new JSONArray(), pois = new JSONArray();
        for (String pt : p.getOrDefault("daten_strecke", "").split("\\|")) {
            String[] ll = pt.split(";");
            Double lat = dbl(ll[0]), lng = ll.length == 2 ? dbl(ll[1]) : null;
            if (lat != null && lng != null) points.put(new JSONArray().put(lat.doubleValue()).put(lng.doubleValue()));
        }
        for (String text : p.getOrDefault("daten_poi", "").split("\\|")) {
            String[] f = text.split(";", -1);
            String[] head = f[0].split(",");
            if (f.length < 4 || head.length != 3 || dbl(head[1]) == null || dbl(head[2]) == null) continue;
            pois.put(new JSONObject().put("s", head[0].trim()).put("lat", dbl(head[1]).doubleValue()).put("lng", dbl(head[2]).doubleValue())
                    .put("drawable", f[f.length - 1]).put("category", f[1])
                    .put("description", String.join(";", List.of(f).subList(2, f.length - 1))));
        }
        int id = 0;
        for (JSONObject r : routes) id = Math.max(id, r.getInt("id"));
        String name = p.getOrDefault("name", "").trim();
        LocalDateTime now = LocalDateTime.now();
        routes.add(new JSONObject().put("id", id + 1).put("student", s.getInt("id")).put("datum", DAY.format(now))
                .put("zeit", CLOCK.format(now)).put("name", name.isEmpty() ? "Strecke" : name).put("laenge", length)
                .put("dauer", minutes).put("pruefung", 0).put("schuelerstrecke", 1).put("points", points).put("pois", pois));
        return "1";
    }

    // ---- learning ----

    /** Keeps the higher count per question and answers the merged progress plus the outside totals. */
    private String syncLearning(String body) throws JSONException {
        JSONObject in;
        try { in = new JSONObject(body); } catch (JSONException e) { return "0"; }
        JSONObject s = student(in.optString("student_id", null));
        if (s == null) return "0";
        JSONObject stored = s.optJSONObject("lernstand");
        if (stored == null) s.put("lernstand", stored = new JSONObject());
        JSONObject general = child(stored, "general"), special = child(stored, "special");
        merge(general, in.optJSONObject("general"));
        JSONObject postedSpecial = in.optJSONObject("special");
        for (String cls : keys(postedSpecial)) merge(child(special, cls), postedSpecial.optJSONObject(cls));
        JSONObject outSpecial = new JSONObject();
        for (String cls : keys(special)) outSpecial.put(cls, wrap(special.getJSONObject(cls)));
        JSONObject ext = s.optJSONObject("lernen_extern");
        if (ext == null) ext = new JSONObject();
        return new JSONObject().put("general", wrap(general)).put("special", outSpecial)
                .put("exercises", ext.optInt("exercises", 0))
                .put("exams", new JSONObject().put("passed", ext.optInt("passed", 0)).put("failed", ext.optInt("failed", 0)))
                .toString();
    }

    /** stored/posted: {topic: {questionId: count}} */
    private static void merge(JSONObject stored, JSONObject posted) throws JSONException {
        for (String topic : keys(posted)) {
            JSONObject questions = posted.optJSONObject(topic), target = child(stored, topic);
            for (String q : keys(questions))
                target.put(q, Math.max(target.optInt(q, 0), questions.optInt(q, 0)));
        }
    }

    /** {topic: {q: count}} -> {topic: {"q": {q: count}}} as the app reads it. */
    private static JSONObject wrap(JSONObject topics) throws JSONException {
        JSONObject out = new JSONObject();
        for (String topic : keys(topics)) out.put(topic, new JSONObject().put("q", topics.getJSONObject(topic)));
        return out;
    }

    // ---- helpers ----

    private JSONObject student(String id) throws JSONException {
        int n = num(id);
        for (JSONObject s : students) if (s.getInt("id") == n && n != Integer.MIN_VALUE) return s;
        return null;
    }

    private static int num(String text) {
        try { return Integer.parseInt(text == null ? "" : text.trim()); } catch (NumberFormatException e) { return Integer.MIN_VALUE; }
    }

    private static Double dbl(String text) {
        try { return Double.valueOf(text.trim()); } catch (NumberFormatException e) { return null; }
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        if (o != null) for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    private static JSONObject child(JSONObject parent, String key) throws JSONException {
        JSONObject c = parent.optJSONObject(key);
        if (c == null) parent.put(key, c = new JSONObject());
        return c;
    }

    private static String rows(JSONArray rows, String... keys) throws JSONException {
        StringJoiner out = new StringJoiner("#");
        for (JSONObject row : list(rows)) {
            StringJoiner line = new StringJoiner("|");
            for (String k : keys) line.add(clean(row.optString(k, "")));
            out.add(line.toString());
        }
        return out.toString();
    }

    /** Keeps the app's separators out of text fields. */
    private static String clean(String text) { return text.replaceAll("[|#{}]", " "); }

    private static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    private static String km(double v) { return String.format(Locale.ROOT, "%.2f", v).replace('.', ','); }

    /** "yyyy-MM-dd HH:mm" part of a date-time text, or null. */
    private static String minute(String text) {
        if (text == null) return null;
        text = text.trim().replace('T', ' ');
        return text.length() >= 16 ? text.substring(0, 16) : null;
    }
}
