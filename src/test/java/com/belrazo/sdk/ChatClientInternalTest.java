/*
 * Exercises ChatClientInternal's static linking API under Robolectric: linking by access token or
 * by app keys and unique id, remote and local unlinking, the delegate and profile getters, the SDK
 * language and audit events. Every call is answered later on the main looper, so each test queues
 * a call, idles the looper through `idle`, and only then reads the captured Result. setUp gives
 * each test a fresh in-process server, and `logouts` counts how often the SDK's logout handler
 * runs.
 */
package com.belrazo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrazo.binder.common.registry.SdkRegistry;
import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.isdk.CoreServer;
import com.belrazo.isdk.SdkClient;
import com.belrazo.mepsdk.MEPSdk;
import com.belrazo.sdk.chat.model.AuditEvent;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.common.ApiCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ChatClientInternalTest {
    /**
     * Domains the server's data file must know; an unknown name is answered 3000, which the SDK
     * reports as 2 (see the last link of the first test).
     */
    private static final String ACME = "acme.example.com";
    private static final String BETA = "beta.example.com";

    private Application app;
    /**
     * JUnit makes a new instance for every test, so this counter starts at 0 in each, and the
     * handler registered in setUp increments this instance's copy.
     */
    private int logouts;

    /** Records the one outcome of an ApiCallback. */
    static class Result<T> implements ApiCallback<T> {
        T value;
        int code;
        String message;
        boolean done;

        @Override
        public void onCompleted(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }
    }

    @Before
    public void setUp() {
        // Drops the server singleton so the next request reloads the data file, giving every test
        // the same users, tokens and no sessions.
        CoreServer.reset();
        app = RuntimeEnvironment.getApplication();
        SdkRegistry.register(() -> logouts++);
    }

    /**
     * Runs every task queued on the paused main looper, where answers are delivered, then fails
     * the test if neither callback method ran.
     */
    private static <T> Result<T> idle(Result<T> result) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.done);
        return result;
    }

    /**
     * Throws NullPointerException when nothing is linked, because getMyProfile is null then.
     */
    private static String linkedUniqueId() {
        return ChatClientInternal.getMyProfile().getUniqueId();
    }

    @Test
    public void linkWithAccessTokenLogsOutALinkedUserFirstAndGivesSdkErrors() {
        Result<ChatClientDelegate> first = new Result<>();
        ChatClientInternal.linkWithAccessToken("tok-access-alice", ACME, first);
        assertNotNull(idle(first).value);
        assertEquals("alice-001", linkedUniqueId());

        // Linking while already linked still succeeds, but logs the linked user out first, so the
        // counter reaches 1.
        Result<ChatClientDelegate> again = new Result<>();
        ChatClientInternal.linkWithAccessToken("tok-access-alice", ACME, "D_acme", again);
        assertNotNull(idle(again).value);
        assertEquals(1, logouts);
        assertTrue(ChatClientInternal.isLinked());
        SdkClient acme = SdkHolder.getSdk();

        // Moving to another domain logs alice out on acme's server; the client held in `acme`
        // reports not logged in afterwards.
        Result<ChatClientDelegate> other = new Result<>();
        ChatClientInternal.linkWithAccessToken("tok-access-erin", BETA, "D_beta", new LinkConfig("pem", "Beta", false), other);
        assertNotNull(idle(other).value);
        assertEquals("erin-001", linkedUniqueId());
        assertEquals(2, logouts); // alice first, on acme's server
        assertFalse(acme.isLoggedIn());

        // An unknown token fails with the SDK's code 3 and leaves nothing linked, even though erin
        // was linked before.
        Result<ChatClientDelegate> bad = new Result<>();
        ChatClientInternal.linkWithAccessToken("tok-unknown", ACME, bad);
        assertEquals(3, idle(bad).code); // the server's 401
        assertEquals("Not authorized", bad.message);
        assertFalse(ChatClientInternal.isLinked());

        Result<ChatClientDelegate> nowhere = new Result<>();
        ChatClientInternal.linkWithAccessToken("tok-access-alice", "nowhere.example.com", nowhere);
        assertEquals(2, idle(nowhere).code); // the server's 3000
    }

    @Test
    public void linkWithUniqueIdAndAWrongSecret() {
        Result<ChatClientDelegate> bob = new Result<>();
        // Logs in with app keys: client id, its secret, the org id and the user's unique id; a
        // wrong secret below also gives 3.
        ChatClientInternal.linkWithUniqueId("bob-001", "acme-app", "acme-app-secret", "G_acme", ACME, bob);
        assertNotNull(idle(bob).value);
        assertEquals("bob-001", linkedUniqueId());

        Result<ChatClientDelegate> wrongSecret = new Result<>();
        ChatClientInternal.linkWithUniqueId("alice-001", "acme-app", "nope", "G_acme", ACME, wrongSecret);
        assertEquals(3, idle(wrongSecret).code);
    }

    @Test
    public void unlinkEndsARunningMeetAndLocalUnlink() {
        idle(link());
        // The join callbacks are left empty; the test only checks MeetManager.isInMeet once the
        // looper has run.
        MeetManager.getInstance().joinMeet("M_acme_1", new MeetManager.JoinCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
            }

            @Override
            public void onJoined(String sessionKey) {
            }

            @Override
            public void onAuthentication(MeetManager.AuthInfo authentication) {
            }
        }, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MeetManager.isInMeet());
        Result<Void> unlink = new Result<>();
        // A remote unlink both ends the running meet and calls the logout handler once.
        ChatClientInternal.unlink(unlink);
        idle(unlink);
        assertFalse(MeetManager.isInMeet());
        assertFalse(ChatClientInternal.isLinked());
        assertEquals(1, logouts);

        Result<Void> notLinked = new Result<>();
        // Unlinking with nothing linked fails with 3.
        ChatClientInternal.unlink(notLinked);
        assertEquals(3, idle(notLinked).code);

        idle(link());
        Result<Void> local = new Result<>();
        // A local unlink reports success (no error message) and clears the link, yet does not call
        // the logout handler.
        ChatClientInternal.localUnlink(local);
        idle(local);
        assertNull(local.message);
        assertFalse(ChatClientInternal.isLinked());
        assertEquals(1, logouts); // a local unlink tells no handler
    }

    @Test
    public void delegateAndProfileOnlyWhileLinked() {
        assertNull(ChatClientInternal.getClientDelegate());
        assertNull(ChatClientInternal.getMyProfile());
        idle(link());
        assertTrue(ChatClientInternal.isLinked());
        assertNotNull(ChatClientInternal.getClientDelegate());
        assertEquals("Alice Archer", ChatClientInternal.getMyProfile().getName());
    }

    @Test
    public void setLanguageLocalizesTheSdkContext() {
        // The locale is read from AppHelper's context, not from `app`, since setLanguage localizes
        // the SDK's own context.
        ChatClientInternal.setLanguage(app, "fr");
        assertEquals(Locale.FRENCH, locale());
        ChatClientInternal.setLanguage(app, "de", "AT");
        assertEquals(new Locale("de", "AT"), locale());
        ChatClientInternal.setLanguage(app, "");
        assertEquals(new Locale("de", "AT"), locale()); // LanguageManager is not told of an empty language
    }

    private static Locale locale() {
        return AppHelper.getContext().getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void auditEventsReachTheDelegatesListener() {
        idle(link());
        List<AuditEvent> events = new ArrayList<>();
        ChatClientInternal.getClientDelegate().setAuditEventListener(events::add);
        // Opening chat B_acme_1 must yield exactly one event, carrying the linked user's org and
        // unique id and the binder id as JSON detail.
        MEPSdk.openChatById("B_acme_1", 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        AuditEvent event = events.get(0);
        assertEquals("G_acme", event.getOrgId());
        assertEquals("alice-001", event.getUniqueId());
        assertEquals("chat", event.getType());
        assertEquals("open", event.getAction());
        assertEquals("{\"binder_id\":\"B_acme_1\"}", event.getDetail());
        assertTrue(event.getTime() > 0);
    }

    /**
     * Returns the Result without idling; callers pass it to `idle` before reading it.
     */
    private static Result<ChatClientDelegate> link() {
        Result<ChatClientDelegate> result = new Result<>();
        ChatClientInternal.linkWithAccessToken("tok-access-alice", ACME, result);
        return result;
    }
}
