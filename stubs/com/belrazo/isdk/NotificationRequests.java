// Stand-in for the server's requests behind notification taps (com.belrazo.isdk core): the binder
// of a meet ("binder_id" of the meet object), for its members only.
package com.belrazo.isdk;

import com.belrazo.isdk.CoreServer.Call;
import com.belrazo.isdk.CoreServer.Fail;
import com.belrazo.isdk.protocol.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.belrazo.isdk.CoreServer.json;

final class NotificationRequests {
    private NotificationRequests() {
    }

    static void register() {
        CoreServer.handle("READ_MEET_BINDER", NotificationRequests::readMeetBinder);
    }

    /** Data: {"binder_id"} of the meet of "meet_id". */
    static ApiResponse readMeetBinder(Call c) {
        String userId = c.server.session(c.client);
        if (userId.isEmpty()) {
            throw new Fail(401, "not signed in");
        }
        JSONObject meet = c.object(c.param("meet_id"));
        if (meet == null || !"meet".equals(meet.optString("type"))) {
            throw new Fail(404, "no meet " + c.param("meet_id"));
        }
        JSONObject binder = c.object(meet.optString("binder_id"));
        JSONArray users = binder == null || !"binder".equals(binder.optString("type")) ? null : binder.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (users.optString(i).equals(userId)) {
                return ApiResponse.ok(json("binder_id", binder.optString("id")));
            }
        }
        throw new Fail(404, "not a member of the meet's binder");
    }
}
