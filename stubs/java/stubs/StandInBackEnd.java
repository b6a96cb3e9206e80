/*
 * STAND-IN, not the real service: one small HTTP server on this machine that plays the two servers
 * the app talks to, the customer API (settings api_url) and the back office (settings base_url).
 * It reads its address, API key and secret from the app's own settings (src/main/res/values/
 * settings.xml), its accounts and live data from a data folder (stubs/data), and keeps what it is
 * sent in memory. Start it with: mvn -q test-compile exec:java
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInBackEnd {
    static final File SETTINGS = new File("src/main/res/values/settings.xml");

    final File dataDir;
    final Map<String, String> settings = new HashMap<>();
    /** Accounts by e-mail address, in the form the app sends them (Email, Nom, Prenom, Password, ...). */
    public final Map<String, JSONObject> accounts = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    /** What the back office was sent, by device id. */
    public final Map<String, Map<String, String>> devices = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    public final Map<String, Map<String, String>> clients = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    /** The mails it would have sent. */
    public final List<String> mails = Collections.synchronizedList(new ArrayList<String>());
    final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
    final Map<String, String> magicLinks = Collections.synchronizedMap(new HashMap<String, String>());
    HttpServer server;
    int nextCode = 200001;

    public StandInBackEnd(File dataDir) throws Exception {
        this.dataDir = dataDir;
        Matcher m = Pattern.compile("<(?:string|bool) name=\"(\\w+)\"[^>]*>([^<]*)<").matcher(read(SETTINGS));
        while (m.find()) settings.put(m.group(1), m.group(2));
        JSONArray list = new JSONArray(read(new File(dataDir, "accounts.json")));
        for (int i = 0; i < list.length(); i++) accounts.put(list.getJSONObject(i).getString("Email"), list.getJSONObject(i));
    }

    public static void main(String[] args) throws Exception {
        StandInBackEnd backEnd = new StandInBackEnd(new File(args.length > 0 ? args[0] : "stubs/data")).start();
        System.out.println("Stand-in back end at " + backEnd.settings.get("api_url") + " and " + backEnd.settings.get("base_url"));
    }

    public StandInBackEnd start() throws Exception {
        URI api = URI.create(settings.get("api_url")), office = URI.create(settings.get("base_url"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), api.getPort()), 0);
        server.createContext(api.getPath() + "/", exchange -> handle(exchange, exchange.getRequestURI().getPath().substring(api.getPath().length()), true));
        server.createContext(office.getPath() + "/", exchange -> handle(exchange, exchange.getRequestURI().getPath().substring(office.getPath().length()), false));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange, String path, boolean api) {
        try {
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (api && method.equals("POST") && path.equals("/process/nui")) {
                nui(exchange, form(new String(body, StandardCharsets.UTF_8)));
            } else if (api && method.equals("POST") && path.equals("/king/client/login")) {
                String email = magicLinks.remove(form(new String(body, StandardCharsets.UTF_8)).get("magiclink"));
                if (email == null) send(exchange, 401, "{}");
                else signIn(exchange, email);
            } else if (api && method.equals("GET") && path.equals("/king/client/password/lost")) {
                lostPassword(exchange, query.get("email"));
            } else if (api && method.equals("POST") && path.equals("/king/client/password")) {
                newPassword(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (api && method.equals("POST") && path.equals("/king/client/new")) {
                newAccount(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (api && path.equals("/king/client/infos")) {
                JSONObject account = session(exchange);
                if (account == null) send(exchange, 401, "{}");
                else if (method.equals("GET")) send(exchange, 200, infos(account).toString());
                else {
                    JSONObject infos = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    account.put("Enfants", infos.opt("Enfants")).put("TypeHabitation", infos.opt("TypeHabitation"));
                    send(exchange, 200, "{}");
                }
            } else if (!api && method.equals("POST") && (path.equals("/Devices") || path.equals("/Clients"))) {
                Map<String, String> fields = form(new String(body, StandardCharsets.UTF_8));
                Map<String, Map<String, String>> records = path.equals("/Devices") ? devices : clients;
                if (fields.get("device") == null) { send(exchange, 400, "{}"); return; }
                Map<String, String> previous = records.get(fields.get("device"));
                // A registration without a token keeps the token of an earlier one.
                if (previous != null && fields.get("token") == null && previous.get("token") != null) fields.put("token", previous.get("token"));
                records.put(fields.get("device"), fields);
                send(exchange, 200, "{}");
            } else if (!api && method.equals("GET") && path.equals("/Stats")) {
                JSONObject stats = new JSONObject();
                for (String name : new String[] { "Home", "Menu", "Config" }) stats.put(name, sha1(liveData(name, null)));
                send(exchange, 200, new JSONArray().put(stats).toString());
            } else if (!api && method.equals("GET") && path.matches("/(Home|Menu|Config|Version|PushMessage)")) {
                send(exchange, 200, liveData(path.substring(1), query.get("client")));
            } else if (!api && method.equals("GET") && path.startsWith("/images/")) {
                // A device of a higher density asks for name@2x.png or name~ipad.png: the same image.
                File image = new File("stubs/images", new File(path).getName().replaceAll("(@2x)?(~ipad)?\\.png$", ".png"));
                if (image.isFile()) send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                else send(exchange, 404, "{}");
            } else if (!api && method.equals("GET") && path.equals("/Barcode")) {
                String code = query.get("code");
                if (code == null || code.isEmpty()) send(exchange, 400, "{}");
                else send(exchange, 200, "image/png", barcode(code));
            } else {
                send(exchange, 404, "{}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(exchange, 400, "{}"); } catch (Exception ignored) { }
        }
    }

    void nui(HttpExchange exchange, Map<String, String> fields) throws Exception {
        JSONObject account = accounts.get(fields.get("email") != null ? fields.get("email") : fields.get("username"));
        if ("checkemail".equals(fields.get("action"))) {
            // "[E]": an account with a password; "[M]": a customer known in store, without one.
            JSONObject answer = new JSONObject().put("EstDejaExistante", account != null);
            answer.put("Source", account == null ? "" : account.has("Password") ? "[E]" : "[M]");
            send(exchange, 200, answer.toString());
        } else if ("login".equals(fields.get("action")) && account != null && account.has("Password")
                && account.getString("Password").equals(fields.get("password"))) {
            signIn(exchange, account.getString("Email"));
        } else {
            send(exchange, 401, "{}");
        }
    }

    void lostPassword(HttpExchange exchange, String email) throws Exception {
        if (email == null || !accounts.containsKey(email)) { send(exchange, 404, "{}"); return; }
        String token = UUID.randomUUID().toString().replace("-", "");
        magicLinks.put(token, email);
        String mail = "To: " + email + "\nOpen this link on your phone to sign in: kjappli://magiclink?email="
                + URLEncoder.encode(email, "UTF-8") + "&magiclink=" + token;
        mails.add(mail);
        System.out.println(mail);
        send(exchange, 200, "{}");
    }

    void newPassword(HttpExchange exchange, JSONObject request) throws Exception {
        JSONObject account = session(exchange);
        if (account == null) send(exchange, 401, "{}");
        else if (!settings.get("api_key").equals(request.optString("ApiKey")) || !settings.get("api_secret").equals(request.optString("ApiSecret"))) send(exchange, 403, "{}");
        else if (request.optString("NewPassword").isEmpty()) send(exchange, 400, "{}");
        else {
            account.put("Password", request.getString("NewPassword"));
            send(exchange, 200, "{}");
        }
    }

    void newAccount(HttpExchange exchange, JSONObject request) throws Exception {
        for (String key : new String[] { "Email", "Nom", "Prenom" }) {
            if (request.optString(key).isEmpty()) { send(exchange, 400, "{}"); return; }
        }
        JSONObject known = accounts.get(request.getString("Email"));
        if (known != null && known.has("Password")) { send(exchange, 409, "{}"); return; }
        synchronized (this) { request.put("Code", String.valueOf(nextCode++)); }
        if (request.optString("Password").isEmpty()) request.remove("Password");
        accounts.put(request.getString("Email"), request);
        if (request.has("Password")) signIn(exchange, request.getString("Email"));
        else send(exchange, 200, "{}");
    }

    void signIn(HttpExchange exchange, String email) throws Exception {
        String session = UUID.randomUUID().toString();
        sessions.put(session, email);
        exchange.getResponseHeaders().add("Set-Cookie", "KJSESSION=" + session + "; Path=/");
        send(exchange, 200, "{}");
    }

    JSONObject session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("KJSESSION=([\\w-]+)").matcher(cookies == null ? "" : cookies);
        String email = m.find() ? sessions.get(m.group(1)) : null;
        return email == null ? null : accounts.get(email);
    }

    JSONObject infos(JSONObject account) throws Exception {
        JSONObject object = new JSONObject()
                .put("email", account.getString("Email"))
                .put("firstName", account.getString("Prenom"))
                .put("lastName", account.getString("Nom"))
                .put("externalCodes", new JSONArray().put(new JSONObject().put("typeCode", "WST").put("code", account.getString("Code"))))
                .put("datas", account.optBoolean("Ambassadeur") ? new JSONArray().put(new JSONObject().put("code", "KP")) : new JSONArray())
                .put("children", account.optJSONArray("Enfants") != null ? account.getJSONArray("Enfants") : new JSONArray())
                .put("housing", account.optString("TypeHabitation"));
        return new JSONObject().put("URObject", object);
    }

    /** A live class as served now; PushMessage adds the messages marked for the customer named by client (777 + code). */
    String liveData(String name, String client) throws Exception {
        String text = read(new File(dataDir, name + ".json"));
        if (!name.equals("PushMessage")) return text;
        JSONArray all = new JSONArray(text), served = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject message = all.getJSONObject(i);
            if (!message.has("client") || ("777" + message.getString("client")).equals(client)) served.put(message);
        }
        return served.toString();
    }

    static byte[] barcode(String code) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static Map<String, String> form(String text) throws Exception {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return fields;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String json) throws Exception {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
