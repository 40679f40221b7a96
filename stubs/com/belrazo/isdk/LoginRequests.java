// Stand-in for the server's sign-in requests (com.belrazo.isdk core): a domain's sign-in binder,
// which any client may read before signing in.
package com.belrazo.isdk;

import com.belrazo.isdk.CoreServer.Call;
import com.belrazo.isdk.protocol.ApiResponse;

import org.json.JSONObject;

import static com.belrazo.isdk.CoreServer.json;

final class LoginRequests {
    private LoginRequests() {
    }

    static void register() {
        CoreServer.handle("LOAD_BINDER", LoginRequests::loadBinder);
    }

    /**
     * Data: "binder_id", an object of the domain saying how its org signs users in: is_enabled
     * (phone sign-in offered), is_admin (phone first), is_guest (no email verification), user_name.
     */
    static ApiResponse loadBinder(Call c) {
        JSONObject group = c.domain.group();
        JSONObject caps = group.optJSONObject("group_caps");
        JSONObject tags = group.optJSONObject("group_tags");
        caps = caps != null ? caps : new JSONObject();
        String id = "DB_" + c.domain.name;
        c.server.put(json("id", id, "type", "binder", "domain", c.domain.name,
                "is_enabled", caps.optBoolean("enable_phone_number_sign_up"),
                "is_admin", caps.optBoolean("primary_sign_up_phone_number"),
                "is_guest", caps.optBoolean("ignore_email_verification"),
                "user_name", tags != null ? tags.optString("OrgConfig_BrandName", group.optString("name")) : group.optString("name")));
        return ApiResponse.ok(json("binder_id", id));
    }
}
