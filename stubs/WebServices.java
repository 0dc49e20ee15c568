/*
 * Stand-in for the app's web services, which can't be had here: the account, profile, photo,
 * like, community and server-message endpoints on app.example, www.accounts.example,
 * www.charlanet.example, www.social-app.example and www.social-directory.example.
 * Plain JDK: one HTTP server (port 80) and one HTTPS server (port 443, with a self-signed
 * certificate made at start) that both serve every path. Accounts, profiles, photos, likes and the
 * server message live in memory, seeded from a data file (stubs/webdata.txt).
 *
 * Run from the repository root:  java stubs/WebServices.java [dataFile] [httpPort] [httpsPort]
 * The app's JVM reaches it with -Djdk.net.hosts.file=stubs/hosts and trusts it with
 * -Djavax.net.ssl.trustStore=target/stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class WebServices {

    static final int PAGE_SIZE = 5;
    static final String STORE_PASSWORD = "changeit";
    static final String[] HOSTS = {"app.example", "www.accounts.example", "www.charlanet.example",
            "www.social-app.example", "www.social-directory.example"};
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    static class Account {
        String nick, password, email, condition; // condition: usuario, off (profile hidden) or baneado
        String country, city, sex, age, marital, phrase, mood; // country null: no profile yet
        String photo = "0"; // "0" is the app's "no photo"
        LocalDate since;
        int likes;
        final Set<String> likers = new HashSet<>();

        boolean visible() { return country != null && condition.equals("usuario"); }
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case nick
    static final Map<String, byte[]> photos = new HashMap<>(); // by request path
    static int alertId, alertStatus;
    static String alertMessage = "";
    static String photoBase;

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        photoBase = "http://app.example" + (httpPort == 80 ? "" : ":" + httpPort) + "/fotos/";
        load(Path.of(args.length > 0 ? args[0] : "stubs/webdata.txt"));

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress(loopback, httpPort), 0), https)) {
            server.createContext("/", WebServices::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("WebServices: http " + httpPort + ", https " + httpsPort + ", " + accounts.size() + " accounts");
    }

    // Seed lines:  alerta|ID|STATUS|MENSAJE
    //   cuenta|nick|password|email|condition|since|likes[|country|city|sex|age|marital|phrase|mood]
    static void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("alerta")) {
                alertId = Integer.parseInt(f[1]);
                alertStatus = Integer.parseInt(f[2]);
                alertMessage = f[3];
            } else if (f[0].equals("cuenta")) {
                Account a = newAccount(f[1], f[2], f[3], LocalDate.parse(f[5], DATE));
                a.condition = f[4];
                a.likes = Integer.parseInt(f[6]);
                if (f.length > 7) setProfile(a, f[7], f[8], f[9], f[10], f[11], f[12], f[13]);
            }
        }
    }

    static Account newAccount(String nick, String password, String email, LocalDate since) {
        Account a = new Account();
        a.nick = nick;
        a.password = password;
        a.email = email;
        a.condition = "usuario";
        a.since = since;
        accounts.put(nick.toLowerCase(), a);
        return a;
    }

    static void setProfile(Account a, String... f) {
        a.country = f[0]; a.city = f[1]; a.sex = f[2]; a.age = f[3]; a.marital = f[4]; a.phrase = f[5]; a.mood = f[6];
    }

    /** A key pair made by keytool, with every host name as SAN; its certificate alone becomes the app's trust store. */
    static SSLContext sslContext() throws Exception {
        Path dir = Files.createDirectories(Path.of("target", "stubs"));
        Path keystore = dir.resolve("server.p12");
        Files.deleteIfExists(keystore);
        StringJoiner san = new StringJoiner(",", "SAN=", "");
        for (String host : HOSTS) san.add("dns:" + host);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOSTS[1], "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", STORE_PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { keys.load(in, STORE_PASSWORD.toCharArray()); }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("web", keys.getCertificate("web"));
        try (OutputStream out = Files.newOutputStream(dir.resolve("truststore.p12"))) { trust.store(out, STORE_PASSWORD.toCharArray()); }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // REQUESTS -------------------------------------------------------------

    static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String path = ex.getRequestURI().getPath();
            Object answer = answer(path, params(ex), ex.getRequestHeaders().getFirst("Host"));
            if (answer instanceof byte[] photo) { body = photo; type = "image/jpeg"; }
            else if (answer != null) body = json(answer).getBytes(UTF_8);
            else { code = 404; type = "text/plain"; body = "No encontrado".getBytes(UTF_8); }
        } catch (RuntimeException e) {
            code = 400; type = "text/plain"; body = String.valueOf(e).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** Query and form fields (url-encoded or multipart; a multipart file keeps its bytes as ISO-8859-1 text). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> in = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), in);
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data")) form(body, in);
        else for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            String value = part.substring(split + 4, part.length() - 2);
            in.put(name.group(1), part.substring(0, split).contains("filename=") ? value : new String(value.getBytes(ISO_8859_1), UTF_8));
        }
        return in;
    }

    static void form(String text, Map<String, String> out) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    static synchronized Object answer(String path, Map<String, String> in, String host) {
        if (path.startsWith("/fotos/")) return photos.get(path);
        switch (path) {
            case "/mobile/account.php": return login(in, false);
            case "/mobile/cuenta.php": return login(in, true);
            case "/mobile/new_data.php":
            case "/mobile/save_data.php": return saveProfile(in);
            case "/mobile/change_pass.php": return changePassword(in);
            case "/mobile/change_status.php": return changeStatus(in);
            case "/mobile/upload.php": return upload(in);
            case "/mobile/delete_pic.php": return deletePhoto(in);
            case "/mobile/reg_data.php": return register(in);
            case "/mobile/lost_pass.php": return recover(in);
            case "/mobile/alert.php": return map("ID", alertId, "STATUS", alertStatus, "MENSAJE", alertMessage);
            case "/mobile/perfil.php": return profile(in.get("nick"));
            case "/mobile/like.php": return like(in);
            case "/mobile/filtrar.php": return listing(host, path, in, filter(in));
            case "/mobile/search.php": return listing(host, path, in, search(in.get("nick")));
            default: return null;
        }
    }

    // ACCOUNT --------------------------------------------------------------

    static Account find(String nick) {
        return nick == null ? null : accounts.get(nick.toLowerCase());
    }

    /** The account named by nombre and clave, unless barred. */
    static Account auth(Map<String, String> in) {
        Account a = find(in.get("nombre"));
        return a != null && a.password.equals(in.get("clave")) && !a.condition.equals("baneado") ? a : null;
    }

    static Map<String, Object> status(int status, String message) {
        return map("STATUS", status, "MENSAJE", message);
    }

    static Map<String, Object> login(Map<String, String> in, boolean withProfile) {
        Account a = find(in.get("nombre"));
        if (a == null) return status(6, "El nick " + in.get("nombre") + " no est\u00e1 registrado");
        if (!a.password.equals(in.get("clave"))) return status(1, "La contrase\u00f1a es incorrecta");
        if (a.condition.equals("baneado")) return status(3, "Tu cuenta ha sido suspendida");
        Map<String, Object> out = a.country == null ? status(4, "")
                : a.condition.equals("off") ? status(2, "Tu perfil est\u00e1 desactivado, nadie puede verlo") : status(5, "");
        if (withProfile && a.country != null) out.putAll(map("NICK", a.nick, "PAIS", a.country, "CIUDAD", a.city,
                "SEXO", a.sex, "EDAD", a.age, "FOTO", a.photo, "ESTADO", a.marital, "FRASE", a.phrase,
                "EMOTICON", a.mood, "CONDICION", a.condition));
        out.put("FOTO", a.photo);
        return out;
    }

    static Map<String, Object> saveProfile(Map<String, String> in) {
        Account a = auth(in);
        String[] keys = {"pais", "ciudad", "sexo", "edad", "estado", "comentarios", "animo"};
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = in.get(keys[i]);
            if (values[i] == null) a = null;
        }
        if (a == null) return status(0, "No se pudieron guardar los datos");
        setProfile(a, values);
        return status(1, "");
    }

    static Map<String, Object> changePassword(Map<String, String> in) {
        Account a = auth(in);
        String pass = in.get("pass1");
        if (a == null || pass == null || pass.length() < 5 || !pass.equals(in.get("pass2"))) return status(0, "No se pudo cambiar la contrase\u00f1a");
        a.password = pass;
        return status(1, "");
    }

    static Map<String, Object> changeStatus(Map<String, String> in) {
        Account a = auth(in);
        String condition = in.get("status");
        if (a == null || !("usuario".equals(condition) || "off".equals(condition))) return status(0, "No se pudo cambiar el estado");
        a.condition = condition;
        return status(1, "");
    }

    static Map<String, Object> upload(Map<String, String> in) {
        Account a = auth(in);
        byte[] file = in.getOrDefault("fileToUpload", "").getBytes(ISO_8859_1);
        if (a == null) return status(0, "Usuario o contrase\u00f1a incorrectos");
        if (file.length < 2 || file[0] != (byte) 0xFF || file[1] != (byte) 0xD8) return status(0, "Solo se admiten im\u00e1genes JPG");
        String name = a.nick.toLowerCase() + ".jpg";
        photos.put("/fotos/" + name, file);
        a.photo = photoBase + URLEncoder.encode(name, UTF_8);
        return status(1, "");
    }

    static Map<String, Object> deletePhoto(Map<String, String> in) {
        Account a = auth(in);
        if (a == null) return status(0, "Usuario o contrase\u00f1a incorrectos");
        photos.remove("/fotos/" + a.nick.toLowerCase() + ".jpg");
        a.photo = "0";
        return status(1, "");
    }

    static Map<String, Object> register(Map<String, String> in) {
        String nick = in.get("nombre"), password = in.get("clave"), email = in.get("correo");
        if (nick == null || password == null || email == null || nick.isBlank() || password.isBlank()) return status(0, "Faltan datos");
        if (find(nick) != null) return status(0, "El nick " + nick + " ya est\u00e1 registrado");
        if (!email.equalsIgnoreCase(in.get("correo2"))) return status(0, "Los correos no coinciden");
        for (Account other : accounts.values())
            if (other.email.equalsIgnoreCase(email)) return status(0, "El correo " + email + " ya est\u00e1 registrado");
        newAccount(nick, password, email, LocalDate.now());
        return status(1, "");
    }

    static Map<String, Object> recover(Map<String, String> in) {
        Account a = find(in.get("nombre"));
        return a != null && a.email.equalsIgnoreCase(in.get("email")) ? status(1, "") : status(0, "Datos incorrectos");
    }

    // PROFILES AND COMMUNITY -----------------------------------------------

    static Map<String, Object> profile(String nick) {
        Account a = find(nick);
        if (a == null) return map("STATUS", 6);
        if (a.condition.equals("baneado")) return map("STATUS", 3);
        if (a.country == null) return map("STATUS", 4);
        if (!a.visible()) return map("STATUS", 2);
        return map("STATUS", 1, "PAIS", a.country, "CIUDAD", a.city, "SEXO", a.sex, "EDAD", a.age, "FOTO", a.photo,
                "ESTADO", a.marital, "FRASE", a.phrase, "EMOTICON", a.mood, "ALTA", a.since.format(DATE), "EXTRA", a.likes);
    }

    static Map<String, Object> like(Map<String, String> in) {
        Account from = find(in.get("likeante")), to = find(in.get("likeado"));
        if (from == null || from.condition.equals("baneado")) return status(0, "Necesitas una cuenta registrada para dar likes");
        if (to == null || !to.visible()) return status(0, "Este perfil no est\u00e1 disponible");
        if (from == to) return status(0, "No puedes darte like a ti mismo");
        if (!to.likers.add(from.nick.toLowerCase())) return status(0, "Ya le diste like a este perfil");
        to.likes++;
        return status(1, "");
    }

    static List<Account> filter(Map<String, String> in) {
        String country = in.getOrDefault("pais", "Todos"), sex = in.getOrDefault("sexo", "Todos");
        List<Account> found = new ArrayList<>();
        for (Account a : accounts.values())
            if (a.visible() && (country.equals("Todos") || a.country.equalsIgnoreCase(country))
                    && (sex.equals("Todos") || a.sex.equalsIgnoreCase(sex))) found.add(0, a); // newest registered first
        if ("Populares".equals(in.get("orden"))) found.sort(Comparator.comparingInt((Account a) -> a.likes).reversed());
        else found.sort(Comparator.comparing((Account a) -> a.since).reversed());
        return found;
    }

    static List<Account> search(String nick) {
        List<Account> found = new ArrayList<>();
        for (Account a : accounts.values())
            if (a.visible() && nick != null && a.nick.toLowerCase().contains(nick.toLowerCase().trim())) found.add(a);
        found.sort(Comparator.comparing((Account a) -> a.nick.toLowerCase()));
        return found;
    }

    /** One page of the found profiles, and a link for every page: this address with pagina=N. */
    static Map<String, Object> listing(String host, String path, Map<String, String> in, List<Account> found) {
        int pages = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int page = Math.max(1, Math.min(pages, Integer.parseInt(in.getOrDefault("pagina", "1"))));
        List<Object> users = new ArrayList<>();
        for (Account a : found.subList(Math.min((page - 1) * PAGE_SIZE, found.size()), Math.min(page * PAGE_SIZE, found.size())))
            users.add(map("NICK", a.nick, "PAIS", a.country, "CIUDAD", a.city, "SEXO", a.sex, "EDAD", a.age,
                    "FOTO", a.photo, "ESTADO", a.marital, "FRASE", a.phrase, "STATUS", a.condition,
                    "EMOTICON", a.mood, "ALTA", a.since.format(DATE), "LIKES", String.valueOf(a.likes)));
        StringBuilder url = new StringBuilder("http://" + host + path + "?");
        in.forEach((k, v) -> { if (!k.equals("pagina")) url.append(k).append('=').append(URLEncoder.encode(v, UTF_8)).append('&'); });
        List<Object> links = new ArrayList<>();
        for (int n = 1; n <= pages; n++) links.add(map("URL", url + "pagina=" + n, "NUMBER", n, "CURRENT", n == page));
        return map("RESULTADOS", found.size(), "USUARIOS", users, "PAGINAS", links);
    }

    // JSON -----------------------------------------------------------------

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** Maps, lists, strings (non-ASCII as \\u escapes, so any reader charset works), numbers and booleans. */
    static String json(Object value) {
        if (value instanceof Map<?, ?> m) {
            StringJoiner out = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> out.add(json(k) + ":" + json(v)));
            return out.toString();
        }
        if (value instanceof List<?> l) {
            StringJoiner out = new StringJoiner(",", "[", "]");
            l.forEach(v -> out.add(json(v)));
            return out.toString();
        }
        if (value instanceof String s) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : s.toCharArray())
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }
}
