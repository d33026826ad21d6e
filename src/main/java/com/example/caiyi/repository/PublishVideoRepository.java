/*
 * Publishes a video in three server steps. First it uploads the video and cover files as multipart
 * forms. Then it creates the video record from the form and the two returned URLs, and finally it
 * submits the created record by its id. The order is required: create needs both URLs, and submit
 * needs the id that create returns. Files are streamed from content URIs through UriRequestBody in
 * fixed-size chunks rather than read whole into memory. Upload failures throw IOException and stop
 * publish before anything is created, while the create and submit outcomes come back as a boolean.
 */
package com.example.caiyi.repository;

import android.content.Context;
import android.net.Uri;

import com.example.caiyi.network.ApiClient;
import com.example.caiyi.network.ApiConfig;
import com.example.caiyi.ui.publish.FileUtils;
import com.example.caiyi.ui.publish.PublishVideoForm;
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

public class PublishVideoRepository {

    /**
     * Application context, so the repository does not keep an Activity alive; it is used for
     * content resolver access and file-name lookup.
     */
    private final Context context;

    public PublishVideoRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * upload uses OkHttp's synchronous execute, so publish blocks its caller and has to run off
     * the Android main thread.
     */
    public boolean publish(PublishVideoForm form) throws Exception {
        // The video file name comes from the form, while the cover name is looked up from its URI.
        // The video uploads first, so a failed video upload skips the cover upload entirely.
        String videoUrl = upload(form.videoUri, "video", form.videoName);
        String coverName = FileUtils.getFileName(context, form.coverUri);
        String coverUrl = upload(form.coverUri, "cover", coverName);

        JsonObject body = new JsonObject();
        body.addProperty("title", form.title);
        body.addProperty("description", form.description);
        body.addProperty("categoryCode", form.categoryCode);
        body.addProperty("coverUrl", coverUrl);
        body.addProperty("videoUrl", videoUrl);
        // Duration is sent in whole seconds, truncated and clamped at zero; for example, 65432 ms
        // gives 65 and a negative value gives 0.
        body.addProperty("duration", Math.max(0L, form.durationMs / 1000L));

        JsonObject createResponse = ApiClient.post("/api/app/creator/videos/create", body.toString());
        if (!success(createResponse)) {
            return false;
        }

        // Without a returned id the video cannot be submitted, but creation succeeded
        String videoId = findVideoId(createResponse.get("data"));
        if (videoId.isEmpty()) {
            return true;
        }

        // Submit takes an empty JSON object. Once an id exists, publish returns the submit
        // outcome.
        JsonObject submitResponse = ApiClient.post("/api/app/creator/videos/" + videoId + "/submit", "{}");
        return success(submitResponse);
    }

    /**
     * Builds a form with one part named file and posts it to the upload endpoint with bizType as a
     * query parameter. It returns the URL found in data. An unknown MIME type falls back to
     * application/octet-stream, and a missing name to "upload".
     */
    private String upload(Uri uri, String bizType, String fileName) throws IOException {
        String mimeType = context.getContentResolver().getType(uri);
        MediaType mediaType = MediaType.parse(mimeType == null ? "application/octet-stream" : mimeType);
        RequestBody fileBody = new UriRequestBody(context, uri, mediaType);
        RequestBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName == null || fileName.isEmpty() ? "upload" : fileName, fileBody)
                .build();

        Request request = new Request.Builder()
                .url(ApiConfig.BASE_URL + "/api/app/upload?bizType=" + bizType)
                .post(multipartBody)
                .build();

        // try-with-resources closes the response and its body even when one of the IOExceptions
        // below is thrown.
        try (Response response = ApiClient.okHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            JsonObject json = ApiClient.parseObject(body == null ? "{}" : body.string());
            // The body is read before the status is checked. A non-2xx status and a failed code
            // each throw on their own.
            if (!response.isSuccessful() || !success(json)) {
                throw new IOException("Upload failed");
            }
            String url = findUrl(json.get("data"));
            if (url.isEmpty()) {
                throw new IOException("Upload url missing");
            }
            return url;
        }
    }

    // A missing code counts as success; the code may be sent as a number or a string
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
     * data may be the URL itself as a primitive, or an object. Object keys are tried in order and
     * the first non-null one wins even when it is empty, which upload then reports as a missing
     * URL.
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
        JsonObject obj = data.getAsJsonObject();
        String[] keys = {"url", "fileUrl", "path", "filePath", "src"};
        for (String key : keys) {
            if (obj.has(key) && !obj.get(key).isJsonNull()) {
                return obj.get(key).getAsString();
            }
        }
        return "";
    }

    /**
     * Uses the same shape rules as findUrl with id keys. A numeric id such as 42 becomes "42" for
     * the submit path, and "" tells publish to stop after creation.
     */
    private String findVideoId(JsonElement data) {
        if (data == null || data.isJsonNull()) {
            return "";
        }
        if (data.isJsonPrimitive()) {
            return data.getAsString();
        }
        if (!data.isJsonObject()) {
            return "";
        }
        JsonObject obj = data.getAsJsonObject();
        String[] keys = {"id", "videoId", "workId"};
        for (String key : keys) {
            if (obj.has(key) && !obj.get(key).isJsonNull()) {
                return obj.get(key).getAsString();
            }
        }
        return "";
    }

    /**
     * Request body that streams a content URI. No content length is given, so OkHttp treats the
     * length as unknown (-1).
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
            // The stream is reopened on every writeTo call and closed afterwards, so the body can
            // be written more than once, for example on a retry.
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
