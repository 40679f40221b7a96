/*
 * Callback-style contract for account operations before or around a session: token decoding and
 * login, SSO lookup, registration, verification codes, password reset, password rules and contact.
 * Every method reports through a CompletionCallback: Void for plain success, GroupUser where a
 * token or code identifies a user, SsoOptions for the providers and JsonObject for the password
 * rule.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.isdk.protocol.JsonObject;

/** Account requests before and around login: tokens, login, sign-up, codes, password reset. */
public interface AccountInteractor {

    /**
     * The callback gets the GroupUser the email token resolves to, or the error.
     */
    void decodeEmailToken(String token, CompletionCallback<GroupUser> callback);

    void loginWithAccessToken(String token, CompletionCallback<Void> callback);

    void loginWithLocal(String email, String phone, String passcode, String clientId, boolean needVerificationCode,
            CompletionCallback<Void> callback);

    /**
     * Login by org id takes a client id and secret along with the org and unique id.
     */
    void loginWithOrgId(String clientId, String secret, String orgId, String uniqueId, CompletionCallback<Void> callback);

    /**
     * Takes no domain argument, unlike most calls below.
     */
    void retrieveSsoOptions(CompletionCallback<SsoOptions> callback);

    void registerWithInvitationToken(String email, String phone, String passcode, String token, String firstName,
            String lastName, String title, String timezone, CompletionCallback<Void> callback);

    void registerWithQrToken(String domain, String account, boolean viaSMS, String password, String firstName,
            String lastName, String qrToken, String verificationCode, CompletionCallback<Void> callback);

    void registerInternalUser(String domain, String account, boolean viaSMS, String password, String firstName,
            String lastName, String title, String invitationToken, String verificationCode,
            CompletionCallback<Void> callback);

    /** action: 1 = register, 2 = reset password. */
    void sendLocalEmailCode(String domain, String email, String qrToken, int action, CompletionCallback<Void> callback);

    /**
     * Verification yields a GroupUser rather than Void, so the caller learns which user the code
     * matched.
     */
    void verifyLocalEmailCode(String domain, String email, String verificationCode, CompletionCallback<GroupUser> callback);

    /** action: 1 = register, 2 = reset password. */
    void sendLocalSmsCode(String domain, String phone, String qrToken, int action, CompletionCallback<Void> callback);

    /**
     * Same result shape as email verification, for a phone number.
     */
    void verifyLocalSmsCode(String domain, String phone, String verificationCode, CompletionCallback<GroupUser> callback);

    void resetPasswordWithToken(String domain, String token, String password, CompletionCallback<Void> callback);

    void resetPasswordWithVerificationCode(String domain, String account, boolean viaSMS, String verificationCode,
            String password, CompletionCallback<Void> callback);

    /**
     * The rule arrives as the raw JsonObject, unparsed, for the caller to read.
     */
    void getPasswordRule(String domain, CompletionCallback<JsonObject> callback);

    /**
     * Plain success or an error, with no data returned.
     */
    void contactUs(String domain, String email, String name, String message, CompletionCallback<Void> callback);
}
