/*
 * Submits an anchor application in two steps: it uploads two user-picked files as multipart posts,
 * then posts a JSON form that carries the URLs returned by those uploads. Each upload streams the
 * file from the content resolver through UriRequestBody, so the file is never read fully into
 * memory. Both uploads finish before the form is built, and any upload failure throws an
 * IOException, so no form is posted. Uploads use OkHttp's synchronous execute, so calls block the
 * calling thread.
 */
package com.example.caiyi.repository;

import android.content.Context;
import android.net.Uri;

import com.example.caiyi.network.ApiClient;
import com.example.caiyi.network.ApiConfig;
import com.example.caiyi.ui.anchor.AnchorApplyRequest;
import com.example.caiyi.ui.publish.FileUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

public class AnchorRepository {
    private final Context context;

    public AnchorRepository(Context context) {
        // Holding the application context instead of the passed one keeps the repository from
        // pinning an Activity, and content resolver lookups still work through it.
        this.context = context.getApplicationContext();
    }

    /**
     * Upload and network errors reach the caller as exceptions. Only a reply whose code is
     * rejected by success() comes back as false.
     */
    public boolean submit(AnchorApplyRequest form) throws Exception {
        String portfolioUrl = upload(form.coverUri, "certificate");
        String certificateUrl = upload(form.backgroundUri, "certificate");

        JsonObject body = new JsonObject();
        body.addProperty("realName", form.realName);
        body.addProperty("mobile", form.phone);
        body.addProperty("idCardNo", form.idCard);
        body.addProperty("talentType", form.skillType);
        body.addProperty("city", form.skillCategory);
        body.addProperty("description", form.gender);
        body.addProperty("portfolioUrl", portfolioUrl);
        body.addProperty("idCardFrontUrl", certificateUrl);
        body.addProperty("idCardBackUrl", certificateUrl);
        body.addProperty("idCardHandheldUrl", certificateUrl);

        // Every URL field is filled in by this point, because the two uploads above either
        // returned a non-empty URL or threw.
        JsonObject response = ApiClient.post("/api/app/anchor/apply", body.toString());
        return success(response);
    }

    private String upload(Uri uri, String bizType) throws IOException {
        String mimeType = context.getContentResolver().getType(uri);
        // The resolver reports no type for some URIs, so the part then falls back to the generic
        // binary type.
        MediaType mediaType = MediaType.parse(mimeType == null ? "application/octet-stream" : mimeType);
        RequestBody fileBody = new UriRequestBody(context, uri, mediaType);
        String fileName = FileUtils.getFileName(context, uri);
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName == null || fileName.isEmpty() ? "upload" : fileName, fileBody)
                .build();
        Request request = new Request.Builder()
                .url(ApiConfig.BASE_URL + "/api/app/upload?bizType=" + bizType)
                .post(body)
                .build();
        // Try-with-resources closes the response and returns its connection even when a check
        // below throws.
        try (Response response = ApiClient.okHttpClient().newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            // The body is read before the status is checked, so an error reply is parsed too. A
            // missing body becomes an empty object.
            String text = responseBody == null ? "{}" : responseBody.string();
            JsonObject result = ApiClient.parseObject(text);
            // The upload has to pass both the HTTP status check and the code check in the JSON
            // body.
            if (!response.isSuccessful() || !success(result)) {
                throw new IOException("Upload failed");
            }
            String url = findUrl(result.get("data"));
            if (url.isEmpty()) {
                throw new IOException("Upload url missing");
            }
            return url;
        }
    }

    /**
     * A null reply, a missing code or a null code counts as success. For example, {"code":200} and
     * {"code":"20000"} pass, while {"code":"OK"} fails getAsInt and then fails the string
     * comparison.
     */
    private boolean success(JsonObject response) {
        if (response == null || !response.has("code") || response.get("code").isJsonNull()) {
            return true;
        }
        try {
            int code = response.get("code").getAsInt();
            return code == 0 || code == 200 || code == 20000;
        } catch (Exception e) {
            String code = response.get("code").getAsString();
            return "0".equals(code) || "200".equals(code) || "20000".equals(code);
        }
    }

    /**
     * Returns "" when no URL can be found, and upload treats that as a failure. A primitive data
     * value is taken as the URL itself. In an object, the keys are tried in the order listed, and
     * the first non-null one wins even if it holds an empty string, so {"path":"a","url":null}
     * gives "a".
     */
    private String findUrl(JsonElement data) {
        if (data == null || data.isJsonNull()) {
            return "";
        }
        if (data.isJsonPrimitive()) {
            return data.getAsString();
        }
        if (!data.isJsonObject()) {
            return "";
        }
        JsonObject object = data.getAsJsonObject();
        String[] keys = {"url", "fileUrl", "path", "filePath", "src"};
        for (String key : keys) {
            if (object.has(key) && !object.get(key).isJsonNull()) {
                return object.get(key).getAsString();
            }
        }
        return "";
    }

    /**
     * Streams the URI's content into the request. contentLength is not overridden, so OkHttp sees
     * a length of -1.
     */
    private static class UriRequestBody extends RequestBody {
        private final Context context;
        private final Uri uri;
        private final MediaType mediaType;

        UriRequestBody(Context context, Uri uri, MediaType mediaType) {
            this.context = context;
            this.uri = uri;
            this.mediaType = mediaType;
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // A new stream is opened on each writeTo call, so the body can be written more than
            // once. The stream is closed after each write.
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                if (inputStream == null) {
                    throw new IOException("Cannot open uri");
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    sink.write(buffer, 0, read);
                }
            }
        }
    }
}
