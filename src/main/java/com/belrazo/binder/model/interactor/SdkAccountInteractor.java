/*
 * Turns each account operation into a single named ApiRequest with a fresh random UUID request id,
 * sends it through the SdkClient taken at construction, and reports the ApiResponse through a
 * CompletionCallback. The operations are logins, registration, sending and verifying codes,
 * password reset, reading SSO options, reading password rules and a contact message. On success
 * the callback gets onCompleted with null or a value parsed from the response data; on failure it
 * gets onError with the response's error code and message. The public registration and reset
 * methods only fill a parameter map and delegate to the private helpers registerWithToken and
 * resetPassword, which build the shared request body. Successful logins go through the optional
 * login interceptor when one is set. A null callback is tolerated everywhere: its result is
 * dropped, except in the login paths, where it is still handed to the interceptor.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.core.util.CollectionUtil;
import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.isdk.SdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonObject;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no per-request state: each call builds its own request and anonymous response handler. The
 * two fields are fixed at construction, apart from the interceptor being non-final.
 */
public class SdkAccountInteractor implements AccountInteractor {
    private static final String TAG = "SdkAccountInteractor";

    /**
     * Optional hook for successful logins: its completion value is the caller's own login
     * callback. When it is set, a successful login passes that callback to it instead of
     * completing it, so the interceptor decides when and how the caller finishes. Failed logins
     * never reach it. It is only assigned in the constructors.
     */
    private CompletionCallback<CompletionCallback<Void>> loginInterceptor;
    private final SdkClient sdk;

    /**
     * Without an interceptor, each successful login completes the caller's callback directly. The
     * SDK is read from SdkHolder once; several methods check it for null and throw
     * IllegalStateException before building a request.
     */
    public SdkAccountInteractor() {
        this.loginInterceptor = null;
        this.sdk = SdkHolder.getSdk();
    }

    /**
     * Same as the default constructor, but successful logins from loginWithAccessToken,
     * loginWithLocal and loginWithOrgId are routed through the given interceptor.
     */
    public SdkAccountInteractor(CompletionCallback<CompletionCallback<Void>> loginInterceptor) {
        this.loginInterceptor = loginInterceptor;
        this.sdk = SdkHolder.getSdk();
    }

    /**
     * Shared builder for both token registrations. The callers put the user-type flags and the
     * token into params, and this method adds the account, password, names and code on top under
     * the REGISTER_LOCAL_USER_WITH_QR_TOKEN request.
     */
    private void registerWithToken(String domain, ArrayMap<String, Object> params, String account, boolean viaSMS,
            String password, String firstName, String lastName, String verificationCode,
            final CompletionCallback<Void> callback) {
        ApiRequest apiRequest = new ApiRequest("REGISTER_LOCAL_USER_WITH_QR_TOKEN");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);

        // Copies every caller-supplied entry first. Values are Object because the flags are
        // Booleans while tokens and titles are Strings.
        for (String key : params.keySet()) {
            apiRequest.addParam(key, params.get(key));
        }
        // The account is either a phone number or an e-mail address
        if (viaSMS) {
            apiRequest.addParam("phone_number", account);
        } else {
            apiRequest.addParam("email", account);
        }
        // The passcode and first name are always sent, even when empty or null; last name and
        // verification code are added only when non-empty.
        apiRequest.addParam("passcode", password);
        apiRequest.addParam("first_name", firstName);
        if (!TextUtils.isEmpty(lastName)) {
            apiRequest.addParam("last_name", lastName);
        }
        if (!TextUtils.isEmpty(verificationCode)) {
            apiRequest.addParam("verification_code", verificationCode);
        }
        // The domain is attached with addArgument rather than addParam, and only when non-empty.
        // Every domain-taking method in this class follows the same pattern.
        if (!TextUtils.isEmpty(domain)) {
            apiRequest.addArgument("domain", domain);
        }

