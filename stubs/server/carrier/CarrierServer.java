/*
 * A stand-in for the carrier's HTTP server, for running and testing the app here. It serves the
 * same XML answers the app's parsers read, computed from an in-memory state loaded from a plain
 * text file; register, activate, login, setData and sendErrorLog change that state (never the
 * file). JDK only (com.sun.net.httpserver), one file:
 *
 *   java stubs/server/carrier/CarrierServer.java stubs/server/state.txt [port]
 *
 * binds 127.0.0.1 (default port 8080) and prints the base URL, http://127.0.0.1:PORT/mobile.php/data/
 * Tests use it in-process: new CarrierServer(text), start(0), sms(), errors(), balance(), stop().
 *
 * Requests: the command is whatever follows the last "/data/" of the path (or the first path part
 * ending in "data", or the whole path), split on "/" with empty parts kept, each part URL-decoded.
 * Every answer is one line, <?xml version="1.0" encoding="utf-8"?><results>...</results>, as
 * text/xml UTF-8; a token-taking command with a token that is not the number's current one gets
 * <results><data>no token</data></results>; an unknown command gets HTTP 404.
 *
 * State file: one record per line, fields separated by spaces, "#" starts a comment (anywhere in a
 * line). Sizes are MB (1 GB = 1024 MB), prices and balances whole tugriks. Days are counted from
 * today so the file never goes stale: AGO is days ago (0 today, 1 yesterday), OFFSET is days from
 * today (-3 three days ago, 14 in two weeks). A subscriber's line comes before that number's
 * other records.
 *
 *   version    VERSION REQUIRED(true|false)                  getAppVersionAndroid
 *   rate       TUGRIK_PER_MB                                 price of open (non-package) usage
 *   package    ID ON_CODE TYPE(main|night|social|gg) SIZE_MB|unlimited PRICE DAYS DAY_MB NIGHT_MB NAME...
 *   subscriber MSISDN PASSWORD EMAIL PREPAID|POSTPAID BALANCE ACTIVATED(yes|no) DATA_TYPE(package|unlimit|open) LIMIT_MB
 *   usage      MSISDN AGO MB [MB ...]                        MB used AGO days ago, then AGO+1, ...
 *   category   MSISDN AGO UP_BYTES DOWN_BYTES CATEGORY...    per-category usage (facebook, Email, ...)
 *   bonus      MSISDN REMAIN_MB END_OFFSET DAY_MB NIGHT_MB   bonus balance and its day/night parts
 *   bonusitem  MSISDN TYPE(day|night|facebook|twitter) SIZE_MB STARTED(yes|no) BEGIN_OFFSET
 *   history    MSISDN ON_CODE ACTIVE(A=active) BEGIN_OFFSET END_OFFSET KIND DAY_MB NIGHT_MB
 *              (KIND is sale|facebook|twitter|gg|night|other)
 *
 * Computed values: usage = MB used in the last 30 days including today; percent = usage*100/limit
 * (at most 100) for a "package" subscriber, else 0; data_amount = usage*rate for an open package,
 * else 0; average_data = usage/30; a forecast suggests the main packages whose size covers 30 days
 * at that average, cheapest first. Buying takes the price from a PREPAID balance, adds an active
 * history entry from today for the package's days, and a main package adds its size to the limit
 * (an open subscriber becomes "package"; an unlimited main package makes it "unlimit").
 */
