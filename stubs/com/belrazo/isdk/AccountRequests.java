// Stand-in for the server's account requests (com.belrazo.isdk core): login, registration,
// tokens, verification codes, password reset and rules, SSO options, contact mails.
package com.belrazo.isdk;

import com.belrazo.isdk.CoreServer.Call;
import com.belrazo.isdk.CoreServer.Code;
import com.belrazo.isdk.CoreServer.Fail;
import com.belrazo.isdk.protocol.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Random;

import static com.belrazo.isdk.CoreServer.json;

final class AccountRequests {
    /** A code is good for 10 minutes, one recipient gets at most one a minute, 5 wrong tries use it up. */
    static final long CODE_LIFETIME = 10 * 60_000L;
    static final long RESEND_INTERVAL = 60_000L;
    static final int MAX_WRONG_TRIES = 5;

    private static final Random RANDOM = new Random();

    private AccountRequests() {
    }

    static void register() {
        CoreServer.handle("LOGIN", AccountRequests::login);
        CoreServer.handle("REGISTER", AccountRequests::signUp);
        CoreServer.handle("REGISTER_LOCAL_USER_WITH_QR_TOKEN", AccountRequests::signUpLocal);
        CoreServer.handle("DECODE_TOKEN", AccountRequests::decodeToken);
        CoreServer.handle("READ_SSO_OPTIONS", c -> ApiResponse.ok(json("idps", c.domain.conf.optJSONArray("idps"))));
        CoreServer.handle("RESEND_LOCAL_VERIFICATION_CODE_EMAIL", c -> sendCode(c, false));
        CoreServer.handle("RESEND_LOCAL_VERIFICATION_CODE_SMS", c -> sendCode(c, true));
        CoreServer.handle("VERIFY_LOCAL_EMAIL_CODE", c -> verifyCode(c, false));
        CoreServer.handle("VERIFY_LOCAL_SMS_CODE", c -> verifyCode(c, true));
        CoreServer.handle("RESET_PASSWORD", AccountRequests::resetPassword);
        CoreServer.handle("GET_PASSWORD_RULE", c -> ApiResponse.ok(json("rule", c.domain.conf.optJSONObject("password_rule"))));
        CoreServer.handle("CONTACT_US", AccountRequests::contactUs);
    }

    /** type "token" (an access token), "local_user" (email or phone, and password) or "client" (app keys and unique id). */
    static ApiResponse login(Call c) {
        JSONObject user = null;
        switch (c.param("type")) {
            case "token": {
                JSONObject token = c.domain.token(c.param("token"), "access");
                if (token == null) {
                    throw new Fail(401, "invalid access token");
                }
                user = c.object(token.optString("user"));
                break;
            }
            case "local_user": {
                user = c.domain.findUser(c.param("email"), c.param("phone_number"));
                if (user != null && !user.optString("password").equals(c.param("password"))) {
                    throw new Fail(401, "wrong password");
                }
                break;
            }
            case "client": {
                JSONObject app = find(c.domain.conf.optJSONArray("clients"), "client_id", c.param("client_id"));
                if (app == null || !app.optString("secret").equals(c.param("secret"))) {
                    throw new Fail(401, "invalid client");
                }
                String orgId = app.optString("org_id");
                if (!c.param("org_id").isEmpty() && !c.param("org_id").equals(orgId)) {
                    throw new Fail(403, "client of another org");
                }
                for (JSONObject u : c.domain.users()) {
                    if (orgId.equals(u.optString("org_id")) && !c.param("unique_id").isEmpty()
                            && c.param("unique_id").equals(u.optString("unique_id"))) {
                        user = u;
                    }
                }
                break;
            }
            default:
                throw new Fail(400, "unknown login type " + c.param("type"));
        }
        if (user == null) {
            throw new Fail(404, "user not found");
        }
        if (user.optBoolean("is_disabled")) {
            throw new Fail(403, "user disabled");
        }
        c.server.login(c.client, user.optString("id"));
        return ApiResponse.ok(json("user_id", user.optString("id")));
    }

    /** Sign-up with an invitation token (or open sign-up when the org allows it). */
    static ApiResponse signUp(Call c) throws JSONException {
        JSONObject token = signUpToken(c, "invitation_token");
        String memberId = memberId(c, token);
        boolean internal = memberId != null
                && c.server.item(c.domain.group().optString("id"), memberId).optBoolean("is_normal_user");
        createUser(c, token, internal, false);
        return ApiResponse.ok(null);
    }

    /** Sign-up after a verification code: external with a QR token, or internal with an invitation token. */
    static ApiResponse signUpLocal(Call c) throws JSONException {
        boolean internal = c.flag("is_internal_user");
        JSONObject token = signUpToken(c, internal ? "invitation_token" : "qr_token");
        String recipient = recipient(c, !c.param("phone_number").isEmpty());
        boolean ignored = c.param("phone_number").isEmpty() && caps(c).optBoolean("ignore_email_verification");
        if (!ignored || !c.param("verification_code").isEmpty()) {
            checkCode(c, recipient, "register");
        }
        createUser(c, token, internal, !c.flag("no_relation_board"));
        c.domain.codes.remove(recipient);
        return ApiResponse.ok(null);
    }

