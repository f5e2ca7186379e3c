// Stand-in for a Recording Agent (RA), which can't be had here: answers the CA's RA commands, agent API and
// fast-queue long poll from what it was sent, kept in memory.
package stubs;

import com.cysalio.communication.CACommunication;
import com.elnoto.api.json.DeviceListJson;
import com.elnoto.api.json.JobStatusResponse;
import com.elnoto.api.json.JsonResponse;
import com.elnoto.api.json.SecureModeActiveJson;
import com.elnoto.api.json.SecureModeCertificateJson;
import com.elnoto.api.json.SecureModeGetCSRResponse;
import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.db.switchconfig.SwitchConfigDto;
import com.elnoto.libraries.communicaton.RACACommunicationJsonObjects;
import com.elnoto.libraries.config.raconfigitems.RAConfigItem;
import com.elnoto.v2.libraries.discovery.camera.MobotixCamera;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialPrefix;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class RaStandIn {

    public static final int PORT = 10106;
    public static final int SECURE_PORT = 10146;
    private static final Gson GSON = GsonUtils.getBasicGson();
    private static final char[] KEY_PASSWORD = "ra-stand-in".toCharArray();

    public final String address;
    public final String mac;
    public final String serial;
    public volatile String version;
    /** How long GET /HighestLongSocket.jsp waits for a fast-queue entry. */
    public volatile long pollWaitMillis = 3000;

    // What the CA sent, kept as the JSON it came in (the DTOs have few getters); read it under synchronized (ra).
    public final List<JsonObject> switches = new ArrayList<>();
    public final List<JsonObject> devices = new ArrayList<>();
    /** StorStac address -> "login password". */
    public final Map<String, String> storStacs = new LinkedHashMap<>();
    public final Map<CredentialDto.Key, JsonObject> credentials = new LinkedHashMap<>();
    public JsonElement oids;
    public JsonElement siteConfig;
    /** Config options by section, each a RAConfigItem as JSON. */
    public final JsonObject configOptions = JsonParser.parseString("{\"General\":["
            + "{\"configName\":\"pollSeconds\",\"section\":\"General\",\"currentValue\":\"60\"},"
            + "{\"configName\":\"logLevel\",\"section\":\"General\",\"currentValue\":\"INFO\"}]}")
            .getAsJsonObject();
    public String vmsLogin;
    public JsonObject vmsDbLogin;
    public final Map<Long, JobStatus> firmwareJobs = new LinkedHashMap<>();
    public final Set<Long> abortedJobs = new LinkedHashSet<>();
    public final List<JsonObject> fastQueue = new ArrayList<>();
    public X509Certificate caCertificate;
    public boolean secure;
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpsServer secureServer;
    private long nextId = 1;

    /** Makes the RA's key and self-signed certificate (for its address); start() opens its port. */
    public RaStandIn(String address, String version, String mac, String serial) throws Exception {
        this.address = address;
        this.version = version;
        this.mac = mac;
        this.serial = serial;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=" + address);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 3650 * 86400000L), name, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, address)));
        certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    public synchronized void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8).trim();
        String reply;
        int code = 200;
        try {
            if (path.equals("/command")) {
                reply = command(body);
            } else if (path.equals("/HighestLongSocket.jsp")) {
                reply = highestQueueEntry();
            } else {
                String query = ex.getRequestURI().getQuery();
                Matcher m = Pattern.compile("(?:^|&)method=([^&]*)").matcher(query == null ? "" : query);
                JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                String method = m.find() ? m.group(1) : request.has("method") ? request.get("method").getAsString() : "";
                reply = api(path.substring(1), method, request, ex instanceof HttpsExchange);
                if (reply == null) {
                    code = 404;
                    reply = "No controller " + path;
                }
            }
        } catch (Exception e) {
            code = 500;
            reply = e.toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // ---- POST /command: plain-text commands and RACACommunicationJsonObjects

    synchronized String command(String text) throws IOException {
        if (text.startsWith("{")) {
            return jsonCommand(JsonParser.parseString(text).getAsJsonObject());
        }
        String[] words = text.split(" ");
        log.add(new Date() + " " + words[0]);
        switch (words[0]) {
            case "GET_RA_VERSION":
                return version;
            case "GET_MAC":
                return "SUCCESS_GET_MAC " + mac;
            case "GET_V2_SERIAL":
                return "SUCCESS_GET_V2_SERIAL " + serial;
            case "ASK_JSON_VERSION":
                return "REPLY_JSON_VERSION 2";
            case "GET_STORSTAC_CONNECTED":
                return String.join(" ", storStacs.keySet());
            case "GET_VMS_LOGIN":
                return vmsLogin == null ? "FAILED_GET_VMS_LOGIN" : "SUCCESS_GET_VMS_LOGIN " + vmsLogin;
            case "SET_VMS_LOGIN":
                if (words.length != 3) {
                    return "FAILED_SET_VMS_LOGIN";
                }
                vmsLogin = words[1] + " " + words[2];
                return "SUCCESS_SET_VMS_LOGIN";
            case "GET_VMS_DB_LOGIN":
                return vmsDbLogin == null ? "FAILED_GET_VMS_DB_LOGIN" : vmsDbLogin.toString();
            case "SET_VMS_DB_LOGIN":
                if (words.length != 5) {
                    return "FAILED_SET_VMS_DB_LOGIN";
                }
                vmsDbLogin = new JsonObject();
                String[] names = {"login", "password", "ipAddress", "port"};
                for (int i = 0; i < names.length; i++) {
                    vmsDbLogin.addProperty(names[i], words[i + 1]);
                }
                return "SUCCESS_SET_VMS_DB_LOGIN";
            case "COLLECT_RA_DATA": // always collected afresh, so FORCE changes nothing
                return GsonUtils.getVnnformatGson().toJson(recordingAgent());
            case "UPDATE_RA":
                return words.length == 2 ? update(words[1]) : "FAILED_UPDATE_RA";
            default:
                break;
        }
        if (text.startsWith("ADD_STORSTAC_CONNECTED")) {
            // "<host>/<address> <login> <encrypted password>"
            String[] args = text.substring("ADD_STORSTAC_CONNECTED".length()).split(" ");
            String storStac = args[0].substring(args[0].indexOf('/') + 1);
            if (args.length != 3 || storStacs.containsKey(storStac)) {
                return "FAILED_ADD_STORSTAC";
            }
            storStacs.put(storStac, args[1] + " " + CACommunication.decryptPassword(args[2]));
            return "SUCCEEDED_ADD_STORSTAC";
        }
        if (text.startsWith("DELETE_STORSTAC_CONNECTED")) {
            return storStacs.remove(text.substring("DELETE_STORSTAC_CONNECTED".length()).trim()) == null
                    ? "FAILED_DELETE_STORSTAC" : "SUCCEEDED_DELETE_STORSTAC";
        }
        if (text.startsWith("GET_RA_LOG")) {
            synchronized (log) { // the lines naming the log type asked for (all for none)
                return log.stream().filter(line -> line.contains(text.substring(10).trim()))
                        .collect(Collectors.joining("\n"));
            }
        }
        return "INVALID_COMMAND";
    }

    private String jsonCommand(JsonObject command) {
        String name = command.get("commandString").getAsString();
        log.add(new Date() + " " + name);
        RACACommunicationJsonObjects reply = new RACACommunicationJsonObjects();
        reply.setCommandString(name);
        String error = null;
        switch (name) {
            case "ADD_SWITCH":
                for (JsonObject item : items(command, "switchCommObjects")) {
                    if ((error = probe(item, "SWITCHES")) != null) {
                        break;
                    }
                    upsert(switches, item, false);
                }
                reply.setSwitchCommObjects(list(switches, SwitchConfigDto.class));
                break;
            case "DELETE_SWITCH":
                error = remove(switches, items(command, "switchCommObjects"));
                break;
            case "GET_SWITCHES":
                reply.setSwitchCommObjects(list(switches, SwitchConfigDto.class));
                break;
            case "ADD_DEVICE":
                List<JsonObject> added = new ArrayList<>();
                for (JsonObject item : items(command, "deviceCommObjects")) {
                    if ((error = probe(item, "DEVICES")) != null) {
                        break;
                    }
                    added.add(upsert(devices, item, true));
                }
                reply.setDeviceCommObjects(list(added, DeviceConfigDto.class));
                deviceListChanged();
                break;
            case "DELETE_DEVICE":
                error = remove(devices, items(command, "deviceCommObjects"));
                if (error == null) {
                    deviceListChanged();
                }
                break;
            case "GET_DEVICES":
                reply.setDeviceCommObjects(list(devices, DeviceConfigDto.class));
                break;
            case "RESET_DEVICE_PASSWORDS":
                credentials.clear();
                error = saveCredentials(items(command, "credentials"), false);
                break;
            case "SAVE_DEVICE_PASSWORDS":
                error = saveCredentials(items(command, "credentials"), false);
                break;
            case "CHANGE_DEVICE_PASSWORDS":
                error = saveCredentials(items(command, "credentials"), true);
                break;
            case "GET_DEVICE_PASSWORDS_FROM_VMS":
                reply.setCredentials(list(new ArrayList<>(credentials.values()), CredentialDto.class));
                break;
            case "SEND_OID_TABLE":
                oids = command.get("oidCommObjects");
                break;
            case "SEND_SITE_CONFIG":
                siteConfig = command.get("siteConfigOptions");
                break;
            case "DELETE_QUEUE_ITEM":
                error = remove(fastQueue, items(command, "queueDtoToDelete"));
                break;
            case "SET_CONFIG_OPTIONS":
                error = setConfigOptions(command.getAsJsonObject("raConfigItems"));
                reply.setRaConfigItems(configItems());
                break;
            case "GET_CONFIG_OPTIONS":
                reply.setRaConfigItems(configItems());
                break;
            default:
                error = "INVALID_COMMAND " + name;
        }
        JsonObject json = GSON.toJsonTree(reply).getAsJsonObject();
        if (error != null) {
            json.addProperty("errorMessage", error);
        }
        return json.toString();
    }

    /** The objects of an array (or the one object) under the key. */
    private static List<JsonObject> items(JsonObject holder, String key) {
        List<JsonObject> items = new ArrayList<>();
        JsonElement value = holder.get(key);
        if (value != null && value.isJsonObject()) {
            items.add(value.getAsJsonObject());
        } else if (value != null && value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                items.add(element.getAsJsonObject());
            }
        }
        return items;
    }

    private static <T> List<T> list(List<JsonObject> items, Class<T> type) {
        return GSON.fromJson(GSON.toJsonTree(items), TypeToken.getParameterized(List.class, type).getType());
    }

    /** The item of the list with the key's id (when it has one), else with its ip. */
    private static JsonObject find(List<JsonObject> list, JsonObject key) {
        String field = key.has("id") ? "id" : "ip";
        for (JsonObject item : list) {
            if (key.has(field) && key.get(field).equals(item.get(field))) {
                return item;
            }
        }
        return null;
    }

    /** Adds the item or replaces the one it names (keeping its id); withId gives new items an id. */
    private JsonObject upsert(List<JsonObject> list, JsonObject item, boolean withId) {
        JsonObject old = find(list, item);
        list.remove(old);
        if (withId && !item.has("id")) {
            item.addProperty("id", old != null && old.has("id") ? old.get("id").getAsLong() : nextId);
        }
        if (item.has("id")) {
            nextId = Math.max(nextId, item.get("id").getAsLong() + 1);
        }
        list.add(item);
        return item;
    }

    /** What the RA finds probing a switch or device to add: its error code, or null when it answers. */
    private String probe(JsonObject item, String kind) {
        InetAddress ip = GSON.fromJson(item.get("ip"), InetAddress.class);
        if (ip == null || ip.isAnyLocalAddress() || ip.isMulticastAddress()) {
            return "FAILED_ADD_" + kind + "_WITHOUT_PING"; // no host answers a ping there
        }
        if (item.has("probeType") && item.get("probeType").getAsString().equals("SNMPv3")
                && !credentials.containsKey(new CredentialDto.Key(CredentialPrefix.SNMP_AUTH, ip.getHostAddress()))) {
            return "FAILED_ADD_" + kind + "_WITH_PING"; // SNMPv3 needs the credentials sent before
        }
        return null;
    }

    private static String remove(List<JsonObject> list, List<JsonObject> keys) {
        for (JsonObject key : keys) {
            if (!list.remove(find(list, key))) {
                return "NOT_FOUND " + key;
            }
        }
        return null;
    }

    private String saveCredentials(List<JsonObject> items, boolean merge) {
        for (JsonObject item : items) {
            CredentialDto.Key key;
            try {
                key = GSON.fromJson(item, CredentialDto.class).getKey();
            } catch (RuntimeException e) {
                return "Credential without an owner: " + e.getMessage();
            }
            JsonObject old = credentials.get(key);
            if (merge && old != null) {
                for (Map.Entry<String, JsonElement> field : item.entrySet()) {
                    old.add(field.getKey(), field.getValue());
                }
            } else {
                credentials.put(key, item);
            }
            String type = item.has("type") ? item.get("type").getAsString() : "";
            if (type.endsWith(".VmsCredentialDto")) { // read back by GET_VMS_LOGIN and GET_VMS_DB_LOGIN
                vmsLogin = item.get("username").getAsString() + " " + item.get("password").getAsString();
            } else if (type.endsWith(".VmsDbCredentialDto")) {
                vmsDbLogin = new JsonObject();
                String[][] names = {{"login", "username"}, {"password", "password"}, {"ipAddress", "dbIpAddress"}, {"port", "dbPort"}};
                for (String[] name : names) {
                    vmsDbLogin.add(name[0], item.get(name[1]));
                }
            }
        }
        return null;
    }

    private Map<String, List<RAConfigItem>> configItems() {
        return GSON.fromJson(configOptions, new TypeToken<Map<String, List<RAConfigItem>>>() {}.getType());
    }

    /** Each item with a new value becomes that option's current value. */
    private String setConfigOptions(JsonObject sections) {
        for (Map.Entry<String, JsonElement> section : sections.entrySet()) {
            for (JsonObject item : items(sections, section.getKey())) {
                String value = item.has("newValue") ? item.get("newValue").getAsString() : "";
                if (value.isEmpty()) {
                    continue;
                }
                JsonObject option = items(configOptions, section.getKey()).stream()
                        .filter(known -> known.get("configName").equals(item.get("configName"))).findFirst().orElse(null);
                if (option == null) {
                    return "Unknown option " + section.getKey() + "/" + item.get("configName");
                }
                option.addProperty("currentValue", value);
            }
        }
        return null;
    }

    private RecordingAgentV2 recordingAgent() {
        JsonObject json = new JsonObject();
        json.addProperty("identifier", serial);
        json.addProperty("ipAddr", address);
        json.addProperty("version", version);
        json.addProperty("macAddress", mac);
        json.addProperty("serialNumber", serial);
        RecordingAgentV2 ra = GSON.fromJson(json, RecordingAgentV2.class);
        ra.setTimeStamp(new Date());
        ra.setReachable(true);
        ra.setOnline(true);
        ra.addMapToDebug(Collections.<String, Object>singletonMap("devices", GSON.toJsonTree(devices)));
        return ra;
    }

    /** Downloads the update; its file name carries the new version (e.g. RA-1.1.0.zip). */
    private String update(String url) throws IOException {
        Matcher version = Pattern.compile("(\\d+(?:\\.\\d+)+)[^/]*$").matcher(url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (!version.find() || connection.getResponseCode() != 200) {
            return "FAILED_UPDATE_RA";
        }
        try (InputStream in = connection.getInputStream()) {
            IOUtils.toByteArray(in);
        }
        this.version = version.group(1);
        return "SUCCESS_UPDATE_RA " + this.version;
    }

    // ---- fast queue

    /** Queues the RA's new state as a fast-queue entry (as FastCommunicatorManager reads it). */
    private void deviceListChanged() {
        QueueDto entry = new QueueDto();
        entry.setType(QueueDto.AlertType.FAST_TRAP);
        entry.setPriority(1);
        entry.setJsonViaObject(recordingAgent());
        entry.setQueueDate(new Date());
        entry.setExpireDate(new Date(System.currentTimeMillis() + 86400000L));
        JsonObject json = GSON.toJsonTree(entry).getAsJsonObject();
        json.addProperty("id", nextId++);
        fastQueue.add(json);
        notifyAll();
    }

    /** The most urgent (lowest priority number) entry, sent with the RA's clock; "" when none came in time. */
    synchronized String highestQueueEntry() throws InterruptedException {
        long end = System.currentTimeMillis() + pollWaitMillis;
        while (fastQueue.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        JsonObject highest = null;
        for (JsonObject entry : fastQueue) {
            if (highest == null || entry.get("priority").getAsInt() < highest.get("priority").getAsInt()) {
                highest = entry;
            }
        }
        if (highest == null) {
            return "";
        }
        JsonObject sent = highest.deepCopy();
        sent.addProperty("currentDate", System.currentTimeMillis());
        return sent.toString();
    }

    // ---- agent API controllers: device, secureMode, firmware

    private synchronized String api(String controller, String method, JsonObject request, boolean overTls) {
        JsonResponse failed = new JsonResponse();
        try {
            switch (controller + "/" + method) {
                case "device/listDeviceDtos":
                    DeviceListJson list = new DeviceListJson();
                    JsonArray matching = new JsonArray();
                    for (JsonObject device : devices) {
                        if (request.get("deviceType").equals(device.get("type"))) {
                            matching.add(device);
                        }
                    }
                    list.add("devices", matching);
                    return list.toString();
                case "device/addIoTDevice":
                    return addDevice(request, IoTDevice.class);
                case "device/addMobotixCamera":
                    String error = saveCredentials(items(request, "credentials"), false);
                    if (error != null) {
                        failed.setError(error);
                        return failed.toString();
                    }
                    return addDevice(request, MobotixCamera.class);
                case "device/deleteDevice":
                    JsonResponse deleted = new JsonResponse();
                    String notFound = remove(devices, items(request, "devices"));
                    if (notFound != null) {
                        deleted.setError(notFound);
                    } else {
                        deviceListChanged();
                    }
                    return deleted.toString();
                case "secureMode/register":
                    caCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(Base64.getMimeDecoder().decode(request.get("certificate").getAsString())));
                    startSecure();
                    SecureModeCertificateJson own = new SecureModeCertificateJson();
                    own.setCertificate(Base64.getEncoder().encodeToString(certificate.getEncoded()));
                    return own.toString();
                case "secureMode/complete":
                    SecureModeActiveJson completed = new SecureModeActiveJson();
                    if (overTls && caCertificate != null) {
                        secure = true;
                    } else {
                        completed.setError("Secure mode is completed over TLS after register");
                    }
                    completed.setActive(secure);
                    return completed.toString();
                case "secureMode/deactivate":
                    secure = false;
                    stopSecure();
                    SecureModeActiveJson inactive = new SecureModeActiveJson();
                    inactive.setActive(false);
                    return inactive.toString();
                case "secureMode/getSigningRequest":
                    String[] attributes = GSON.fromJson(request.get("attributes"), String[].class);
                    X500Name subject = new X500Name(attributes == null || attributes.length == 0 ? "CN=" + address
                            : String.join(",", attributes));
                    SecureModeGetCSRResponse csr = new SecureModeGetCSRResponse();
                    csr.addProperty("request", Base64.getEncoder().encodeToString(new JcaPKCS10CertificationRequestBuilder(
                            subject, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA")
                            .build(keyPair.getPrivate())).getEncoded()));
                    return csr.toString();
                case "firmware/getJobStatus":
                    return jobStatus(request.get("jobId").getAsLong(), null);
                case "firmware/requestAbort":
                    long jobId = request.get("jobId").getAsLong();
                    JobStatus status = firmwareJobs.get(jobId);
                    if (status == null || status == JobStatus.Completed) {
                        return jobStatus(jobId, status == null ? "No firmware job " + jobId : "Job " + jobId + " is completed");
                    }
                    abortedJobs.add(jobId);
                    firmwareJobs.put(jobId, JobStatus.Completed);
                    return jobStatus(jobId, null);
                case "firmware/sendFirmware":
                    JsonObject job = request.getAsJsonObject("job");
                    byte[] file = Base64.getMimeDecoder().decode(request.get("file").getAsString());
                    JsonResponse received = new JsonResponse();
                    if (DigestUtils.sha256Hex(file).equalsIgnoreCase(job.getAsJsonObject("firmware").get("sha256").getAsString())) {
                        firmwareJobs.put(job.get("id").getAsLong(), JobStatus.InProgress);
                    } else {
                        received.setError("The firmware file does not match its checksum");
                    }
                    return received.toString();
                default:
                    if (!controller.matches("device|secureMode|firmware")) {
                        return null;
                    }
                    failed.setError("Unknown method " + method);
            }
        } catch (Exception e) {
            failed.setError("Request failed", e);
        }
        return failed.toString();
    }

    private String addDevice(JsonObject request, Class<?> type) {
        JsonResponse reply = new JsonResponse();
        DeviceConfigDto device = GSON.fromJson(request, DeviceConfigDto.class);
        if (device.getIp() == null) {
            reply.setError("A device needs its ip");
            return reply.toString();
        }
        device.setType(type);
        upsert(devices, GSON.toJsonTree(device).getAsJsonObject(), true);
        deviceListChanged();
        return reply.toString();
    }

    private String jobStatus(long jobId, String error) {
        JobStatusResponse reply = new JobStatusResponse();
        JobStatus status = firmwareJobs.get(jobId);
        reply.addProperty("jobStatus", (status == null ? JobStatus.NotExist : status).name());
        if (error != null) {
            reply.setError(error);
        }
        return reply.toString();
    }

    /** HTTPS on 10146 with the RA's key, trusting the CA certificate it was sent. */
    private void startSecure() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("ra", keyPair.getPrivate(), KEY_PASSWORD, new Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", caCertificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        if (secureServer != null) {
            secureServer.setHttpsConfigurator(new HttpsConfigurator(context));
            return;
        }
        secureServer = HttpsServer.create(new InetSocketAddress(address, SECURE_PORT), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(context));
        secureServer.createContext("/", this::handle);
        secureServer.setExecutor(executor);
        secureServer.start();
    }

    private void stopSecure() {
        final HttpsServer running = secureServer;
        secureServer = null;
        if (running != null) {
            new Thread(() -> running.stop(1)).start(); // after this reply has gone out
        }
    }
}
