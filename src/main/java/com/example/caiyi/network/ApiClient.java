/*
 * Sends blocking HTTP calls to ApiConfig.BASE_URL and returns parsed JSON objects through one
 * shared OkHttp client, which a Retrofit instance also wraps. The client's interceptor adds a JSON
 * Accept header and a bearer token read from UserSession to every request. On an HTTP 401 or 403
 * it also sends the user to login. get and post build a request and hand it to execute, which
 * parses the body into a JsonObject. execute turns a body code of 401 or 403, or a non-2xx status,
 * into an ApiException.
 */
package com.example.caiyi.network;

import com.example.caiyi.utils.UserSession;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Connect timeout is 5 s and read timeout is 8 s; a timeout reaches callers of get or post as
     * an IOException.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .addInterceptor(chain -> {
                Request source = chain.request();
                Request.Builder builder = source.newBuilder()
                        .header("Accept", "application/json");
                // The token is read on every request, so a login or logout takes effect on the
                // next call. A null or empty token sends no Authorization header.
                String token = UserSession.getToken();
                if (token != null && !token.isEmpty()) {
                    builder.header("Authorization", "Bearer " + token);
                }
                Response response = chain.proceed(builder.build());
                // The response is still returned after the session is cleared, so execute also
                // sees it. If the body also has code 401 or 403, clearAndOpenLogin runs a second
                // time there.
                if (response.code() == 401 || response.code() == 403) {
                    UserSession.clearAndOpenLogin();
                }
                return response;
            })
            .build();

    /**
     * Retrofit requires a base URL that ends in '/', hence the appended slash. It shares
     * HTTP_CLIENT, so Retrofit calls get the same headers and 401/403 handling.
     */
    private static final Retrofit RETROFIT = new Retrofit.Builder()
            .baseUrl(ApiConfig.BASE_URL + '/')
            .client(HTTP_CLIENT)
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    private ApiClient() {
    }

    public static Retrofit retrofit() {
        return RETROFIT;
    }

    public static OkHttpClient okHttpClient() {
        return HTTP_CLIENT;
    }

    public static void setAuthToken(String token) {
        // The shared HTTP client reads UserSession for every request.
    }

    /**
     * path is joined to BASE_URL with no separator added. Example: get("/videos", {page: "1"})
     * requests BASE_URL + "/videos?page=1".
     */
    public static JsonObject get(String path, Map<String, String> query) throws IOException, ApiException {
        Request request = new Request.Builder()
                .url(ApiConfig.BASE_URL + path + buildQuery(query))
                .get()
                .build();
        return execute(request);
    }

    /**
     * A null body is sent as "{}"; any other string is sent unchanged with a UTF-8 JSON content
     * type.
     */
    public static JsonObject post(String path, String jsonBody) throws IOException, ApiException {
        Request request = new Request.Builder()
                .url(ApiConfig.BASE_URL + path)
                .post(RequestBody.create(jsonBody == null ? "{}" : jsonBody, JSON))
                .build();
        return execute(request);
    }

    /**
     * The body is parsed before the status is checked, so a non-JSON error page surfaces as an
     * IOException, not an ApiException. A 401/403 code in the body takes precedence over the HTTP
     * status, even a 200. try-with-resources closes the response on every path.
     */
    private static JsonObject execute(Request request) throws IOException, ApiException {
        try (Response response = HTTP_CLIENT.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            // A missing body is treated as an empty object, which parses to code 0 and message "".
            String body = responseBody == null ? "{}" : responseBody.string();
            JsonObject object = parseObject(body);
            int businessCode = apiCode(object);
            if (businessCode == 401 || businessCode == 403) {
                UserSession.clearAndOpenLogin();
                throw new ApiException(businessCode, message(object));
            }
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), message(object));
            }
            return object;
        }
    }

    /**
     * Reads "code" as an int, so both {"code":403} and {"code":"403"} give 403. A missing, null or
     * unparsable code gives 0, which execute treats as no special code.
     */
    private static int apiCode(JsonObject object) {
        if (object == null || !object.has("code") || object.get("code").isJsonNull()) {
            return 0;
        }
        try {
            return object.get("code").getAsInt();
        } catch (Exception ignored) {
            try {
                return Integer.parseInt(object.get("code").getAsString());
            } catch (Exception alsoIgnored) {
                return 0;
            }
        }
    }

    /**
     * Returns "" when message is absent, null or not readable as a string, so ApiException never
     * gets a null message.
     */
    private static String message(JsonObject object) {
        if (object == null || !object.has("message") || object.get("message").isJsonNull()) {
            return "";
        }
        try {
            return object.get("message").getAsString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A null or empty body parses as "{}". Malformed JSON and a top-level array or primitive,
     * including the literal null, all become IOException("Invalid response").
     */
    public static JsonObject parseObject(String body) throws IOException {
        JsonElement element;
        try {
            element = JsonParser.parseString(body == null || body.isEmpty() ? "{}" : body);
        } catch (JsonParseException e) {
            throw new IOException("Invalid response", e);
        }
        if (!element.isJsonObject()) {
            throw new IOException("Invalid response");
        }
        return element.getAsJsonObject();
    }

    /**
     * Example: {q: "a b", page: "2"} gives "?q=a+b&page=2". Pair order follows the map's iteration
     * order.
     */
    private static String buildQuery(Map<String, String> query) {
        if (query == null || query.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder("?");
        boolean first = true;
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (!first) {
                builder.append('&');
            }
            first = false;
            builder.append(encode(entry.getKey()))
                    .append('=')
                    .append(encode(entry.getValue()));
        }
        return builder.toString();
    }

    private static String encode(String value) {
        // A null key or value encodes as "", giving "key=" rather than an error.
        String safe = value == null ? "" : value;
        try {
            return URLEncoder.encode(safe, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return "";
        }
    }
}
