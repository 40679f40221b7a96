/*
 * Robolectric tests for the entity classes, each run against the server state CoreServer.reset()
 * sets up. Events and values that the entities post to the main looper become visible only after
 * ShadowLooper.idleMainLooper() runs them. Listener and upload helpers record what the entities
 * deliver, so each test can assert their order and contents.
 */
package com.belrazo.binder.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.interactor.Capture;
import com.belrazo.isdk.CoreServer;
import com.belrazo.isdk.SdkClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntityTest {
    private SdkClient sdk;

    /** Records the subscription events a listener hears, in order. */
    private static class Events implements Group.SubscriptionListener {
        /**
         * Each event is stored as text in arrival order, so a whole sequence can be compared with
         * one List.of.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onSubscribed() {
            heard.add("subscribed");
        }

        @Override
        public void onUpdated() {
            heard.add("updated");
        }

        @Override
        public void onError(int code, String message) {
            heard.add("error " + code);
        }
    }

    private static class Upload implements EntityBase.Callback {
        /**
         * Ends as the uploaded path, or "error " plus the code; it stays null if no callback
         * arrives.
         */
        String path;

        @Override
        public void onCompleted(String path) {
            this.path = path;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            path = "error " + errorCode;
        }
    }

    @Before
    public void setUp() {
        CoreServer.reset();
        // Taken after the reset, before every test.
        sdk = SdkHolder.getSdk();
    }

    @Test
    public void groupReadsTagsCapsSettingsAndBrand() {
        Group group = new Group(sdk, "G_acme");
        assertTrue(group.isShowTodo());
        assertFalse(group.isStartWithRecording());
        assertTrue(group.isShowMeetVideo());
        assertTrue(group.isPhoneNumberSignUpEnabled());
        assertFalse(group.canSignUpWithPhone());
        assertTrue(group.isPrivateMeetEnabled());
        assertTrue(group.isMeetRecordingSharingEnabled());
        assertEquals(3600, group.getContentEditableInterval());
        assertEquals(1800, group.getSessionTimeoutInterval());
        assertEquals("Acme", group.getDisplayName());
        assertEquals(0xFF1E6BD6, group.getBrandColor());
        assertEquals("Guest", group.getGuestRole().getName());
        assertEquals("G_acme", group.getBinderId());
        // A second group, G_beta, reports -1 for the content-editable interval where G_acme
        // reports 3600.
        assertEquals(-1, new Group(sdk, "G_beta").getContentEditableInterval());
    }

    @Test
    public void tagFlagsAreOnlyOneOrZeroAndBadJsonKeepsOldValues() throws Exception {
        // This group is built with the three-argument constructor.
        Group group = new Group(sdk, "G_acme", true);
        CoreServer.get().setProperty("G_acme", null, "group_tags",
                new JSONObject().put("Show_Todo", "true").put("Show_Meet_Video", "0").toString());
        // The property change is applied only once the main looper's queued work runs.
        ShadowLooper.idleMainLooper();
        // Show_Todo set to "true" reads as false, and "0" turns Show_Meet_Video off.
        assertFalse(group.isShowTodo());
        assertFalse(group.isShowMeetVideo());
        assertEquals("Acme Support", group.getDisplayName());

        // Malformed JSON for the tags must leave the previous values, so Show_Meet_Video stays
        // false.
        CoreServer.get().setProperty("G_acme", null, "group_tags", "{not json");
        ShadowLooper.idleMainLooper();
        assertFalse(group.isShowMeetVideo());
    }

    @Test
    public void subscriptionEventsReachListenersWithReplayAndRemoval() {
        Group group = new Group(sdk, "G_acme");
        Events first = new Events();
        group.addListener(first);
        // The first listener hears "subscribed" only after the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("subscribed"), first.heard);

        Events late = new Events();
        group.addListener(late);
        // A listener added after subscribing hears "subscribed" at once, without another idle.
        assertEquals(List.of("subscribed"), late.heard);

        // After removal, the later name change reaches only the first listener, which hears
        // "updated".
        group.removeListener(late);
        CoreServer.get().setProperty("G_acme", null, "name", "Acme Help");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("subscribed", "updated"), first.heard);
        assertEquals(List.of("subscribed"), late.heard);
        // The display name still reads "Acme" even after the name property changed.
        assertEquals("Acme", group.getDisplayName());

        // After cleanup no further events arrive, so the first listener keeps exactly its two
        // entries.
        group.cleanup();
        CoreServer.get().setProperty("G_acme", null, "name", "Acme Care");
        ShadowLooper.idleMainLooper();
        assertEquals(2, first.heard.size());
    }

    @Test
    public void userProfileOrgBrandReadReceiptUploadAndTeams() {
        User user = new User();
        user.setObjectId("U_alice");
        assertEquals("Alice Archer", user.getFullName());
        assertEquals("alice-001", user.getUniqueId());
        assertTrue(user.isAdmin());
        assertTrue(user.hasReadReceipt());

        Capture<Void> login = new Capture<>();
        // The org name is checked only after an access-token login completes; Capture.await()
        // blocks until that callback.
        new com.belrazo.binder.model.interactor.SdkAccountInteractor().loginWithAccessToken("tok-access-alice", login);
        login.await();
        assertEquals("Acme", user.getOrgName());

        Upload upload = new Upload();
        // The callback arrives on the main looper, so the path is checked only after idling.
        user.uploadPicture2x(upload);
        ShadowLooper.idleMainLooper();
        assertEquals("res/U_alice/picture2x.png", upload.path);

        List<Team> teams = user.getTeams();
        assertEquals(1, teams.size());
        assertEquals("T_sales", teams.get(0).getId());
        // The team keeps the user's id as its object id.
        assertEquals("U_alice", teams.get(0).getObjectId());
    }

    @Test
    public void commentOnlineValuesCachingUploadAndRounding() {
        BinderComment comment = new BinderComment();
        comment.setObjectId("B_acme_1");
        comment.setId("C_1");
        assertEquals("Welcome aboard", comment.getText());
        assertTrue(comment.isMediaPresent());
        assertEquals(2000, comment.getMediaDuration());

        BinderPage page = comment.getPage();
        assertEquals("P_1", page.getId());
        // getPage returns the same instance on repeat calls.
        assertSame(page, comment.getPage());
        Actor actor = comment.getActor();
        assertSame(actor, comment.getActor());
        // Changing the actor property makes getActor build a new Actor for "A_2".
        CoreServer.get().setProperty("B_acme_1", "C_1", "actor", "A_2");
        assertNotSame(actor, comment.getActor());
        assertEquals("A_2", comment.getActor().getId());
        // An empty page property gives a page whose id is null.
        CoreServer.get().setProperty("B_acme_1", "C_1", "page", "");
        assertNull(comment.getPage().getId());

        Upload upload = new Upload();
        comment.uploadMedia(upload);
        ShadowLooper.idleMainLooper();
        // The media upload path is built from the binder and comment ids.
        assertEquals("res/B_acme_1/C_1.m4a", upload.path);
    }

    @Test
    public void commentOfflineKeepsLocalValues() {
        // The true flag builds a comment that keeps values set locally.
        BinderComment comment = new BinderComment(true);
        comment.setMediaPath("/tmp/voice.m4a");
        assertEquals("/tmp/voice.m4a", comment.getMediaPath());
        BinderComment online = new BinderComment();
        try {
            online.setMediaPath("x");
            // Thrown inside the try but not caught by it, so the test fails when the online setter
            // does not throw.
            throw new AssertionError("online setters must throw");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void meetingAutoRecording() {
        Meeting meeting = new Meeting();
        meeting.setObjectId("M_acme_1");
        assertTrue(meeting.isAutoRecordingEnabled());
        // Changing the object id switches which meeting's setting is read, and auto recording
        // turns off.
        meeting.setObjectId("M_weekly");
        assertFalse(meeting.isAutoRecordingEnabled());
    }
}
