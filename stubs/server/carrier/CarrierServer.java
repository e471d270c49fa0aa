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
 * history entry from today for the package's days (KIND sale for a main package, the name's first
 * word for a social one, else its TYPE), and a main package adds its size to the limit
 * (an open subscriber becomes "package"; an unlimited main package makes it "unlimit").
 */
package carrier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CarrierServer {

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><results>";
    private static final String NO_TOKEN = HEAD + "<data>no token</data></results>";
    private static final long UNLIMITED = 1000000;
    private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter MONTH_DAY = DateTimeFormatter.ofPattern("MM-dd");
    private static final List<String> TYPE_ORDER = List.of("main", "night", "social", "gg");
    /** Fields per state record, the name included; negative means at least that many. */
    private static final Map<String, Integer> FIELDS = Map.of("version", 3, "rate", 2, "package", -10,
            "subscriber", 9, "usage", -4, "category", -6, "bonus", 6, "bonusitem", 6, "history", 9);
    private static final Set<String> TOKEN_COMMANDS = Set.of("getdatanew", "getdata", "setdata",
            "gethistory", "getforecast", "getforecastnew", "getuseddata", "getnotification");

    private record Pack(int id, String onCode, String type, long sizeMb, long price, int days,
                        long dayMb, long nightMb, String name) { }
    private record Category(int ago, long up, long down, String name) { }
    private record BonusItem(String type, long sizeMb, boolean started, int begin) { }
    private record Bonus(long remainMb, int end, long dayMb, long nightMb, List<BonusItem> items) { }
    private record History(String onCode, String active, int begin, int end, String kind,
                           long dayMb, long nightMb) { }

    private static final class Subscriber {
        final String msisdn, password, email, kind;
        long balance, limitMb;
        boolean activated;
        String dataType = "open", token, code;
        Bonus bonus;
        final Map<Integer, Long> usage = new HashMap<>(); // days ago -> MB
        final List<Category> categories = new ArrayList<>();
        final List<History> history = new ArrayList<>();

        Subscriber(String msisdn, String password, String email, String kind) {
            this.msisdn = msisdn; this.password = password; this.email = email; this.kind = kind;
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
            try {
                if (!line.isEmpty()) {
                    record(line.split("\\s+"));
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("state line " + (i + 1) + ": " + line + ": " + e.getMessage(), e);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/server/carrier/CarrierServer.java STATE_FILE [PORT]");
            System.exit(2);
        }
        CarrierServer carrier = new CarrierServer(Files.readString(Path.of(args[0]), UTF_8));
        int port = carrier.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("http://127.0.0.1:" + port + "/mobile.php/data/");
    }

    // ---- public API ----

    /** Serves on 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) {
        check(server == null, "already started");
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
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
        }
    }

    /** The last activation code "sent" by SMS to the number, or null. */
    public synchronized String sms(String msisdn) {
        return smsSent.get(msisdn);
    }

    /** The codes received through sendErrorLog for the number, in order. */
    public synchronized List<Integer> errors(String msisdn) {
        return new ArrayList<>(errorLog.getOrDefault(msisdn, List.of()));
    }

    public synchronized long balance(String msisdn) {
        check(subscribers.containsKey(msisdn), "no subscriber " + msisdn);
        return subscribers.get(msisdn).balance;
    }

    // ---- state file ----

    private void record(String[] f) {
        Integer count = FIELDS.get(f[0]);
        check(count != null, "unknown record " + f[0]);
        check(f.length == count || count < 0 && f.length >= -count,
                "expected " + (count < 0 ? "at least " + -count : count) + " fields, found " + f.length);
        switch (f[0]) {
            case "version" -> {
                version = f[1];
                required = flag(f[2]);
            }
            case "rate" -> rate = number(f[1]);
            case "package" -> {
                check(pack(f[2]) == null, "on_code used twice");
                long size = f[4].equalsIgnoreCase("unlimited") ? UNLIMITED : number(f[4]);
                packs.add(new Pack(Integer.parseInt(f[1]), f[2], f[3], size, number(f[5]),
                        Integer.parseInt(f[6]), number(f[7]), number(f[8]), rest(f, 9)));
            }
            case "subscriber" -> {
                check(!subscribers.containsKey(f[1]), "number listed twice");
                check(f[4].matches("PREPAID|POSTPAID"), "expected PREPAID or POSTPAID");
                Subscriber s = new Subscriber(f[1], f[2], f[3], f[4]);
                s.balance = number(f[5]);
                s.activated = flag(f[6]);
                s.dataType = f[7];
                s.limitMb = number(f[8]);
                subscribers.put(s.msisdn, s);
            }
            case "usage" -> {
                for (int i = 3; i < f.length; i++) {
                    known(f[1]).usage.put(Integer.parseInt(f[2]) + i - 3, number(f[i]));
                }
            }
            case "category" -> {
                long up = number(f[3]), down = number(f[4]);
                check(up <= Integer.MAX_VALUE && down <= Integer.MAX_VALUE, "bytes must fit an int (the app parses them so)");
                known(f[1]).categories.add(new Category(Integer.parseInt(f[2]), up, down, rest(f, 5)));
            }
            case "bonus" -> known(f[1]).bonus = new Bonus(number(f[2]), Integer.parseInt(f[3]), number(f[4]),
                    number(f[5]), new ArrayList<>());
            case "bonusitem" -> {
                Bonus bonus = known(f[1]).bonus;
                check(bonus != null, "bonusitem before the number's bonus line");
                bonus.items.add(new BonusItem(f[2], number(f[3]), flag(f[4]), Integer.parseInt(f[5])));
            }
            case "history" -> known(f[1]).history.add(new History(f[2], f[3], Integer.parseInt(f[4]),
                    Integer.parseInt(f[5]), f[6], number(f[7]), number(f[8])));
        }
    }

    private static void check(boolean ok, String problem) {
        if (!ok) {
            throw new IllegalArgumentException(problem);
        }
    }

    private static long number(String s) {
        long n = Long.parseLong(s);
        check(n >= 0, "negative number " + s);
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
        check(subscribers.containsKey(msisdn), "no subscriber line for " + msisdn + " before this");
        return subscribers.get(msisdn);
    }

    private Pack pack(String onCode) {
        return packs.stream().filter(p -> p.onCode.equals(onCode)).findFirst().orElse(null);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8), answer;
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(), body);
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = answer.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (RuntimeException e) {
            e.printStackTrace(); // a bug here: the connection closes without an answer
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
                Subscriber r = subscribers.get(arg(a, 0));
                boolean ok = r != null && r.code != null && r.code.equals(arg(a, 1));
                if (ok) {
                    r.activated = true;
                }
                return doc(tag("result", ok ? "SUCCESS" : "FAIL"));
            case "getappversionandroid":
                return doc(tag("version", version) + tag("required", required));
            case "senderrorlog":
                if (!arg(a, 1).trim().matches("-?\\d{1,9}")) {
                    return null;
                }
                errorLog.computeIfAbsent(arg(a, 0), k -> new ArrayList<>()).add(Integer.parseInt(arg(a, 1).trim()));
                return doc(tag("data", "000"));
            case "getdatatypes":
                StringBuilder b = new StringBuilder();
                for (Pack p : packs) {
                    b.append("<data>").append(tag("id", p.id)).append(tag("name", p.onCode)).append(tag("type", p.type))
                            .append(tag("sizes", size(p.sizeMb)))
                            .append(tag("sale_type", "DATA_" + p.type.toUpperCase(Locale.ROOT))).append("</data>");
                }
                return doc(b.toString());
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
        return doc(switch (cmd) {
            case "getdatanew" -> usagePayload(s);
            case "getdata" -> catalogue();
            case "setdata" -> buy(s, arg(a, 2));
            case "gethistory" -> history(s);
            case "getforecast" -> forecast(s, null);
            case "getforecastnew" -> forecast(s, arg(a, 2));
            case "getuseddata" -> usedRows(s);
            default -> notification(s);
        });
    }

    /** The path parts after the base address, URL-decoded; empty parts kept, leading ones dropped. */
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
                parts.add(decode(part.replace("+", "%2B"))); // "+" is literal in a path
            }
        }
        return parts;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                fields.putIfAbsent(decode(kv[0]), kv.length > 1 ? decode(kv[1]).trim() : "");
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
        s.token = HexFormat.of().formatHex(bytes);
        return doc(tag("success", true) + tag("token", s.token) + tag("msisdn", s.msisdn) + usagePayload(s));
    }

    private String register(String msisdn, String password, String email) {
        String reason = null;
        if (msisdn == null || !msisdn.matches("\\d+") || email == null || !email.contains("@")
                || password == null || password.length() < 8) {
            reason = "Validation Fail";
        } else if (subscribers.containsKey(msisdn)) {
            reason = "User Exists";
        } else if (subscribers.values().stream().anyMatch(o -> o.email.equalsIgnoreCase(email))) {
            reason = "Email Exists";
        }
        if (reason != null) {
            return doc(tag("result", "FAIL") + tag("reason", reason));
        }
        Subscriber s = new Subscriber(msisdn, password, email, "PREPAID");
        s.code = String.format("%04d", random.nextInt(10000));
        subscribers.put(msisdn, s);
        smsSent.put(msisdn, s.code);
        System.out.println("SMS to " + msisdn + ": activation code " + s.code);
        return doc(tag("result", "SUCCESS"));
    }

    /** The catalogue grouped by type in the order main, night, social, gg (others last). */
    private String catalogue() {
        List<Pack> sorted = new ArrayList<>(packs);
        sorted.sort(Comparator.comparingInt(p -> TYPE_ORDER.contains(p.type) ? TYPE_ORDER.indexOf(p.type) : 99));
        StringBuilder b = new StringBuilder();
        sorted.forEach(p -> b.append("<data>").append(packFields(p)).append("</data>"));
        return b.toString();
    }

    private static String packFields(Pack p) {
        return tag("id", p.id) + tag("name", p.name) + tag("on_code", p.onCode) + tag("data_size", size(p.sizeMb))
                + tag("data_day", size(p.dayMb)) + tag("data_night", size(p.nightMb)) + tag("price", p.price)
                + tag("currenttime", p.days + " хоног") + tag("type_new", p.type);
    }

    private String buy(Subscriber s, String onCode) {
        Pack pack = pack(onCode);
        if (pack == null) {
            return tag("data", "Ийм багц олдсонгүй");
        }
        if (s.kind.equals("PREPAID") && s.balance < pack.price) {
            return tag("data", "Таны дансны үлдэгдэл хүрэлцэхгүй байна");
        } else if (s.kind.equals("PREPAID")) {
            s.balance -= pack.price;
        }
        String kind = switch (pack.type) {
            case "main" -> "sale";
            case "social" -> pack.name.split(" ")[0].toLowerCase(Locale.ROOT);
            default -> pack.type;
        };
        s.history.add(new History(pack.onCode, "A", 0, pack.days, kind, pack.dayMb, pack.nightMb));
        if (pack.type.equals("main")) {
            if (pack.sizeMb >= UNLIMITED) {
                s.dataType = "unlimit";
            } else if (!s.dataType.equalsIgnoreCase("unlimit")) {
                s.dataType = "package";
            }
            s.limitMb += pack.sizeMb;
        }
        return tag("data", "000");
    }

    /** What login_new (after token and msisdn) and getDataNew answer. */
    private String usagePayload(Subscriber s) {
        long used = used30(s);
        boolean limited = s.dataType.equalsIgnoreCase("package"), unlimited = s.dataType.equalsIgnoreCase("unlimit");
        String main = tag("data_usage", used) + tag("data_limit", unlimited ? "unlimit" : String.valueOf(s.limitMb))
                + tag("data_negj", "MB") + tag("data_usage_percent", percent(s) + "%")
                + tag("data_usage_text", limited ? used + " MB / " + s.limitMb + " MB" : used + " MB");
        StringBuilder b = new StringBuilder("<myUnitel>").append(tag("data_type", s.dataType)).append(main)
                .append("</myUnitel>").append(tag("type", s.kind)).append(tag("now", LocalDate.now()))
                .append(tag("data_amount", limited || unlimited ? 0 : used * rate))
                .append("<data_main>").append(main).append("</data_main>");
        Bonus bonus = s.bonus;
        if (bonus != null) {
            b.append("<data_bonus>").append(tag("data_negj", "MB")).append(tag("data_remain", bonus.remainMb))
                    .append(tag("data_end_date", date(bonus.end))).append(tag("data_uldegdel_day", bonus.dayMb))
                    .append(tag("data_uldegdel_night", bonus.nightMb));
            for (BonusItem item : bonus.items) {
                b.append("<data_item>").append(tag("data_type", item.type)).append(tag("data_size", item.sizeMb))
                        .append(tag("data_start", item.started)).append(tag("data_begin_date", date(item.begin)))
                        .append("</data_item>");
            }
            b.append("</data_bonus>");
        }
        return b.append(history(s)).toString();
    }

    /** History entries, oldest first (the app reverses them); data_uldegdel is the days left. */
    private static String history(Subscriber s) {
        List<History> sorted = new ArrayList<>(s.history);
        sorted.sort(Comparator.comparingInt(History::begin));
        StringBuilder b = new StringBuilder();
        for (History h : sorted) {
            b.append("<data_history>").append(tag("data_type", h.onCode)).append(tag("active", h.active))
                    .append(tag("begin_date", date(h.begin))).append(tag("end_date", date(h.end)))
                    .append(tag("data_usage", h.kind)).append(tag("data_uldegdel", Math.max(0, h.end)))
                    .append(tag("data_start", h.active.equalsIgnoreCase("A")))
                    .append(tag("data_day", size(h.dayMb))).append(tag("data_night", size(h.nightMb)))
                    .append("</data_history>");
        }
        return b.toString();
    }

    /** 31 days newest first (only those from fromDate on, when given), average, suggestions, categories. */
    private String forecast(Subscriber s, String fromDate) {
        LocalDate today = LocalDate.now(), from = null;
        try {
            from = fromDate == null ? null : LocalDate.parse(fromDate.trim(), YMD);
        } catch (DateTimeParseException e) {
            from = null; // an unreadable date gives all 31 days
        }
        StringBuilder b = new StringBuilder();
        for (int ago = 0; ago <= 30 && (from == null || !today.minusDays(ago).isBefore(from)); ago++) {
            b.append("<data>").append(tag("day", today.minusDays(ago).format(MONTH_DAY)))
                    .append(tag("used", s.usage.getOrDefault(ago, 0L))).append("</data>");
        }
        double average = used30(s) / 30.0;
        b.append(tag("average_data", String.format(Locale.ROOT, "%.1f", average)));
        packs.stream().filter(p -> p.type.equals("main") && p.sizeMb >= average * 30)
                .sorted(Comparator.comparingLong(Pack::price))
                .forEach(p -> b.append("<for_sale_code>").append(packFields(p)).append(tag("type", p.type))
                        .append("</for_sale_code>"));
        return b.append("<data_up_down>").append(usedRows(s)).append("</data_up_down>").toString();
    }

    /** Per-category rows of the last 31 days, newest first. */
    private static String usedRows(Subscriber s) {
        StringBuilder b = new StringBuilder();
        s.categories.stream().filter(c -> c.ago >= 0 && c.ago <= 30).sorted(Comparator.comparingInt(Category::ago))
                .forEach(c -> b.append("<data>").append(tag("data_date", date(-c.ago)))
                        .append(tag("data_category", c.name)).append(tag("data_negj", "MB"))
                        .append(tag("data_up", c.up)).append(tag("data_down", c.down)).append("</data>"));
        return b.toString();
    }

    private static String notification(Subscriber s) {
        long percent = percent(s);
        return s.dataType.equalsIgnoreCase("package") && percent >= 80
                ? tag("notification", "Таны үндсэн багцын " + percent + "% ашиглагдсан байна.") : "";
    }

    // ---- helpers ----

    /** MB used in the last 30 days, today included. */
    private static long used30(Subscriber s) {
        return s.usage.entrySet().stream().filter(e -> e.getKey() >= 0 && e.getKey() < 30).mapToLong(Map.Entry::getValue).sum();
    }

    private static long percent(Subscriber s) {
        if (!s.dataType.equalsIgnoreCase("package")) {
            return 0;
        }
        long used = used30(s);
        return s.limitMb <= 0 ? (used > 0 ? 100 : 0) : Math.min(100, used * 100 / s.limitMb);
    }

    /** "1000000 MB" for unlimited, whole GB as "N GB", else "N MB". */
    private static String size(long mb) {
        return mb >= UNLIMITED ? UNLIMITED + " MB" : mb >= 1024 && mb % 1024 == 0 ? mb / 1024 + " GB" : mb + " MB";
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