        Log.d(TAG, "registerWithToken()");
        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "registerWithToken(), response={}", apiResponse);
                // Success means the result code equals SUCCESS. Any other code sends the
                // response's error code and message to the callback.
                if (apiResponse.getResultCode() == ApiResponse.ResultCode.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Shared builder for both reset flows. params carries either the reset token or the account
     * key plus verification_code, and the new password is appended after them under
     * RESET_PASSWORD.
     */
    private void resetPassword(String domain, Map<String, String> params, String password,
            final CompletionCallback<Void> callback) {
        ApiRequest apiRequest = new ApiRequest("RESET_PASSWORD");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);

        for (String key : params.keySet()) {
            apiRequest.addParam(key, params.get(key));
        }
        apiRequest.addParam("password", password);
        if (!TextUtils.isEmpty(domain)) {
            apiRequest.addArgument("domain", domain);
        }

        Log.d(TAG, "resetPassword()");
        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "resetPassword(), resp={}", apiResponse.toString());
                // Returning early when there is no callback skips the success check entirely,
                // since nothing could receive the outcome.
                if (null == callback) {
                    return;
                }
                if (apiResponse.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void decodeEmailToken(String token, final CompletionCallback<GroupUser> callback) {
        ApiRequest apiRequest = new ApiRequest("DECODE_TOKEN");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);

        apiRequest.addParam("token", token);
        apiRequest.addParam("token_type", "email_verification_token");

        Log.d(TAG, "decodeEmailToken(), req={}", apiRequest);
        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "decodeEmailToken(), response={}", apiResponse.toString());
                if (null == callback) {
                    return;
                }
                if (apiResponse.isSuccess()) {
                    // A successful response can still complete with a null user. For example, data
                    // holding group_id "g1" but no group_user_id fails the both-non-empty check,
                    // so onCompleted(null) is called. Callers must handle null on success.
                    GroupUser user = null;
                    JsonObject responseData = apiResponse.getData();
                    if (null != responseData) {
                        String groupId = responseData.getString("group_id");
                        String groupUserId = responseData.getString("group_user_id");
                        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupUserId)) {
                            user = new GroupUser(groupId, groupUserId);
                        }
                    }
                    callback.onCompleted(user);
                } else {
                    callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void loginWithAccessToken(String token, final CompletionCallback<Void> callback) {
        if (null == sdk) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest apiRequest = new ApiRequest("LOGIN");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);

        apiRequest.addParam("type", "token");
        apiRequest.addParam("token", token);

        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "loginWithAccessToken(), response={}", apiResponse);
                if (apiResponse.getResultCode() == ApiResponse.ResultCode.SUCCESS) {
                    // With an interceptor, the caller's callback is not completed here; the
                    // interceptor receives it and must complete or fail it itself. Without one,
                    // the callback is completed directly.
                    if (null != loginInterceptor) {
                        loginInterceptor.onCompleted(callback);
                    } else if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void loginWithLocal(String email, String phone, String passcode, String clientId, boolean needVerificationCode, final CompletionCallback<Void> callback) {
        ApiRequest apiRequest = new ApiRequest("LOGIN");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);

        apiRequest.addParam("type", "local_user");
        if (!TextUtils.isEmpty(email)) {
            apiRequest.addParam("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            apiRequest.addParam("phone_number", phone);
        }
        apiRequest.addParam("password", passcode);
        if (!TextUtils.isEmpty(clientId)) {
            apiRequest.addParam("client_id", clientId);
        }

        Log.d(TAG, "loginWithLocal()");
        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "loginWithLocal(), response={}", apiResponse);
                if (apiResponse.getResultCode() == ApiResponse.ResultCode.SUCCESS) {
                    // Same interceptor routing as loginWithAccessToken: success goes to the
                    // interceptor when one is set, otherwise straight to the callback.
                    if (null != loginInterceptor) {
                        loginInterceptor.onCompleted(callback);
                    } else if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void loginWithOrgId(String clientId, String secret, String orgId, String uniqueId, final CompletionCallback<Void> callback) {
        Log.d(TAG, "loginWithOrgId() called ");
        if (null == sdk) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest apiRequest = new ApiRequest("LOGIN");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.addParam("type", "client");
        apiRequest.addParam("client_id", clientId);
        apiRequest.addParam("secret", secret);
        apiRequest.addParam("unique_id", uniqueId);
        if (!TextUtils.isEmpty(orgId)) {
            apiRequest.addParam("org_id", orgId);
        }

        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "loginWithOrgId(), response={}", apiResponse);
                if (apiResponse.getResultCode() == ApiResponse.ResultCode.SUCCESS) {
                    // Success routing matches the other login methods, so an interceptor sees
                    // every successful login regardless of login type.
                    if (null != loginInterceptor) {
                        loginInterceptor.onCompleted(callback);
                    } else if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void retrieveSsoOptions(CompletionCallback<SsoOptions> callback) {
        ApiRequest apiRequest = new ApiRequest("READ_SSO_OPTIONS");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);
        Log.d(TAG, "retrieveSsoOptions, req={}", apiRequest);
        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String body) {
                Log.d(TAG, "retrieveSsoOptions, resp={}", response.toString());
                // A success with a null callback falls into the else branch, whose own null check
                // means nothing happens.
                if (response.isSuccess() && null != callback) {
                    final JsonObject responseData = response.getData();
                    // Missing data and an empty or absent idps list both count as success with a
                    // default SsoOptions, not as errors.
                    if (null == responseData) {
                        callback.onCompleted(new SsoOptions());
                        return;
                    }

                    List<JsonObject> idps = responseData.getJsonObjectList("idps");
                    if (CollectionUtil.isEmpty(idps)) {
                        callback.onCompleted(new SsoOptions());
                        return;
                    }

                    String normalIdpId = null;
                    String normalIdpName = null;
                    String localIdpId = null;
                    String localIdpName = null;
                    for (JsonObject idp : idps) {
                        String idpName = idp.getString("idp_name");
                        String idpId = idp.getString("idp_id");
                        List<String> idpRoles = idp.getStringList("idp_roles");
                        // An entry missing its name, id or roles is logged and skipped, so one bad
                        // entry does not fail the whole result.
                        if (TextUtils.isEmpty(idpName) || TextUtils.isEmpty(idpId) || CollectionUtil.isEmpty(idpRoles)) {

                            Log.w(TAG, "retrieveSsoOptions, malformed response data ={}", response.toString());
                            continue;
                        }
                        // The first provider to carry a role wins that role, and later ones are
                        // ignored. For example, with A roles [ROLE_TYPE_NORMAL] and B roles
                        // [ROLE_TYPE_NORMAL, ROLE_TYPE_LOCAL], A is the normal provider and B the
                        // local one. Unknown role strings are only logged.
                        for (int i = 0; i < idpRoles.size(); i++) {
                            if ("ROLE_TYPE_NORMAL".equals(idpRoles.get(i))) {
                                if (TextUtils.isEmpty(normalIdpId)) {
                                    normalIdpId = idpId;
                                    normalIdpName = idpName;
                                }
                            } else if ("ROLE_TYPE_LOCAL".equals(idpRoles.get(i))) {
                                if (TextUtils.isEmpty(localIdpId)) {
                                    localIdpId = idpId;
                                    localIdpName = idpName;
                                }
                            } else {
                                Log.w(TAG, "retrieveSsoOptions, malformed response data ={}", response.toString());
                            }
                        }
                        // Stops scanning once both slots are filled. A single provider with both
                        // roles fills both and ends the loop at once.
                        if (!TextUtils.isEmpty(normalIdpId) && !TextUtils.isEmpty(localIdpId)) {
                            break;
                        }
                    }
                    // The argument order is name then id for each pair. Either pair stays null if
                    // no valid entry carried that role.
                    callback.onCompleted(new SsoOptions(normalIdpName, normalIdpId, localIdpName, localIdpId));
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void registerWithInvitationToken(String email, String phone, String passcode, String token, String firstName, String lastName, String title, String timezone, final CompletionCallback<Void> callback) {
        if (null == sdk) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest apiRequest = new ApiRequest("REGISTER");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);

        if (!TextUtils.isEmpty(email)) {
            apiRequest.addParam("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            apiRequest.addParam("phone_number", phone);
        }
        if (!TextUtils.isEmpty(title)) {
            apiRequest.addParam("title", title);
        }
        if (!TextUtils.isEmpty(token)) {
            apiRequest.addParam("invitation_token", token);
        }
        apiRequest.addParam("first_name", firstName);
        apiRequest.addParam("last_name", lastName);
        apiRequest.addParam("passcode", passcode);
        apiRequest.addParam("timezone", timezone);

        Log.d(TAG, "registerWithInvitationToken()");
        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "register(), resp={}", apiResponse);
                // Result handling is the same SUCCESS-code check as the helper, with no response
                // data read.
                if (apiResponse.getResultCode() == ApiResponse.ResultCode.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void registerWithQrToken(String domain, String account, boolean viaSMS, String password, String firstName, String lastName, String qrToken, String verificationCode, CompletionCallback<Void> callback) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("is_internal_user", Boolean.FALSE);
        params.put("no_relation_board", Boolean.TRUE);
        params.put("qr_token", qrToken);
        registerWithToken(domain, params, account, viaSMS, password, firstName, lastName, verificationCode, callback);
    }

    @Override
    public void registerInternalUser(String domain, String account, boolean viaSMS, String password, String firstName, String lastName, String title, String invitationToken, String verificationCode, CompletionCallback<Void> callback) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("is_internal_user", Boolean.TRUE);
        params.put("no_relation_board", Boolean.FALSE);
        if (!TextUtils.isEmpty(title)) {
            params.put("title", title);
        }
        params.put("invitation_token", invitationToken);
        registerWithToken(domain, params, account, viaSMS, password, firstName, lastName, verificationCode, callback);
    }

    @Override
    public void sendLocalEmailCode(String domain, String email, String qrToken, int action, final CompletionCallback<Void> callback) {
        if (null == sdk) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest apiRequest = new ApiRequest("RESEND_LOCAL_VERIFICATION_CODE_EMAIL");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);

        // 1 = register, 2 = reset password
        String actionName = null;
        if (action == 1) {
            actionName = "register";
        } else if (action == 2) {
            actionName = "reset_password";
        }
        // Any action other than 1 or 2 leaves actionName null, so no action key is sent. For
        // example, action 0 produces a request with no action at all.
        if (!TextUtils.isEmpty(actionName)) {
            apiRequest.addParam("action", actionName);
        }
        if (!TextUtils.isEmpty(email)) {
            apiRequest.addParam("email", email);
        }
        if (!TextUtils.isEmpty(qrToken)) {
            apiRequest.addParam("qr_token", qrToken);
        }
        if (!TextUtils.isEmpty(domain)) {
            apiRequest.addArgument("domain", domain);
        }

        Log.d(TAG, "sendLocalEmailCode: req={}", apiRequest);
        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "sendLocalEmailCode: response={}", apiResponse);
                if (apiResponse.getResultCode() == ApiResponse.ResultCode.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void verifyLocalEmailCode(String domain, String email, String verificationCode, final CompletionCallback<GroupUser> callback) {
        if (null == sdk) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest apiRequest = new ApiRequest("VERIFY_LOCAL_EMAIL_CODE");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);

        if (!TextUtils.isEmpty(email)) {
            apiRequest.addParam("email", email);
        }
        if (!TextUtils.isEmpty(verificationCode)) {
            apiRequest.addParam("verification_code", verificationCode);
        }
        if (!TextUtils.isEmpty(domain)) {
            apiRequest.addArgument("domain", domain);
        }

        Log.d(TAG, "verifyLocalEmailCode: req={}", apiRequest);
        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "verifyLocalEmailCode: response={}", apiResponse);
                if (null == callback) {
                    return;
                }
                // Errors return immediately, so the parsing below runs only for successful
                // responses.
                if (!apiResponse.isSuccess()) {
                    callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    return;
                }
                // The user stays null unless both group ids are present and non-empty, so success
                // may still deliver null.
                GroupUser user = null;
                JsonObject responseData = apiResponse.getData();
                if (null != responseData) {
                    String groupId = responseData.getString("group_id");
                    String groupUserId = responseData.getString("group_user_id");
                    if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupUserId)) {
                        user = new GroupUser(groupId, groupUserId);
                    }
                }
                callback.onCompleted(user);
            }
        });
    }

    @Override
    public void sendLocalSmsCode(String domain, String phone, String qrToken, int action, final CompletionCallback<Void> callback) {
        ApiRequest apiRequest = new ApiRequest("RESEND_LOCAL_VERIFICATION_CODE_SMS");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);

        // 1 = register, 2 = reset password
        String actionName;
        // Every branch assigns actionName, so the final else makes unknown actions send no action
        // key, as in the e-mail variant.
        if (action == 1) {
            actionName = "register";
        } else if (action == 2) {
            actionName = "reset_password";
        } else {
            actionName = null;
        }
        if (!TextUtils.isEmpty(actionName)) {
            apiRequest.addParam("action", actionName);
        }
        if (!TextUtils.isEmpty(phone)) {
            apiRequest.addParam("phone_number", phone);
        }
        if (!TextUtils.isEmpty(qrToken)) {
            apiRequest.addParam("qr_token", qrToken);
        }
        if (!TextUtils.isEmpty(domain)) {
            apiRequest.addArgument("domain", domain);
        }

        Log.d(TAG, "sendLocalSmsCode: req={}", apiRequest);
        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "sendLocalSmsCode: response={}", apiResponse);
                if (apiResponse.getResultCode() == ApiResponse.ResultCode.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void verifyLocalSmsCode(String domain, String phone, String verificationCode, final CompletionCallback<GroupUser> callback) {
        ApiRequest apiRequest = new ApiRequest("VERIFY_LOCAL_SMS_CODE");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);

        if (!TextUtils.isEmpty(phone)) {
            apiRequest.addParam("phone_number", phone);
        }
        if (!TextUtils.isEmpty(verificationCode)) {
            apiRequest.addParam("verification_code", verificationCode);
        }
        if (!TextUtils.isEmpty(domain)) {
            apiRequest.addArgument("domain", domain);
        }

        Log.d(TAG, "verifyLocalSmsCode: req={}", apiRequest);
        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "verifyLocalSmsCode: response={}", apiResponse);
                if (null == callback) {
                    return;
                }
                if (!apiResponse.isSuccess()) {
                    callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    return;
                }
                GroupUser user = null;
                JsonObject responseData = apiResponse.getData();
                if (null != responseData) {
                    String groupId = responseData.getString("group_id");
                    String groupUserId = responseData.getString("group_user_id");
                    if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupUserId)) {
                        user = new GroupUser(groupId, groupUserId);
                    }
                }
                callback.onCompleted(user);
            }
        });
    }

    @Override
    public void resetPasswordWithToken(String domain, String token, String password, CompletionCallback<Void> callback) {
        ArrayMap<String, String> params = new ArrayMap<>(2);
        params.put("token", token);
        resetPassword(domain, params, password, callback);
    }

    @Override
    public void resetPasswordWithVerificationCode(String domain, String account, boolean viaSMS, String verificationCode, String password, CompletionCallback<Void> callback) {
        ArrayMap<String, String> params = new ArrayMap<>(2);
        params.put(viaSMS ? "phone_number" : "email", account);
        params.put("verification_code", verificationCode);
        resetPassword(domain, params, password, callback);
    }

    @Override
    public void getPasswordRule(String domain, final CompletionCallback<JsonObject> callback) {
        ApiRequest apiRequest = new ApiRequest("GET_PASSWORD_RULE");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);

        if (!TextUtils.isEmpty(domain)) {
            apiRequest.addArgument("domain", domain);
        }

        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "getPasswordRule(), response={}", apiResponse);
                if (apiResponse.getResultCode() == ApiResponse.ResultCode.SUCCESS) {
                    JsonObject responseData = apiResponse.getData();
                    if (null != responseData) {
                        // The value passed on is whatever getJsonObject returns for "rule", so
                        // callers receive the nested rule as-is.
                        JsonObject rule = responseData.getJsonObject("rule");
                        if (null != callback) {
                            callback.onCompleted(rule);
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void contactUs(String domain, String email, String name, String message, final CompletionCallback<Void> callback) {
        Log.d(TAG, "contactUs(), domain={}, email={}, name={}, message={}", domain, email, name, message);
        ApiRequest apiRequest = new ApiRequest("CONTACT_US");
        String requestId = UUID.randomUUID().toString();
        apiRequest.setRequestId(requestId);

        apiRequest.addParam("email", email);
        apiRequest.addParam("name", name);
        apiRequest.addParam("message", message);
        if (!TextUtils.isEmpty(domain)) {
            apiRequest.addArgument("domain", domain);
        }

        sdk.sendRequest(apiRequest, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String body) {
                Log.d(TAG, "contactUs(), response={}", apiResponse.toString());
                if (apiResponse.getResultCode() == ApiResponse.ResultCode.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else if (null != callback) {
                    Log.w(TAG, "contactUs(), errorCode={}, description={}", apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }
        });
    }
}
