// Stand-in for the app's own backend server (the real one can't be had): a small HTTP server that
// answers every endpoint of the app's Retrofit interfaces (network.ApiClient) from the JSON data
// files in stubs/backend-data and keeps what signed-in users add or remove, in memory. Images the
// data names ("img/<name>.png") are drawn on request: one solid shape on a plain background.
// JDK only, so it also runs straight from its source:
//   java stubs/com/talsano/backend/BackendServer.java [port] [data dir]
package com.talsano.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class BackendServer {
    /** Default data directory, relative to the project's root. */
    public static final String DATA_DIR = "stubs/backend-data";

    private final Path dataDir;
    private HttpServer server;
    private List<Object> themes, icons, widgets, wallpapers, places;
    private Map<String, Object> adConfig;
    /** Signed-in users by firebaseId: their library items ("type/id/extra"). */
    private final Map<String, Set<String>> users = new ConcurrentHashMap<>();
    /** Theme ids each requester (firebaseId, else duid) has blocked. */
    private final Map<String, Set<String>> blocked = new ConcurrentHashMap<>();

    public BackendServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public BackendServer() {
        this(Paths.get(System.getProperty("backend.data", DATA_DIR)));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = args.length > 1 ? new BackendServer(Paths.get(args[1])) : new BackendServer();
        backend.start(port);
        System.out.println("Backend stand-in at " + backend.baseUrl() + " (data " + backend.dataDir.toAbsolutePath() + ")");
    }

    /** Loads the data files and listens on the loopback interface; port 0 picks a free port. */
    public synchronized BackendServer start(int port) throws IOException {
        themes = list(read("themes.json"));
        icons = list(read("icons.json"));
        widgets = list(read("widgets.json"));
        wallpapers = list(read("wallpapers.json"));
        places = list(read("places.json"));
        adConfig = map(read("adconfig.json"));
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL to give the app's client (system property backend.url). */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
    }

    private Object read(String name) throws IOException {
        return new JsonReader(new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8)).value();
    }

    // ---------------------------------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------------------------------

    /** A refusal: HTTP status and errorCode alike. */
    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("img/")) {
                need(ex, "GET");
                send(ex, 200, "image/png", image(path.substring(4), q));
                return;
            }
            Object data;
            switch (path) {
                case "theme/list": need(ex, "GET"); data = themeList(ex, q); break;
                case "theme/block": need(ex, "POST"); data = blockTheme(ex, q); break;
                case "icon/list": need(ex, "GET"); data = page(icons, q, null); break;
                case "widget/list": need(ex, "GET"); data = widgetList(q); break;
                case "widget/weather": need(ex, "GET"); data = weather(q); break;
                case "ad/config": need(ex, "GET"); data = adConfig; break;
                case "user/login": need(ex, "POST"); data = login(ex); break;
                case "user/delete": need(ex, "POST"); data = deleteUser(ex); break;
                case "user/item/add": need(ex, "POST"); data = addItem(ex, q); break;
                case "user/item/delete": need(ex, "POST"); data = deleteItem(ex, q); break;
                case "user/items": need(ex, "GET"); data = userItems(ex, q); break;
                default: throw new Refused(404, "no such endpoint: /" + path);
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("errorCode", 0);
            body.put("data", absolute(data, base(ex)));
            send(ex, 200, "application/json; charset=utf-8", JsonWriter.write(body).getBytes(StandardCharsets.UTF_8));
        } catch (Refused r) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("errorCode", r.code);
            body.put("message", r.getMessage());
            body.put("data", null);
            send(ex, r.code, "application/json; charset=utf-8", JsonWriter.write(body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void need(HttpExchange ex, String method) {
        if (!method.equals(ex.getRequestMethod())) throw new Refused(405, method + " only");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.putIfAbsent(k, v);
        }
        return q;
    }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
        return "http://" + host + "/";
    }

    /** The signed-in user's firebaseId header; refused when there is none. */
    private static String user(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("firebaseId");
        if (id == null || id.isEmpty()) throw new Refused(401, "not signed in: no firebaseId header");
        return id;
    }

    // ---------------------------------------------------------------------------------------------
    // Catalogue
    // ---------------------------------------------------------------------------------------------

    /** One page of [items] (page from 1, size 1..100) as {"list": [...]}, plus [extra] fields. */
    private static Map<String, Object> page(List<Object> items, Map<String, String> q, Map<String, Object> extra) {
        int page = number(q, "page", 1, Integer.MAX_VALUE);
        int size = number(q, "size", 1, 100);
        long from = (long) (page - 1) * size;
        List<Object> slice = from >= items.size() ? new ArrayList<>()
                : new ArrayList<>(items.subList((int) from, (int) Math.min(items.size(), from + size)));
        Map<String, Object> out = new LinkedHashMap<>();
        if (extra != null) out.putAll(extra);
        out.put("list", slice);
        return out;
    }

    private static int number(Map<String, String> q, String name, int min, int max) {
        String v = q.get(name);
        try {
            int n = Integer.parseInt(v == null ? "" : v.trim());
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException ignored) {
        }
        throw new Refused(400, name + " must be a number from " + min + " to " + max + ", got " + v);
    }

    private Map<String, Object> themeList(HttpExchange ex, Map<String, String> q) {
        String tag = q.get("tag");
        Set<String> hidden = blocked.getOrDefault(requester(ex, q), new HashSet<>());
        List<Object> out = new ArrayList<>();
        for (Object t : themes) {
            Map<String, Object> theme = map(t);
            if (hidden.contains(String.valueOf(theme.get("id")))) continue;
            if (tag == null || tag.isEmpty() || "New".equals(tag) || list(theme.get("tags")).contains(tag)) out.add(theme);
        }
        return page(out, q, null);
    }

    private String requester(HttpExchange ex, Map<String, String> q) {
        String id = ex.getRequestHeaders().getFirst("firebaseId");
        if (id != null && !id.isEmpty()) return "user:" + id;
        String duid = q.get("duid");
        return duid == null || duid.isEmpty() ? "anonymous" : "device:" + duid;
    }

    private Object blockTheme(HttpExchange ex, Map<String, String> q) {
        String id = q.get("themeId");
        if (find(themes, id) == null) throw new Refused(404, "no theme " + id);
        blocked.computeIfAbsent(requester(ex, q), k -> ConcurrentHashMap.newKeySet()).add(id);
        return null;
    }

    private Map<String, Object> widgetList(Map<String, String> q) {
        String category = q.get("category");
        List<Object> out = new ArrayList<>();
        for (Object w : widgets) {
            if (category == null || category.isBlank() || category.equals(map(w).get("category"))) out.add(w);
        }
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("categories", category);
        return page(out, q, extra);
    }

    private static Map<String, Object> find(List<Object> items, String id) {
        if (id == null) return null;
        for (Object o : items) {
            if (id.equals(String.valueOf(map(o).get("id")))) return map(o);
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Users and their libraries
    // ---------------------------------------------------------------------------------------------

    private Object login(HttpExchange ex) {
        String id = user(ex);
        boolean created = users.putIfAbsent(id, ConcurrentHashMap.newKeySet()) == null;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uid", id);
        out.put("created", created);
        return out;
    }

    private Object deleteUser(HttpExchange ex) {
        String id = user(ex);
        if (users.remove(id) == null) throw new Refused(404, "no user " + id);
        blocked.remove("user:" + id);
        return null;
    }

    private List<Object> catalogue(String type) {
        if ("wallpaper".equals(type)) return wallpapers;
        if ("widget".equals(type)) return widgets;
        throw new Refused(400, "type must be wallpaper or widget, got " + type);
    }

    /** An item of the type's catalogue; a theme set as wallpaper is a wallpaper too, in the Wallpaper shape. */
    private Map<String, Object> findItem(String type, String id) {
        Map<String, Object> found = find(catalogue(type), id);
        if (found != null || !"wallpaper".equals(type)) return found;
        Map<String, Object> theme = find(themes, id);
        if (theme == null) return null;
        Map<String, Object> wallpaper = new LinkedHashMap<>();
        wallpaper.put("id", theme.get("id"));
        wallpaper.put("name", theme.get("name"));
        wallpaper.put("vip", theme.get("vip"));
        wallpaper.put("preview", first(theme.get("preview")));
        wallpaper.put("wallpaperUrl", first(theme.get("wallpaper")));
        wallpaper.put("videoUrl", first(theme.get("videoUrl")));
        return wallpaper;
    }

    private static Object first(Object list) {
        return list instanceof List<?> l && !l.isEmpty() ? l.get(0) : null;
    }

    private String item(Map<String, String> q) {
        String type = q.get("type"), id = q.get("id"), extra = q.getOrDefault("extra", "");
        if (findItem(type, id) == null) throw new Refused(404, "no " + type + " " + id);
        if ("widget".equals(type) && !Arrays.asList("0", "1", "2").contains(extra)) {
            throw new Refused(400, "a widget's extra is its size: 0, 1 or 2, got " + extra);
        }
        return type + "/" + id + "/" + extra;
    }

    private Object addItem(HttpExchange ex, Map<String, String> q) {
        String id = user(ex);
        String item = item(q);
        users.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(item);
        return null;
    }

    private Object deleteItem(HttpExchange ex, Map<String, String> q) {
        String id = user(ex);
        String item = item(q);
        Set<String> library = users.get(id);
        if (library == null || !library.remove(item)) throw new Refused(404, "not in the library: " + item);
        return null;
    }

    /** The user's items of a type (and size, when given), less the comma list of ids. */
    private Object userItems(HttpExchange ex, Map<String, String> q) {
        String id = user(ex);
        String type = q.get("type"), extra = q.get("extra");
        catalogue(type); // refuses a type other than wallpaper or widget
        Set<String> except = new HashSet<>(Arrays.asList(q.getOrDefault("ids", "").split(",")));
        Set<String> seen = new LinkedHashSet<>();
        List<Object> out = new ArrayList<>();
        for (String item : users.getOrDefault(id, new HashSet<>())) {
            String[] parts = item.split("/", 3);
            if (!parts[0].equals(type) || extra != null && !extra.equals(parts[2])) continue;
            if (except.contains(parts[1]) || !seen.add(parts[1])) continue;
            Map<String, Object> found = findItem(type, parts[1]);
            if (found != null) out.add(found);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if ("widget".equals(type)) result.put("categories", null);
        result.put("list", out);
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Weather: worked out from the coordinates, the date and the nearest known place
    // ---------------------------------------------------------------------------------------------

    private static final int[][] DAY_ICONS = {{1, 0}, {2, 0}, {3, 0}, {4, 0}, {6, 0}, {7, 0}, {12, 1}, {18, 1}, {22, 2}};
    private static final String[] PHRASES = {"Sunny", "Mostly sunny", "Partly sunny", "Intermittent clouds",
            "Mostly cloudy", "Cloudy", "Showers", "Rain", "Snow"};

    private Object weather(Map<String, String> q) {
        double lat = coordinate(q, "lat", 90), lon = coordinate(q, "lon", 180);
        Map<String, Object> place = nearest(lat, lon);
        double offset = place != null ? num(place.get("offset")) : Math.round(lon / 15.0);
        String unit = place != null && "US".equals(place.get("country")) ? "F" : "C";
        String key = String.format("%.1f_%.1f", lat, lon);
        long now = System.currentTimeMillis() / 1000;
        LocalDate today = LocalDate.now(ZoneOffset.ofTotalSeconds((int) (offset * 3600)));
        // Mean temperature: warm near the equator, a season that peaks in July north, January south.
        double season = Math.cos(2 * Math.PI * (today.getDayOfYear() - 196) / 365.0) * (lat >= 0 ? 1 : -1);
        double mean = 27 - 0.4 * Math.abs(lat) + season * Math.min(15, Math.abs(lat) / 3);

        List<Object> days = new ArrayList<>();
        for (int d = 0; d < 5; d++) {
            LocalDate date = today.plusDays(d);
            int seed = Math.abs((key + date).hashCode());
            int kind = pick(seed, mean);
            double dayMean = mean + (seed % 7) - 3;
            Map<String, Object> temperature = new LinkedHashMap<>();
            temperature.put("minimum", degrees(dayMean - 4, unit));
            temperature.put("maximum", degrees(dayMean + 4, unit));
            Map<String, Object> day = new LinkedHashMap<>();
            day.put("day", icon(kind, false));
            day.put("epochDate", date.atStartOfDay(ZoneOffset.ofTotalSeconds((int) (offset * 3600))).toEpochSecond());
            day.put("night", icon(pick(seed / 7, mean), true));
            day.put("temperature", temperature);
            days.add(day);
        }
        List<Object> hours = new ArrayList<>();
        long firstHour = now - now % 3600 + 3600;
        for (int h = 0; h < 12; h++) {
            long at = firstHour + h * 3600L;
            double localHour = ((at / 3600.0 + offset) % 24 + 24) % 24;
            boolean night = localHour < 6 || localHour >= 19;
            int seed = Math.abs((key + (at / 3600 / 6)).hashCode());
            Map<String, Object> icon = icon(pick(seed, mean), night);
            Map<String, Object> hour = new LinkedHashMap<>();
            hour.put("epochDateTime", at);
            hour.put("iconPhrase", icon.get("IconPhrase"));
            hour.put("temperature", degrees(mean - 4 * Math.cos(2 * Math.PI * (localHour - 3) / 24), unit));
            hour.put("weatherIcon", icon.get("WeatherIcon"));
            hours.add(hour);
        }
        String name = place != null ? String.valueOf(place.get("name"))
                : String.format("%.2f°%s %.2f°%s", Math.abs(lat), lat >= 0 ? "N" : "S", Math.abs(lon), lon >= 0 ? "E" : "W");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("locationKey", key);
        params.put("country", place != null ? place.get("country") : null);
        params.put("offset", String.valueOf(offset));
        params.put("countryName", name);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("countryName", name);
        out.put("day", days);
        out.put("hour", hours);
        out.put("lat", q.get("lat"));
        out.put("lon", q.get("lon"));
        out.put("params", params);
        return out;
    }

    private static double coordinate(Map<String, String> q, String name, double limit) {
        try {
            double v = Double.parseDouble(q.getOrDefault(name, "").trim());
            if (Math.abs(v) <= limit) return v;
        } catch (NumberFormatException ignored) {
        }
        throw new Refused(400, name + " must be a number from -" + (int) limit + " to " + (int) limit + ", got " + q.get(name));
    }

    /** The known place within 150 km, if any. */
    private Map<String, Object> nearest(double lat, double lon) {
        Map<String, Object> best = null;
        double bestKm = 150;
        for (Object o : places) {
            Map<String, Object> p = map(o);
            double km = distanceKm(lat, lon, num(p.get("lat")), num(p.get("lon")));
            if (km < bestKm) {
                bestKm = km;
                best = p;
            }
        }
        return best;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Index into DAY_ICONS, from a seed: snow rather than rain below 1 °C, rain rather than snow above. */
    private static int pick(int seed, double mean) {
        int kind = seed % DAY_ICONS.length;
        if (kind == 8 && mean > 1) kind = 7;
        if ((kind == 6 || kind == 7) && mean <= 1) kind = 8;
        return kind;
    }

    private static Map<String, Object> icon(int kind, boolean night) {
        int code = DAY_ICONS[kind][0];
        String phrase = PHRASES[kind];
        if (night && DAY_ICONS[kind][1] == 0) {
            code = kind <= 1 ? 33 : kind <= 3 ? 35 : 38;
            phrase = kind <= 1 ? "Clear" : kind <= 3 ? "Partly cloudy" : "Mostly cloudy";
        }
        Map<String, Object> icon = new LinkedHashMap<>();
        icon.put("IconPhrase", phrase);
        icon.put("WeatherIcon", code);
        return icon;
    }

    private static Map<String, Object> degrees(double celsius, String unit) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("value", Math.round("F".equals(unit) ? celsius * 9 / 5 + 32 : celsius));
        t.put("unit", unit);
        return t;
    }

    // ---------------------------------------------------------------------------------------------
    // Images: img/<name>.png[?w=&h=], one shape in a colour taken from the name
    // ---------------------------------------------------------------------------------------------

    private static byte[] image(String name, Map<String, String> q) throws IOException {
        if (!name.matches("[A-Za-z0-9_.-]+\\.png")) throw new Refused(404, "no image " + name);
        int w = q.containsKey("w") ? number(q, "w", 1, 2048) : 256;
        int h = q.containsKey("h") ? number(q, "h", 1, 2048) : 256;
        int hash = name.hashCode();
        Color shape = Color.getHSBColor((hash & 0xff) / 255f, 0.6f, 0.85f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, w, h);
        g.setColor(shape);
        int s = Math.min(w, h) * 3 / 5, x = (w - s) / 2, y = (h - s) / 2;
        switch (Math.abs(hash >> 8) % 4) {
            case 0: g.fillOval(x, y, s, s); break;
            case 1: g.fillRect(x, y, s, s); break;
            case 2: g.fillPolygon(new Polygon(new int[]{x, x + s / 2, x + s}, new int[]{y + s, y, y + s}, 3)); break;
            default: g.fillPolygon(new Polygon(new int[]{x + s / 2, x + s, x + s / 2, x}, new int[]{y, y + s / 2, y + s, y + s / 2}, 4));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A copy of [value] with each string "img/..." made an absolute URL on this server. */
    private static Object absolute(Object value, String base) {
        if (value instanceof String && ((String) value).startsWith("img/")) return base + value;
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put(String.valueOf(e.getKey()), absolute(e.getValue(), base));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) value) out.add(absolute(o, base));
            return out;
        }
        return value;
    }

    // ---------------------------------------------------------------------------------------------
    // JSON
    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    /** Objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            if (i >= s.length()) throw error("end of input");
            char c = s.charAt(i);
            switch (c) {
                case '{': {
                    i++;
                    Map<String, Object> m = new LinkedHashMap<>();
                    skip();
                    if (s.charAt(i) == '}') { i++; return m; }
                    while (true) {
                        skip();
                        String k = string();
                        skip();
                        expect(':');
                        m.put(k, value());
                        skip();
                        if (s.charAt(i) == ',') { i++; continue; }
                        expect('}');
                        return m;
                    }
                }
                case '[': {
                    i++;
                    List<Object> l = new ArrayList<>();
                    skip();
                    if (s.charAt(i) == ']') { i++; return l; }
                    while (true) {
                        l.add(value());
                        skip();
                        if (s.charAt(i) == ',') { i++; continue; }
                        expect(']');
                        return l;
                    }
                }
                case '"': return string();
                default:
                    if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
                    if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
                    if (s.startsWith("null", i)) { i += 4; return null; }
                    int start = i;
                    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
                    String n = s.substring(start, i);
                    if (n.isEmpty()) throw error("unexpected '" + c + "'");
                    return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw error("expected '" + c + "'");
            i++;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }
    }

    static final class JsonWriter {
        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else {
                b.append(v);
            }
        }
    }
}
