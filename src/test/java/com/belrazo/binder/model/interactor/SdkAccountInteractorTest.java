/*
 * Runs SdkAccountInteractor against the in-process CoreServer, which setUp resets before each test
 * so accounts, codes and sent mail start fresh. Every call is given a Capture that is read only
 * after await, because replies are delivered on the main looper.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.isdk.CoreServer;
import com.belrazo.isdk.SdkClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkAccountInteractorTest {
    private static final String ACME = "acme.example.com";
    private SdkAccountInteractor interactor;

    @Before
    public void setUp() {
        CoreServer.reset();
        interactor = new SdkAccountInteractor();
    }

    /**
     * Local login with the two nulls and the false passed as they are; returns the capture after
     * the looper has delivered the reply.
     */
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

        // An unknown token fails through onError, so completed stays false and a nonzero error
        // code is stored.
        Capture<GroupUser> bad = new Capture<>();
        interactor.decodeEmailToken("no-such-token", bad);
        assertFalse(bad.await().completed);
        assertTrue(bad.errorCode != 0);
    }

    @Test
    public void interceptingCallbackTakesLoginSuccessesButNotErrors() {
        Capture<CompletionCallback<Void>> interceptor = new Capture<>();
        // With an intercepting callback, a successful login hands the caller's callback to the
        // interceptor instead of completing it, and that same object arrives as the interceptor's
        // result.
        interactor = new SdkAccountInteractor(interceptor);
        Capture<Void> ok = login("alice@acme.example.com", "Alice#2024");
        assertFalse(ok.completed);
        assertSame(ok, interceptor.result);

        // Cleared so the failed login below can show that the interceptor stays untouched while
        // the 401 goes straight to the caller.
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

        // A new interactor built after the shared SDK points at another domain still returns an
        // options object, but with no normal IdP name.
        SdkHolder.setSdk(new SdkClient("beta.example.com"));
        Capture<SsoOptions> none = new Capture<>();
        new SdkAccountInteractor().retrieveSsoOptions(none);
        assertNull(none.await().result.getNormalIdpName());
    }

    @Test
    public void resetPasswordByCode() {
        String email = "alice@acme.example.com";
        interactor.sendLocalEmailCode(ACME, email, null, 2, new Capture<>());
        // The capture given to sendLocalEmailCode is never awaited; this fresh one only idles the
        // looper, so the code has been issued before lastCode reads it.
        new Capture<>().await();
        Capture<Void> byCode = new Capture<>();
        interactor.resetPasswordWithVerificationCode(ACME, email, false, CoreServer.get().lastCode(email),
                "Alice#2025", byCode);
        assertTrue(byCode.await().completed);
        assertTrue(login(email, "Alice#2025").completed);
    }

    @Test
    public void contactUsSendsAMail() {
        Capture<Void> c = new Capture<>();
        interactor.contactUs(ACME, "zoe@client.example.net", "Zoe", "Please call me", c);
        assertTrue(c.await().completed);
        // The newest outbox entry is the mail just sent.
        CoreServer.Message mail = CoreServer.get().outbox().get(CoreServer.get().outbox().size() - 1);
        assertEquals(ACME, mail.domain);
        assertEquals("contact_us", mail.purpose);
    }
}
