// Stand-in for the school's web service, used by the tests and the start command.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolService {

    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("y-M-d");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);
    private static final List<String> SESSION_AT_2 = List.of("RegisterPushDevice", "UnRegisterPushDevice", "GetStudentInfo", "GetChildren");
    private static final List<String> SESSION_AT_1 = List.of("GetStories", "GetStoriesStudent", "GetNews", "GetForums", "GetForumDetails",
            "GetStudentAgendaDay", "GetEvaluationDetails", "GetAbsence", "GetRemarks", "GetReportCards", "GetSkillsTerms", "GetSkills");
    private static SchoolService running;

    private final Path root;
    private final JSONObject data;
    private final Map<Integer, Integer> sessions = new HashMap<>();
    private final Map<Integer, String> devices = new HashMap<>();
    private final Set<String> newsRead = new HashSet<>();
    private final Map<String, Object[]> nextAnswers = new HashMap<>();
    private String currentVersion;
    private int nextSession;

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private SchoolService(Path root) throws Exception {
        this.root = root;
        data = new JSONObject(new String(Files.readAllBytes(root.resolve("data.json")), StandardCharsets.UTF_8));
        nextSession = data.getInt("sessionBase");
        reset();
    }

    public static synchronized SchoolService start() {
        if (running == null) {
            try {
                SchoolService service = new SchoolService(Paths.get("stubs/server").toAbsolutePath());
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
                server.createContext("/", service::handle);
                server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                    Thread t = new Thread(r, "school-service");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                running = service;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the school service", e);
            }
        }
        return running;
    }

    public synchronized void reset() {
        sessions.clear();
        devices.clear();
        newsRead.clear();
        nextAnswers.clear();
        currentVersion = data.optString("currentVersion");
    }

    public synchronized void setCurrentVersion(String v) {
        currentVersion = v;
    }

    /** The next call of the method gets this status code and body, as an outage or an odd reply of the real service would. */
    public synchronized void answerNext(String method, int code, String body) {
        nextAnswers.put(method, new Object[]{code, body});
    }

    public synchronized boolean isSessionActive(int sessionId) {
        return sessions.containsKey(sessionId);
    }

    public synchronized boolean isNewsRead(int userId, int newsId) {
        return newsRead.contains(userId + "/" + newsId);
    }

    public synchronized String deviceToken(int userId) {
        return devices.get(userId);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/images/") || path.startsWith("/files/")) {
                serveFile(ex, path);
                return;
            }
            int at = path.indexOf(".svc/");
            String[] p = (at < 0 ? "" : path.substring(at + 5)).split("/", -1);
            for (int i = 0; i < p.length; i++) {
                p[i] = URLDecoder.decode(p[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            }
            JSONObject reply;
            Object[] next;
            synchronized (this) {
                next = nextAnswers.remove(p[0]);
                reply = next == null ? answer(p, body) : null;
            }
            if (next != null) {
                byte[] bytes = ((String) next[1]).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders((Integer) next[0], bytes.length);
                ex.getResponseBody().write(bytes);
                return;
            }
            send(ex, 200, reply);
        } catch (Fail f) {
            send(ex, f.code, error(f.getMessage()));
        } catch (Exception e) {
            send(ex, 400, error("Bad request"));
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(String[] p, String body) throws Exception {
        String m = p[0];
        switch (m) {
            case "CheckVersionValid":
                if (!p[1].equals(currentVersion)) {
                    throw new Fail(426, "Please update the app");
                }
                return ok(null);
            case "GetUserByUserName":
                return login(new JSONObject(body));
            case "SetNewsRead":
                find("news", "ID", num(p[3]), "News not found");
                newsRead.add(num(p[1]) + "/" + num(p[3]));
                return ok(null);
            case "GetEvaluationColumn":
                return ok(data.getJSONArray("columns"));
            default:
                break;
        }
        int at = SESSION_AT_2.contains(m) ? 2 : SESSION_AT_1.contains(m) ? 1 : -1;
        if (at < 0) {
            throw new Fail(404, "Unknown method");
        }
        int session;
        try {
            session = num(p[at]);
        } catch (NumberFormatException e) {
            session = Integer.MIN_VALUE;
        }
        if (!sessions.containsKey(session)) {
            return new JSONObject().put("status", -100).put("msg", "Session expired");
        }
        switch (m) {
            case "RegisterPushDevice":
                devices.put(num(p[1]), p[5]);
                return ok(null);
            case "UnRegisterPushDevice":
                sessions.remove(session);
                devices.remove(num(p[1]));
                return ok(null);
            case "GetStudentInfo":
                return ok(child(find("children", "id", user(num(p[1])).getInt("identity"), "Student not found"), session));
            case "GetChildren": {
                JSONArray out = new JSONArray();
                for (JSONObject c : where("children", "parent", user(num(p[1])).getInt("identity"))) {
                    out.put(child(c, session));
                }
                return ok(out);
            }
            case "GetStories":
                return ok(stories(feed(num(p[3])), num(p[5]), num(p[6])));
            case "GetStoriesStudent":
                return ok(stories(List.of(num(p[3])), num(p[5]), num(p[6])));
            case "GetNews":
                return ok(news(num(p[3])));
            case "GetForums":
                return ok(forums());
            case "GetForumDetails":
                return ok(forum(find("forums", "ID", num(p[5]), "Forum not found")));
            case "GetStudentAgendaDay":
                return ok(agendaDay(num(p[2]), day(p[5])));
            case "GetEvaluationDetails":
                return ok(grades(num(p[3]), num(p[6])));
            case "GetAbsence":
                return ok(remarks("absences", num(p[2])));
            case "GetRemarks":
                return ok(remarks("remarks", num(p[2])));
            case "GetReportCards":
                return ok(reportCards(num(p[2])));
            case "GetSkillsTerms":
                return ok(skillsTerms(num(p[2])));
            default:
                return ok(skills(num(p[2]), p[4]));
        }
    }

    private JSONObject login(JSONObject in) throws Exception {
        for (JSONObject u : list("users")) {
            if (u.getString("username").equals(in.optString("username")) && u.getString("password").equals(in.optString("password"))) {
                int session = nextSession++;
                sessions.put(session, u.getInt("id"));
                return ok(new JSONObject().put("collegeIdentity", data.getInt("college")).put("displayName", u.getString("displayName"))
                        .put("id", u.getInt("id")).put("identity", u.getInt("identity")).put("image", u.getString("image"))
                        .put("sessionId", session).put("typeUser", u.getString("typeUser")).put("username", u.getString("username"))
                        .put("welcomeMessage", data.getString("welcome")));
            }
        }
        throw new Fail(401, "Wrong username or password");
    }

    private JSONObject child(JSONObject c, int session) throws JSONException {
        return new JSONObject().put("classe", c.getString("classe")).put("collegeIdentity", data.getInt("college"))
                .put("displayName", c.getString("name")).put("firstName", c.getString("first"))
                .put("studentIdentity", c.getInt("id")).put("identity", c.getInt("id")).put("image", image(c))
                .put("parentIdentity", c.getInt("parent")).put("sessionId", session).put("username", c.getString("username"));
    }

    private List<Integer> feed(int identity) throws JSONException {
        List<Integer> out = new ArrayList<>();
        for (JSONObject c : list("children")) {
            if (c.getInt("id") == identity || c.getInt("parent") == identity) {
                out.add(c.getInt("id"));
            }
        }
        return out;
    }

    private JSONArray stories(List<Integer> students, int size, int page) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject n : list("news")) {
            all.add(story(n.getInt("ID"), "NEWS", n.getString("text"), n.getString("title"), "School", imageUrl("school.png"), 0, n.getString("date")));
        }
        for (JSONObject f : list("forums")) {
            all.add(story(f.getInt("ID"), "FORUM", f.getString("title"), "Forum", f.getString("by"), imageUrl("forum.png"), 0, f.getString("date")));
        }
        for (int id : students) {
            JSONObject c = find("children", "id", id, "Student not found");
            String first = c.getString("first");
            String name = c.getString("name");
            for (JSONObject a : where("absences", "st", id)) {
                all.add(story(a.getInt("ID"), "ABS", a.getString("type") + ": " + a.getString("desc"), first, name, image(c), id, a.getString("date")));
            }
            for (JSONObject r : where("remarks", "st", id)) {
                all.add(story(r.getInt("ID"), "REM", r.getString("desc"), first, name, image(c), id, r.getString("date")));
            }
            for (JSONObject g : where("grades", "st", id)) {
                String text = g.getString("subj") + ": " + number(g.getDouble("grade")) + "/" + g.getInt("over");
                all.add(story(g.getInt("col"), "EVAL", text, first, name, image(c), id, g.getString("date")));
            }
            for (JSONObject x : where("agenda", "st", id)) {
                all.add(story(x.getInt("ID"), "AGENDA", x.getString("subj") + ": " + x.getString("hw"), first, name, image(c), id, x.getString("day")));
            }
        }
        all.sort(Comparator.comparing((JSONObject s) -> s.optString("StoryFullDate")).thenComparingInt(s -> s.optInt("ID")).reversed());
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, (page - 1) * size); i < Math.min(all.size(), page * size); i++) {
            out.put(all.get(i));
        }
        return out;
    }

    private JSONObject story(int id, String type, String text, String subject, String name, String imageUrl, int student, String date)
            throws JSONException {
        LocalDate d = day(date);
        return new JSONObject().put("ID", id).put("StoryType", type).put("StoryText", text).put("StoryDate", SHOWN.format(d))
                .put("Subject", subject).put("DisplayName", name).put("ImageURL", imageUrl).put("StudentIdentity", student)
                .put("StoryFullDate", d.toString());
    }

    private JSONArray news(int userId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject n : newest(list("news"), "date")) {
            out.put(new JSONObject().put("ID", n.getInt("ID")).put("Title", n.getString("title")).put("NewsText", n.getString("text"))
                    .put("NewsDate", shown(n.getString("date"))).put("ImageURL", imageUrl("school.png"))
                    .put("IsRead", newsRead.contains(userId + "/" + n.getInt("ID"))));
        }
        return out;
    }

    private JSONArray forums() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject f : newest(list("forums"), "date")) {
            out.put(new JSONObject().put("ID", f.getInt("ID")).put("Title", f.getString("title")).put("DisplayName", f.getString("by"))
                    .put("Date", shown(f.getString("date"))));
        }
        return out;
    }

    private JSONObject forum(JSONObject f) throws JSONException {
        JSONArray files = new JSONArray();
        for (int i = 0; i < f.getJSONArray("files").length(); i++) {
            files.put(file(f.getJSONArray("files").getString(i), imageUrl("forum.png")));
        }
        return new JSONObject().put("Date", shown(f.getString("date"))).put("DisplayName", f.getString("by"))
                .put("ForumBody", f.getString("body")).put("ID", f.getInt("ID")).put("ImageURL", imageUrl("forum.png"))
                .put("Title", f.getString("title")).put("LstForumFiles", files);
    }

    private JSONObject file(String name, String icon) throws JSONException {
        return new JSONObject().put("DownloadURL", data.getString("fileBase") + name).put("FileIcon", icon)
                .put("FileName", name).put("FileType", name.substring(name.lastIndexOf('.') + 1));
    }

    private JSONArray agendaDay(int student, LocalDate date) throws JSONException {
        JSONObject c = find("children", "id", student, "Student not found");
        JSONArray out = new JSONArray();
        int row = 0;
        for (JSONObject cat : list("categories")) {
            JSONArray items = new JSONArray();
            for (JSONObject x : where("agenda", "st", student)) {
                if (x.getInt("cat") != cat.getInt("Cat") || !day(x.getString("day")).equals(date)) {
                    continue;
                }
                items.put(new JSONObject().put("CategoryColor", cat.getString("color")).put("CategoryDesc", cat.getString("CatName"))
                        .put("ClasseSec", c.getString("classe")).put("DateAdded", x.getString("added")).put("DayDate", date.toString())
                        .put("Homework", x.getString("hw")).put("DisplayName", x.getString("teacher")).put("ID", x.getInt("ID"))
                        .put("Id_User", x.getInt("tid")).put("ImageURL", imageUrl("school.png")).put("NbHours", String.valueOf(x.getInt("h")))
                        .put("NbMins", String.valueOf(x.getInt("m"))).put("ProfileURL", imageUrl("school.png"))
                        .put("PublishingDate", x.getString("added")).put("ReminderImage", "").put("RowNum", ++row)
                        .put("StatusColor", cat.getString("color")).put("Subject", x.getString("subj")));
            }
            if (items.length() > 0) {
                out.put(new JSONObject().put("Cat", cat.getInt("Cat")).put("CatName", cat.getString("CatName")).put("LstAgendaDay", items));
            }
        }
        return out;
    }

    private JSONArray grades(int student, int column) throws JSONException {
        String[] classe = find("children", "id", student, "Student not found").getString("classe").split(" - ");
        JSONArray out = new JSONArray();
        for (JSONObject g : where("grades", "st", student)) {
            if (g.getInt("col") == column) {
                out.put(new JSONObject().put("ClassName", classe[0]).put("ClassAvg", g.getInt("avg")).put("EntryDate", g.getString("date"))
                        .put("EvaluationDate", g.getString("date")).put("EvaluationType", g.getString("type"))
                        .put("Grade", g.getDouble("grade")).put("GradeOver", g.getInt("over")).put("ColumnNumber", column)
                        .put("RecNo", g.getInt("RecNo")).put("Remark", g.getString("remark"))
                        .put("Section", classe.length > 1 ? classe[1] : "").put("Subject", g.getString("subj")).put("Weight", g.getInt("weight")));
            }
        }
        return out;
    }

    private JSONArray remarks(String key, int student) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : newest(where(key, "st", student), "date")) {
            out.put(new JSONObject().put("RemarkDate", shown(r.getString("date"))).put("Description", r.getString("desc"))
                    .put("ID", r.getInt("ID")).put("ColumnName", find("columns", "ColumnNum", r.getInt("col"), "Column not found").getString("ColumnName"))
                    .put("ColumnNumber", r.getInt("col")).put("RemarkType", r.getString("type")).put("AbsColor", r.getString("color")));
        }
        return out;
    }

    private JSONArray reportCards(int student) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : where("reportCards", "st", student)) {
            out.put(file(r.getString("file"), imageUrl("school.png")));
        }
        return out;
    }

    private JSONArray skillsTerms(int student) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject t : list("skillTerms")) {
            for (JSONObject s : where("skills", "st", student)) {
                if (s.getString("term").equals(t.getString("ID"))) {
                    out.put(t);
                    break;
                }
            }
        }
        return out;
    }

    private JSONArray skills(int student, String term) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : where("skills", "st", student)) {
            if (s.getString("term").equals(term)) {
                out.put(new JSONObject().put("Description", s.getString("desc")).put("Level", s.getString("level"))
                        .put("Result", s.getString("result")).put("Ara", s.getBoolean("ara")));
            }
        }
        return out;
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String dir = path.startsWith("/images/") ? "images" : "files";
        String name = URLDecoder.decode(path.substring(dir.length() + 2), StandardCharsets.UTF_8);
        Path f = root.resolve(dir).resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(f)) {
            send(ex, 404, error("File not found"));
            return;
        }
        byte[] bytes = Files.readAllBytes(f);
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "application/pdf");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject ok(Object value) throws JSONException {
        JSONObject o = new JSONObject().put("status", 1);
        return value == null ? o : o.put("data", value);
    }

    private static JSONObject error(String msg) {
        try {
            return new JSONObject().put("status", 0).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<JSONObject> list(String key) throws JSONException {
        JSONArray a = data.getJSONArray(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private List<JSONObject> where(String key, String field, int value) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list(key)) {
            if (o.getInt(field) == value) {
                out.add(o);
            }
        }
        return out;
    }

    private JSONObject find(String key, String field, int value, String missing) throws JSONException {
        List<JSONObject> found = where(key, field, value);
        if (found.isEmpty()) {
            throw new Fail(404, missing);
        }
        return found.get(0);
    }

    private JSONObject user(int id) throws JSONException {
        return find("users", "id", id, "User not found");
    }

    private static List<JSONObject> newest(List<JSONObject> records, String dateKey) {
        records.sort(Comparator.comparing((JSONObject r) -> day(r.optString(dateKey))).thenComparingInt(r -> r.optInt("ID")).reversed());
        return records;
    }

    private String image(JSONObject child) throws JSONException {
        return imageUrl(child.getString("first").toLowerCase(Locale.ROOT) + ".png");
    }

    private String imageUrl(String name) throws JSONException {
        return data.getString("imageBase") + name;
    }

    private static LocalDate day(String date) {
        try {
            return LocalDate.parse(date.trim(), YMD);
        } catch (RuntimeException e) {
            throw new Fail(400, "Invalid date");
        }
    }

    private static String shown(String date) {
        return SHOWN.format(day(date));
    }

    private static String number(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static int num(String s) {
        return Integer.parseInt(s.replace("\"", "").trim());
    }
}
