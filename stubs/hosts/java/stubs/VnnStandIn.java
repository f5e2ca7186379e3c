// Stand-in for the cloud server (the VNN), which can't be had here: stores the CA's uploads, checks
// registration keys, hands out the firmware jobs and update offer it holds and serves their files.
package stubs;

import com.cysalio.vnnjsonobjects.RegistrationReplyItem;
import com.cysalio.vnnreplyjsonobjects.CAUpdateObject;
import com.cysalio.vnnreplyjsonobjects.RAUpdateObject;
import com.cysalio.vnnreplyjsonobjects.UpdateJson;
import com.elnoto.libraries.utils.ZipUtils;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class VnnStandIn {

    public static final String URL = "http://127.0.0.1:10180";
    private static final String FILES = "/elnoto-firmware-files/";
    private static final Gson GSON = GsonUtils.getVnnformatGson();

    /** Each upload stored, as JSON text (upload2 blobs decompressed). */
    public final List<String> blobs = Collections.synchronizedList(new ArrayList<String>());
    /** Registration keys it accepts. */
    public final Map<String, RegistrationReplyItem> keys = Collections.synchronizedMap(new LinkedHashMap<String, RegistrationReplyItem>());
    /** Firmware jobs by id, in the JSON FirmwareUpgradeDto binds ("targets": RA address -> cameras). */
    public final Map<Long, JsonObject> firmwareJobs = Collections.synchronizedMap(new LinkedHashMap<Long, JsonObject>());
    /** Files served at /elnoto-firmware-files/<name>: firmware by id and offered updates. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    /** Settings added to each upload reply (e.g. sitePollingInterval), none unless a test sets them. */
    public final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** The update offered to update checks, or null. */
    public volatile UpdateJson update;
    /** When true every request gets 503 with no body. */
    public volatile boolean down;

    public void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 10180), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void addKey(String key, String companyName, String unitName) {
        RegistrationReplyItem item = new RegistrationReplyItem();
        item.companyName = companyName;
        item.unitName = unitName;
        keys.put(key, item);
    }

    /** Holds a job for the file (served under firmwareId) on the cameras behind one RA. */
    public JsonObject addFirmwareJob(long id, String firmwareId, byte[] file, String ra, String... cameras) {
        files.put(firmwareId, file);
        JsonObject firmware = new JsonObject();
        firmware.addProperty("id", firmwareId);
        firmware.addProperty("sha256", DigestUtils.sha256Hex(file));
        JsonArray targets = new JsonArray();
        for (String camera : cameras) {
            JsonObject target = new JsonObject();
            target.addProperty("ipAddress", camera);
            targets.add(target);
        }
        JsonObject job = new JsonObject();
        job.addProperty("id", id);
        job.addProperty("abortRequested", false);
        job.add("firmware", firmware);
        job.add("targets", new JsonObject());
        job.getAsJsonObject("targets").add(ra, targets);
        firmwareJobs.put(id, job);
        return job;
    }

    /** Offers these versions (either may be null) to update checks; the files are served as RA-/CA-<version>.zip. */
    public void offerUpdate(String raVersion, String caVersion) {
        UpdateJson offer = new UpdateJson();
        if (raVersion != null) {
            offer.RA = new RAUpdateObject();
            offer.RA.version = raVersion;
            offer.RA.url = serve("RA-" + raVersion + ".zip");
        }
        if (caVersion != null) {
            offer.CA = new CAUpdateObject();
            offer.CA.version = caVersion;
            offer.CA.url = serve("CA-" + caVersion + ".zip");
        }
        update = offer;
    }

    private String serve(String name) {
        files.put(name, ("update package " + name).getBytes(StandardCharsets.UTF_8));
        return URL + FILES + name;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
        int code = 200;
        byte[] reply = new byte[0];
        if (down) {
            code = 503;
        } else if (path.startsWith(FILES) && files.containsKey(path.substring(FILES.length()))) {
            reply = files.get(path.substring(FILES.length()));
        } else if (path.equals("/rest/systemconfig/upload") || path.equals("/rest/systemconfig/upload2")) {
            JsonObject answer;
            try {
                answer = upload(path.endsWith("2") ? ZipUtils.zipDecompress(body) : body);
            } catch (RuntimeException e) {
                answer = new JsonObject();
                answer.addProperty("message", "Bad upload: " + e);
            }
            JsonElement message = answer.get("message");
            code = message.isJsonObject() || message.getAsString().equals("Done storing") ? 200 : 400;
            reply = answer.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            code = 404;
        }
        ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    private JsonObject upload(String text) {
        JsonObject in = JsonParser.parseString(text).getAsJsonObject();
        JsonObject answer = new JsonObject();
        if (in.has("registrationKey")) {
            RegistrationReplyItem item = in.get("registrationKey").isJsonNull() ? null : keys.get(in.get("registrationKey").getAsString());
            answer.add("message", item == null ? GSON.toJsonTree("Unknown registration key") : GSON.toJsonTree(item));
            return answer;
        }
        blobs.add(text);
        answer.addProperty("message", "Done storing");
        synchronized (settings) {
            for (Map.Entry<String, String> setting : settings.entrySet()) {
                answer.addProperty(setting.getKey(), setting.getValue());
            }
        }
        JsonArray jobs = new JsonArray();
        synchronized (firmwareJobs) {
            for (JsonObject job : firmwareJobs.values()) {
                jobs.add(job.deepCopy());
            }
        }
        answer.add("firmware", jobs);
        JsonElement check = in.get("updateCheck");
        UpdateJson offer = update;
        if (check != null && check.getAsBoolean() && offer != null) {
            answer.add("update", GSON.toJsonTree(offer));
        }
        return answer;
    }
}
