package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.isdk.CoreServer;
import com.belrazo.isdk.SdkClient;
import com.belrazo.isdk.protocol.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkAccountInteractorTest {
    private static final String ACME = "acme.example.com";
    private SdkClient sdk;
    private SdkAccountInteractor interactor;

    @Before
    public void setUp() {
        CoreServer.reset();
        sdk = SdkHolder.getSdk();
        interactor = new SdkAccountInteractor();
    }

    private Capture<Void> login(String email, String password) {
        Capture<Void> c = new Capture<>();
        interactor.loginWithLocal(email, null, password, null, false, c);
        return c.await();
    }

    @Test
    public void decodeEmailTokenGivesTheUserItWasIssuedFor() {
        Capture<GroupUser> c = new Capture<>();
        interactor.decodeEmailToken("tok-verify-bob", c);
        assertEquals("bob@client.example.net", c.await().result.getEmail());

        Capture<GroupUser> bad = new Capture<>();
        interactor.decodeEmailToken("no-such-token", bad);
        assertFalse(bad.await().completed);
        assertTrue(bad.errorCode != 0);
    }

    @Test
    public void loginWithAccessTokenLocalAndOrgId() {
        Capture<Void> token = new Capture<>();
        interactor.loginWithAccessToken("tok-access-alice", token);
        assertTrue(token.await().completed);
        assertEquals("U_alice", sdk.getUserObjectId());

        assertTrue(login("bob@client.example.net", "Bob#2024pass").completed);
        assertEquals("U_bob", sdk.getUserObjectId());

        Capture<Void> client = new Capture<>();
        interactor.loginWithOrgId("acme-app", "acme-app-secret", "G_acme", "bob-001", client);
        assertTrue(client.await().completed);
        assertTrue(sdk.isLoggedIn());
    }

    @Test
    public void loginErrorsReachTheCaller() {
        Capture<Void> wrong = login("alice@acme.example.com", "wrong");
        assertFalse(wrong.completed);
        assertEquals(401, wrong.errorCode);

        Capture<Void> secret = new Capture<>();
        interactor.loginWithOrgId("acme-app", "bad-secret", "G_acme", "bob-001", secret);
        assertFalse(secret.await().completed);
        assertTrue(secret.errorCode != 0);
    }

    @Test
    public void interceptingCallbackTakesLoginSuccessesButNotErrors() {
        Capture<CompletionCallback<Void>> interceptor = new Capture<>();
        interactor = new SdkAccountInteractor(interceptor);
        Capture<Void> ok = login("alice@acme.example.com", "Alice#2024");
        assertFalse(ok.completed);
        assertSame(ok, interceptor.result);

        interceptor.result = null;
        Capture<Void> bad = login("alice@acme.example.com", "nope");
        assertNull(interceptor.result);
        assertEquals(401, bad.errorCode);
    }

    @Test
    public void ssoOptionsScanTheRolesOfEachIdp() {
        Capture<SsoOptions> c = new Capture<>();
        interactor.retrieveSsoOptions(c);
        SsoOptions options = c.await().result;
        assertEquals("Acme Directory", options.getNormalIdpName());
        assertEquals("idp-acme-dir", options.getNormalIdpId());
        assertEquals("Acme Partners", options.getLocalIdpName());

        SdkHolder.setSdk(new SdkClient("beta.example.com"));
        Capture<SsoOptions> none = new Capture<>();
        new SdkAccountInteractor().retrieveSsoOptions(none);
        assertNull(none.await().result.getNormalIdpName());
    }

    @Test
    public void registerWithInvitationTokenThenLogIn() {
        Capture<Void> c = new Capture<>();
        interactor.registerWithInvitationToken("carol@acme.example.com", null, "Carol#2024", "tok-invite-carol",
                "Carol", "Chen", "Engineer", "UTC", c);
        assertTrue(c.await().completed);
        assertTrue(login("carol@acme.example.com", "Carol#2024").completed);
    }

    @Test
    public void registerWithQrTokenNeedsTheEmailedCode() {
        String email = "frank@client.example.net";
        Capture<Void> send = new Capture<>();
        interactor.sendLocalEmailCode(ACME, email, "tok-qr-alice", 1, send);
        assertTrue(send.await().completed);
        String code = CoreServer.get().lastCode(email);

        Capture<Void> reg = new Capture<>();
        interactor.registerWithQrToken(ACME, email, false, "Frank#2024", "Frank", "Fox", "tok-qr-alice", code, reg);
        assertTrue(reg.await().completed);
        assertTrue(login(email, "Frank#2024").completed);
    }

    @Test
    public void registerInternalUserByPhone() {
        String phone = "+15550100077";
        Capture<Void> send = new Capture<>();
        interactor.sendLocalSmsCode(ACME, phone, null, 1, send);
        assertTrue(send.await().completed);
        Capture<Void> reg = new Capture<>();
        interactor.registerInternalUser(ACME, phone, true, "Grace#2024", "Grace", "Gray", "Nurse", null,
                CoreServer.get().lastCode(phone), reg);
        assertTrue(reg.await().completed);
        Capture<Void> c = new Capture<>();
        interactor.loginWithLocal(null, phone, "Grace#2024", null, false, c);
        assertTrue(c.await().completed);
    }

    @Test
    public void verifyCodesGiveTheGroupUserAndRefuseAWrongCode() {
        String email = "alice@acme.example.com";
        interactor.sendLocalEmailCode(ACME, email, null, 2, new Capture<>());
        new Capture<>().await();
        Capture<GroupUser> wrong = new Capture<>();
        interactor.verifyLocalEmailCode(ACME, email, "000000", wrong);
        assertFalse(wrong.await().completed);
        assertTrue(wrong.errorCode != 0);

        Capture<GroupUser> right = new Capture<>();
        interactor.verifyLocalEmailCode(ACME, email, CoreServer.get().lastCode(email), right);
        assertEquals("Alice", right.await().result.getFirstName());

        String phone = "+15550100002";
        interactor.sendLocalSmsCode(ACME, phone, null, 2, new Capture<>());
        new Capture<>().await();
        Capture<GroupUser> sms = new Capture<>();
        interactor.verifyLocalSmsCode(ACME, phone, CoreServer.get().lastCode(phone), sms);
        assertEquals("bob@client.example.net", sms.await().result.getEmail());
    }

    @Test
    public void resetPasswordByTokenAndByCode() {
        Capture<Void> byToken = new Capture<>();
        interactor.resetPasswordWithToken(ACME, "tok-verify-bob", "Bob#2025new", byToken);
        assertTrue(byToken.await().completed);
        assertEquals(401, login("bob@client.example.net", "Bob#2024pass").errorCode);
        assertTrue(login("bob@client.example.net", "Bob#2025new").completed);

        String email = "alice@acme.example.com";
        interactor.sendLocalEmailCode(ACME, email, null, 2, new Capture<>());
        new Capture<>().await();
        Capture<Void> byCode = new Capture<>();
        interactor.resetPasswordWithVerificationCode(ACME, email, false, CoreServer.get().lastCode(email),
                "Alice#2025", byCode);
        assertTrue(byCode.await().completed);
        assertTrue(login(email, "Alice#2025").completed);
    }

    @Test
    public void passwordRuleOfTheDomainAndUnknownDomain() {
        Capture<JsonObject> rule = new Capture<>();
        interactor.getPasswordRule(ACME, rule);
        assertEquals(8, rule.await().result.getInt("character"));

        Capture<JsonObject> unknown = new Capture<>();
        interactor.getPasswordRule("nowhere.example.org", unknown);
        assertEquals(3000, unknown.await().errorCode);
    }

    @Test
    public void contactUsSendsAMail() {
        Capture<Void> c = new Capture<>();
        interactor.contactUs(ACME, "zoe@client.example.net", "Zoe", "Please call me", c);
        assertTrue(c.await().completed);
        CoreServer.Message mail = CoreServer.get().outbox().get(CoreServer.get().outbox().size() - 1);
        assertNotNull(mail.text);
        assertTrue(mail.text.contains("Please call me"));
    }
}
