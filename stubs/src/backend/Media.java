// Stand-in for the app's HTTP backend, for tests and local runs: placeholder media and byte-range serving.
// PNGs are generated here; the MP4 is read from <backend.media>/placeholder.mp4 (default "stubs/media", relative to the working dir).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Media {
    static final String MP4 = "placeholder.mp4";
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
    private static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg",
            "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp", "mp4", "video/mp4",
            "mov", "video/quicktime", "3gp", "video/3gpp");
    private static volatile byte[] mp4;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Media() {
    }

    static Path mp4Path() {
        return Paths.get(System.getProperty("backend.media", "stubs/media"), MP4);
    }

    /** Makes (once) a solid-colour PNG under this name and returns the name. */
    static String png(String name, int width, int height) {
        IMAGES.computeIfAbsent(name, n -> {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((n.hashCode() & 0xff) / 255f, 0.45f, 0.75f);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
        return name;
    }

    static byte[] image(String name) {
        return IMAGES.get(name);
    }

    static byte[] placeholderMp4() {
        if (mp4 == null) {
            try {
                mp4 = Files.readAllBytes(mp4Path());
            } catch (IOException e) {
                return null;
            }
        }
        return mp4;
    }

    /** A stored value is either an absolute URL (uploads) or a media name served under /media/. */
    static String url(String base, String value) {
        if (value == null || value.isEmpty() || value.startsWith("http://") || value.startsWith("https://")) {
            return value == null ? "" : value;
        }
        return base + "/media/" + value;
    }

    static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return TYPES.getOrDefault(ext, "application/octet-stream");
    }

    static String extensionOf(String contentType) {
        for (Map.Entry<String, String> e : TYPES.entrySet()) {
            if (e.getValue().equals(contentType)) return e.getKey();
        }
        return "bin";
    }

    /** Sends the bytes, honouring a single "Range: bytes=a-b", "bytes=a-" or "bytes=-n". */
    static void serve(HttpExchange ex, byte[] data, String contentType) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = data.length;
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    from = Math.max(0, length - Long.parseLong(spec.substring(1)));
                } else if (dash > 0) {
                    from = Long.parseLong(spec.substring(0, dash));
                    String end = spec.substring(dash + 1);
                    if (!end.isEmpty()) to = Math.min(length - 1, Long.parseLong(end));
                }
                if (from >= length || from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            } catch (NumberFormatException e) {
                from = 0;
                to = length - 1;
            }
        }
        long count = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod()) || count <= 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(Math.max(0, count)));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, (int) from, (int) count);
        }
    }
}
