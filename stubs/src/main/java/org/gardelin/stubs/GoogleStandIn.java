/*
 * Keeps codes, access tokens and refresh tokens only in memory: authorize stores a code, token
 * consumes it and issues tokens, and me looks up the account of an access token; the proxy and the
 * HTTPS server share one pool of daemon threads.
 */
package org.gardelin.stubs;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A plain stand-in for Google's sign-in service, which can't be reached here. It is an HTTPS proxy
 * on the loopback address that answers CONNECT for accounts.google.com and www.googleapis.com and
 * serves both hosts itself over TLS (certificate in stubs/google.p12): the consent step, the token
 * endpoint and people/me, for the accounts of stubs/accounts.csv and the client of the shipped
 * social/google/client.json. Start: java stubs/src/main/java/org/gardelin/stubs/GoogleStandIn.java
 * [port] [project root].
 */
public final class GoogleStandIn {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Set<String> HOSTS = Set.of("accounts.google.com:443", "www.googleapis.com:443");
    private static final String INVALID_GRANT = "{\"error\":\"invalid_grant\"}";

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        final Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();
    // email -> display name, gender, image URL
    private final Map<String, String[]> accounts = new LinkedHashMap<>();
    // code -> email, redirect URI, offline
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    // token -> email
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final String clientId;
    private final String clientSecret;
    private final HttpsServer https;
    private final ServerSocket proxy;

    public GoogleStandIn(final int port, final Path root) throws IOException, GeneralSecurityException {
        for (final String line : Files.readAllLines(root.resolve("stubs/accounts.csv"))) {
            final String[] fields = line.split(",", -1);
            if (!line.startsWith("#") && fields.length == 4) {
                accounts.put(fields[0], new String[] { fields[1], fields[2], fields[3] });
            }
        }
        final String client = Files.readString(root.resolve("google/src/main/resources/social/google/client.json"));
        clientId = jsonText(client, "client_id");
        clientSecret = jsonText(client, "client_secret");
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(root.resolve("stubs/google.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/o/oauth2/auth", this::authorize);
        https.createContext("/o/oauth2/token", this::token);
        https.createContext("/plus/v1/people/me", this::me);
        https.setExecutor(pool);
        https.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::accept);
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                final Socket client = proxy.accept();
                pool.execute(() -> tunnel(client));
            } catch (final IOException e) {
                System.err.println("Google stand-in: " + e);
            }
        }
    }

    // Relays a CONNECT to one of Google's hosts to the TLS server; any other request is refused.
    private void tunnel(final Socket client) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            final InputStream in = client.getInputStream();
            final StringBuilder head = new StringBuilder();
            int b;
            while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0) {
                head.append((char) b);
            }
            final String[] request = head.toString().split("[ \r\n]");
            final OutputStream out = client.getOutputStream();
            if (request.length < 2 || !"CONNECT".equals(request[0]) || !HOSTS.contains(request[1])) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(US_ASCII));
            out.flush();
            pool.execute(() -> {
                try {
                    server.getInputStream().transferTo(out);
                } catch (final IOException e) {
                    // The tunnel is closed.
                }
            });
            in.transferTo(server.getOutputStream());
        } catch (final IOException e) {
            // The tunnel is closed.
        }
    }

    // The consent step: signs in the login_hint account, else the first one.
    private void authorize(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        final String redirectUri = query.get("redirect_uri");
        // Unlike Google, which rejects a redirect URI not registered for the client, any value is
        // accepted here, and the scope parameter is not read at all.
        if (!clientId.equals(query.get("client_id")) || redirectUri == null) {
            send(exchange, 400, "{\"error\":\"invalid_client\"}");
            return;
        }
        // Google shows its own sign-in and consent pages; here the account is chosen at once and
        // the redirect back is immediate.
        final String email = accounts.containsKey(query.get("login_hint")) ? query.get("login_hint")
                : accounts.keySet().iterator().next();
        final String code = newToken();
        codes.put(code, new String[] { email, redirectUri, query.get("access_type") });
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?")
                + "code=" + code + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), UTF_8));
        send(exchange, 302, "");
    }

    private void token(final HttpExchange exchange) throws IOException {
        final Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        final String email;
        final boolean offline;
        if ("authorization_code".equals(form.get("grant_type"))) {
            // A code is used once, with the redirect URI it was issued for.
            final String[] grant = codes.remove(String.valueOf(form.get("code")));
            if (grant == null || !grant[1].equals(form.get("redirect_uri"))) {
                send(exchange, 400, INVALID_GRANT);
                return;
            }
            email = grant[0];
            offline = "offline".equals(grant[2]);
        } else if ("refresh_token".equals(form.get("grant_type"))
                && refreshTokens.containsKey(String.valueOf(form.get("refresh_token")))) {
            email = refreshTokens.get(form.get("refresh_token"));
            offline = false;
        } else {
            send(exchange, 400, INVALID_GRANT);
            return;
        }
        final String accessToken = newToken();
        // Access tokens here never expire or get revoked, though expires_in says 3600 seconds;
        // Google's stop working after that time.
        accessTokens.put(accessToken, email);
        final long now = System.currentTimeMillis() / 1000;
        // The ID token has alg none, no signature and no sub claim, unlike Google's, which are
        // RS256-signed and always carry sub.
        final String idToken = base64("{\"alg\":\"none\"}") + "." + base64(String.format(
                "{\"iss\":\"accounts.google.com\",\"aud\":\"%s\",\"email\":\"%s\",\"iat\":%d,\"exp\":%d}",
                clientId, email, now, now + 3600)) + ".";
        final StringBuilder json = new StringBuilder(String.format(
                "{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"id_token\":\"%s\"",
                accessToken, idToken));
        // A refresh token is issued on every offline code exchange; Google gives one only on the
        // first consent unless the prompt is forced.
        if (offline) {
            final String refreshToken = newToken();
            refreshTokens.put(refreshToken, email);
            json.append(",\"refresh_token\":\"").append(refreshToken).append('"');
        }
        send(exchange, 200, json.append('}').toString());
    }

    // The people/me profile of the account that the bearer token was issued for.
    private void me(final HttpExchange exchange) throws IOException {
        final String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        final String email = authorization.startsWith("Bearer ")
                ? accessTokens.get(authorization.substring("Bearer ".length())) : null;
        if (email == null) {
            send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            return;
        }
        final String[] account = accounts.get(email);
        send(exchange, 200, String.format("{%s\"gender\":\"%s\",\"emails\":[{\"value\":\"%s\"}],\"image\":{\"url\":\"%s\"}}",
                account[0].isEmpty() ? "" : "\"displayName\":\"" + account[0] + "\",", account[1], email, account[2]));
    }

    private String newToken() {
        final byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String base64(final String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(UTF_8));
    }

    private static String jsonText(final String json, final String name) {
        final Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No " + name + " in client.json");
        }
        return matcher.group(1);
    }

    private static Map<String, String> params(final String query) {
        final Map<String, String> params = new HashMap<>();
        for (final String pair : query == null ? new String[0] : query.split("&")) {
            final String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
        }
        return params;
    }

    private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new GoogleStandIn(port, Paths.get(args.length > 1 ? args[1] : "."));
        System.out.println("Google stand-in: HTTPS proxy on the loopback address, port " + port);
    }
}