    /** Data: the group and group user the token was issued for. */
    static ApiResponse decodeToken(Call c) {
        JSONObject token = c.domain.token(c.param("token"));
        if (token == null) {
            throw new Fail(404, "unknown token");
        }
        if (!c.param("token_type").isEmpty() && !c.param("token_type").equals(token.optString("type"))) {
            throw new Fail(400, "token of another type");
        }
        String memberId = token.has("member") ? token.optString("member") : memberId(c, token.optString("user"), null, null);
        if (memberId == null || c.server.item(c.domain.group().optString("id"), memberId) == null) {
            throw new Fail(404, "token of no member");
        }
        return ApiResponse.ok(json("group_id", c.domain.group().optString("id"), "group_user_id", memberId));
    }

    /** action "register" or "reset_password" (or none); a reset needs a registered user. */
    static ApiResponse sendCode(Call c, boolean sms) {
        String recipient = recipient(c, sms);
        String action = c.param("action");
        signUpToken(c, "qr_token");
        if ("reset_password".equals(action) && c.domain.findUser(sms ? null : recipient, recipient) == null) {
            throw new Fail(404, "user not found");
        }
        Code last = c.domain.codes.get(recipient);
        if (last != null && CoreServer.now() - last.sentAt < RESEND_INTERVAL) {
            throw new Fail(413, "too many requests");
        }
        Code code = new Code(String.format("%06d", RANDOM.nextInt(1_000_000)), action);
        c.domain.codes.put(recipient, code);
        c.server.send(c.domain.name, sms ? "sms" : "email", recipient, action.isEmpty() ? "verification" : action,
                code.value, "Your verification code is " + code.value);
        return ApiResponse.ok(null);
    }

    /** Data: the group user of that email or phone when there is one, else empty. */
    static ApiResponse verifyCode(Call c, boolean sms) {
        String recipient = recipient(c, sms);
        checkCode(c, recipient, null);
        String memberId = memberId(c, null, sms ? null : recipient, sms ? recipient : null);
        return ApiResponse.ok(memberId == null ? new JSONObject()
                : json("group_id", c.domain.group().optString("id"), "group_user_id", memberId));
    }

    /** By a token issued to the user, or by the email or phone and the code sent to it. */
    static ApiResponse resetPassword(Call c) throws JSONException {
        JSONObject user;
        String recipient = null;
        JSONObject token = null;
        if (!c.param("token").isEmpty()) {
            token = c.domain.token(c.param("token"), "email_verification_token");
            if (token == null) {
                throw new Fail(404, "unknown token");
            }
            user = c.object(token.optString("user"));
        } else {
            boolean sms = !c.param("phone_number").isEmpty();
            recipient = recipient(c, sms);
            user = c.domain.findUser(sms ? null : recipient, recipient);
            if (user != null) {
                checkCode(c, recipient, "reset_password");
            }
        }
        if (user == null) {
            throw new Fail(404, "user not found");
        }
        checkPassword(c, c.param("password"));
        user.put("password", c.param("password"));
        if (token != null) {
            c.domain.conf.getJSONObject("tokens").remove(c.param("token"));
        } else {
            c.domain.codes.remove(recipient);
        }
        return ApiResponse.ok(null);
    }

    /** Mails the message to the org's support address. */
    static ApiResponse contactUs(Call c) {
        if (c.param("email").isEmpty() || c.param("message").isEmpty()) {
            throw new Fail(400, "email and message are needed");
        }
        c.server.send(c.domain.name, "email", c.domain.group().optString("support_email"), "contact_us", null,
                c.param("name") + " <" + c.param("email") + ">: " + c.param("message"));
        return ApiResponse.ok(null);
    }

    /** The email (lower case) or phone the request is about. */
    private static String recipient(Call c, boolean sms) {
        String recipient = sms ? c.param("phone_number") : c.param("email").toLowerCase();
        if (recipient.isEmpty()) {
            throw new Fail(400, sms ? "phone number needed" : "email needed");
        }
        return recipient;
    }

    /**
     * 2070 when no code is pending or it is too old, 400 for a wrong code. Checking a code alone
     * (action null) counts the wrong tries; the registration or reset it is for gets 2086 once
     * they reach the limit.
     */
    private static void checkCode(Call c, String recipient, String action) {
        Code code = c.domain.codes.get(recipient);
        if (code == null || action != null && !code.action.isEmpty() && !code.action.equals(action)) {
            throw new Fail(2070, "no valid code, request a new one");
        }
        if (action != null && code.wrongTries >= MAX_WRONG_TRIES) {
            throw new Fail(2086, "verification limit reached");
        }
        if (CoreServer.now() - code.sentAt > CODE_LIFETIME) {
            throw new Fail(2070, "code expired");
        }
        if (!code.value.equals(c.param("verification_code"))) {
            code.wrongTries++;
            throw new Fail(400, "wrong code");
        }
    }

