/*
 * A replacement of the app's outside server (its PHP scripts, its web server and its FTP server), written from the app's
 * callers, for the tests and the start command. It runs on this machine:
 * - FTP (Apache FtpServer) on 127.0.0.1:21, one user Variables.myFTP_Username / myFTP_Password, home = the data folder;
 * - web (JDK HttpServer) on 127.0.0.1 with a free port: the data folder's public_html at "/" (GET and HEAD) and the
 *   scripts under Variables.myPHPDir, each reading its parameters from the query and the form body (as PHP's $_REQUEST)
 *   and answering {"<key>":[{"Message":"<text>"}]}.
 * Accounts are kept in <data>/accounts.properties; a lost-password mail is written to <data>/mail/<username>.txt.
 */
package stubserver;

import com.melroto.phonecloud.Variables;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** The loopback address it listens on; another one (127.0.0.x) lets two runs share a machine. */
    static final String HOST = System.getProperty("stubserver.host", "127.0.0.1");

    private final File dataDir;
    private final File webRoot;
    private final File accountsFile;
    private final Properties accounts = new Properties(); // lowercase username -> email \t password \t pin
    private final String phpDir = Variables.myPHPDir;
    private FtpServer ftpServer;
    private HttpServer httpServer;
    private ExecutorService executor;

    private StubServer(File dataDir) {
        this.dataDir = dataDir.getAbsoluteFile();
        this.webRoot = new File(this.dataDir, Variables.public_html);
        this.accountsFile = new File(this.dataDir, "accounts.properties");
    }

    public static StubServer start(File dataDir) throws Exception {
        StubServer server = new StubServer(dataDir);
        server.startAll();
        return server;
    }

    public int httpPort() {
        return httpServer.getAddress().getPort();
    }

    public File dataDir() {
        return dataDir;
    }

    public void stop() {
        if (ftpServer != null) ftpServer.stop();
        if (httpServer != null) httpServer.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(new File(args.length > 0 ? args[0] : "target/stubserver-data"));
        System.out.println("Server replacement: web " + Variables.myDomain_https + ", FTP " + HOST + ":21, data " + server.dataDir());
        Thread.currentThread().join();
    }

    private void startAll() throws Exception {
        new File(webRoot, Variables.myAccounts).mkdirs();
        writeIfAbsent(new File(webRoot, Variables.myDocs + "/terms.html"), "Terms of Service");
        writeIfAbsent(new File(webRoot, Variables.myDocs + "/privacy.html"), "Privacy Policy");
        if (accountsFile.exists()) {
            try (InputStream in = new FileInputStream(accountsFile)) {
                accounts.load(in);
            }
        }

        // FTP: one user, built in code, no user file on disk
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(Variables.myFTP_Username);
        user.setPassword(Variables.myFTP_Password);
        user.setHomeDirectory(dataDir.getPath());
        List<Authority> authorities = new ArrayList<>();
        authorities.add(new WritePermission());
        authorities.add(new ConcurrentLoginPermission(0, 0));
        user.setAuthorities(authorities);
        userManager.save(user);

        DataConnectionConfigurationFactory dataConnection = new DataConnectionConfigurationFactory();
        dataConnection.setPassiveAddress(HOST);
        dataConnection.setPassiveExternalAddress(HOST);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(21);
        listener.setDataConnectionConfiguration(dataConnection.createDataConnectionConfiguration());
        FtpServerFactory ftpFactory = new FtpServerFactory();
        ftpFactory.setUserManager(userManager);
        ftpFactory.addListener("default", listener.createListener());
        ftpServer = ftpFactory.createServer();
        ftpServer.start();

        // Web: files and scripts
        httpServer = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        httpServer.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-http");
            t.setDaemon(true);
            return t;
        });
        httpServer.setExecutor(executor);
        httpServer.start();

        Variables.myDomain_https = "http://" + HOST + ":" + httpPort();
        Variables.myDomain_http = Variables.myDomain_https;
        Variables.myFTP_Server = HOST;
    }

    private static void writeIfAbsent(File file, String title) throws IOException {
        if (file.exists()) return;
        file.getParentFile().mkdirs();
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n<h1>"
                + title + "</h1>\n<p>This is a placeholder for the " + title + " of PhoneCloud.</p>\n</body></html>\n";
        Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(phpDir + "/")) {
                Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
                // Every body is decoded as url-encoded fields whatever its Content-Type, and body
                // fields replace query fields of the same name. PHP's $_REQUEST also lets POST win
                // under its default order. Unlike this stub, PHP fills $_POST only for url-encoded
                // or multipart bodies, and it turns dots and spaces in field names into
                // underscores, which this stub keeps as sent.
                params.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                String answer = script(path.substring(phpDir.length() + 1), params);
                if (answer == null) {
                    send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            File file = new File(webRoot, path).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(webRoot.getCanonicalPath() + File.separator)) {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneId.of("GMT"))));
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equalsIgnoreCase("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".thumb")) return "image/png"; // the app's thumbnails are PNG
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        if (lower.endsWith(".mp4")) return "video/mp4";
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Runs one script; null when there is no such script. */
    private synchronized String script(String name, Map<String, String> p) throws IOException {
        String username = p.getOrDefault("pUsername", "").toLowerCase();
        String[] account = account(username);
        switch (name) {
            case "userSignUp.php": {
                String email = p.getOrDefault("pEmail", "");
                if (account != null) return answer("json_request_user_sign_up", "This username is already registered");
                if (usernameByEmail(email) != null) return answer("json_request_user_sign_up", "This email is already registered");
                save(username, email, p.getOrDefault("pPassword", ""), p.getOrDefault("pPin", ""));
                return answer("json_request_user_sign_up", "Registration Successful");
            }
            case "userLogin.php":
                if (account == null) return answer("json_request_login", "The Username Is Not Registered!");
                if (!account[1].equals(p.getOrDefault("pPassword", ""))) return answer("json_request_login", "Incorrect Password");
                return answer("json_request_login", "Login Successful");
            case "getLostPassword.php": {
                String email = p.getOrDefault("pEmail", "");
                String owner = usernameByEmail(email);
                if (owner == null) return answer("json_request_get_lost_password", "Email Not Registered");
                String[] found = account(owner);
                File mail = new File(dataDir, "mail/" + owner + ".txt");
                mail.getParentFile().mkdirs();
                Files.write(mail.toPath(), ("To: " + found[0] + "\nSubject: PhoneCloud password recovery\n\nUsername: " + owner
                        + "\nPassword: " + found[1] + "\n").getBytes(StandardCharsets.UTF_8));
                return answer("json_request_get_lost_password", "Password Recovery Email Sent");
            }
            case "changePassword.php": {
                String type = p.getOrDefault("pChangeType", "");
                if (account == null) return answer("json_change_password", "The Username Is Not Registered!");
                if (type.equals("Password")) {
                    save(username, account[0], p.getOrDefault("pNewPassword", ""), account[2]);
                    return answer("json_change_password", "Password updated successfully");
                }
                if (type.equals("Pin")) {
                    if (!account[2].equals(p.getOrDefault("pCurrentPin", ""))) return answer("json_change_password", "Incorrect Pin");
                    save(username, account[0], account[1], p.getOrDefault("pNewPin", ""));
                    return answer("json_change_password", "Pin updated successfully");
                }
                return answer("json_change_password", "Unknown Change Type");
            }
            case "checkPin.php":
                if (account != null && account[2].equals(p.getOrDefault("pPin", ""))) return answer("json_check_pin", "Pin Correct");
                return answer("json_check_pin", "Incorrect Pin");
            default:
                return null;
        }
    }

    /** email, password, PIN of an account, or null */
    private String[] account(String username) {
        String value = accounts.getProperty(username);
        return value == null ? null : value.split("\t", -1);
    }

    private String usernameByEmail(String email) {
        for (String username : accounts.stringPropertyNames()) {
            if (account(username)[0].equalsIgnoreCase(email)) return username;
        }
        return null;
    }

    private void save(String username, String email, String password, String pin) throws IOException {
        accounts.setProperty(username, email + "\t" + password + "\t" + pin);
        try (OutputStream out = new FileOutputStream(accountsFile)) {
            accounts.store(out, "accounts: username = email TAB password TAB PIN");
        }
    }

    private static String answer(String key, String message) {
        return "{\"" + key + "\":[{\"Message\":\"" + message + "\"}]}";
    }
}
