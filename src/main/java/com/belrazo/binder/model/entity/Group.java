/*
 * Represents an organization group and turns its JSON string properties group_tags, group_caps and
 * group_settings into typed feature flags, branding strings and limits. The three configs are
 * parsed when the object is built and again whenever a server event reports the group subscribed
 * or updated, so flag getters read whatever JSON was last loaded. Events arrive through a
 * persistent SUBSCRIBE_GROUP request whose id doubles as the response-listener key. addListener()
 * opens it on demand, handleEvents() fans events out to registered SubscriptionListeners, and
 * unsubscribe(), called from cleanup() or setBinderId(), closes it.
 */
package com.belrazo.binder.model.entity;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.core.util.JsonUtils;
import com.belrazo.isdk.SdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonObject;
import com.belrazo.util.ColorUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class Group extends EntityBase {
    private static final String TAG = "Group";

    /**
     * Tag flags go through TagsConfig, so only the strings "1" and "0" count; any other value, or
     * a missing key, yields the default given here (false).
     */
    public final boolean isAllowEditClientDisplayId() {
        return tags.getBoolean("Allow_Edit_Client_Display_ID", false);
    }

    public final boolean isStartWithRecording() {
        return tags.getBoolean("START_WITH_RECORDING", true);
    }

    public final boolean isOnlineBilling() {
        return caps.getBoolean("is_online_billing", false);
    }

    public final boolean isAllowMeetingFilesharing() {
        return tags.getBoolean("allow_meeting_filesharing", true);
    }

    public final boolean canSignUpWithPhone() {
        // True only when both phone-number caps are set; if either is missing the result is false.
        return isPhoneNumberSignUpEnabled() && isPrimarySignUpPhoneNumber();
    }

    public final boolean isMeetRecordingSharingEnabled() {
        // The setting is stored in the opposite sense, so a missing key (read as false) means
        // sharing is enabled.
        return !settings.getBoolean("disable_meet_recording_sharing", false);
    }

    public final boolean isPrivateMeetEnabled() {
        return settings.getBoolean("enable_private_meet", false);
    }

    public final boolean isShowMeetShareScreen() {
        return tags.getBoolean("Show_Meet_Share_Screen", true);
    }

    public final boolean isServiceRequestEnabled() {
        return caps.getBoolean("enable_service_request", false);
    }

    public final boolean isShowAddFile() {
        return tags.getBoolean("Show_Add_File", true);
    }

    public final boolean isChannelSubscriptionEnabled() {
        return caps.getBoolean("enable_channel_subscription", false);
    }

    public final boolean isUserCreationDisabled() {
        return caps.getBoolean("disable_user_creation", false);
    }

    public final boolean hasPushPrivacy() {
        return caps.getBoolean("has_push_privacy", false);
    }

    public final boolean isFileUploadEnabled() {
        return tags.getBoolean("enable_file_upload", false);
    }

    public final boolean isDirectInvitationEnabled() {
        return caps.getBoolean("enable_direct_invitation", false);
    }

    public final boolean isPhoneNumberSignUpEnabled() {
        return caps.getBoolean("enable_phone_number_sign_up", false);
    }

    public final boolean isPrimarySignUpPhoneNumber() {
        return caps.getBoolean("primary_sign_up_phone_number", false);
    }


    public final boolean isAttendeeAnnotateInMeet() {
        return tags.getBoolean("Enable_Attendee_Annotate_In_Meet", true);
    }

    public final boolean isAttendeeChatInMeet() {
        return tags.getBoolean("Enable_Attendee_Chat_In_Meet", true);
    }

    public final boolean isPresenceStatusEnabled() {
        return tags.getBoolean("Enable_Presence_Status", true);
    }

   public final boolean isShowMeetVideo() {
        return tags.getBoolean("Show_Meet_Video", true);
    }

    public final boolean isRecordingMeetingsEnabled() {
        return tags.getBoolean("Enable_Recording_Meetings", true);
    }

    public final boolean isSecureTokenUrlEnabled() {
        return tags.getBoolean("Enable_Secure_Token_Url", true);
    }

    public final boolean isVcfEnabled() {
        return tags.getBoolean("Enable_VCF", true);
    }

    public final boolean isQrCodeEnabled() {
        return tags.getBoolean("Enable_QRCode", true);
    }

    public final boolean isVoiceMessageEnabled() {
        return tags.getBoolean("Enable_Voice_Message", true);
    }

    public final boolean isWelcomeMessageEnabled() {
        return tags.getBoolean("Enable_Welcome_Message", true);
    }

    public final boolean isCallEnabled() {
        return tags.getBoolean("Enable_Call", true);
    }

    public final boolean isShowBinderEmailAddress() {
        return tags.getBoolean("Show_Binder_Email_Address", true);
    }

    public final boolean isShowDeletedUserName() {
        return tags.getBoolean("Show_Deleted_User_Name", true);
    }

    public final boolean isShowHelpSupport() {
        return tags.getBoolean("Show_Help_Support", true);
    }

    public final boolean isShowMeetingRecordingMsg() {
        return tags.getBoolean("Show_Meeting_Recording_Msg", false);
    }

    public final boolean isShowTransaction() {
        return tags.getBoolean("Show_Transaction", false);
    }

    public final boolean isShowMeetLink() {
        return tags.getBoolean("SHOW_MEET_LINK", true);
    }

    public final boolean isShowTodo() {
        return tags.getBoolean("Show_Todo", false);
    }

    public final boolean isCalendarEnabled() {
        return tags.getBoolean("Enable_Calendar", true);
    }

    public final boolean isCbProxyEnabled() {
        return tags.getBoolean("enable_cb_proxy", false);
    }

    public final long getContentEditableInterval() {
        // Reads the raw settings JSON with an explicit default, so a missing key returns -1 rather
        // than the 0 that optLong gives without one.
        return settings.json.optLong("content_editable_interval", -1L);
    }

    /**
     * An ArraySet compares listeners by equality, so adding the same listener twice is refused by
     * addListener(). Callbacks iterate over copies of this set.
     */
    private final Set<SubscriptionListener> listeners = new ArraySet<>();

    public interface SubscriptionListener {
        void onSubscribed();

        void onUpdated();

        void onError(int code, String message);
    }

    /**
     * Holds one parsed JSON object and reads typed values from it; it starts as an empty object,
     * so getters return their defaults before any load.
     */
    private static class JsonConfig {
        protected JSONObject json = JsonUtils.emptyObject();

        final void setJson(JSONObject value) {
            json = value;
        }

        protected boolean getBoolean(String key, boolean defValue) {
            return json.optBoolean(key, defValue);
        }

        protected long getLong(String key) {
            return json.optLong(key);
        }

        final String getString(String propertyName) {
            return json.optString(propertyName);
        }

        final void load(String jsonText) {
            // Empty text, or text that fails to parse, leaves the previous JSON in place, so a bad
            // update keeps the last loaded values instead of resetting flags to their defaults.
            if (TextUtils.isEmpty(jsonText)) return;
            try {
                json = new JSONObject(jsonText);
            } catch (Exception e) {
                Log.w(TAG, "Invalid tags[{}]", jsonText);
            }
        }
    }

    static final class TagsConfig extends JsonConfig {
        // tag flags are stored as "1"/"0" strings
        @Override
        protected final boolean getBoolean(String key, boolean defValue) {
            // Example: "1" gives true and "0" gives false, while "true", "yes" or a missing key
            // all fall back to defValue.
            String value = getString(key);
            if (TextUtils.isEmpty(value)) return defValue;
            if ("1".equals(value)) return true;
            if ("0".equals(value)) return false;
            return defValue;
        }
    }

    /**
     * Caps and settings keep the base optBoolean, which accepts JSON booleans and "true"/"false"
     * strings rather than "1"/"0".
     */
    static final class CapsConfig extends JsonConfig {
    }

    static final class SettingsConfig extends JsonConfig {
    }

    final TagsConfig tags = new TagsConfig();

    final CapsConfig caps = new CapsConfig();

    final SettingsConfig settings = new SettingsConfig();

    /**
     * Set when a GROUP_SUBSCRIBED event arrives and cleared by unsubscribe(); addListener() uses
     * it to tell late listeners that the subscription is already live.
     */
    private boolean subscribed;

    /**
     * When true, the constructor subscribes at once and setBinderId() resubscribes even if no
     * subscription was open.
     */
    private final boolean subscribeOnCreate;

    /**
     * Non-empty from subscribe() until unsubscribe(); it is both the request id and the key of the
     * response listener registered in subscribe().
     */
    private String subscriptionId;

    public Group(SdkClient sdk, String binderId) {
        this(sdk, binderId, false);
    }

    public Group(SdkClient sdk, String binderId, boolean subscribe) {
        super(sdk, binderId, null);
        subscribeOnCreate = subscribe;
        // Configs are parsed before subscribing, so flags can be read right away and not only
        // after the first server event.
        tags.load(getGroupTags());
        caps.load(getGroupCaps());
        settings.load(getGroupSettings());
        if (subscribeOnCreate)
            subscribe();
    }

    private boolean isAnonymous() {
        // Anonymous objects carry an "AN_" prefix, which getBinderId() strips.
        return objectId != null && objectId.startsWith("AN_");
    }

    private void notifyError(int errCode, String errMsg) {
        // Iterating a copy lets a listener add or remove listeners from inside its callback
        // without disturbing this loop.
        List<SubscriptionListener> snapshot = new ArrayList<>(listeners);
        for (SubscriptionListener listener : snapshot) {
            listener.onError(errCode, errMsg);
        }
    }

    public void setBinderId(String id) {
        if (TextUtils.isEmpty(id)) return;
        if (id.equals(objectId)) return;
        // Records whether a subscription was open on the old id. It must be closed before
        // setObjectId() changes objectId, because unsubscribe() sends objectId with its request.
        final boolean unsub = !TextUtils.isEmpty(subscriptionId);
        if (unsub)
            unsubscribe();
        setObjectId(id);
        if (unsub || subscribeOnCreate)
            subscribe();
    }

    private void subscribe() {
        // The listener is registered under the new id before the request is sent, so responses for
        // that id have a handler from the start.
        subscriptionId = UUID.randomUUID().toString();
        sdkClient.addResponseListener(subscriptionId, new SdkClient.ResponseListener() {
            @Override
            public void onCompleted(ApiResponse resp, String tag) {
                Log.d(TAG, "subscribe(), resp={}", resp);
                if (resp.isSuccess()) {
                    final JsonObject obj = resp.getContent();
                    if (obj != null) {
                        //dispatch events if any:
                        handleEvents(obj);
                    }
                } else {
                    // Only results with ResultCode.ERROR reach listeners; other unsuccessful
                    // results are dropped here.
                    if (resp.getResultCode() == ApiResponse.ResultCode.ERROR) {
                        notifyError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }

            @Override
            public void onPartialResponse(ApiResponse resp, String tag) {
                // Handled exactly like onCompleted().
                if (resp.isSuccess()) {
                    final JsonObject obj = resp.getContent();
                    if (obj != null) {
                        //dispatch events if any:
                        handleEvents(obj);
                    }
                } else {
                    if (resp.getResultCode() == ApiResponse.ResultCode.ERROR) {
                        notifyError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });

        ApiRequest req = new ApiRequest("SUBSCRIBE_GROUP");
        req.setRequestId(subscriptionId);
        // Marked persistent; unsubscribe() later reuses the same request id to close it.
        req.setPersistent(true);
        req.setObjectId(objectId);
        Log.d(TAG, "subscribe(), request={}", req);
        sdkClient.sendRequest(req);
    }

    /**
     * Reuses the subscribe request id so the server can match the pair. Clearing the id lets the
     * next addListener() subscribe again, and clearing subscribed makes it wait for the new
     * GROUP_SUBSCRIBED.
     */
    private void unsubscribe() {
        if (TextUtils.isEmpty(subscriptionId)) return;
        ApiRequest req = new ApiRequest("UNSUBSCRIBE_GROUP");
        req.setRequestId(subscriptionId);
        req.setObjectId(objectId);
        Log.d(TAG, "unsubscribe(), request={}", req);
        // No callback is passed, so the unsubscribe result is not observed; removing the response
        // listener right after means later responses for this id no longer reach handleEvents().
        sdkClient.executeRequest(req, null);
        sdkClient.removeResponseListener(subscriptionId);
        subscriptionId = null;
        subscribed = false;
    }

    private void handleEvents(JsonObject obj) {
        boolean notifyUpdate = false;
        boolean notifySubscribed = false;
        // One response may list several events; they are folded into two flags, so configs reload
        // and listeners are notified at most once per response.
        for (JsonObject item : obj.getObjectList("event")) {
            final String name = item.getString("name");
            Log.d(TAG, "handleEvents(), eventName={}", name);
            if ("GROUP_UPDATED".equals(name)) {
                notifyUpdate = true;
            } else if ("GROUP_SUBSCRIBED".equals(name)) {
                subscribed = true;
                notifySubscribed = true;
            } else {
                Log.i(TAG, "handleEvents(), unsupported event={}", name);
            }
        }

        // Unrecognised events alone cause no reload or callback. Configs reload before callbacks
        // so listeners read fresh flags, and when both events are present each listener gets
        // onSubscribed() before onUpdated().
        if (notifyUpdate || notifySubscribed) {
            tags.load(getGroupTags());
            caps.load(getGroupCaps());
            settings.load(getGroupSettings());

            List<SubscriptionListener> snapshot = new ArrayList<>(listeners);
            for (SubscriptionListener listener : snapshot) {
                if (notifySubscribed) {
                    listener.onSubscribed();
                }
                if (notifyUpdate) {
                    listener.onUpdated();
                }
            }
        }
    }

    public void addListener(SubscriptionListener listener) {
        if (listener == null) return;
        // A listener already in the set is refused, and this call triggers no callback for it.
        if (!listeners.add(listener)) {
            Log.w(TAG, "subscribe failed, add listener error!");
            return;
        }
        // The first listener, or the first after unsubscribe(), opens the subscription and later
        // ones share it. A listener joining an open one gets onSubscribed() at once only if
        // GROUP_SUBSCRIBED has already arrived; otherwise it waits for the event.
        if (TextUtils.isEmpty(subscriptionId)) {
            subscribe();
        } else {
            Log.d(TAG, "subscribe(), count={}", listeners.size());
            //notify current state to listener:
            if (subscribed)
                listener.onSubscribed();
        }
    }

    public void removeListener(SubscriptionListener listener) {
        if (listener == null) return;
        // Only drops the listener; the subscription stays open even when the set becomes empty,
        // until cleanup() closes it.
        listeners.remove(listener);
        if (!listeners.isEmpty()) {
            Log.d(TAG, "unsubscribe(), count={}", listeners.size());
        }
    }

    public final String getBrandName() {
        return tags.getString("OrgConfig_BrandName");
    }

    public final String getDisplayName() {
        // A non-empty OrgConfig_BrandName tag overrides the group's name property.
        final String brandName = getBrandName();
        if (TextUtils.isEmpty(brandName)) {
            return getName();
        }
        return brandName;
    }

    public final int getBrandColor() {
        String color = tags.getString("B_Branding_Color");
        return ColorUtils.parseColor(color, 0);
    }

    public String getGroupCaps() {
        return getStringProperty("group_caps");
    }

    public final String getDefaultRm() {
        return tags.getString("OrgConfig_Default_RM");
    }

    public void cleanup() {
        // Drops every listener and closes any open subscription; a later addListener() subscribes
        // afresh.
        if (!listeners.isEmpty()) {
            listeners.clear();
        }
        if (!TextUtils.isEmpty(subscriptionId)) {
            unsubscribe();
        }
    }

    public String getBinderId() {
        String binderId = getStringProperty("id");
        // Falls back to the object id without its "AN_" prefix when the id property is empty:
        // "AN_abc" gives "abc".
        if (TextUtils.isEmpty(binderId) && isAnonymous()) {
            binderId = objectId.substring(3);
        }
        return binderId;
    }

    public String getInvitationToken() {
        return getStringProperty("invitation_token");
    }

    public int getSubscriptionStatus() {
        return getIntProperty("subscription_status");
    }

    public String getSupportEmail() {
        return getStringProperty("support_email");
    }

    public UserRole getGuestRole() {
        try {
            // A missing or malformed guest_role string makes the JSONObject constructor throw; the
            // error is logged and null is returned, so callers must handle null.
            final String jsonStr = getStringProperty("guest_role");
            final JSONObject json = new JSONObject(jsonStr);
            return UserRole.fromJson(new JsonObject(json), false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public String getName() {
        return getStringProperty("name");
    }

    public long getInvitationTokenLastUpdatedTime() {
        return getLongProperty("invitation_token_last_updated_time");
    }

    public final String getRectangleLogo() {
        return tags.getString("Main_Color_Rectangle_Logo");
    }

    public final String getRectangleLogoLeft() {
        return tags.getString("Main_Color_Rectangle_Logo_Left");
    }

    public final String getWhiteRectangleLogo() {
        return tags.getString("Main_White_Rectangle_Logo");
    }

    public final String getSquareLogo() {
        return tags.getString("Main_Color_Square_Logo");
    }

    public final String getBelrazoLogoUrl() {
        return tags.getString("Belrazo_Logo_Url");
    }

    public final long getSessionTimeoutInterval() {
        // Uses optLong without a default, so a missing tag gives 0.
        return tags.getLong("Session_Timeout_Interval");
    }

    public String getGroupSettings() {
        return getStringProperty("group_settings");
    }

    public String getGroupTags() {
        return getStringProperty("group_tags");
    }

    public boolean hasLineIntegration() {
        return getBooleanProperty("has_line_integration");
    }

    public final boolean hasAnyIntegration() {
        return (hasWechatIntegration() || hasWhatsappIntegration() || hasLineIntegration());
    }

    public boolean hasWechatIntegration() {
        return getBooleanProperty("has_wechat_integration");
    }

    public boolean hasWhatsappIntegration() {
        return getBooleanProperty("has_whatsapp_integration");
    }

    public final boolean isEmailVerificationIgnored() {
        return caps.getBoolean("ignore_email_verification", false);
    }

    public final boolean isAcdEnabled() {
        return caps.getBoolean("enable_acd", false);
    }

    public final boolean isApiAcdShowAddFile() {
        return tags.getBoolean("API_Acd_Show_Add_File", false);
    }
}
