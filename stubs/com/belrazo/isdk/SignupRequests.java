// Stand-in for the server's sign-up follow-up requests (com.belrazo.isdk core): verifying a new
// user's email with the sign-up token the user came with.
package com.belrazo.isdk;

import com.belrazo.isdk.CoreServer.Call;
import com.belrazo.isdk.CoreServer.Fail;
import com.belrazo.isdk.protocol.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

import static com.belrazo.isdk.CoreServer.json;

final class SignupRequests {
    private SignupRequests() {
    }

    static void register() {
        CoreServer.handle("VERIFY_EMAIL", SignupRequests::verifyEmail);
    }

    /** Marks the signed-in user's email verified; data: "email" ("" for a user without one). */
    static ApiResponse verifyEmail(Call c) throws JSONException {
        JSONObject user = c.object(c.server.session(c.client));
        if (user == null) {
            throw new Fail(401, "not signed in");
        }
        if (c.domain.token(c.param("token"), "qr", "invitation") == null) {
            throw new Fail(404, "unknown token");
        }
        String email = user.optString("email");
        if (!email.isEmpty()) {
            user.put("email_verified", true);
        }
        return ApiResponse.ok(json("email", email));
    }
}
