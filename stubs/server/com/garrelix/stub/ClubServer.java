/*
 * Stand-in for the padel club's booking server (the /api/... calls on MyConstant.URl_tpc) and its web site
 * (json.php, images and small pages on MyConstant.URl_iwana). It serves the same handlers over http on 80 and
 * https on 443 on loopback and keeps real in-memory state seeded from a data file (stubs/server/club-data.json):
 * customers, sessions, registration PINs (mailed to the log and to the /mailbox page), courts and reservations,
 * wallets, Me Apunto matches, news and adverts. Its TPV card gateway is a billing stand-in: a card payment stays
 * pending until the bank's notification (/tpv/notify), which only ClubServer.payByCard sends.
 */
package com.garrelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ClubServer {
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d/M/yyyy"), HM = DateTimeFormatter.ofPattern("H:mm");
    static final String PENDING = "0 - Pendiente", BOOKED = "1 - Reservada", CANCELLED = "Anulada", EXPIRED = "2 - Caducada";
    static final String WALLET = "3", DEFAULT_DATA = "stubs/server/club-data.json";

    static boolean started;
    static File home;
    static JSONObject data;
    static LocalDate today;
    static int seq;
    static final Random random = new Random();
    static final Map<String, Cust> customers = new LinkedHashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final Map<String, JSONObject> courts = new LinkedHashMap<>();
    static final List<Resv> resvs = new ArrayList<>();
    static final List<String[]> mails = new ArrayList<>();

    static class Cust {
        String id, first, last, email, phone, pass, pin, photo = "";
        boolean confirmed;
        double wallet;
        JSONObject levels = new JSONObject();
        String name() { return first + " " + last; }
    }

    /** A court held from start for minutes; players are {idPlayer, idCustomer}. */
    static class Resv {
        String id, cust, court, status;
        LocalDateTime start, created, timeout;
        int minutes;
        double price;
        List<String[]> players = new ArrayList<>();
        LocalDateTime end() { return start.plusMinutes(minutes); }
        String status() { return status.equals(PENDING) && !LocalDateTime.now().isBefore(timeout) ? EXPIRED : status; }
        boolean holds() { return status().equals(BOOKED) || status().equals(PENDING); }
        boolean has(String cid) { return !status.equals(PENDING) && players.stream().anyMatch(p -> p[1].equals(cid)); }
    }

    /** A Me Apunto match: it holds its court and lists its players like a reservation. */
    static class Match extends Resv {
        String idMatch, sex, type, teacher, desc, levelMin, levelMax;
        int need, max;
        @Override boolean has(String cid) { return players.stream().anyMatch(p -> p[1].equals(cid)); }
    }

    record Reply(int code, String type, byte[] body, String location) {}

    // ---------------------------------------------------------------- static API for tests and main

    /** Starts the server on the data file (system property club.data or the default); tolerates one already running. */
    public static synchronized void start() {
        if (!started) start(System.getProperty("club.data", DEFAULT_DATA));
    }

    /** Returns true when this call bound the ports; the data file and keystore are read only then. */
    static synchronized boolean start(String dataFile) {
        HttpServer http = null, https = null;
        try {
            InetAddress lo = InetAddress.getLoopbackAddress();
            http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            File f = new File(dataFile).getAbsoluteFile();
            home = f.getParentFile();
            reset(f);
            ((HttpsServer) https).setHttpsConfigurator(new HttpsConfigurator(tls()));
            var pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "club-server"); t.setDaemon(true); return t; });
            for (HttpServer s : List.of(http, https)) {
                s.createContext("/", ClubServer::handle);
                s.setExecutor(pool);
                s.start();
            }
            System.out.println("[club] serving http://localhost:80 and https://localhost:443 from " + f);
            return started = true;
        } catch (Exception e) {
            for (HttpServer s : new HttpServer[] {http, https}) if (s != null) s.stop(0);
            if (!(e instanceof BindException)) throw new IllegalStateException("ClubServer could not start", e);
            System.out.println("[club] ports 80/443 already taken: using the server already running");
            started = true;
            return false;
        }
    }

    /** Resets the running server's whole state from a data file. */
    public static void load(String dataFile) {
        call("/stub/load?file=" + enc(new File(dataFile).getAbsolutePath()));
    }

    /** The bank's notification that the card payment of this reservation went through; true if it was pending. */
    public static boolean payByCard(String idReservation) {
        return call("/tpv/notify?Ds_Order=" + enc(idReservation) + "&Ds_Response=0000").contains("\"OK\"");
    }

    /** The PIN of the newest mail in the mailbox to this address, or null. */
    public static String lastPin(String email) {
        Matcher m = Pattern.compile("PIN[^0-9<]*(\\d{6})").matcher(call("/mailbox?to=" + enc(email)));
        return m.find() ? m.group(1) : null;
    }

    public static void main(String[] args) throws Exception {
        if (start(args.length > 0 ? args[0] : System.getProperty("club.data", DEFAULT_DATA))) Thread.currentThread().join();
    }

    /** The static API talks to whichever server holds the ports (this class, another classloader's, another JVM). */
    static String call(String pathAndQuery) {
        start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost" + pathAndQuery).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().close();
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static SSLContext tls() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(home, "localhost.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- seed data

    static synchronized void reset(File f) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(f.toPath()), UTF_8));
        today = LocalDate.now();
        seq = 10000;
        customers.clear(); sessions.clear(); courts.clear(); resvs.clear(); mails.clear();
        for (JSONObject o : list(data.getJSONArray("customers"))) {
            Cust c = new Cust();
            c.id = o.getString("id"); c.first = o.getString("name"); c.last = o.getString("lastname");
            c.email = o.getString("email").toLowerCase(); c.phone = o.getString("phone"); c.pass = o.getString("password");
            c.wallet = o.getDouble("wallet"); c.photo = o.optString("photo", ""); c.confirmed = true;
            if (o.has("levels")) c.levels = o.getJSONObject("levels");
            customers.put(c.id, c);
        }
        for (JSONObject s : list(data.getJSONArray("sports")))
            for (JSONObject ct : list(s.getJSONArray("courts"))) courts.put(ct.getString("id"), ct.put("sport", s.getString("id")));
        for (JSONObject o : list(data.getJSONArray("bookings"))) {
            Resv r = add(new Resv(), o.getString("court"), seedTime(o), o.getInt("minutes"), o.getString("status"), o.getString("customer"));
            r.id = o.getString("id");
        }
        for (JSONObject o : list(data.getJSONArray("matches"))) {
            Match m = new Match();
            m.idMatch = o.getString("id"); m.sex = o.getString("sex"); m.type = o.getString("joinMeType");
            m.teacher = o.getString("teacherName"); m.desc = o.getString("description");
            m.levelMin = o.getString("levelMin"); m.levelMax = o.getString("levelMax");
            m.need = o.getInt("playersNeeded"); m.max = o.getInt("maxPlayers");
            add(m, o.getString("court"), seedTime(o), o.getInt("minutes"), BOOKED, null);
            m.timeout = m.start.minusHours(3);
            JSONArray ps = o.getJSONArray("players");
            for (int i = 0; i < ps.length(); i++) m.players.add(new String[] {next(), ps.getString(i)});
            m.cust = ps.length() > 0 ? ps.getString(0) : "0";
        }
    }

    static LocalDateTime seedTime(JSONObject o) throws Exception {
        return today.plusDays(o.getInt("day")).atTime(LocalTime.parse(o.getString("time"), HM));
    }

    /** Files a reservation of a court; a customer's own booking lists them as its one player. */
    static <T extends Resv> T add(T r, String court, LocalDateTime start, int minutes, String status, String cust) throws Exception {
        JSONObject sport = sport(courts.get(court).getString("sport"));
        r.id = next(); r.court = court; r.start = start; r.minutes = minutes; r.status = status; r.cust = cust;
        r.price = sport.getDouble("pricePerHour") * minutes / 60;
        LocalDateTime now = LocalDateTime.now();
        r.created = start.isBefore(now) ? start.minusDays(2) : now;
        r.timeout = r.created.plusMinutes(data.getInt("holdMinutes"));
        if (cust != null) r.players.add(new String[] {next(), cust});
        resvs.add(r);
        return r;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static void handle(HttpExchange ex) throws IOException {
        URI u = ex.getRequestURI();
        // "//api/x" reaches us as authority "api" and path "/x"
        String path = ((u.getRawAuthority() == null ? "" : "/" + u.getRawAuthority()) + u.getRawPath()).replaceAll("/+", "/");
        Map<String, String> p = new HashMap<>();
        form(u.getRawQuery(), p);
        form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
        Reply r;
        synchronized (ClubServer.class) {
            try {
                r = route(path, p);
            } catch (Exception e) {
                r = new Reply(500, "application/json; charset=utf-8", err("Error del servidor: " + e).toString().getBytes(UTF_8), null);
            }
        }
        System.out.println("[club] " + (ex instanceof HttpsExchange ? "https " : "http ") + ex.getRequestMethod() + " " + u + " -> " + r.code());
        if (r.location() != null) ex.getResponseHeaders().set("Location", r.location());
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        ex.getResponseBody().write(r.body());
        ex.close();
    }

    /** Query and form fields, names lower-cased (the app spells apiKey/apikey, idCustomer/idcustomer, startDate/startdate). */
    static void form(String s, Map<String, String> p) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) p.put(dec(i < 0 ? kv : kv.substring(0, i)).toLowerCase(), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static String enc(String s) { return URLEncoder.encode(s, UTF_8); }

    static Reply json(Object o) { return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8), null); }

    static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(UTF_8), null);
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject err(String msg) {
        try { return obj("error", msg); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static String next() { return String.valueOf(++seq); }

    static String money(double v) { return String.format(Locale.US, "%.2f", v); }

    static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    /** "dd/MM/yyyy", "d-M-yyyy", either with " HH:mm"; a bare day ends at its last minute when end is true. */
    static LocalDateTime when(String s, boolean end) {
        String[] parts = s.trim().replace('-', '/').split("\\s+");
        LocalDate d = LocalDate.parse(parts[0], DAY);
        return parts.length > 1 ? d.atTime(LocalTime.parse(parts[1], HM)) : end ? d.atTime(23, 59, 59) : d.atStartOfDay();
    }

    static LocalDateTime dayAt(LocalDate d, String hhmm) {
        String[] t = hhmm.split(":");
        return d.atStartOfDay().plusMinutes(Integer.parseInt(t[0]) * 60L + Integer.parseInt(t[1]));
    }

    static JSONObject sport(String id) throws Exception {
        for (JSONObject s : list(data.getJSONArray("sports"))) if (s.getString("id").equals(id)) return s;
        return null;
    }

    static JSONObject sportOf(Resv r) throws Exception { return sport(courts.get(r.court).getString("sport")); }

    static Resv find(String id) {
        for (Resv r : resvs) if (r.id.equals(id)) return r;
        return null;
    }

    static Match match(String idMatch) {
        for (Resv r : resvs) if (r instanceof Match m && m.idMatch.equals(idMatch)) return m;
        return null;
    }

    // ---------------------------------------------------------------- routes

    static Reply route(String path, Map<String, String> p) throws Exception {
        boolean keyOk = data.getString("apiKey").equals(p.get("apikey"));
        Cust c = customers.get(p.getOrDefault("idcustomer", ""));
        if (path.matches("(/admin)?/images/[\\w.-]+")) {
            File img = new File(home, "images/" + path.substring(path.lastIndexOf('/') + 1));
            if (img.isFile()) return new Reply(200, "image/png", Files.readAllBytes(img.toPath()), null);
        }
        if (path.matches("/tpv/[^/]+/(ok|ko)")) {
            boolean ok = path.endsWith("ok");
            return html(ok ? "Pago en curso" : "Pago cancelado", ok ? "<p>Vuelva a la aplicación para continuar.</p>" : "<p>La operación no se ha realizado.</p>");
        }
        switch (path.toLowerCase()) {
            case "/api/newsession": return json(session(p, keyOk));
            case "/api/config": {
                // a club without the setting has an empty config
                JSONArray a = new JSONArray();
                if (data.has("allowRegistration")) a.put(obj("Key", "AllowRegistration", "Value", String.valueOf(data.getBoolean("allowRegistration"))));
                return json(keyOk ? a : err("API key no válida"));
            }
            case "/json.php": return json(site(p.getOrDefault("action", "")));
            case "/api/resourcestypes": {
                JSONArray a = new JSONArray();
                for (JSONObject s : list(data.getJSONArray("sports"))) a.put(obj("id", s.getString("id"), "name", s.getString("name")));
                return json(a);
            }
            case "/api/news": return json(news(p));
            case "/api/registercustomer": return json(register(p, keyOk));
            case "/api/confirmcustomer":
                if (!keyOk || c == null) return json(err(keyOk ? "Cliente no encontrado" : "API key no válida"));
                if (!p.getOrDefault("pin", "").equals(c.pin)) return json(err("El PIN no es correcto"));
                c.confirmed = true;
                return json(obj("result", "OK"));
            case "/api/setcustomerpassword": return json(setPassword(p, keyOk, c));
            case "/api/customervouchers":
                return json(c == null ? err("Cliente no encontrado") : new JSONArray().put(obj("id", c.id, "balance", c.wallet == 0 ? "0" : money(c.wallet),
                        "idPaymentMethod", WALLET, "paymentMethod", "Monedero", "type", "2")));
            case "/api/levels": return json(c == null ? err("Cliente no encontrado") : levels(c));
            case "/api/customerinfo": {
                if (c == null) return json(err("Cliente no encontrado"));
                JSONArray a = new JSONArray().put(obj("Key", "name", "Value", c.name())).put(obj("Key", "email", "Value", c.email));
                return json(c.photo.isEmpty() ? a : a.put(obj("Key", "image", "Value", c.photo)));
            }
            case "/api/joinmematches": return json(matches(p, c));
            case "/api/addtojoinme": case "/api/removefromjoinme": return json(joinOrLeave(path.toLowerCase().contains("add"), p, c));
            case "/api/reservations": return json(reservations(p, c));
            case "/api/prereservation": return json(prereserve(p, c));
            case "/api/confirmreservation": case "/api/payandconfirmreservation": return json(confirm(path.toLowerCase().contains("pay"), p));
            case "/api/reservationinfo": {
                Resv r = find(p.getOrDefault("idreservation", ""));
                return json(r == null ? err("Reserva no encontrada") : obj("idReservation", r.id, "status", r.status(),
                        "resourceName", courts.get(r.court).getString("name"), "startDate", r.start.format(DT), "total", money(r.price)));
            }
            case "/tpv/pay": {
                Resv r = find(p.getOrDefault("ds_order", ""));
                // No card page is shown: a pending order whose Ds_Amount matches the price in
                // cents goes straight to the ok page, whereas a real card gateway collects the
                // card first. The reservation stays pending either way.
                boolean ok = r != null && r.status().equals(PENDING) && !p.containsKey("cancel")
                        && String.valueOf(Math.round(r.price * 100)).equals(p.get("ds_amount"));
                return new Reply(303, "text/plain", new byte[0], "/tpv/" + enc(p.getOrDefault("ds_order", "0")) + (ok ? "/ok" : "/ko"));
            }
            case "/tpv/notify": {
                Resv r = find(p.getOrDefault("ds_order", ""));
                if (r == null || !r.status.equals(PENDING) || !"0000".equals(p.get("ds_response"))) return json(err("Pago no aplicable"));
                r.status = BOOKED;
                return json(obj("result", "OK"));
            }
            case "/mailbox": return mailbox(p.get("to"));
            case "/stub/load":
                reset(new File(p.get("file")));
                return json(obj("result", "OK"));
            case "/": return html(data.getJSONObject("club").getString("clubName"), "<p>Bienvenido a la web del club.</p>");
            case "/twitter": return html("Twitter", "<p>Perfil del club en Twitter.</p>");
            case "/facebook": return html("Facebook", "<p>Página del club en Facebook.</p>");
            case "/customer/legal": return html("Condiciones legales", "<p>Sus datos se usan solo para gestionar sus reservas en el club.</p>");
            case "/customer/resetpasswordrequest": return html("Recuperar contraseña", "<p>Escriba a recepción para recuperar su contraseña.</p>");
            default: return new Reply(404, "application/json; charset=utf-8", err("No encontrado: " + path).toString().getBytes(UTF_8), null);
        }
    }

    /** POST with credentials logs a member in; GET with only the API key opens an anonymous session. */
    static JSONObject session(Map<String, String> p, boolean keyOk) throws Exception {
        if (!keyOk) return err("API key no válida");
        String sid = UUID.randomUUID().toString();
        if (!p.containsKey("plaintextpassword")) {
            sessions.put(sid, "");
            return obj("sessionId", sid);
        }
        String email = p.getOrDefault("email", "").trim().toLowerCase(), phone = digits(p.get("phone"));
        for (Cust c : customers.values()) {
            boolean who = email.isEmpty() ? !phone.isEmpty() && digits(c.phone).equals(phone) : c.email.equals(email);
            if (who && c.confirmed && c.pass != null && c.pass.equals(p.get("plaintextpassword"))) {
                sessions.put(sid, c.id);
                // name and surname two spaces apart: the profile splits the name on "  " before " "
                return obj("id", c.id, "name", c.first + "  " + c.last, "sessionId", sid, "phone", c.phone, "email", c.email);
            }
        }
        return err("Usuario o contraseña incorrectos");
    }

    static Object site(String action) throws Exception {
        switch (action.toLowerCase()) {
            case "getclubdetails": return data.has("club") ? new JSONArray().put(data.getJSONObject("club")) : new JSONArray();
            case "getadverts": return data.getJSONArray("adverts");
            case "logdata": return obj("result", "OK");
            default: return err("Acción desconocida");
        }
    }

    static Object news(Map<String, String> p) throws Exception {
        LocalDate from = when(p.get("start"), false).toLocalDate(), to = when(p.get("end"), true).toLocalDate();
        JSONArray a = new JSONArray();
        for (JSONObject n : list(data.getJSONArray("news"))) {
            LocalDate d = today.plusDays(n.getInt("day"));
            if (!d.isBefore(from) && !d.isAfter(to))
                a.put(obj("id", n.getString("id"), "title", n.getString("title"), "date", d.atStartOfDay().format(DT), "body", n.getString("body"),
                        "order", String.valueOf(a.length() + 1), "image", n.getString("image")));
        }
        return a;
    }

    static JSONObject register(Map<String, String> p, boolean keyOk) throws Exception {
        if (!keyOk) return err("API key no válida");
        if (!data.getBoolean("allowRegistration")) return err("El registro no está disponible");
        String email = p.getOrDefault("email", "").trim().toLowerCase(), phone = p.getOrDefault("phone", "").trim();
        if (p.getOrDefault("name", "").isBlank() || p.getOrDefault("lastname", "").isBlank() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || digits(phone).length() < 9)
            return err("Datos de registro no válidos");
        for (Cust o : customers.values()) {
            if (o.email.equals(email)) return err("El email ya está registrado");
            if (digits(o.phone).equals(digits(phone))) return err("El móvil ya está registrado");
        }
        Cust c = new Cust();
        c.id = next(); c.first = p.get("name").trim(); c.last = p.get("lastname").trim(); c.email = email; c.phone = phone;
        c.pin = String.format("%06d", random.nextInt(1000000));
        customers.put(c.id, c);
        String body = "Hola " + c.first + ",\nsu PIN de confirmación es: " + c.pin + "\nEscríbalo en la aplicación para completar su registro.";
        mails.add(new String[] {LocalDateTime.now().format(DT), email, "Confirme su registro", body});
        System.out.println("[club] MAIL to " + email + ": PIN " + c.pin);
        return obj("id", c.id);
    }

    /** Two forms: POST with the API key after the PIN check, GET with the member's own session from the profile. */
    static JSONObject setPassword(Map<String, String> p, boolean keyOk, Cust c) throws Exception {
        if (c == null) return err("Cliente no encontrado");
        if (p.containsKey("apikey") ? !keyOk : !c.id.equals(sessions.get(p.get("idsession")))) return err(p.containsKey("apikey") ? "API key no válida" : "La sesion no es valida");
        if (!c.confirmed) return err("Confirme primero el PIN que le hemos enviado");
        String pw = p.getOrDefault("plaintextpassword", "");
        if (pw.length() < 6) return err("La contraseña debe tener al menos seis caracteres");
        c.pass = pw;
        return obj("result", "OK");
    }

    static JSONArray levels(Cust c) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject s : list(data.getJSONArray("sports"))) {
            String id = s.getString("id");
            int rank = 1;
            for (Cust o : customers.values()) if (o.levels.optDouble(id, 0) > c.levels.optDouble(id, 0)) rank++;
            a.put(obj("IdResourceType", id, "ResourceTypeName", s.getString("name"), "Level", c.levels.optString(id, "0"), "Ranking", String.valueOf(rank)));
        }
        return a;
    }

    static JSONArray players(Resv r, double each) throws Exception {
        JSONArray a = new JSONArray();
        for (String[] pl : r.players)
            a.put(obj("idPlayer", pl[0], "idCustomer", pl[1], "name", customers.get(pl[1]).name(), "image", "", "total", money(each), "alert", "0"));
        return a;
    }

    /** Always an array (the Me Apunto screen retries forever on anything else). */
    static JSONArray matches(Map<String, String> p, Cust c) throws Exception {
        JSONArray a = new JSONArray();
        LocalDateTime from;
        try { from = when(p.get("date"), false); } catch (Exception e) { return a; }
        String type = p.getOrDefault("idresourcetype", "");
        for (Resv r : sorted()) {
            if (!(r instanceof Match m) || r.start.isBefore(from)) continue;
            JSONObject sport = sportOf(m);
            if (!type.isEmpty() && !type.equals(sport.getString("id"))) continue;
            a.put(obj("idMatch", m.idMatch, "start", m.start.format(DT), "end", m.end().format(DT), "timeout", m.timeout.format(DT),
                    "levelMin", m.levelMin, "levelMax", m.levelMax, "playersNeeded", String.valueOf(m.need), "maxPlayers", String.valueOf(m.max),
                    "sex", m.sex, "tags", "", "joinMeType", m.type, "idJoinMeType", "1", "teacherName", m.teacher, "description", m.desc,
                    "isPlayer", String.valueOf(c != null && m.has(c.id)), "resourcename", courts.get(m.court).getString("name"),
                    "idResourceType", sport.getString("id"), "resourceType", sport.getString("name"), "players", players(m, m.price / m.max)));
        }
        return a;
    }

    static List<Resv> sorted() {
        List<Resv> l = new ArrayList<>(resvs);
        l.sort(Comparator.comparing((Resv r) -> r.start));
        return l;
    }

    static JSONObject joinOrLeave(boolean join, Map<String, String> p, Cust c) throws Exception {
        Match m = match(p.getOrDefault("idmatch", ""));
        if (m == null || c == null) return err("Partido o cliente no encontrado");
        if (join) {
            if (m.has(c.id)) return err("Ya estás apuntado a este partido");
            if (m.players.size() >= m.max) return err("El partido está completo");
            m.players.add(new String[] {next(), c.id});
        } else if (!m.players.removeIf(pl -> pl[1].equals(c.id))) {
            return err("No estás apuntado a este partido");
        }
        return obj("result", "OK");
    }

    /** The member's bookings and matches starting within [startdate, enddate]; pending pre-reservations are left out. */
    static Object reservations(Map<String, String> p, Cust c) throws Exception {
        if (c == null) return err("Cliente no encontrado");
        LocalDateTime from = when(p.get("startdate"), false), to = when(p.get("enddate"), true), now = LocalDateTime.now();
        JSONArray a = new JSONArray();
        for (Resv r : sorted()) {
            if (!r.has(c.id) || r.start.isBefore(from) || r.start.isAfter(to)) continue;
            Match m = r instanceof Match x ? x : null;
            a.put(obj("idReservation", r.id, "startDate", r.start.format(DT), "endDate", r.end().format(DT), "timeOut", r.timeout.format(DT),
                    "idResource", r.court, "resourceDescription", courts.get(r.court).getString("name"),
                    "anulable", String.valueOf(r.status().equals(BOOKED) && r.start.isAfter(now)), "name", m != null ? "Me Apunto" : "Reserva",
                    "price", money(r.price), "status", r.status(), "parententityname", m != null ? "JoinMeMatches" : "Reservations",
                    "idparententity", m != null ? m.idMatch : "0", "unixTime", String.valueOf(r.start.atZone(ZoneId.systemDefault()).toEpochSecond()),
                    "idCreateUser", r.cust, "createDate", r.created.format(DT), "players", players(r, r.price / (m != null ? m.max : 1))));
        }
        return a;
    }

    /** The first court of the sport free from start for minutes within opening hours, or null. */
    static JSONObject free(JSONObject sport, LocalDateTime start, int minutes) throws Exception {
        LocalDateTime end = start.plusMinutes(minutes);
        LocalDate d = start.toLocalDate();
        if (start.isBefore(dayAt(d, data.getString("open"))) || end.isAfter(dayAt(d, data.getString("close")))) return null;
        next:
        for (JSONObject ct : list(sport.getJSONArray("courts"))) {
            for (Resv r : resvs)
                if (r.court.equals(ct.getString("id")) && r.holds() && r.start.isBefore(end) && start.isBefore(r.end())) continue next;
            return ct;
        }
        return null;
    }

    /** The search: a pending reservation holding a free court, else that day's free slots, else an error. */
    static Object prereserve(Map<String, String> p, Cust c) throws Exception {
        JSONObject sport = sport(p.getOrDefault("idresourcetype", ""));
        if (c == null || sport == null) return err("Cliente o deporte no válido");
        LocalDateTime start, now = LocalDateTime.now();
        int minutes;
        try {
            start = when(p.get("start"), false);
            minutes = Integer.parseInt(p.get("minutes"));
        } catch (Exception e) {
            return err("Fecha, hora o duración no válidas");
        }
        if (minutes <= 0) return err("Fecha, hora o duración no válidas");
        if (start.isBefore(now)) return err("La hora elegida ya ha pasado");
        JSONObject court = free(sport, start, minutes);
        if (court != null) {
            Resv r = add(new Resv(), court.getString("id"), start, minutes, PENDING, c.id);
            JSONArray tpv = new JSONArray().put(obj("name", "Ds_Order", "value", r.id)).put(obj("name", "Ds_Amount", "value", String.valueOf(Math.round(r.price * 100))));
            JSONArray methods = new JSONArray().put(obj("id", "1", "name", "Pago en club", "type", "1"))
                    .put(obj("id", WALLET, "name", "Monedero", "type", "2"))
                    .put(obj("id", "20", "name", "Tarjeta", "type", "20", "tpvUrl", "https://localhost/tpv/pay", "tpvParams", tpv));
            return obj("idReservation", r.id, "idResource", r.court, "resourceName", court.getString("name"), "timeout", r.timeout.format(DT),
                    "total", money(r.price), "allowPaymentPending", "true", "paymentMethods", methods);
        }
        JSONArray alt = new JSONArray();
        LocalDate d = start.toLocalDate();
        for (LocalDateTime t = dayAt(d, data.getString("open")); t.toLocalDate().equals(d); t = t.plusMinutes(30)) {
            JSONObject ct = t.isAfter(now) ? free(sport, t, minutes) : null;
            if (ct != null)
                alt.put(obj("result", "alternative", "date", t.format(DT), "endDate", t.plusMinutes(minutes).format(DT), "resource", ct.getString("name"),
                        "resourceSubtype", "null", "idResourceType", sport.getString("id"), "idresourceSubtype", "0"));
        }
        return alt.length() > 0 ? alt : err("No quedan pistas libres ese día");
    }

    /** Pay at the club (confirm) or from the wallet (pay and confirm) a pending reservation. */
    static JSONObject confirm(boolean wallet, Map<String, String> p) throws Exception {
        Resv r = find(p.getOrDefault("idreservation", ""));
        if (r == null) return err("Reserva no encontrada");
        if (r.status().equals(EXPIRED)) return err("La reserva ha caducado");
        if (!r.status().equals(PENDING)) return err("La reserva ya está confirmada");
        if (wallet) {
            Cust c = customers.get(r.cust);
            if (!WALLET.equals(p.get("idpaymentmethod"))) return err("Método de pago no válido");
            if (c.wallet + 1e-9 < r.price) return err("Saldo insuficiente en el monedero");
            c.wallet -= r.price;
        }
        r.status = BOOKED;
        return obj("result", "OK");
    }

    static Reply mailbox(String to) {
        StringBuilder sb = new StringBuilder();
        for (int i = mails.size() - 1; i >= 0; i--) {
            String[] m = mails.get(i);
            if (to == null || m[1].equalsIgnoreCase(to.trim()))
                sb.append("<div><p>").append(m[0]).append(" &mdash; para ").append(esc(m[1])).append(": <b>").append(esc(m[2]))
                        .append("</b></p><pre>").append(esc(m[3])).append("</pre></div>");
        }
        return html("Buzón", sb.length() == 0 ? "<p>No hay correos.</p>" : sb.toString());
    }
}
