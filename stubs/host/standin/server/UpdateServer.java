/*
 * Stand-in for the game's update server, uc.game.example, which can't be had here. It answers
 * index.php?c=android&m=new_version and m=check_resource from its settings, and serves the APK,
 * the patch and the resource zip those answers name.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer extends StandInServer {

    private static final String NAME = "uc.game.example";

    /** The latest version code; a client below it gets an update. */
    public int latestVersion;
    public File apk;
    public int force;
    public String message = "";
    /** A patch from patchFromVersion to the latest version, when set. */
    public int patchFromVersion;
    public File patch;
    /** The resource pack offered when there is no version update, when set. */
    public File resourceZip;
    public int resourceStatus = 1;
    public String resourceMessage = "";
    /** The charset of the answers, named in their Content-Type. */
    public String charset = "UTF-8";

    @Override
    protected void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (!"/index.php".equals(path) || !"android".equals(query.get("c"))) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int version = Integer.parseInt(query.getOrDefault("version", "0"));
        try {
            JSONObject json = new JSONObject();
            if ("new_version".equals(query.get("m"))) {
                boolean update = apk != null && version < latestVersion;
                boolean patched = update && patch != null && version == patchFromVersion;
                json.put("status", update ? 1 : 0);
                json.put("type", patched ? 1 : update ? 2 : 0);
                if (update) {
                    json.put("package", item(serve(NAME, "hjsg" + latestVersion + ".apk", apk), null));
                }
                if (patched) {
                    json.put("patch", item(serve(NAME, "hjsg_" + version + "_" + latestVersion + ".patch", patch), md5(patch)));
                }
            } else if ("check_resource".equals(query.get("m"))) {
                json.put("status", resourceZip == null ? 0 : resourceStatus);
                json.put("addr", resourceZip == null ? "" : serve(NAME, "resource.zip", resourceZip));
                json.put("message", resourceMessage);
                json.put("version", String.valueOf(latestVersion));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, "text/html; charset=" + charset, json.toString().getBytes(charset));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject item(String addr, String md5) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("version", String.valueOf(latestVersion));
        item.put("message", message);
        item.put("addr", addr);
        item.put("force", force);
        if (md5 != null) {
            item.put("md5", md5);
        }
        return item;
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return String.format("%032x", new BigInteger(1, digest.digest(in.readAllBytes())));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
