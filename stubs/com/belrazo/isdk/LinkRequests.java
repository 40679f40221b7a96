// Stand-in for the server's link requests (com.belrazo.isdk core): invitation tokens and joining
// a group with one, chats (by id or a chat link's token), transactions, and whether a session is
// alive. An invitation token may be "expired"; a "chat" token names its "binder"; a user's
// "chats" lists the binders of the user's chat list; a transaction is an item of type
// "transaction" in a binder.
package com.belrazo.isdk;

import com.belrazo.isdk.CoreServer.Call;
import com.belrazo.isdk.CoreServer.Fail;
import com.belrazo.isdk.protocol.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import static com.belrazo.isdk.CoreServer.json;

final class LinkRequests {
    private LinkRequests() {
    }

    static void register() {
        CoreServer.handle("DECODE_INVITATION", c -> ApiResponse.ok(json("group_id", c.domain.group().optString("id"),
                "group_user_id", invitation(c).optString("member"))));
        CoreServer.handle("JOIN_GROUP", LinkRequests::joinGroup);
        CoreServer.handle("OPEN_CHAT", LinkRequests::openChat);
        CoreServer.handle("LIST_CHATS", LinkRequests::listChats);
        CoreServer.handle("READ_TRANSACTION", LinkRequests::readTransaction);
        CoreServer.handle("READ_SESSION", c -> {
            if (c.server.session(c.client).isEmpty()) {
                throw new Fail(408, "session expired");
            }
            return ApiResponse.ok(json("user_id", c.server.session(c.client)));
        });
    }

    /** The invitation (or QR) token of the param "token": 404 when unknown, 410 when expired. */
    private static JSONObject invitation(Call c) {
        JSONObject token = c.domain.token(c.param("token"), "invitation", "qr");
        if (token == null) {
            throw new Fail(404, "unknown token");
        }
        if (token.optBoolean("expired")) {
            throw new Fail(410, "token expired");
        }
        return token;
    }

    /**
     * The signed-in user joins the org's group with the token; data: the user's group user. 409
     * when the token invites another (or a new) account, 403 when the user's group user is blocked.
     */
    static ApiResponse joinGroup(Call c) throws JSONException {
        String userId = signedIn(c);
        JSONObject token = invitation(c);
        JSONObject group = c.domain.group();
        String memberId = token.optString("member");
        if (!memberId.isEmpty() && !userId.equals(c.server.item(group.optString("id"), memberId).optString("user"))) {
            throw new Fail(409, "invitation for another account");
        }
        if (!group.has("items")) {
            group.put("items", new JSONObject());
        }
        JSONObject items = group.getJSONObject("items");
        memberId = null;
        for (Iterator<String> it = items.keys(); it.hasNext(); ) {
            String id = it.next();
            if (userId.equals(items.getJSONObject(id).optString("user"))) {
                memberId = id;
            }
        }
        if (memberId == null) {
            JSONObject user = c.server.object(userId);
            memberId = CoreServer.newId("GU_");
            items.put(memberId, json("user", userId, "email", user.optString("email"),
                    "first_name", user.optString("first_name"), "last_name", user.optString("last_name")));
        }
        if (items.getJSONObject(memberId).optBoolean("is_blocked")) {
            throw new Fail(403, "member blocked");
        }
        return ApiResponse.ok(json("group_id", group.optString("id"), "group_user_id", memberId));
    }

    /** param "chat": a binder id, or a chat token; 404 when unknown, 403 when the user is not in it. */
    static ApiResponse openChat(Call c) {
        JSONObject token = c.domain.token(c.param("chat"), "chat");
        return ApiResponse.ok(json("binder_id", binder(c, token != null ? token.optString("binder") : c.param("chat"))
                .optString("id")));
    }

    /** Data: "chats", the id and name of each binder in the user's chat list. */
    static ApiResponse listChats(Call c) throws JSONException {
        JSONArray ids = c.server.object(signedIn(c)).optJSONArray("chats");
        JSONArray chats = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject binder = binder(c, ids.optString(i));
            chats.put(json("id", binder.optString("id"), "name", binder.optString("name")));
        }
        return ApiResponse.ok(new JSONObject().put("chats", chats));
    }

    /** Data: "exists", whether binder "binder_id" holds the transaction "transaction_id". */
    static ApiResponse readTransaction(Call c) {
        JSONObject binder;
        try {
            binder = binder(c, c.param("binder_id"));
        } catch (Fail f) {
            if (f.code != 404) {
                throw f;
            }
            return ApiResponse.ok(json("exists", false));
        }
        JSONObject item = c.server.item(binder.optString("id"), c.param("transaction_id"));
        return ApiResponse.ok(json("exists", item != null && "transaction".equals(item.optString("type"))));
    }

    /** A binder of the domain with the signed-in user in it: 401, 404 or 403 otherwise. */
    private static JSONObject binder(Call c, String id) {
        String userId = signedIn(c);
        JSONObject binder = c.object(id);
        if (binder == null || !"binder".equals(binder.optString("type"))) {
            throw new Fail(404, "no binder " + id);
        }
        JSONArray users = binder.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (userId.equals(users.optString(i))) {
                return binder;
            }
        }
        throw new Fail(403, "not in binder " + id);
    }

    private static String signedIn(Call c) {
        String userId = c.server.session(c.client);
        if (userId.isEmpty()) {
            throw new Fail(401, "not signed in");
        }
        return userId;
    }
}
