/*
 * STAND-IN for the Keycloak sign-in server that the Workbench's Login (FAuth, through
 * org.keycloak:keycloak-authz-client 26.0.6) talks to. It answers only the two calls the client makes for
 * AuthzClient.create(..) and obtainAccessToken(user, password):
 *   GET  <url>/realms/<realm>/.well-known/uma2-configuration   (the realm's endpoints)
 *   POST <url>/realms/<realm>/protocol/openid-connect/token    (grant_type=password&username=..&password=..,
 *        client id and secret as HTTP Basic auth)
 * Listens on 127.0.0.1 only. Tokens are built per request; they are signed HS256 with a key of this
 * instance (real Keycloak signs RS256 with the realm key; FAuth does not check signatures).
 */
package de.jallefen.stubs;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A local stand-in for a Keycloak realm with one confidential client and users that have
 * <code>workbench</code> grants. See the top of the file for the calls it answers.
 */
public class FKeycloakStandIn {
    private static final Pattern PATH = Pattern.compile(
            "(.*)/realms/([^/]+)/(\\.well-known/uma2-configuration|protocol/openid-connect/token)");
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();

    private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
    private final String mRealm;
    private final String mClientId;
    private final String mSecret;
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, List<String>> mGrants = new HashMap<>();
    private final byte[] mKey = new byte[32];
    private final int mLifetime = 300;
    private HttpServer mServer;

    /**
     * @param pRealm realm name
     * @param pClientId id of the confidential client the Workbench signs in with
     * @param pSecret the client's secret
     */
    public FKeycloakStandIn(String pRealm, String pClientId, String pSecret) {
        mRealm = pRealm;
        mClientId = pClientId;
        mSecret = pSecret;
        new SecureRandom().nextBytes(mKey);
    }

    /**
     * Adds a user (or replaces one of the same name).
     *
     * @param pName user name
     * @param pPassword password
     * @param pGrants values of the token's <code>workbench</code> claim
     */
    public synchronized void addUser(String pName, String pPassword, String... pGrants) {
        mPasswords.put(pName, pPassword);
        mGrants.put(pName, Arrays.asList(pGrants));
    }

