/*
 * Keeps the single meeting this process is in. Join requests go out through the SDK core, and on
 * success the response's session key and meet id are stored and a new MeetClient is connected with
 * that key. joinMeet, joinMeetAnonymously and joinCall differ only in the request they build, and
 * all of them pass it to join, which is the only place client, meetId and meetDomain are set.
 * Audio and video then start on that client through joinAudio, startVideo and startMeetMedia, so a
 * completed join must come first. endMeet sends the leave on the stored domain and then clears all
 * meet state, which makes isInMeet false again.
 */
package com.belrazo.binder.ui.meet;

import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.CoreRequest;
import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.meet.ring.RingManager;
import com.belrazo.binder.ui.meet.video.VideoWindowMode;
import com.belrazo.isdk.SdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonObject;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetClient;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The meeting in progress, one at a time. A join goes to the SDK core, which checks it and hands
 * out a session key; the media (audio, video) then runs in the meet engine.
 */
public class MeetManager {
    private static final String TAG = "MeetManager";

    /**
     * Created lazily by getInstance; the static isInMeet check reads it without creating it.
     */
    private static MeetManager instance;

    /**
     * Non-null from a successful join until endMeet's response arrives; every "in meet" check
     * tests its presence.
     */
    private MeetClient client;
    /**
     * Taken from the join response rather than the request, so a join by session code still learns
     * the meet id.
     */
    private String meetId;
    /** The domain the meet was joined on; null: the current core's. */
    private String meetDomain;
    /**
     * Set only when startVideo succeeds, and cleared by endMeet.
     */
    private VideoController videoController;
    /**
     * Maps a meet id to its binder and is filled by fetchMeetBinder; entries are overwritten on
     * each server read and never removed.
     */
    private final Map<String, Binder> meetBinders = new HashMap<>();
    /**
     * Maps a session code to its domain. setSessionCodeDomain fills it before joinMeetAnonymously
     * reads it; a code that was never set gives a null domain argument.
     */
    private final Map<String, String> codeDomains = new HashMap<>();
    /**
     * Changed only through updateMeetStatus; the join path itself never sets or clears it.
     */
    private boolean joining;

    /**
     * Reports the outcome of a join: onError gets the server's code and message, and onJoined gets
     * the session key once the client is already connected. join never calls onAuthentication.
     */
    public interface JoinCallback {
        void onError(int errorCode, String errorMsg);

        void onJoined(String sessionKey);

        void onAuthentication(AuthInfo authentication);
    }

    public interface AudioCallback {
        void onStarted(MeetClient client);

        void onFailed();
    }

    /** What the server asks a joining user to authenticate with; the core never asks yet. */
    public static class AuthInfo {
    }

    /**
     * Synchronized so that two threads asking at the same moment cannot create two managers; later
     * calls return the same instance.
     */
    public static synchronized MeetManager getInstance() {
        if (instance == null) {
            instance = new MeetManager();
        }
        return instance;
    }

    /** Whether a meet session is joined. */
    public static boolean isInMeet() {
        // Does not create the manager, so asking before any use gives false rather than building
        // an instance.
        return instance != null && instance.client != null;
    }

    /**
     * This check and the two below all return exactly what isInMeet returns.
     */
    public static boolean isMeetStarted() {
        return isInMeet();
    }

    public static boolean isMeetInProgress() {
        return isInMeet();
    }

    public static boolean isInMeeting() {
        return isInMeet();
    }

