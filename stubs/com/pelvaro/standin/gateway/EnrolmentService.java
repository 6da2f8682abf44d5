/*
 * STAND-IN for the enrolment service (the endpoint-management server that MAMServices talks to),
 * which can't be had here. It grows GatewayStandIn (the same HTTPS server on 127.0.0.1) with the
 * routes under /mam/; MamSdkArgs.cemServerFQDN = "localhost:<port>" points the SDK at it. The
 * store it names (the store stand-in's https://../store/NAME), the auth domain, the policies,
 * published apps and client properties are given by the caller. Every request needs
 * "Authorization: CitrixAuth <token>" with a token that the store issued and still holds valid
 * (the store's protected resource answers 200 only to such a token, naming its user); without
 * one it answers 401 with a CitrixAuth challenge naming the store's token service, in the realm
 * pelvaro.mam.<auth domain>.service, and the JSON body {"storeUrl":"<store>"}.
 *   POST   /mam/devices                 {"deviceToken":..,"packageName":..}: enrols a device for the
 *                                       token's user: {"deviceId","appcUrl" (this gateway),
 *                                       "authDomain","storeUrl","clientProperties":{..}}
 *   GET    /mam/devices/<id>            the device's check: {"deviceId","user"}; 404 when unknown
 *                                       or another user's
 *   GET    /mam/devices/<id>/policies   the policies XML, <policies><policy name="..">..</policy></policies>
 *   GET    /mam/devices/<id>/resources  the published apps: [{"properties":{..},"policies":"xml"}]
 *   GET    /mam/devices/<id>/staticket  {"staTicket": a new ticket}
 *   DELETE /mam/devices/<id>            unenrols the device: 204
 *   GET    /mam/account                 {"clientProperties":{..}}
 *   POST   /mam/gateway/signon          {"gatewayUrl":..}: signs the user on to the gateway (single
 *                                       sign-on through GatewaySignOn): {"aaacCookie"}; 403 for
 *                                       another gateway
 */