package carrier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CarrierServer {

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><results>";
    private static final String NO_TOKEN = HEAD + "<data>no token</data></results>";
    private static final long UNLIMITED = 1000000;
    private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter MONTH_DAY = DateTimeFormatter.ofPattern("MM-dd");
    private static final List<String> TYPE_ORDER = List.of("main", "night", "social", "gg");
    private static final Set<String> TOKEN_COMMANDS = Set.of("getdatanew", "getdata", "setdata",
            "gethistory", "getforecast", "getforecastnew", "getuseddata", "getnotification");

    private record Pack(int id, String onCode, String type, long sizeMb, long price, int days,
                        long dayMb, long nightMb, String name) {
    }

    private record Category(int ago, long up, long down, String name) {
    }

    private record BonusItem(String type, long sizeMb, boolean started, int begin) {
    }

    private record Bonus(long remainMb, int end, long dayMb, long nightMb, List<BonusItem> items) {
    }

    private record History(String onCode, String active, int begin, int end, String kind,
                           long dayMb, long nightMb) {
    }

    private static final class Subscriber {
        final String msisdn, password, email, kind;
        long balance, limitMb;
        boolean activated;
        String dataType, token, code;
        Bonus bonus;
        final Map<Integer, Long> usage = new HashMap<>();
        final List<Category> categories = new ArrayList<>();
        final List<History> history = new ArrayList<>();

        Subscriber(String msisdn, String password, String email, String kind) {
            this.msisdn = msisdn;
            this.password = password;
            this.email = email;
            this.kind = kind;
        }
    }

    private String version = "1.0";
    private boolean required;
    private long rate;
    private final List<Pack> packs = new ArrayList<>();
    private final Map<String, Subscriber> subscribers = new LinkedHashMap<>();
    private final Map<String, String> smsSent = new HashMap<>();
    private final Map<String, List<Integer>> errorLog = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    public CarrierServer(String stateText) {
        String[] lines = stateText.split("\r\n|\r|\n", -1);
        for (int i = 0; i < lines.length; i++) {
            int hash = lines[i].indexOf('#');
            String line = (hash < 0 ? lines[i] : lines[i].substring(0, hash)).trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                record(line.split("\\s+"));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("state line " + (i + 1) + ": " + line + ": "
                        + e.getMessage(), e);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/server/carrier/CarrierServer.java STATE_FILE [PORT]");
            System.exit(2);
        }
        CarrierServer carrier = new CarrierServer(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        int port = carrier.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("http://127.0.0.1:" + port + "/mobile.php/data/");
    }

    // ---- public API ----

    public synchronized int start(int port) {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "carrier-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public synchronized String sms(String msisdn) {
        return smsSent.get(msisdn);
    }

    public synchronized List<Integer> errors(String msisdn) {
        return new ArrayList<>(errorLog.getOrDefault(msisdn, List.of()));
    }

    public synchronized long balance(String msisdn) {
        Subscriber s = subscribers.get(msisdn);
        if (s == null) {
            throw new IllegalArgumentException("no subscriber " + msisdn);
        }
        return s.balance;
    }

    // ---- state file ----

    private void record(String[] f) {
        switch (f[0]) {
            case "version" -> {
                fields(f, 3, false);
                version = f[1];
                required = flag(f[2]);
            }
            case "rate" -> {
                fields(f, 2, false);
                rate = number(f[1]);
            }
            case "package" -> {
                fields(f, 10, true);
                long size = f[4].equalsIgnoreCase("unlimited") ? UNLIMITED : number(f[4]);
                for (Pack p : packs) {
                    if (p.onCode.equals(f[2])) {
                        throw new IllegalArgumentException("on_code used twice");
                    }
                }
                packs.add(new Pack(Integer.parseInt(f[1]), f[2], f[3], size, number(f[5]),
                        Integer.parseInt(f[6]), number(f[7]), number(f[8]), rest(f, 9)));
            }
            case "subscriber" -> {
                fields(f, 9, false);
                if (subscribers.containsKey(f[1])) {
                    throw new IllegalArgumentException("subscriber listed twice");
                }
                if (!f[4].equals("PREPAID") && !f[4].equals("POSTPAID")) {
                    throw new IllegalArgumentException("expected PREPAID or POSTPAID");
                }
                Subscriber s = new Subscriber(f[1], f[2], f[3], f[4]);
                s.balance = number(f[5]);
                s.activated = flag(f[6]);
                s.dataType = f[7];
                s.limitMb = number(f[8]);
                subscribers.put(s.msisdn, s);
            }
            case "usage" -> {
                fields(f, 4, true);
                Subscriber s = known(f[1]);
                int ago = Integer.parseInt(f[2]);
                for (int i = 3; i < f.length; i++) {
                    s.usage.put(ago + i - 3, number(f[i]));
                }
            }
            case "category" -> {
                fields(f, 6, true);
                long up = number(f[3]), down = number(f[4]);
                if (up > Integer.MAX_VALUE || down > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("bytes must fit an int (the app parses them so)");
                }
                known(f[1]).categories.add(new Category(Integer.parseInt(f[2]), up, down, rest(f, 5)));
            }
            case "bonus" -> {
                fields(f, 6, false);
                known(f[1]).bonus = new Bonus(number(f[2]), Integer.parseInt(f[3]), number(f[4]),
                        number(f[5]), new ArrayList<>());
            }
            case "bonusitem" -> {
                fields(f, 6, false);
                Bonus bonus = known(f[1]).bonus;
                if (bonus == null) {
                    throw new IllegalArgumentException("bonusitem before the number's bonus line");
                }
                bonus.items.add(new BonusItem(f[2], number(f[3]), flag(f[4]), Integer.parseInt(f[5])));
            }
            case "history" -> {
                fields(f, 9, false);
                known(f[1]).history.add(new History(f[2], f[3], Integer.parseInt(f[4]),
                        Integer.parseInt(f[5]), f[6], number(f[7]), number(f[8])));
            }
            default -> throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private static void fields(String[] f, int count, boolean orMore) {
        if (f.length < count || (!orMore && f.length > count)) {
            throw new IllegalArgumentException("expected " + (orMore ? "at least " : "") + count
                    + " fields, found " + f.length);
        }
    }

    private static long number(String s) {
        long n = Long.parseLong(s);
        if (n < 0) {
            throw new IllegalArgumentException("negative number " + s);
        }
        return n;
    }

    private static boolean flag(String s) {
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "yes", "true" -> true;
            case "no", "false" -> false;
            default -> throw new IllegalArgumentException("expected yes/no or true/false: " + s);
        };
    }

    private static String rest(String[] f, int from) {
        return String.join(" ", Arrays.asList(f).subList(from, f.length));
    }

    private Subscriber known(String msisdn) {
        Subscriber s = subscribers.get(msisdn);
        if (s == null) {
            throw new IllegalArgumentException("no subscriber line for " + msisdn + " before this");
        }
        return s;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            try {
                synchronized (this) {
                    answer = answer(exchange.getRequestURI().getRawPath(),
                            exchange.getRequestURI().getRawQuery(), body);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** The whole answer document for a request, or null for 404. */
    private String answer(String rawPath, String rawQuery, String body) {
        List<String> parts = command(rawPath == null ? "" : rawPath);
        if (parts.isEmpty()) {
            return null;
        }
        String cmd = parts.get(0).toLowerCase(Locale.ROOT);
        List<String> a = parts.subList(1, parts.size());
        switch (cmd) {
            case "login_new":
                return login(arg(a, 0), arg(a, 1));
            case "register":
                Map<String, String> form = form(body);
                form(rawQuery).forEach(form::putIfAbsent);
                return register(form.get("msisdn"), form.get("password"), form.get("email"));
            case "activate":
                return activate(arg(a, 0), arg(a, 1));
            case "getappversionandroid":
                return doc(tag("version", version) + tag("required", required));
            case "senderrorlog":
                return sendErrorLog(arg(a, 0), arg(a, 1));
            case "getdatatypes":
                return dataTypes();
            default:
                break;
        }
        if (!TOKEN_COMMANDS.contains(cmd)) {
            return null;
        }
        Subscriber s = subscribers.get(arg(a, 1));
        if (s == null || s.token == null || !s.token.equals(arg(a, 0))) {
            return NO_TOKEN;
        }
        return switch (cmd) {
            case "getdatanew" -> doc(usagePayload(s));
            case "getdata" -> doc(catalogue());
            case "setdata" -> doc(buy(s, arg(a, 2)));
            case "gethistory" -> doc(history(s));
            case "getforecast" -> doc(forecast(s, null));
            case "getforecastnew" -> doc(forecast(s, arg(a, 2)));
            case "getuseddata" -> doc(usedRows(s));
            default -> doc(notification(s));
        };
    }

    /** The path parts after the base address, URL-decoded, empty parts kept (leading ones dropped). */
    private static List<String> command(String rawPath) {
        String rest = rawPath;
        int at = rawPath.lastIndexOf("/data/");
        if (at >= 0) {
            rest = rawPath.substring(at + "/data/".length());
        } else {
            String[] p = rawPath.split("/", -1);
            for (int i = 0; i < p.length - 1; i++) {
                if (p[i].endsWith("data")) {
                    rest = String.join("/", Arrays.asList(p).subList(i + 1, p.length));
                    break;
                }
            }
        }
        List<String> parts = new ArrayList<>();
        for (String part : rest.split("/", -1)) {
            if (!parts.isEmpty() || !part.isEmpty()) {
                parts.add(decode(part.replace("+", "%2B")));
            }
        }
        return parts;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    fields.putIfAbsent(decode(kv[0]), kv.length > 1 ? decode(kv[1]).trim() : "");
                }
            }
        }
        return fields;
    }

    private static String arg(List<String> args, int i) {
        return i < args.size() ? args.get(i) : "";
    }

    // ---- commands ----

    private String login(String msisdn, String password) {
        Subscriber s = subscribers.get(msisdn);
        if (s == null || !s.activated || !s.password.equals(password)) {
            return doc(tag("success", false));
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        s.token = token.toString();
        return doc(tag("success", true) + tag("token", s.token) + tag("msisdn", s.msisdn) + usagePayload(s));
    }

    private String register(String msisdn, String password, String email) {
        if (msisdn == null || !msisdn.matches("\\d+") || email == null || !email.contains("@")
                || password == null || password.length() < 8) {
            return doc(tag("result", "FAIL") + tag("reason", "Validation Fail"));
        }
        if (subscribers.containsKey(msisdn)) {
            return doc(tag("result", "FAIL") + tag("reason", "User Exists"));
        }
        for (Subscriber other : subscribers.values()) {
            if (other.email.equalsIgnoreCase(email)) {
                return doc(tag("result", "FAIL") + tag("reason", "Email Exists"));
            }
        }
        Subscriber s = new Subscriber(msisdn, password, email, "PREPAID");
        s.dataType = "open";
        s.code = String.format("%04d", random.nextInt(10000));
        subscribers.put(msisdn, s);
        smsSent.put(msisdn, s.code);
        System.out.println("SMS to " + msisdn + ": activation code " + s.code);
        return doc(tag("result", "SUCCESS"));
    }

    private String activate(String msisdn, String code) {
        Subscriber s = subscribers.get(msisdn);
        if (s == null || s.code == null || !s.code.equals(code)) {
            return doc(tag("result", "FAIL"));
        }
        s.activated = true;
        return doc(tag("result", "SUCCESS"));
    }

    private String sendErrorLog(String msisdn, String type) {
        int code;
        try {
            code = Integer.parseInt(type.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        errorLog.computeIfAbsent(msisdn, k -> new ArrayList<>()).add(code);
        return doc(tag("data", "000"));
    }

    private String dataTypes() {
        StringBuilder b = new StringBuilder();
        for (Pack p : packs) {
            b.append("<data>").append(tag("id", p.id)).append(tag("name", p.onCode))
                    .append(tag("type", p.type)).append(tag("sizes", size(p.sizeMb)))
                    .append(tag("sale_type", "DATA_" + p.type.toUpperCase(Locale.ROOT)))
                    .append("</data>");
        }
        return doc(b.toString());
    }

    private String catalogue() {
        List<Pack> sorted = new ArrayList<>(packs);
        sorted.sort(Comparator.comparingInt(p -> TYPE_ORDER.contains(p.type)
                ? TYPE_ORDER.indexOf(p.type) : TYPE_ORDER.size()));
        StringBuilder b = new StringBuilder();
        for (Pack p : sorted) {
            b.append("<data>").append(packFields(p)).append("</data>");
        }
        return b.toString();
    }

    private static String packFields(Pack p) {
        return tag("id", p.id) + tag("name", p.name) + tag("on_code", p.onCode)
                + tag("data_size", size(p.sizeMb)) + tag("data_day", size(p.dayMb))
                + tag("data_night", size(p.nightMb)) + tag("price", p.price)
                + tag("currenttime", p.days + " хоног") + tag("type_new", p.type);
    }

    private String buy(Subscriber s, String onCode) {
        Pack pack = null;
        for (Pack p : packs) {
            if (p.onCode.equals(onCode)) {
                pack = p;
            }
        }
        if (pack == null) {
            return tag("data", "Ийм багц олдсонгүй");
        }
        if (s.kind.equals("PREPAID")) {
            if (s.balance < pack.price) {
                return tag("data", "Таны дансны үлдэгдэл хүрэлцэхгүй байна");
            }
            s.balance -= pack.price;
        }
        s.history.add(new History(pack.onCode, "A", 0, pack.days, "sale", pack.dayMb, pack.nightMb));
        if (pack.type.equals("main")) {
            if (pack.sizeMb >= UNLIMITED) {
                s.dataType = "unlimit";
            } else if (!s.dataType.equalsIgnoreCase("package") && !s.dataType.equalsIgnoreCase("unlimit")) {
                s.dataType = "package";
            }
            s.limitMb += pack.sizeMb;
        }
        return tag("data", "000");
    }

    private String usagePayload(Subscriber s) {
        long used = used30(s);
        boolean limited = s.dataType.equalsIgnoreCase("package");
        boolean open = !limited && !s.dataType.equalsIgnoreCase("unlimit");
        String main = tag("data_usage", used)
                + tag("data_limit", s.dataType.equalsIgnoreCase("unlimit") ? "unlimit" : String.valueOf(s.limitMb))
                + tag("data_negj", "MB") + tag("data_usage_percent", percent(s) + "%")
                + tag("data_usage_text", limited ? used + " MB / " + s.limitMb + " MB" : used + " MB");
        StringBuilder b = new StringBuilder();
        b.append("<myUnitel>").append(tag("data_type", s.dataType)).append(main).append("</myUnitel>")
                .append(tag("type", s.kind)).append(tag("now", LocalDate.now().toString()))
                .append(tag("data_amount", open ? used * rate : 0))
                .append("<data_main>").append(main).append("</data_main>");
        if (s.bonus != null) {
            Bonus bonus = s.bonus;
            b.append("<data_bonus>").append(tag("data_negj", "MB")).append(tag("data_remain", bonus.remainMb))
                    .append(tag("data_end_date", date(bonus.end)))
                    .append(tag("data_uldegdel_day", bonus.dayMb)).append(tag("data_uldegdel_night", bonus.nightMb));
            for (BonusItem item : bonus.items) {
                b.append("<data_item>").append(tag("data_type", item.type)).append(tag("data_size", item.sizeMb))
                        .append(tag("data_start", item.started)).append(tag("data_begin_date", date(item.begin)))
                        .append("</data_item>");
            }
            b.append("</data_bonus>");
        }
        return b.append(history(s)).toString();
    }

    /** History entries oldest first (the app reverses them). */
    private static String history(Subscriber s) {
        List<History> sorted = new ArrayList<>(s.history);
        sorted.sort(Comparator.comparingInt(History::begin));
        StringBuilder b = new StringBuilder();
        for (History h : sorted) {
            boolean active = h.active.equalsIgnoreCase("A");
            b.append("<data_history>").append(tag("data_type", h.onCode)).append(tag("active", h.active))
                    .append(tag("begin_date", date(h.begin))).append(tag("end_date", date(h.end)))
                    .append(tag("data_usage", h.kind)).append(tag("data_uldegdel", Math.max(0, h.end)))
                    .append(tag("data_start", active)).append(tag("data_day", size(h.dayMb)))
                    .append(tag("data_night", size(h.nightMb))).append("</data_history>");
        }
        return b.toString();
    }

    private String forecast(Subscriber s, String fromDate) {
        LocalDate today = LocalDate.now();
        LocalDate from = null;
        if (fromDate != null) {
            try {
                from = LocalDate.parse(fromDate.trim(), YMD);
            } catch (DateTimeParseException e) {
                from = null;
            }
        }
        StringBuilder b = new StringBuilder();
        for (int ago = 0; ago <= 30; ago++) {
            LocalDate day = today.minusDays(ago);
            if (from != null && day.isBefore(from)) {
                break;
            }
            b.append("<data>").append(tag("day", day.format(MONTH_DAY)))
                    .append(tag("used", s.usage.getOrDefault(ago, 0L))).append("</data>");
        }
        double average = used30(s) / 30.0;
        b.append(tag("average_data", String.format(Locale.ROOT, "%.1f", average)));
        List<Pack> fits = new ArrayList<>();
        for (Pack p : packs) {
            if (p.type.equals("main") && p.sizeMb >= average * 30) {
                fits.add(p);
            }
        }
        fits.sort(Comparator.comparingLong(Pack::price));
        for (Pack p : fits) {
            b.append("<for_sale_code>").append(packFields(p)).append(tag("type", p.type)).append("</for_sale_code>");
        }
        return b.append("<data_up_down>").append(usedRows(s)).append("</data_up_down>").toString();
    }

    /** Per-category rows of the last 31 days, newest first. */
    private static String usedRows(Subscriber s) {
        List<Category> rows = new ArrayList<>();
        for (Category c : s.categories) {
            if (c.ago >= 0 && c.ago <= 30) {
                rows.add(c);
            }
        }
        rows.sort(Comparator.comparingInt(Category::ago));
        StringBuilder b = new StringBuilder();
        for (Category c : rows) {
            b.append("<data>").append(tag("data_date", date(-c.ago))).append(tag("data_category", c.name))
                    .append(tag("data_negj", "MB")).append(tag("data_up", c.up)).append(tag("data_down", c.down))
                    .append("</data>");
        }
        return b.toString();
    }

    private static String notification(Subscriber s) {
        long percent = percent(s);
        if (!s.dataType.equalsIgnoreCase("package") || percent < 80) {
            return "";
        }
        return tag("notification", "Таны үндсэн багцын " + percent + "% ашиглагдсан байна.");
    }

    // ---- helpers ----

    private static long used30(Subscriber s) {
        long sum = 0;
        for (int ago = 0; ago < 30; ago++) {
            sum += s.usage.getOrDefault(ago, 0L);
        }
        return sum;
    }

    private static long percent(Subscriber s) {
        if (!s.dataType.equalsIgnoreCase("package")) {
            return 0;
        }
        long used = used30(s);
        if (s.limitMb <= 0) {
            return used > 0 ? 100 : 0;
        }
        return Math.min(100, used * 100 / s.limitMb);
    }

    /** "1000000 MB" for unlimited, whole GB as "N GB", else "N MB". */
    private static String size(long mb) {
        if (mb >= UNLIMITED) {
            return UNLIMITED + " MB";
        }
        return mb >= 1024 && mb % 1024 == 0 ? mb / 1024 + " GB" : mb + " MB";
    }

    private static String date(int offset) {
        return LocalDate.now().plusDays(offset).format(YMD);
    }

    private static String doc(String inner) {
        return HEAD + inner + "</results>";
    }

    private static String tag(String name, Object value) {
        StringBuilder b = new StringBuilder("<").append(name).append('>');
        for (char c : String.valueOf(value).toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                case '\r', '\n' -> b.append(' ');
                default -> b.append(c);
            }
        }
        return b.append("</").append(name).append('>').toString();
    }
}
