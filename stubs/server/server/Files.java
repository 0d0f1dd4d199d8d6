package server;

import static server.Server.obj;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The file host: stores uploads (putObject, with the ossToken), finds stored objects by length and
 * MD5 (checkObjectExists), and serves them by path with GET, also as "-small"/"-medium" pictures and
 * in byte ranges; also the update package of each version the server announces (apk/azp-<version>.apk).
 */
final class Files {

    /** Stored objects by path. */
    static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Paths by "length#md5" of the object, or of the file that a compressed upload stands for. */
    private static final Map<String, String> byIdentity = new ConcurrentHashMap<>();

    static void routes() {
        Server.routes.put("/api/v1/oss/putObject", q -> {
            if (Account.byOssToken.get(String.valueOf(q.header("token"))) == null) {
                throw new Server.Fail(90001, "ossToken not valid");
            }
            if (q.files.isEmpty()) {
                throw new Server.Fail("缺少文件");
            }
            Server.Part part = q.files.get(0);
            String path = store(part.fileName, part.bytes);
            if (q.opt("rapidIdentifier") != null) {
                byIdentity.put(q.opt("rapidIdentifier").toLowerCase(), path);
            }
            return path;
        });
        Server.routes.put("/api/v1/oss/checkObjectExists", q -> {
            JSONArray asked = JSON.parseArray(new String(q.body, StandardCharsets.UTF_8));
            JSONArray found = new JSONArray();
            for (int i = 0; i < asked.size(); i++) {
                JSONObject o = asked.getJSONObject(i);
                String key = (o.getLong("length") + "#" + o.getString("md5")).toLowerCase();
                found.add(obj("length", o.getLong("length"), "md5", o.getString("md5"), "objectAccessUrl", byIdentity.get(key)));
            }
            return found;
        });
    }

    /** Stores bytes under a new path that keeps the file's extension. */
    static String store(String fileName, byte[] bytes) throws Exception {
        String name = fileName == null ? "" : fileName;
        int dot = name.lastIndexOf('.');
        String path = "obs-default-epu-" + UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : name.substring(dot));
        objects.put(path, bytes);
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        byIdentity.put(bytes.length + "#" + md5, path);
        Server.log("stored " + path + " (" + bytes.length + " bytes)");
        return path;
    }

    /** The update package of a version, served from the apk host: a zip, as an apk is, of 64 KB. */
    static byte[] apk(String version) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/version"));
            zip.write(version.getBytes(StandardCharsets.UTF_8));
            byte[] code = new byte[65536];
            new Random(version.hashCode()).nextBytes(code);
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(code);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** GET of a stored path; "name-small.ext" and "name-medium.ext" are the picture scaled down. */
    static Object download(Server.Req q) throws Exception {
        String path = q.path.substring(1);
        byte[] bytes = objects.get(path);
        int width = path.contains("-small.") || path.endsWith("-small") ? 200 : 720;
        String original = path.replaceFirst("-(small|medium)(\\.[^.]*)?$", "$2");
        if (bytes == null && !original.equals(path) && objects.containsKey(original)) {
            bytes = scaled(objects.get(original), width, original.substring(original.lastIndexOf('.') + 1));
        }
        if (bytes == null) {
            return new Server.Raw(404, "application/json;charset=UTF-8",
                    "{\"errorCode\":404,\"errorMessage\":\"文件不存在\"}".getBytes(StandardCharsets.UTF_8));
        }
        String type = URLConnection.guessContentTypeFromName(path);
        Server.Raw raw = new Server.Raw(200, type == null ? "application/octet-stream" : type, bytes);
        String range = q.header("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            int from = Integer.parseInt(ends[0]);
            int to = ends[1].isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Integer.parseInt(ends[1]));
            if (from >= bytes.length) {
                raw = new Server.Raw(416, raw.contentType, new byte[0]);
                raw.headers.put("Content-Range", Arrays.asList("bytes */" + bytes.length));
                return raw;
            }
            raw = new Server.Raw(206, raw.contentType, Arrays.copyOfRange(bytes, from, to + 1));
            raw.headers.put("Content-Range", Arrays.asList("bytes " + from + "-" + to + "/" + bytes.length));
        }
        raw.headers.put("Accept-Ranges", Arrays.asList("bytes"));
        return raw;
    }

    /** The picture scaled to at most the width; other files as they are. */
    private static byte[] scaled(byte[] bytes, int width, String format) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null || image.getWidth() <= width) {
            return bytes;
        }
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        return ImageIO.write(out, "png".equalsIgnoreCase(format) ? "png" : "jpg", buffer) ? buffer.toByteArray() : bytes;
    }
}