package com.pelvaro.standin.gateway;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnrolmentService {
    private final GatewayStandIn gateway;
    private final GatewaySignOn signOn;
    private final String storeUrl;
    private final String authDomain;
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String> policies = new LinkedHashMap<>();
    private final Map<String, String> clientProperties = new LinkedHashMap<>();
    private final List<String[]> apps = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public EnrolmentService(GatewayStandIn gateway, GatewaySignOn signOn, String storeUrl, String authDomain) {
        this.gateway = gateway;
        this.signOn = signOn;
        this.storeUrl = storeUrl;
        this.authDomain = authDomain;
        gateway.route("/mam/", this::serve);
    }

    public synchronized void setPolicy(String name, String value) {
        policies.put(name, value);
    }

    public synchronized void setClientProperty(String name, String value) {
        clientProperties.put(name, value);
    }

    /** Publishes an app: its package (MamBundleID), its id (MamAppID) and its policies XML. */
    public synchronized void publish(String packageName, String appId, String policiesXml) {
        apps.add(new String[] {packageName, appId, policiesXml});
    }

    private void serve(GatewayStandIn.Exchange exchange) throws IOException {
        String authorization = exchange.header("authorization");
        String user = authorization != null && authorization.startsWith("CitrixAuth ")
                ? GatewaySignOn.storeUser(storeUrl, authorization.substring("CitrixAuth ".length()).trim(), "mam") : null;
        if (user == null) {
            Map<String, String> headers = new TreeMap<>();
            headers.put("WWW-Authenticate", "CitrixAuth realm=\"pelvaro.mam." + authDomain + ".service\", reqtokentemplate=\"\", reason=\""
                    + (authorization == null ? "notoken" : "invalidtoken") + "\", locations=\"" + storeUrl
                    + "/auth/requesttoken\", serviceroot-hint=\"" + gateway.getUrl() + "/mam/\"");
            respond(exchange, 401, headers, "{\"storeUrl\":" + quote(storeUrl) + "}");
            return;
        }
        String path = exchange.path().substring("/mam/".length());
        String body = new String(exchange.body, StandardCharsets.UTF_8);
        synchronized (this) {
            if (path.equals("devices") && exchange.method.equals("POST")) {
                String deviceId = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                devices.put(deviceId, user);
                respond(exchange, 200, new TreeMap<>(), "{\"deviceId\":" + quote(deviceId) + ",\"appcUrl\":" + quote(gateway.getUrl())
                        + ",\"authDomain\":" + quote(authDomain) + ",\"storeUrl\":" + quote(storeUrl)
                        + ",\"clientProperties\":" + object(clientProperties) + "}");
            } else if (path.equals("account")) {
                respond(exchange, 200, new TreeMap<>(), "{\"clientProperties\":" + object(clientProperties) + "}");
            } else if (path.equals("gateway/signon") && exchange.method.equals("POST")) {
                if (!gateway.getUrl().equals(field(body, "gatewayUrl"))) {
                    respond(exchange, 403, new TreeMap<>(), "{}");
                } else {
                    respond(exchange, 200, new TreeMap<>(), "{\"aaacCookie\":" + quote(signOn.signOn(user)) + "}");
                }
            } else if (path.startsWith("devices/")) {
                device(exchange, user, path.substring("devices/".length()));
            } else {
                respond(exchange, 404, new TreeMap<>(), "{}");
            }
        }
    }

    private void device(GatewayStandIn.Exchange exchange, String user, String rest) throws IOException {
        int slash = rest.indexOf('/');
        String deviceId = slash < 0 ? rest : rest.substring(0, slash);
        String part = slash < 0 ? "" : rest.substring(slash + 1);
        if (!user.equals(devices.get(deviceId))) {
            respond(exchange, 404, new TreeMap<>(), "{}");
        } else if (part.isEmpty() && exchange.method.equals("DELETE")) {
            devices.remove(deviceId);
            respond(exchange, 204, new TreeMap<>(), "");
        } else if (part.isEmpty()) {
            respond(exchange, 200, new TreeMap<>(), "{\"deviceId\":" + quote(deviceId) + ",\"user\":" + quote(user) + "}");
        } else if (part.equals("policies")) {
            StringBuilder xml = new StringBuilder("<policies>");
            for (Map.Entry<String, String> policy : policies.entrySet()) {
                xml.append("<policy name=\"").append(escape(policy.getKey())).append("\">").append(escape(policy.getValue())).append("</policy>");
            }
            Map<String, String> headers = new TreeMap<>();
            headers.put("Content-Type", "application/xml");
            respond(exchange, 200, headers, xml.append("</policies>").toString());
        } else if (part.equals("resources")) {
            StringBuilder json = new StringBuilder("[");
            for (String[] app : apps) {
                Map<String, String> properties = new LinkedHashMap<>();
                properties.put("MamBundleID", app[0]);
                properties.put("MamAppID", app[1]);
                json.append(json.length() > 1 ? "," : "").append("{\"properties\":").append(object(properties))
                        .append(",\"policies\":").append(quote(app[2])).append("}");
            }
            respond(exchange, 200, new TreeMap<>(), json.append("]").toString());
        } else if (part.equals("staticket")) {
            respond(exchange, 200, new TreeMap<>(), "{\"staTicket\":" + quote("STA-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE)) + "}");
        } else {
            respond(exchange, 404, new TreeMap<>(), "{}");
        }
    }

    private static void respond(GatewayStandIn.Exchange exchange, int code, Map<String, String> headers, String body) throws IOException {
        headers.putIfAbsent("Content-Type", "application/json");
        exchange.respond(code, code == 200 ? "OK" : code == 204 ? "No Content" : code == 401 ? "Unauthorized" : "Error",
                headers, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The string value of a field of a flat JSON request. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static String object(Map<String, String> values) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> value : values.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(value.getKey())).append(':').append(quote(value.getValue()));
        }
        return json.append('}').toString();
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
