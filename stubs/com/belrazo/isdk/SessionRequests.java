// Stand-in for the server's session requests (com.belrazo.isdk core): logout, local logout, and
// the signed-in user's audit events (one for each of the user's actions), pushed to a persistent
// subscription.
package com.belrazo.isdk;

import com.belrazo.isdk.CoreServer.Call;
import com.belrazo.isdk.CoreServer.Fail;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;

import org.json.JSONArray;

import java.util.Locale;

import static com.belrazo.isdk.CoreServer.json;

final class SessionRequests {
    private SessionRequests() {
    }

    static void register() {
        CoreServer.handle("LOGOUT", SessionRequests::logout);
        CoreServer.handle("LOCAL_LOGOUT", SessionRequests::localLogout);
        CoreServer.handle("SUBSCRIBE_AUDIT_EVENTS", SessionRequests::subscribeAudit);
        CoreServer.handle("UNSUBSCRIBE_AUDIT_EVENTS", SessionRequests::unsubscribeAudit);
    }

    /** Ends the client's session at the server; 401 when nobody is signed in. */
    static ApiResponse logout(Call c) {
        signedIn(c);
        c.server.logout(c.client);
        return ApiResponse.ok(null);
    }

    /** Forgets the client's session, signed in or not. */
    static ApiResponse localLogout(Call c) {
        c.server.logout(c.client);
        return ApiResponse.ok(null);
    }

    /** A persistent request: the signed-in user's audit events follow as partial responses. */
    static ApiResponse subscribeAudit(Call c) {
        c.server.subscribe(c.client, c.req.getRequestId(), auditKey(signedIn(c)));
        return ApiResponse.ok(null);
    }

    static ApiResponse unsubscribeAudit(Call c) {
        c.server.unsubscribe(c.req.getRequestId());
        return ApiResponse.ok(null);
    }

    /**
     * Server side: each action of the signed-in user's client that succeeds (not a read or a
     * subscription) is an audit event of that user; it reaches each subscription to the user's
     * events. The request type names it ("OPEN_CHAT": action "open", type "chat"; "LOGIN":
     * "login" of the "user"); the detail is the object the request names, else the answer's data.
     */
    static void audit(CoreServer server, SdkClient client, ApiRequest req, ApiResponse resp) {
        String userId = server.session(client);
        if (userId.isEmpty() || !resp.isSuccess()
                || req.getType().matches("(READ|LIST|LOAD|GET|DECODE|REQUEST|SUBSCRIBE|UNSUBSCRIBE)_.*")) {
            return;
        }
        String[] name = req.getType().toLowerCase(Locale.ROOT).split("_", 2);
        String detail = req.getObjectId() != null ? req.getObjectId()
                : resp.getData() != null ? resp.getData().toString() : "";
        JSONArray events = new JSONArray().put(json("name", "AUDIT_EVENT", "type", name.length > 1 ? name[1] : "user",
                "action", name[0], "time", System.currentTimeMillis(), "detail", detail));
        server.push(auditKey(userId), new ApiResponse(ApiResponse.ResultCode.SUCCESS, 0, null, null,
                json("event", events), false));
    }

    private static String signedIn(Call c) {
        String userId = c.server.session(c.client);
        if (userId.isEmpty()) {
            throw new Fail(401, "not signed in");
        }
        return userId;
    }

    private static String auditKey(String userId) {
        return "audit/" + userId;
    }
}