    /** The sign-up token (qr or invitation) named by that param; null when none is given, 404 when unknown. */
    private static JSONObject signUpToken(Call c, String param) {
        if (c.param(param).isEmpty()) {
            return null;
        }
        JSONObject token = c.domain.token(c.param(param), "qr", "invitation");
        if (token == null) {
            throw new Fail(404, "unknown token");
        }
        return token;
    }

    /** Creates the user of the request's email or phone and its group user (the invited one, if any). */
    private static void createUser(Call c, JSONObject token, boolean internal, boolean relation) throws JSONException {
        String email = c.param("email").toLowerCase();
        String phone = c.param("phone_number");
        JSONObject group = c.domain.group();
        if (email.isEmpty() && phone.isEmpty()) {
            throw new Fail(400, "email or phone needed");
        }
        if (token == null && caps(c).optBoolean("disable_user_creation")) {
            throw new Fail(403, "sign-up is closed");
        }
        if (c.domain.findUser(email, null) != null || c.domain.findUser(null, phone) != null) {
            throw new Fail(409, "account exists");
        }
        checkPassword(c, c.param("passcode"));
        String first = c.param("first_name");
        String last = c.param("last_name");
        String id = CoreServer.newId("U_");
        c.server.put(json("id", id, "type", "user", "domain", c.domain.name, "user_id", id, "email", email,
                "phone_number", phone, "password", c.param("passcode"), "first_name", first, "last_name", last,
                "name", (first + " " + last).trim(), "title", c.param("title"), "timezone", c.param("timezone"),
                "org_id", group.optString("id"), "org_name", group.optString("name"), "member_type", internal ? 1 : 0,
                "teams", new JSONArray()));
        String memberId = memberId(c, token);
        JSONObject member = memberId == null ? null : c.server.item(group.optString("id"), memberId);
        if (member == null) {
            memberId = CoreServer.newId("GU_");
            member = new JSONObject();
        }
        if (!group.has("items")) {
            group.put("items", new JSONObject());
        }
        group.getJSONObject("items").put(memberId, member.put("user", id).put("email", email)
                .put("phone_number", phone).put("first_name", first).put("last_name", last)
                .put("title", c.param("title")).put("is_normal_user", internal).put("is_blocked", false));
        JSONObject inviter = token == null ? null : c.object(token.optString("user"));
        if (relation && inviter != null) {
            c.server.put(json("id", CoreServer.newId("B_"), "type", "binder", "domain", c.domain.name,
                    "name", inviter.optString("name") + ", " + (first + " " + last).trim(),
                    "users", new JSONArray().put(inviter.optString("id")).put(id)));
        }
    }

    /** The group user a token was issued for ("member"), else that of the request's email or phone; null when none. */
    private static String memberId(Call c, JSONObject token) {
        return token != null && token.has("member") ? token.optString("member")
                : memberId(c, null, c.param("email").toLowerCase(), c.param("phone_number"));
    }

    /** The id of the group user linked to that user, or with that email (any case) or phone. */
    private static String memberId(Call c, String userId, String email, String phone) {
        JSONObject items = c.domain.group().optJSONObject("items");
        for (Iterator<String> it = items == null ? null : items.keys(); it != null && it.hasNext(); ) {
            String id = it.next();
            JSONObject m = items.optJSONObject(id);
            if (m != null && (userId != null && !userId.isEmpty() && userId.equals(m.optString("user"))
                    || email != null && !email.isEmpty() && email.equalsIgnoreCase(m.optString("email"))
                    || phone != null && !phone.isEmpty() && phone.equals(m.optString("phone_number")))) {
                return id;
            }
        }
        return null;
    }

    /** 400 unless the password has as many characters of each kind as the domain's rule asks. */
    private static void checkPassword(Call c, String password) {
        JSONObject rule = c.domain.conf.optJSONObject("password_rule");
        if (rule == null) {
            return;
        }
        String specials = rule.optString("special_characters");
        int lower = 0, upper = 0, digit = 0, special = 0;
        for (char ch : password.toCharArray()) {
            lower += Character.isLowerCase(ch) ? 1 : 0;
            upper += Character.isUpperCase(ch) ? 1 : 0;
            digit += Character.isDigit(ch) ? 1 : 0;
            special += specials.indexOf(ch) >= 0 ? 1 : 0;
        }
        if (password.length() < rule.optInt("character") || lower < rule.optInt("lowercase")
                || upper < rule.optInt("uppercase") || digit < rule.optInt("digit")
                || !specials.isEmpty() && special < rule.optInt("special")) {
            throw new Fail(400, "password does not meet the rule");
        }
    }

    /** The org's group_caps. */
    private static JSONObject caps(Call c) {
        Object caps = c.domain.group().opt("group_caps");
        try {
            return caps instanceof JSONObject ? (JSONObject) caps : new JSONObject(String.valueOf(caps));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && !value.isEmpty() && value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }
}
