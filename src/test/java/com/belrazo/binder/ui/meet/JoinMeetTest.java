/*
 * Drives the join-meet flows in Robolectric: a ring-screen preview or a meet link opens a preview
 * activity, a join button is clicked, and the test checks which activity starts next, the dialog
 * that appears, or the shared MeetManager state. setUp resets CoreServer, grants camera, audio and
 * phone-state permissions and registers a back and a front camera, so previews can open a camera.
 * Because MeetManager is shared across tests, tearDown ends any meet still running so the next
 * test starts outside one.
 */
package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.ui.call.CallActivity;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.meet.ring.RingScreenActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.CoreServer;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.sdk.common.impl.UserImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JoinMeetTest {
    private Application app;

    @Before
    public void setUp() {
        CoreServer.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        ShadowCamera.clearCameraInfo();
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @After
    public void tearDown() {
        // Acts only when a meet is still running; the callbacks ignore the outcome, and the idle
        // lets the end request finish before the next test.
        if (MeetManager.isInMeet()) {
            MeetManager.getInstance().endMeet(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onFailed(MeetError error) {
                }
            });
            idle();
        }
    }

    /**
     * Registers camera info under the given id; setUp adds ids 0 and 1 after clearing any earlier
     * list.
     */
    private static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted callbacks and activity starts have
        // happened before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login() {
        CoreServer.get().login(SdkHolder.getSdk(), "U_alice");
    }

    /** The ring screen: the preview for a binder of the signed-in user. */
    private Activity preview(String binderId) {
        Intent intent = new Intent(app, RingScreenActivity.class).putExtra("binder_id", binderId);
        return Robolectric.buildActivity(RingScreenActivity.class, intent).setup().get();
    }

    /** The preview screen that a meet link opens. */
    private Activity link(String query) {
        Uri uri = Uri.parse("https://acme.example.com/meet?action=join&" + query);
        // The scheme activity receives the link as a VIEW intent; after idling, the activity it
        // started is built from that exact intent, so the query parameters reach the preview
        // unchanged.
        Robolectric.buildActivity(MoxoSchemeActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(HandleJoinMeetActivity.class, intent).setup().get();
    }

    private static Intent click(Activity activity, int id) {
        // Clicks synchronously, idles, then returns the next started intent recorded for that
        // activity, or null if it started none, as when the click only shows a dialog.
        activity.findViewById(id).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String dialogMessage() {
        // Reads the message text of the most recently created dialog, which must use the standard
        // message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void scheduledMeetOpensMeetScreen() {
        login();
        Activity activity = preview("B_weekly");
        Intent next = click(activity, R.id.join_with_video);
        assertEquals(MeetActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(MeetManager.isInMeet());
        assertTrue(MeetManager.getInstance().isVideoStarted());
        // Ends the first meet mid-test so the second preview can join again, this time without
        // video.
        tearDown();
        next = click(preview("B_weekly"), R.id.join_without_video);
        assertEquals(MeetActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(MeetManager.getInstance().isVideoStarted());
    }

    @Test
    public void ucCallOpensCallScreenWithPeer() {
        login();
        Intent next = click(preview("B_call_bob"), R.id.join_without_video);
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
        // The peer travels as a parcelable extra; the cast fails if that extra is not a UserImpl.
        assertEquals("Bob Baker", ((UserImpl) next.getParcelableExtra("call_peer_user")).getName());
        assertNotNull(CallSessionHolder.getInstance().getSession());
        Activity call = Robolectric.buildActivity(CallActivity.class, next).setup().get();
        assertEquals("Bob Baker", call.getTitle().toString());
    }

    @Test
    public void anonymousJoinFromLinkEvenWithoutAudio() throws Exception {
        login();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        Intent next = click(link("sessioncode=111222333&password=7421"), R.id.join_without_video);
        assertEquals(MeetActivity.class.getName(), next.getComponent().getClassName());
        JSONObject participants = CoreServer.get().object("M_weekly").getJSONObject("participants");
        // Takes the first key of participants, so it relies on the joining user being the first
        // entry.
        JSONObject me = participants.getJSONObject(participants.keys().next());
        assertEquals("Alice Archer", me.getString("name"));
        assertEquals("alice@acme.example.com", me.getString("email"));
    }

    @Test
    public void joinErrorsShowTheirMessage() {
        // No login here: each join fails, and the newest dialog carries the message for that
        // server error; the last case joins a scheduled meet while signed out.
        click(link("sessioncode=444555666"), R.id.join_without_video);
        assertEquals(app.getString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo), dialogMessage());
        click(link("sessioncode=777888999"), R.id.join_with_video);
        assertEquals(app.getString(R.string.Meet_ended), dialogMessage());
        click(link("sessioncode=123456789"), R.id.join_with_video);
        assertEquals(app.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), dialogMessage());
        click(link("sessioncode=111222333&password=1111"), R.id.join_without_video);
        assertEquals(app.getString(R.string.Incorrect_meeting_password), dialogMessage());
        click(preview("B_weekly"), R.id.join_without_video);
        assertEquals(app.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), dialogMessage());
        // None of the failed joins leaves a meet running.
        assertFalse(MeetManager.isInMeet());
    }

    @Test
    public void phoneCallRefusesUcCall() {
        login();
        // With an off-hook phone call, joining the call starts the microphone alert as an
        // activity, with its text in the message extra, and no meet starts.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Intent alert = click(preview("B_call_bob"), R.id.join_with_video);
        assertEquals(MXAlertDialog.class.getName(), alert.getComponent().getClassName());
        assertEquals(app.getString(R.string.Unable_to_access_microphone), alert.getStringExtra("message"));
        assertFalse(MeetManager.isInMeet());
    }

    @Test
    public void frontCameraPreviewHidesErrorIcon() {
        Activity activity = link("sessioncode=111222333");
        // With a front camera registered the preview hides the error icon; after all camera info
        // is cleared, a new preview shows it.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_error).getVisibility());
        ShadowCamera.clearCameraInfo();
        activity = link("sessioncode=111222333");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_error).getVisibility());
    }

    @Test
    public void videoSurfaceShowsVideoAndForwardsTaps() {
        login();
        Intent next = click(preview("B_weekly"), R.id.join_with_video);
        Activity meet = Robolectric.buildActivity(MeetActivity.class, next).setup().get();
        MXVideoFrame frame = meet.findViewById(R.id.fl_video_container);
        // The video container holds exactly one child once the meet screen is set up with video
        // started.
        assertEquals(1, frame.getChildCount());
        frame.performClick();
        // After the tap the window carries the full-screen flag, tested as a bit in the attribute
        // flags.
        assertTrue((meet.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
