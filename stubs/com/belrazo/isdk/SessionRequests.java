// Stand-in for the server's session requests (com.belrazo.isdk core): logout, local logout, and
// the signed-in user's audit events, pushed to a persistent subscription.
package com.belrazo.isdk;

import com.belrazo.isdk.CoreServer.Call;
import com.belrazo.isdk.CoreServer.Fail;
import com.belrazo.isdk.protocol.ApiResponse;

import org.json.JSONArray;

import static com.belrazo.isdk.CoreServer.json;

public final class SessionRequests {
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

    /** Server side: records an audit event of the user; it reaches each subscription to that user's events. */
    public static void emitAuditEvent(String userId, String type, String action, String detail) {
        JSONArray events = new JSONArray().put(json("name", "AUDIT_EVENT", "type", type, "action", action,
                "time", System.currentTimeMillis(), "detail", detail));
        CoreServer.get().push(auditKey(userId), new ApiResponse(ApiResponse.ResultCode.SUCCESS, 0, null, null,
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
