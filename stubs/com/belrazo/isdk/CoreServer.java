// Stand-in for the SDK's native core and the server behind it (com.belrazo.isdk), in process.
//
// Adding a request type: in an area file of your own (like AccountRequests, GroupRequests), write
// one handler per type, `static ApiResponse name(CoreServer.Call c) throws Exception`, register
// them in that file's `static void register()` with `CoreServer.handle("TYPE", Area::name)`, and
// add one line `Area.register();` to the static block below.
// State: a handler gets c.server (this), c.client (the sending SdkClient), c.req and c.domain,
// the request's Domain (its "domain" argument, else the client's; an unknown one is answered
// 3000 before any handler runs). Objects (users, groups, binders, ...) are JSONObjects:
// server.object(id), c.object(id) (only if it is of c.domain), server.item(id, itemId); each has
// "id", "domain", "type" and an optional "items" object (itemId -> JSONObject); the other keys
// are the properties SdkClient reads. Change one with setProperty (subscribers hear
// GROUP_UPDATED). Sessions: session(client) / login(client, userId) / logout(client). Per domain:
// c.domain.conf (the data file's entry), group(), users(), findUser(), token().
// Answer with ApiResponse.ok(data) (data may be null), fail with `throw new CoreServer.Fail(code,
// message)`; send codes and mails with server.send(...), which puts them in the outbox.
package com.belrazo.isdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class CoreServer {
    private static final String TAG = "CoreServer";

    public interface RequestHandler {
        ApiResponse handle(Call call) throws Exception;
    }

    private static final Map<String, RequestHandler> HANDLERS = new HashMap<>();

    static {
        AccountRequests.register();
        GroupRequests.register();
        SessionRequests.register();
        MeetRequests.register();
        SignupRequests.register();
        LoginRequests.register();
        NotificationRequests.register();
        LinkRequests.register();
    }

    private static CoreServer instance;

    private final Map<String, Domain> domains = new HashMap<>();
    private final Map<String, JSONObject> objects = new HashMap<>();
    private final Map<SdkClient, String> sessions = new WeakHashMap<>();
    private final Map<String, SdkClient> subscribers = new HashMap<>();
    private final Map<String, String> subscribed = new HashMap<>();
    private final List<Message> outbox = new ArrayList<>();

    public static void handle(String type, RequestHandler handler) {
        HANDLERS.put(type, handler);
    }

    /** Loads the data file (system property "isdk.data", else stubs/isdk-data.json) on first use. */
    public static synchronized CoreServer get() {
        if (instance == null) {
            instance = new CoreServer(System.getProperty("isdk.data", "stubs/isdk-data.json"));
        }
        return instance;
    }

    /** Forgets all state; the next get() reloads the data file. */
    public static synchronized void reset() {
        instance = null;
    }

    private CoreServer(String path) {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            JSONObject conf = data.getJSONObject("domains");
            for (Iterator<String> it = conf.keys(); it.hasNext(); ) {
                String name = it.next();
                domains.put(name, new Domain(name, conf.getJSONObject(name)));
            }
            JSONObject objs = data.getJSONObject("objects");
            for (Iterator<String> it = objs.keys(); it.hasNext(); ) {
                String id = it.next();
                objects.put(id, objs.getJSONObject(id).put("id", id));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("isdk data " + path + ": " + e, e);
        }
    }

    /** Answers on the main thread, never inside the sending call. */
    static void submit(SdkClient client, ApiRequest req, SdkClient.ResponseCallback cb) {
        post(() -> client.deliver(req.getRequestId(), cb, get().answer(client, req)));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private ApiResponse answer(SdkClient client, ApiRequest req) {
        String name = req.getArgument("domain");
        if (name == null || name.isEmpty()) {
            name = client.getDomain();
        }
        Domain domain = name == null ? null : domains.get(name.toLowerCase());
        RequestHandler handler = HANDLERS.get(req.getType());
        ApiResponse resp;
        try {
            if (domain == null) {
                throw new Fail(3000, "unknown domain " + name);
            }
            if (handler == null) {
                throw new Fail(400, "unsupported request " + req.getType());
            }
            resp = handler.handle(new Call(this, client, req, domain));
        } catch (Fail f) {
            resp = ApiResponse.error(f.code, f.getMessage());
        } catch (Exception e) {
            resp = ApiResponse.error(500, String.valueOf(e));
        }
        SessionRequests.audit(this, client, req, resp);
        Log.d(TAG, "{} -> {}", req, resp);
        return resp;
    }

    public JSONObject object(String id) {
        return id == null ? null : objects.get(id);
    }

    /** The object itself when itemId is null or "", else its item; null when missing. */
    public JSONObject item(String objectId, String itemId) {
        JSONObject obj = object(objectId);
        if (obj == null || itemId == null || itemId.isEmpty()) {
            return obj;
        }
        JSONObject items = obj.optJSONObject("items");
        return items == null ? null : items.optJSONObject(itemId);
    }

    /** Adds an object under its "id". */
    public void put(JSONObject obj) {
        objects.put(obj.optString("id"), obj);
    }

    /** Changes a property of an existing object or item and tells its subscribers GROUP_UPDATED. */
    public void setProperty(String objectId, String itemId, String key, Object value) {
        JSONObject props = item(objectId, itemId);
        if (props == null) {
            throw new IllegalArgumentException("no object " + objectId + "/" + itemId);
        }
        try {
            props.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        push(objectId, ApiResponse.event("GROUP_UPDATED"));
    }

    /** The signed-in user's object id for that client, "" when nobody is. */
    public String session(SdkClient client) {
        String userId = sessions.get(client);
        return userId == null ? "" : userId;
    }

    public void login(SdkClient client, String userId) {
        sessions.put(client, userId);
    }

    public void logout(SdkClient client) {
        sessions.remove(client);
    }

    /** A persistent request: later pushes for objectId go to the client's listener of requestId. */
    public void subscribe(SdkClient client, String requestId, String objectId) {
        subscribers.put(requestId, client);
        subscribed.put(requestId, objectId);
    }

    public void unsubscribe(String requestId) {
        subscribers.remove(requestId);
        subscribed.remove(requestId);
    }

    /** Sends a partial response to every subscriber of the object. */
    public void push(String objectId, ApiResponse resp) {
        for (Map.Entry<String, String> s : subscribed.entrySet()) {
            if (s.getValue().equals(objectId)) {
                SdkClient client = subscribers.get(s.getKey());
                post(() -> client.deliver(s.getKey(), null, resp));
            }
        }
    }

    /** What the server sent (codes, mails), oldest first. */
    public List<Message> outbox() {
        return outbox;
    }

    /** The code last sent to the recipient (email or phone), null when none was. */
    public String lastCode(String recipient) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            Message m = outbox.get(i);
            if (m.recipient.equalsIgnoreCase(recipient) && m.code != null) {
                return m.code;
            }
        }
        return null;
    }

    public void send(String domain, String channel, String recipient, String purpose, String code, String text) {
        outbox.add(new Message(domain, channel, recipient, purpose, code, text));
    }

    /** Time as the server sees it (follows Robolectric's clock). */
    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    public static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** A JSONObject of key, value pairs (a null value leaves the key out). */
    public static JSONObject json(Object... keyValues) {
        try {
            JSONObject obj = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                obj.put((String) keyValues[i], keyValues[i + 1]);
            }
            return obj;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** An answer with an error code. */
    public static final class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One sent email or SMS. */
    public static final class Message {
        public final String domain, channel, recipient, purpose, code, text;

        Message(String domain, String channel, String recipient, String purpose, String code, String text) {
            this.domain = domain;
            this.channel = channel;
            this.recipient = recipient;
            this.purpose = purpose;
            this.code = code;
            this.text = text;
        }

        @Override
        public String toString() {
            return channel + " to " + recipient + " (" + purpose + "): " + text;
        }
    }

    /** A verification code sent to one recipient. */
    static final class Code {
        final String value, action;
        final long sentAt = now();
        int wrongTries;

        Code(String value, String action) {
            this.value = value;
            this.action = action;
        }
    }

    /** One request being answered. */
    public static final class Call {
        public final CoreServer server;
        public final SdkClient client;
        public final ApiRequest req;
        public final Domain domain;

        Call(CoreServer server, SdkClient client, ApiRequest req, Domain domain) {
            this.server = server;
            this.client = client;
            this.req = req;
            this.domain = domain;
        }

        /** The param as text, "" when absent or null. */
        public String param(String key) {
            Object value = req.getParam(key);
            return value == null ? "" : value.toString();
        }

        public boolean flag(String key) {
            Object value = req.getParam(key);
            return value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value));
        }

        /** The object when it belongs to this request's domain, else null. */
        public JSONObject object(String id) {
            JSONObject obj = server.object(id);
            return obj != null && domain.name.equals(obj.optString("domain")) ? obj : null;
        }
    }

    /** A domain's state: its data-file entry (group, password_rule, idps, clients, tokens) and codes. */
    public final class Domain {
        public final String name;
        public final JSONObject conf;
        final Map<String, Code> codes = new HashMap<>();

        Domain(String name, JSONObject conf) {
            this.name = name;
            this.conf = conf;
        }

        /** The domain's group (its org). */
        public JSONObject group() {
            return object(conf.optString("group"));
        }

        public List<JSONObject> users() {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject obj : objects.values()) {
                if ("user".equals(obj.optString("type")) && name.equals(obj.optString("domain"))) {
                    list.add(obj);
                }
            }
            return list;
        }

        /** The user with that email (any case) when it is given, else with that phone; null when none. */
        public JSONObject findUser(String email, String phone) {
            for (JSONObject user : users()) {
                if (email != null && !email.isEmpty() ? email.equalsIgnoreCase(user.optString("email"))
                        : phone != null && !phone.isEmpty() && phone.equals(user.optString("phone_number"))) {
                    return user;
                }
            }
            return null;
        }

        /** The token issued in this domain, when it is of one of the types (any if none given); else null. */
        public JSONObject token(String value, String... types) {
            JSONObject tokens = conf.optJSONObject("tokens");
            JSONObject token = tokens == null || value == null ? null : tokens.optJSONObject(value);
            if (token == null || types.length == 0) {
                return token;
            }
            for (String type : types) {
                if (type.equals(token.optString("type"))) {
                    return token;
                }
            }
            return null;
        }
    }
}
