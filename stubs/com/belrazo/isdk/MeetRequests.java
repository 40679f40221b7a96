// Stand-in for the server's meet requests (com.belrazo.isdk core): joining a scheduled meet, a
// meet link's session code with its password, and a binder's one-to-one call; leaving.
// A meet is an object of type "meet": "users" (invited), "password", "ended", "max_participants"
// (0: no limit) and "participants" (session key -> who). A domain entry's "meet_codes" maps
// session codes to meet ids.
package com.belrazo.isdk;

import com.belrazo.isdk.CoreServer.Call;
import com.belrazo.isdk.CoreServer.Fail;
import com.belrazo.isdk.protocol.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.belrazo.isdk.CoreServer.json;

final class MeetRequests {
    private MeetRequests() {
    }

    static void register() {
        CoreServer.handle("JOIN_MEET", MeetRequests::joinMeet);
        CoreServer.handle("JOIN_MEET_ANONYMOUSLY", MeetRequests::joinAnonymously);
        CoreServer.handle("JOIN_CALL", MeetRequests::joinCall);
        CoreServer.handle("LEAVE_MEET", MeetRequests::leave);
    }

    /** The signed-in user joins the meet of the object id. */
    static ApiResponse joinMeet(Call c) throws JSONException {
        JSONObject user = c.server.object(signedIn(c));
        return join(c, c.object(c.req.getObjectId()), user.optString("id"), user.optString("name"), user.optString("email"));
    }

    /** A guest joins the meet of "session_code" as "name" and "email". */
    static ApiResponse joinAnonymously(Call c) throws JSONException {
        JSONObject codes = c.domain.conf.optJSONObject("meet_codes");
        JSONObject meet = codes == null ? null : c.object(codes.optString(c.param("session_code")));
        return join(c, meet, "", c.param("name"), c.param("email"));
    }

    /** Joins the running call of the binder, or starts one for its users. */
    static ApiResponse joinCall(Call c) throws JSONException {
        JSONObject user = c.server.object(signedIn(c));
        JSONObject binder = c.object(c.req.getObjectId());
        if (binder == null || !"binder".equals(binder.optString("type")) || !contains(binder.optJSONArray("users"), user.optString("id"))) {
            throw new Fail(404, "no binder " + c.req.getObjectId());
        }
        JSONObject meet = c.object(binder.optString("meet_id"));
        if (meet == null || meet.optBoolean("ended")) {
            meet = json("id", CoreServer.newId("M_"), "domain", c.domain.name, "type", "meet",
                    "users", binder.optJSONArray("users"), "participants", new JSONObject());
            c.server.put(meet);
            c.server.setProperty(binder.optString("id"), null, "meet_id", meet.optString("id"));
        }
        return join(c, meet, user.optString("id"), user.optString("name"), user.optString("email"));
    }

    /** Data: {"meet_id", "session_key"}. Invited users need no password. */
    private static ApiResponse join(Call c, JSONObject meet, String userId, String name, String email) throws JSONException {
        if (meet == null || !"meet".equals(meet.optString("type"))) {
            throw new Fail(404, "no such meet");
        }
        if (meet.optBoolean("ended")) {
            throw new Fail(60020, "the meet has ended");
        }
        String password = meet.optString("password");
        if (!contains(meet.optJSONArray("users"), userId) && !password.isEmpty() && !password.equals(c.param("password"))) {
            throw new Fail(60030, "wrong meet password");
        }
        if (!meet.has("participants")) {
            meet.put("participants", new JSONObject());
        }
        JSONObject participants = meet.getJSONObject("participants");
        int max = meet.optInt("max_participants");
        if (max > 0 && participants.length() >= max) {
            throw new Fail(4, "participant limit reached");
        }
        String sessionKey = CoreServer.newId("S_");
        participants.put(sessionKey, json("user", userId, "name", name, "email", email));
        return ApiResponse.ok(json("meet_id", meet.optString("id"), "session_key", sessionKey));
    }

    /** The participant of "session_key" leaves the meet of the object id. */
    static ApiResponse leave(Call c) {
        JSONObject meet = c.object(c.req.getObjectId());
        JSONObject participants = meet == null ? null : meet.optJSONObject("participants");
        if (participants == null || participants.remove(c.param("session_key")) == null) {
            throw new Fail(404, "not in the meet");
        }
        return ApiResponse.ok(null);
    }

    private static String signedIn(Call c) {
        String userId = c.server.session(c.client);
        if (userId.isEmpty()) {
            throw new Fail(401, "not signed in");
        }
        return userId;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
