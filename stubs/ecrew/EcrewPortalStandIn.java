// Stand-in for the airline's AIMS e-Crew portal (a server these machines lack), written from the
// app's requests: the URL-connection mode of UpdateAIMS (setting bUseHttpsUrlCon), what each of its
// phases sends and the markers it reads from each answer. It listens on 127.0.0.1 only.
// By hand: java -cp target/classes ecrew.EcrewPortalStandIn CREWID PASSWORD [PORT]
// then choose the custom airline XXX with the printed URL as custom e-Crew server.
package ecrew;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the login page, checks the login (Base64 crew id and MD5 of the password), keeps a
 * session by cookie, answers the schedule request with a link to a report under /rep/, serves that
 * report built from its own duties and ends the session on logout.
 */
public class EcrewPortalStandIn {

    /** A flight leg: flight number, off-block, origin, destination, on-block (UTC), aircraft type. */
    record Leg(String flight, String off, String from, String to, String on, String aircraft) {}

    /**
     * One duty, dated in days after the day the stand-in started (UTC): a code (OFF, SBY) with an
     * optional start and end, or check-in, flight legs and check-out. Times are UTC; each duty lies
     * within one day in UTC and in local time.
     */
    record Duty(int day, String code, String start, String end, Leg... legs) {}

    static final String[][] CODES = {{"OFF", "Day off"}, {"SBY", "Standby"}};
    static final String BASE = "FRA", CREW_NAME = "ROE ALEX";
    static final Map<String, ZoneId> ZONES = Map.of("FRA", ZoneId.of("Europe/Berlin"), "PMI", ZoneId.of("Europe/Madrid"),
            "LPA", ZoneId.of("Atlantic/Canary"));
    static final Duty[] DUTIES = {
            new Duty(1, null, "05:00", "11:45", new Leg("ZZ4711", "06:00", "FRA", "PMI", "08:10", "320"),
                    new Leg("ZZ4712", "09:00", "PMI", "FRA", "11:15", "320")),
            new Duty(2, "SBY", "04:00", "12:00"),
            new Duty(3, "OFF", null, null),
            new Duty(5, null, "07:00", "13:00", new Leg("ZZ4730", "08:00", "FRA", "LPA", "12:30", "321")),
            new Duty(6, null, "09:00", "14:45", new Leg("ZZ4731", "10:00", "LPA", "FRA", "14:15", "321"))};

    static final String SESSION_COOKIE = "ECREWSESSION";
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/uuuu");

    final String crewId, password;
    final LocalDate firstDay = LocalDate.now(ZoneOffset.UTC);
    /** Open sessions: session id -> reports of that session (file name -> HTML). */
    final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    HttpServer server;

    public EcrewPortalStandIn(String crewId, String password) {
        this.crewId = crewId;
        this.password = password;
    }