    /**
     * The binder a meet belongs to, for a member of it. With fromServer false, a binder fetched
     * before is given at once.
     */
    public void fetchMeetBinder(final String meetId, boolean fromServer, final CompletionCallback<Binder> callback) {
        // A cached binder is returned only when a server read is not forced. With fromServer true
        // the cache is skipped, but the reply still refreshes it.
        if (!fromServer && meetBinders.containsKey(meetId)) {
            callback.onCompleted(meetBinders.get(meetId));
            return;
        }
        // The meet id is sent as the trailing "meet_id" pair of the call.
        CoreRequest.send(null, "READ_MEET_BINDER", null, new CompletionCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject data) {
                // Only the object id from "binder_id" is filled in, so the cached binder carries
                // nothing else.
                Binder binder = new Binder();
                binder.setObjectId(data.getString("binder_id"));
                // Cached under the meet id that was asked for, so a later call for that id with
                // fromServer false returns this same object.
                meetBinders.put(meetId, binder);
                callback.onCompleted(binder);
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors are passed through unchanged, and nothing is cached.
                callback.onError(errorCode, message);
            }
        }, "meet_id", meetId);
    }

    /**
     * joining: a join is under way, so a repeated request leaves it alone. A status without
     * ringing stops the incoming ring.
     */
    public void updateMeetStatus(boolean joining, boolean ringing) {
        // Only records the flag, which isMeetReady reads; the flag stays true until it is cleared
        // here.
        this.joining = joining;
        // A ringing value of true leaves any playing ringtone alone; this method never starts one.
        if (!ringing) {
            RingManager.getInstance().stopRing();
        }
    }

    /** Whether a join is under way, or that meet is the one joined. */
    public boolean isMeetReady(String meetId) {
        // For example, while joining is true any id, null included, counts as ready. Otherwise a
        // client must exist and the id must equal the one from the last join response.
        return joining || (client != null && meetId != null && meetId.equals(this.meetId));
    }

    /** Joins a scheduled meet as the signed-in user; password may be null. */
    public void joinMeet(String meetId, JoinCallback callback, String password) {
        // The meet id is sent as the object id; a null password is still added as a param.
        ApiRequest req = new ApiRequest("JOIN_MEET");
        req.setObjectId(meetId);
        req.addParam("password", password);
        join(req, callback);
    }

    /** The domain of a meet link, where a guest join looks the link's session code up. */
    public void setSessionCodeDomain(String sessionCode, String domain) {
        codeDomains.put(sessionCode, domain);
    }

    /** Joins by the session code of a meet link, on the link's domain, as a guest with that name and email. */
    public void joinMeetAnonymously(String sessionCode, String userName, String email, String password, JoinCallback callback) {
        ApiRequest req = new ApiRequest("JOIN_MEET_ANONYMOUSLY");
        // The domain is sent as a request argument, and join reads it back into meetDomain so that
        // endMeet leaves on the same domain.
        req.addArgument("domain", codeDomains.get(sessionCode));
        req.addParam("session_code", sessionCode);
        req.addParam("name", userName);
        req.addParam("email", email);
        req.addParam("password", password);
        join(req, callback);
    }

    /** Joins (or starts) the call of the meet's binder; its audio starts at once. */
    public void joinCall(Meet meet, final ApiCallback<CallSession> callback) {
        // The request is addressed by the meet's binder id; the meet id used afterwards is the one
        // the response returns.
        ApiRequest req = new ApiRequest("JOIN_CALL");
        req.setObjectId(meet.getBinderId());
        join(req, new JoinCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onJoined(String sessionKey) {
                // Starts audio unmuted with the speaker on, and no video. The session is handed
                // back before audio has finished starting, because joinAudio is given no callback.
                startMeetMedia(true, false);
                // meetId here is the manager's field, which join has already set from the
                // response.
                callback.onCompleted(new CallSession(meetId, sessionKey));
            }

            @Override
            public void onAuthentication(AuthInfo authentication) {
            }
        });
    }

    /**
     * Every join ends here; meet state changes only when the response is a success.
     */
    private void join(final ApiRequest req, final JoinCallback callback) {
        SdkHolder.getSdk().sendRequest(req, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String body) {
                // On failure nothing is stored, so a meet joined earlier stays the current one.
                if (!response.isSuccess()) {
                    Log.w(TAG, "join failed: {}", response);
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                    return;
                }
                String sessionKey = response.getData().getString("session_key");
                meetId = response.getData().getString("meet_id");
                // Read from the request, not the response. It is null for JOIN_MEET and JOIN_CALL,
                // which add no domain argument.
                meetDomain = req.getArgument("domain");
                client = new MeetClient(AppHelper.getContext());
                // The client connects before onJoined runs, so callers can start media directly
                // from the callback, as joinCall does.
                client.connect(sessionKey);
                callback.onJoined(sessionKey);
            }
        });
    }

    /** Starts the meet's audio; the callback hears the outcome. */
    public void joinAudio(boolean muted, boolean speakerOn, final AudioCallback callback) {
        // Uses client directly, so a join must already have succeeded.
        client.startAudio(muted, speakerOn, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // The callback may be null, as it is when startMeetMedia calls this.
                if (callback != null) {
                    callback.onStarted(client);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.w(TAG, "joinAudio: {}", error);
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
    }

    /** Video uses the front camera. */
    public void startMeetMedia(boolean audio, boolean video) {
        // Any audio failure is only logged inside joinAudio, because no callback is passed.
        if (audio) {
            joinAudio(false, true, null);
        }
        if (video) {
            // The outcome is not reported back, because the callback is null.
            startVideo(MXCamerasUtil.getFrontCameraId(), null);
        }
    }

    /** callback may be null. Once started, the video controller shows it. */
    public void startVideo(int cameraId, final MeetCallback<Void> callback) {
        // Needs the same precondition as joinAudio: a join must already have set client.
        client.startVideo(cameraId, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // A new controller is made for each successful start and bound to the client of
                // that moment; a controller held from before keeps its own client.
                videoController = new VideoController(client);
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.w(TAG, "startVideo: {}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    public boolean isVideoStarted() {
        // Returns false before any join without asking the engine.
        return client != null && client.isVideoStarted();
    }

    /** Null until video has started. */
    public VideoController getVideoController() {
        return videoController;
    }

    /** Leaves the meet on the domain it was joined on. Media and state clear even when the server refuses. */
    public void endMeet(final MeetCallback<Void> callback) {
        // Built from the stored meet state. If no join has happened, the meet id, domain and
        // session-key param are all null.
        ApiRequest req = new ApiRequest("LEAVE_MEET");
        req.addArgument("domain", meetDomain);
        req.setObjectId(meetId);
        req.addParam("session_key", client == null ? null : client.getSessionKey());
        SdkHolder.getSdk().sendRequest(req, new SdkClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String body) {
                // The surface is detached from its owner view before the client disconnects.
                if (videoController != null) {
                    videoController.setOwnerView(null);
                }
                if (client != null) {
                    client.disconnect();
                }
                // State is cleared on any response, success or not, so isInMeet is already false
                // when the callback runs.
                client = null;
                meetId = null;
                meetDomain = null;
                videoController = null;
                // The callback must not be null; only the reported outcome differs.
                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onFailed(new MeetError(response.getErrorCode(), response.getErrorMessage()));
                }
            }
        });
    }

    /** Places the engine's video surface in an owner view. */
    public static class VideoController {
        /**
         * The client of the join under which this controller was created.
         */
        private final MeetClient client;

        VideoController(MeetClient client) {
            this.client = client;
        }

        /** The surface becomes the owner's only video child; null detaches it. */
        public void setOwnerView(ViewGroup owner) {
            // When the engine has no surface, the owner view is left as it is.
            View surface = client.getVideoView();
            if (surface == null) {
                return;
            }
            // A view can have only one parent, and addView throws for a child that already has
            // one, so the surface is first taken out of any earlier owner.
            if (surface.getParent() != null) {
                ((ViewGroup) surface.getParent()).removeView(surface);
            }
            if (owner != null) {
                // Added with MATCH_PARENT in both directions; the owner's other children stay in
                // place.
                owner.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        public void setVideoWindowMode(VideoWindowMode mode) {
        }
    }
}
