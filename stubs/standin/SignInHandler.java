// Stand-in for the sign-in (PIN) server that the login dialogs talk to (mounted at /pin/).
// POST /pin/setup keeps the pin hash given for a device; POST /pin/login checks a pin hash against
// it. Both answer an AuthenticationDetails JSON object: {"authenticationStatus":"..."}.
package standin;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SignInHandler implements HttpHandler {

    /** Wrong pins in a row after which the device's pin is deleted. */
    public static final int MAX_FAILED_ATTEMPTS = 3;

    private final JsonAdapter<Map<String, Object>> jsonAdapter = new Moshi.Builder().build()
            .adapter(Types.newParameterizedType(Map.class, String.class, Object.class));

    private final Map<String, String> pinHashes = new HashMap<>();
    private final Map<String, Integer> failedAttempts = new HashMap<>();
    private final Set<String> deletedDevices = new HashSet<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "INPUT_VALIDATION_ERROR");
                return;
            }

            final Map<String, Object> request;
            try (InputStream body = exchange.getRequestBody()) {
                request = jsonAdapter.fromJson(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                answer(exchange, 400, "INPUT_VALIDATION_ERROR");
                return;
            }

            final String device = request == null ? null : stringValue(request.get("udi"));
            final String pinHash = request == null ? null : stringValue(request.get("pinHash"));
            if (device == null || pinHash == null) {
                answer(exchange, 400, "INPUT_VALIDATION_ERROR");
                return;
            }

            final String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/setup")) {
                answer(exchange, 200, setup(device, pinHash));
            } else if (path.endsWith("/login")) {
                answer(exchange, 200, login(device, pinHash));
            } else {
                answer(exchange, 404, "GENERIC_ERROR");
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String setup(String device, String pinHash) {
        pinHashes.put(device, pinHash);
        failedAttempts.remove(device);
        deletedDevices.remove(device);
        return "OK";
    }

    private synchronized String login(String device, String pinHash) {
        final String expected = pinHashes.get(device);
        if (expected == null) {
            return deletedDevices.contains(device) ? "PIN_DELETED" : "UNRECOGNIZED_DEVICE";
        }
        if (expected.equals(pinHash)) {
            failedAttempts.remove(device);
            return "OK";
        }

        final int failures = failedAttempts.getOrDefault(device, 0) + 1;
        if (failures >= MAX_FAILED_ATTEMPTS) {
            pinHashes.remove(device);
            failedAttempts.remove(device);
            deletedDevices.add(device);
            return "INCORRECT_PIN_THRESHOLD_EXCEEDED";
        }
        failedAttempts.put(device, failures);
        return "INCORRECT_PIN";
    }

    private static String stringValue(Object value) {
        return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    }

    private void answer(HttpExchange exchange, int status, String authenticationStatus) throws IOException {
        final byte[] body = jsonAdapter
                .toJson(Collections.singletonMap("authenticationStatus", authenticationStatus))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