    /**
     * Starts to listen on 127.0.0.1.
     *
     * @param pPort port, 0 for a free one
     * @return the port listened on
     * @throws IOException if the port can't be bound
     */
    public int start(int pPort) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return getPort();
    }

    /**
     * @return the port listened on
     */
    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * @return the server address to give the client (setting <code>auth/url</code>)
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Stops listening.
     */
    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange pExchange) throws IOException {
        try (pExchange) {
            String tMethod = pExchange.getRequestMethod();
            Matcher tMatch = PATH.matcher(pExchange.getRequestURI().getPath());
            mLogger.info("{} {}", tMethod, pExchange.getRequestURI());
            if (!tMatch.matches()) {
                send(pExchange, 404, "{\"error\":\"Unable to find matching target resource method\"}");
            } else if (!tMatch.group(2).equals(mRealm)) {
                send(pExchange, 404, "{\"error\":\"Realm does not exist\"}");
            } else if (tMatch.group(3).startsWith(".well-known")) {
                if (!tMethod.equals("GET")) {
                    send(pExchange, 405, "{\"error\":\"HTTP 405 Method Not Allowed\"}");
                    return;
                }
                String tHost = pExchange.getRequestHeaders().getFirst("Host");
                String tIssuer = "http://" + (tHost == null ? "127.0.0.1:" + getPort() : tHost) + tMatch.group(1)
                        + "/realms/" + mRealm;
                String tOidc = tIssuer + "/protocol/openid-connect";
                send(pExchange, 200, "{\"issuer\":" + json(tIssuer)
                        + ",\"authorization_endpoint\":" + json(tOidc + "/auth")
                        + ",\"token_endpoint\":" + json(tOidc + "/token")
                        + ",\"introspection_endpoint\":" + json(tOidc + "/token/introspect")
                        + ",\"end_session_endpoint\":" + json(tOidc + "/logout")
                        + ",\"jwks_uri\":" + json(tOidc + "/certs")
                        + ",\"grant_types_supported\":[\"password\",\"client_credentials\",\"refresh_token\"]"
                        + ",\"response_types_supported\":[\"code\"]"
                        + ",\"token_endpoint_auth_methods_supported\":[\"client_secret_basic\",\"client_secret_post\"]"
                        + ",\"resource_registration_endpoint\":" + json(tIssuer + "/authz/protection/resource_set")
                        + ",\"permission_endpoint\":" + json(tIssuer + "/authz/protection/permission")
                        + ",\"policy_endpoint\":" + json(tIssuer + "/authz/protection/uma-policy") + "}");
            } else if (!tMethod.equals("POST")) {
                send(pExchange, 405, "{\"error\":\"HTTP 405 Method Not Allowed\"}");
            } else {
                token(pExchange, tMatch.group(1));
            }
        }
    }

    private void token(HttpExchange pExchange, String pPrefix) throws IOException {
        Map<String, String> tForm = new HashMap<>();
        for (String tPair : new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int tEq = tPair.indexOf('=');
            if (tEq > 0) {
                tForm.put(decode(tPair.substring(0, tEq)), decode(tPair.substring(tEq + 1)));
            }
        }
        // client authentication: HTTP Basic (what the authz client sends) or client_id/client_secret in the form
        String tClient = tForm.get("client_id");
        String tSecret = tForm.get("client_secret");
        String tAuth = pExchange.getRequestHeaders().getFirst("Authorization");
        if (tAuth != null && tAuth.startsWith("Basic ")) {
            String tPair = new String(Base64.getDecoder().decode(tAuth.substring(6).trim()), StandardCharsets.UTF_8);
            int tColon = tPair.indexOf(':');
            tClient = decode(tPair.substring(0, Math.max(tColon, 0)));
            tSecret = tColon < 0 ? null : decode(tPair.substring(tColon + 1));
        }
        if (!mClientId.equals(tClient) || !mSecret.equals(tSecret)) {
            send(pExchange, 401, "{\"error\":\"unauthorized_client\","
                    + "\"error_description\":\"Invalid client or Invalid client credentials\"}");
            return;
        }
        if (!"password".equals(tForm.get("grant_type"))) {
            send(pExchange, 400, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"Unsupported grant_type\"}");
            return;
        }
        String tUser = tForm.getOrDefault("username", "");
        List<String> tGrants;
        synchronized (this) {
            String tPassword = mPasswords.get(tUser);
            if (tPassword == null || !tPassword.equals(tForm.get("password"))) {
                send(pExchange, 401, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid user credentials\"}");
                return;
            }
            tGrants = new ArrayList<>(mGrants.get(tUser));
        }
        String tHost = pExchange.getRequestHeaders().getFirst("Host");
        long tNow = System.currentTimeMillis() / 1000;
        StringBuilder tClaims = new StringBuilder();
        for (String tGrant : tGrants) {
            tClaims.append(tClaims.length() == 0 ? "" : ",").append(json(tGrant));
        }
        Map<String, String> tPayload = new LinkedHashMap<>();
        tPayload.put("exp", Long.toString(tNow + mLifetime));
        tPayload.put("iat", Long.toString(tNow));
        tPayload.put("jti", json(UUID.randomUUID().toString()));
        tPayload.put("iss", json("http://" + tHost + pPrefix + "/realms/" + mRealm));
        tPayload.put("aud", json("account"));
        tPayload.put("sub", json(UUID.nameUUIDFromBytes(tUser.getBytes(StandardCharsets.UTF_8)).toString()));
        tPayload.put("typ", json("Bearer"));
        tPayload.put("azp", json(mClientId));
        tPayload.put("scope", json("profile email"));
        tPayload.put("preferred_username", json(tUser));
        tPayload.put("workbench", "[" + tClaims + "]");
        StringBuilder tJson = new StringBuilder();
        for (Map.Entry<String, String> tEntry : tPayload.entrySet()) {
            tJson.append(tJson.length() == 0 ? "{" : ",").append(json(tEntry.getKey())).append(':').append(tEntry.getValue());
        }
        String tSigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(tJson.append('}').toString());
        String tJwt = tSigned + "." + B64URL.encodeToString(sign(tSigned));
        send(pExchange, 200, "{\"access_token\":" + json(tJwt) + ",\"expires_in\":" + mLifetime
                + ",\"refresh_expires_in\":0,\"token_type\":\"Bearer\",\"not-before-policy\":0"
                + ",\"session_state\":" + json(UUID.randomUUID().toString()) + ",\"scope\":\"profile email\"}");
    }

    private byte[] sign(String pData) {
        try {
            Mac tMac = Mac.getInstance("HmacSHA256");
            tMac.init(new SecretKeySpec(mKey, "HmacSHA256"));
            return tMac.doFinal(pData.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception tE) {
            throw new IllegalStateException(tE);
        }
    }

    private static String b64(String pText) {
        return B64URL.encodeToString(pText.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String pText) {
        return URLDecoder.decode(pText, StandardCharsets.UTF_8);
    }

    private static String json(String pText) {
        StringBuilder tOut = new StringBuilder("\"");
        for (char tChar : pText.toCharArray()) {
            if (tChar == '"' || tChar == '\\') {
                tOut.append('\\').append(tChar);
            } else if (tChar < 0x20) {
                tOut.append(String.format("\\u%04x", (int) tChar));
            } else {
                tOut.append(tChar);
            }
        }
        return tOut.append('"').toString();
    }

    private static void send(HttpExchange pExchange, int pStatus, String pJson) throws IOException {
        byte[] tBody = pJson.getBytes(StandardCharsets.UTF_8);
        pExchange.getResponseHeaders().set("Content-Type", "application/json");
        pExchange.sendResponseHeaders(pStatus, tBody.length);
        pExchange.getResponseBody().write(tBody);
    }

    /**
     * Runs the stand-in until the process ends.
     * <pre>
     * FKeycloakStandIn &lt;port&gt; [-realm R] [-client C] [-secret S] [-users file.properties] [name=password[:grant,grant..] ..]
     * </pre>
     * Realm, client and secret default to FAuth's defaults (YOUR_REALM, YOUR_CLIENT_ID, YOUR_CLIENT_SECRET), so
     * the Workbench only needs the setting <code>auth/url</code> = http://127.0.0.1:&lt;port&gt;. The users file
     * holds lines <code>name=password:grant,grant</code>.
     *
     * @param pArgs see above
     * @throws IOException if the port can't be bound or the users file not read
     */
    public static void main(String[] pArgs) throws IOException {
        if (pArgs.length == 0) {
            System.err.println("usage: FKeycloakStandIn <port> [-realm R] [-client C] [-secret S] [-users file.properties]"
                    + " [name=password[:grant,grant..] ..]");
            System.exit(2);
        }
        Map<String, String> tOptions = new HashMap<>(Map.of("-realm", "YOUR_REALM", "-client", "YOUR_CLIENT_ID",
                "-secret", "YOUR_CLIENT_SECRET"));
        Properties tUsers = new Properties();
        for (int i = 1; i < pArgs.length; i++) {
            if (pArgs[i].equals("-users") && i + 1 < pArgs.length) {
                try (Reader tIn = new FileReader(pArgs[++i], StandardCharsets.UTF_8)) {
                    tUsers.load(tIn);
                }
            } else if (tOptions.containsKey(pArgs[i]) && i + 1 < pArgs.length) {
                tOptions.put(pArgs[i], pArgs[++i]);
            } else if (pArgs[i].indexOf('=') > 0) {
                tUsers.put(pArgs[i].substring(0, pArgs[i].indexOf('=')), pArgs[i].substring(pArgs[i].indexOf('=') + 1));
            }
        }
        FKeycloakStandIn tServer = new FKeycloakStandIn(tOptions.get("-realm"), tOptions.get("-client"),
                tOptions.get("-secret"));
        for (String tName : tUsers.stringPropertyNames()) {
            String[] tPassGrants = tUsers.getProperty(tName).split(":", 2);
            tServer.addUser(tName, tPassGrants[0],
                    tPassGrants.length < 2 || tPassGrants[1].isEmpty() ? new String[0] : tPassGrants[1].split(","));
        }
        tServer.start(Integer.parseInt(pArgs[0]));
        System.out.println("Keycloak stand-in: " + tServer.getUrl() + " realm " + tOptions.get("-realm") + " client "
                + tOptions.get("-client") + ", users " + tUsers.stringPropertyNames());
    }
}