    /** Binds 127.0.0.1 on the given port (0: a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> form = method.equals("POST") ? parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();
        Map<String, String> reports = sessions.get(cookie(ex));
        String html = null;
        if (path.equals("/wtouch/wtouch.exe") || path.equals("/wtouch/wtouch.exe/index")) {
            html = loginPage("");
        } else if (path.equals("/wtouch/wtouch.exe/verify") && method.equals("POST")) {
            html = verify(ex, form);
        } else if (reports == null && (path.startsWith("/wtouch/perinfo.exe/") || path.startsWith("/rep/"))) {
            html = loginPage("Your session has expired. Please log in again.");
        } else if (path.equals("/wtouch/perinfo.exe/index")) {
            html = "<html><head><title>AIMS e-Crew</title></head><body><h3>Welcome to e-Crew</h3><table><tr><td id=\"Crew_Name\">"
                    + CREW_NAME + "</td><td>" + crewId + "</td></tr></table><input type=\"button\" id=\"logout_button\" value=\"Logout\"></body></html>";
        } else if (path.equals("/wtouch/perinfo.exe/crwsche") && method.equals("POST")) {
            html = scheduleRequest(form, reports);
        } else if (path.startsWith("/rep/")) {
            html = reports.get(path.substring(5));
        } else if (path.equals("/wtouch/perinfo.exe/AjAction") && method.equals("POST") && "0".equals(form.get("AjaxOperation"))) {
            sessions.remove(cookie(ex));
            html = "OK";
        }
        byte[] body = (html == null ? "<html><body>404 - Not Found</body></html>" : html).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(html == null ? 404 : 200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    String loginPage(String error) {
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; CHARSET=utf-8\"><title>AIMS Web Crew 7.1</title>"
                + "<!--Version Date: 2020-11-02--></head><body><form id=\"loginform\" method=\"post\" action=\"/wtouch/wtouch.exe/verify\">"
                + (error.isEmpty() ? "" : "<div id=\"err_message\">" + error + "</div>")
                + "<input type=\"text\" id=\"Id\" name=\"Crew_Id\"><input type=\"password\" id=\"Pass\" name=\"Pass\">"
                + "<input type=\"hidden\" id=\"Crew_Psw\" name=\"Crew_Psw\"><input type=\"hidden\" id=\"AD\" name=\"AD\"><input type=\"hidden\" id=\"Crm\" name=\"Crm\">"
                + "<input type=\"button\" id=\"login_button\" value=\"Login\"></form></body></html>";
    }

    /** Checks Crew_Id (Base64 of the crew id) and Crm (hex MD5 of the password); opens a session. */
    String verify(HttpExchange ex, Map<String, String> form) {
        String id;
        try {
            id = new String(Base64.getDecoder().decode(form.getOrDefault("Crew_Id", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            id = "";
        }
        if (!id.equals(crewId) || !md5(password).equalsIgnoreCase(form.getOrDefault("Crm", "")))
            return loginPage("Login was unsuccessful - Please re-enter your Credentials and try again");
        String session = UUID.randomUUID().toString();
        sessions.put(session, new HashMap<>());
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        return "<html><head><meta http-equiv=\"refresh\" content=\"1; url=/wtouch/perinfo.exe/index\"></head>"
                + "<body>Please Wait <span id=\"dots\">.</span></body></html>";
    }

    /** Checks the period (cal1 dd/MM/yyyy, nDays 1..366) and times_format; the answer links the report. */
    String scheduleRequest(Map<String, String> form, Map<String, String> reports) {
        LocalDate from;
        int days;
        try {
            from = LocalDate.parse(form.getOrDefault("cal1", ""), DMY);
            days = Integer.parseInt(form.getOrDefault("nDays", ""));
        } catch (DateTimeParseException | NumberFormatException e) {
            days = 0;
            from = null;
        }
        if (days < 1 || days > 366)
            return "<html><body><p>The selected period is invalid.</p></body></html>";
        String timesFormat = form.getOrDefault("times_format", "");
        if (!timesFormat.matches("[123]"))
            return "<html><body><p>Unable to load the Personal Crew Schedule: unknown time format.</p></body></html>";
        String name = "R" + Integer.toHexString(reports.size() + 1) + ".htm";
        reports.put(name, roster(from, days, timesFormat));
        return "<html><head><title>Crew Schedule</title></head><body><iframe id=\"bottomFrame\" name=\"bottomFrame\" src=\"/rep/" + name + "\"></iframe></body></html>";
    }

    /**
     * The detailed schedule in the table form the app's parser reads: one column per day; in a
     * column each duty is a run of cells ([flight, check-in, off, origin, destination, on, check-out,
     * (aircraft)] with check-in on the first leg and check-out on the last, a code alone or a code
     * with start and end), runs parted by an empty cell; times in the requested time format.
     */
    String roster(LocalDate from, int days, String timesFormat) {
        List<List<String>> columns = new ArrayList<>();
        int rows = 0;
        for (int d = 0; d < days; d++) {
            List<String> cells = new ArrayList<>();
            for (Duty duty : DUTIES) {
                LocalDate day = from.plusDays(d);
                if (!firstDay.plusDays(duty.day()).equals(day)) continue;
                if (!cells.isEmpty()) cells.add("");
                if (duty.code() != null) {
                    cells.add(duty.code());
                    if (duty.start() != null) cells.addAll(List.of(time(day, duty.start(), BASE, timesFormat), time(day, duty.end(), BASE, timesFormat)));
                }
                for (int i = 0; i < duty.legs().length; i++) {
                    Leg leg = duty.legs()[i];
                    if (i > 0) cells.add("");
                    cells.add(leg.flight());
                    if (i == 0) cells.add(time(day, duty.start(), leg.from(), timesFormat));
                    cells.addAll(List.of(time(day, leg.off(), leg.from(), timesFormat), leg.from(), leg.to(), time(day, leg.on(), leg.to(), timesFormat)));
                    if (i == duty.legs().length - 1) cells.add(time(day, duty.end(), leg.to(), timesFormat));
                    cells.add("(" + leg.aircraft() + ")");
                }
            }
            columns.add(cells);
            rows = Math.max(rows, cells.size());
        }
        StringBuilder sb = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
                + "<title>Personal Crew Schedule Report</title><style type=\"text/css\">.s1 { background-color: #FFFFFF; }"
                + " .s3 { font-weight: bold; background-color: #FFFFFF; }</style></head><body><table>\n");
        sb.append("<tr><td class=\"s3\">Personal Crew Schedule Report</td><td class=\"s3\">All times in ")
                .append(timesFormat.equals("2") ? "UTC" : timesFormat.equals("3") ? "Local Base time" : "Local Station time").append("</td></tr>\n");
        sb.append("<tr><td class=\"s1\">").append(CREW_NAME).append("</td><td class=\"s1\">ID ").append(crewId).append(" (").append(BASE)
                .append(" CP 320)</td><td class=\"s1\">Period: ").append(from.format(DMY)).append(" to ").append(from.plusDays(days - 1).format(DMY)).append("</td></tr>\n<tr>");
        for (int d = 0; d < days; d++)
            sb.append("<td class=\"s3\">").append(from.plusDays(d).format(DateTimeFormatter.ofPattern("ddMMM'<br>'EEE", Locale.ENGLISH))).append("</td>");
        sb.append("</tr>\n");
        for (int r = 0; r < rows; r++) {
            sb.append("<tr>");
            for (List<String> cells : columns)
                sb.append("<td class=\"s1\">").append(r < cells.size() ? cells.get(r) : "").append("</td>");
            sb.append("</tr>\n");
        }
        sb.append("<tr><td class=\"s1\" colspan=\"").append(days).append("\"></td></tr>\n<tr><td class=\"s3\">CODE EXPLANATIONS</td></tr>\n")
                .append("<tr><td class=\"s1\">CODE|DESCRIPTION</td></tr>\n<tr><td class=\"s1\">");
        for (String[] code : CODES) sb.append(code[0]).append('|').append(code[1]).append("<br>");
        return sb.append("</td></tr>\n</table></body></html>\n").toString();
    }

    /** A UTC time of the day as the roster shows it: times_format 2 UTC, 3 local at the base, 1 local at the airport. */
    static String time(LocalDate day, String utc, String airport, String timesFormat) {
        if (timesFormat.equals("2")) return utc;
        return day.atTime(LocalTime.parse(utc)).atZone(ZoneOffset.UTC).withZoneSameInstant(ZONES.get(timesFormat.equals("3") ? BASE : airport))
                .format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) return kv[1];
            }
        return "";
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: EcrewPortalStandIn CREWID PASSWORD [PORT]");
            System.exit(2);
        }
        String url = new EcrewPortalStandIn(args[0], args[1]).start(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("e-Crew portal stand-in at " + url + " (crew id " + args[0] + "); stop with Ctrl+C");
    }
}
