/*
 * Static entry point that sets up the SDK, links a user by access token or by unique id and org
 * id, and unlinks them again. initialize prepares the application-wide helpers once. Each link
 * call first builds the server factory and certificate settings through configureSdk, ends any
 * current session through unlink, then logs in. On a successful login it wires audit events and
 * the domain into the shared ChatClientDelegateImpl singleton. Linked state is read from the SDK
 * holder on each check and never stored here, and results reach the caller only through
 * ApiCallback instances, which may be null.
 */
package com.belrazo.sdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.common.init.AppInitializer;
import com.belrazo.binder.common.locale.LanguageManager;
import com.belrazo.binder.common.registry.SdkRegistry;
import com.belrazo.binder.common.sdk.handler.impl.DefaultSdkHandler;
import com.belrazo.binder.common.sdk.handler.impl.SdkEventHandler;
import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.User;
import com.belrazo.binder.model.interactor.AuditFactory;
import com.belrazo.binder.model.interactor.AuditManager;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.binder.model.interactor.ProfileManager;
import com.belrazo.binder.service.ServiceManager;
import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.LocaleHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AppConfig;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.SdkClient;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.chat.model.AuditEvent;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.sdk.common.SDKVersionFactoryImpl;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.MyProfileImpl;
import com.belrazo.sdk.common.model.MyProfile;
import com.belrazo.util.Log;

/**
 * Holds no state of its own: all fields and methods are static, and the shared state lives in
 * AppHelper, SdkHolder, AuditFactory and the delegate singleton.
 */
public class ChatClientInternal {
    /**
     * Also used by the anonymous callbacks below through the qualified name
     * ChatClientInternal.LOG_TAG.
     */
    private static final String LOG_TAG = ChatClientInternal.class.getSimpleName();

    /**
     * Gives AppHelper the application, sets the package name, and registers the default handler
     * and event handler before running AppInitializer and Foreground. Only after that does it
     * decide whether the process is the remote service.
     */
    public static void initialize(Application application) {
        Log.i(LOG_TAG, "initialize() called with: application = {}", application);
        AppHelper.getInstance().setApplication(application);
        AppConfig.packageName = application.getPackageName();
        AppHelper.getInstance().setSdkHandler(new DefaultSdkHandler());
        SdkRegistry.register(new SdkEventHandler());
        AppInitializer.getInstance().init(application);
        Foreground.init();
        // In the remote service process the method returns here, so ServiceManager is neither
        // initialized nor started in that process.
        if (AppUtils.isRemoteService(application)) {
            Log.i(LOG_TAG, "MXClient, is remoteService");
            return;
        }
        // init must come before start on the same ServiceManager singleton.
        ServiceManager.getInstance().init(application);
        ServiceManager.getInstance().start();
    }

    /**
     * Reached only from the success paths of logoutProfile and localLogoutProfile, never on a
     * logout error. It passes true to AppHelper.cleanup.
     */
    private static void clearSession() {
        Log.d(LOG_TAG, "cleanup() called");
        AppHelper.getInstance().cleanup(true);
    }

    /**
     * Builds the server factory from either the base domain or the domain pair. The same
     * TextUtils.isEmpty(baseDomain) test decides which domain setter the delegate gets after login, so the two
     * stay consistent.
     */
    private static void configureSdk(String baseDomain, String domain, String domainId, LinkConfig linkConfig) {
        // Exactly one constructor form is used, and a non-empty baseDomain wins over the pair. The
        // baseDomain overloads pass null for domain and domainId. The pair overloads pass a null
        // baseDomain, so isEmpty(null) is true and the two-argument constructor is chosen.
        SDKBizServerFactory bizServerFactory;
        if (!TextUtils.isEmpty(baseDomain)) {
            bizServerFactory = new SDKBizServerFactory(baseDomain);
        } else {
            bizServerFactory = new SDKBizServerFactory(domain, domainId);
        }
        // The context is attached and both factories are set before the remote-service check, so
        // both processes get them.
        Context context = AppHelper.getContext();
        AppHelper.getInstance().attachContext(context);
        AppHelper.getInstance().setBizServerFactory(bizServerFactory);
        AppHelper.getInstance().setVersionFactory(new SDKVersionFactoryImpl());
        // The remote service process skips the SDK core and certificate setup.
        if (AppUtils.isRemoteService(context)) {
            return;
        }
        // Core initialization runs before the certificate config is set. When there is no
        // LinkConfig, setCertConfig still receives null on this call.
        AppHelper.getInstance().initCore();
        BinderSdkCertConfig linkCertConfig = null;
        if (linkConfig != null) {
            linkCertConfig = new BinderSdkCertConfig();
            // Copies the three LinkConfig values into the SDK certificate config field by field.
            linkCertConfig.sslPemstring = linkConfig.getCertPublicKey();
            linkCertConfig.certOrgnization = linkConfig.getCertOrganization();
            linkCertConfig.ignorBadCert = linkConfig.isIgnoreBadCert();
        }
        AppHelper.getInstance().setCertConfig(linkCertConfig);
    }

    /**
     * Fetched from SdkHolder on every call, so isLinked always asks the SDK instance currently
     * held there.
     */
    private static SdkClient getBinderSdk() {
        return SdkHolder.getSdk();
    }

    /**
     * Returns the delegate singleton only while isLinked holds and null otherwise.
     * setupAuditEvents can therefore get null and has to check for it.
     */
    public static ChatClientDelegate getClientDelegate() {
        if (isLinked()) {
            ChatClientDelegateImpl delegate = ChatClientDelegateImpl.getInstance();
            Log.d(LOG_TAG, "getChatClient() returned: " + delegate);
            return delegate;
        }
        Log.w(LOG_TAG, "getChatClient() returned: null");
        return null;
    }

    /**
     * Wraps the current user in a new MyProfileImpl on every call. It returns null rather than a
     * wrapper when not linked.
     */
    public static MyProfile getMyProfile() {
        if (!isLinked()) {
            Log.w(LOG_TAG, "getMyProfile() returned: null");
            return null;
        }
        User myProfile = InteractorFactory.getInstance().makeMyProfileInteractor().getCurrentUser();
        Log.d(LOG_TAG, "getMyProfile() returned: " + myProfile);
        return new MyProfileImpl(myProfile);
    }

    /**
     * Returns a fixed literal and logs it at info level on every call.
     */
    public static String getVersion() {
        Log.i(LOG_TAG, "getVersion() returned: " + "6.1.1");
        return "6.1.1";
    }

    /**
     * Checked at the start of both link paths and by getClientDelegate and getMyProfile.
     */
    public static boolean isLinked() {
        return getBinderSdk().isLoggedIn();
    }

    /**
     * Runs right after a successful login, before the caller hears of it. The user's unique id and
     * org id are read once here and captured by the listener. Every later audit event therefore
     * carries the ids of the user who was current when the listener was registered.
     */
    private static void setupAuditEvents() {
        final String uniqueId = ProfileManager.getInstance().getCurrentUser().getUniqueId();
        final String orgId = ProfileManager.getInstance().getCurrentUser().getOrgId();


        // The cast is needed because getClientDelegate returns the interface type. The result is
        // null when isLinked is false, which the listener guards against.
        final ChatClientDelegateImpl delegate = (ChatClientDelegateImpl) getClientDelegate();

        final AuditManager auditManager = AuditFactory.getAuditManager();

        // The listener is set before start, so it is in place for the first event.
        auditManager.setListener(new AuditManager.Listener() {
            @Override
            public void onLogEvent(AuditManager.Event event) {

                // Events are dropped when the event, the delegate or the delegate's audit listener
                // is null. The listener is looked up on every event, so one set on the delegate
                // after linking still receives later events.
                if (event != null && delegate != null && delegate.getAuditEventListener() != null) {
                    delegate.getAuditEventListener().onEvent(new AuditEvent(orgId, uniqueId, event.type, event.action, event.time, event.detail));
                }
            }
        });
        // unlink and localUnlink call cleanup on the same audit manager before logging out.
        auditManager.start();
    }

    /**
     * Stops audit logging first, then ends any running meeting before logging out. Both meeting
     * callbacks lead to logoutProfile, so a failed endMeet never blocks the unlink and its error
     * is not reported to the caller.
     */
    public static void unlink(final ApiCallback<Void> apiCallback) {
        Log.d(LOG_TAG, "unlink() called with: apiCallback = {}", apiCallback);
        AuditFactory.getAuditManager().cleanup();
        if (MeetManager.isInMeet()) {
            Log.i(LOG_TAG, "cleanup: meet session is not null and end it now.");
            MeetManager.getInstance().endMeet(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    ChatClientInternal.logoutProfile(apiCallback);
                }

                @Override
                public void onFailed(MeetError error) {
                    ChatClientInternal.logoutProfile(apiCallback);
                }
            });
        } else {
            logoutProfile(apiCallback);
        }
    }

    /**
     * Follows the same steps as unlink but ends in localLogoutProfile, whose success path does not
     * call AppHelper.onLogout.
     */
    public static void localUnlink(final ApiCallback<Void> apiCallback) {
        Log.d(LOG_TAG, "localUnlink() called with: apiCallback = {}", apiCallback);
        AuditFactory.getAuditManager().cleanup();
        if (MeetManager.isInMeet()) {
            Log.i(LOG_TAG, "cleanup: meet session is not null and end it now.");
            MeetManager.getInstance().endMeet(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    ChatClientInternal.localLogoutProfile(apiCallback);
                }

                @Override
                public void onFailed(MeetError error) {
                    ChatClientInternal.localLogoutProfile(apiCallback);
                }
            });
        } else {
            localLogoutProfile(apiCallback);
        }
    }

    /**
     * The public link overloads differ only in which domain arguments and LinkConfig they forward.
     * Arguments an overload does not take are passed as null, so configureSdk and the success path
     * choose the matching domain form.
     */
    public static void linkWithAccessToken(String accessToken, String baseDomain, ApiCallback<ChatClientDelegate> apiCallback) {
        doLinkWithAccessToken(accessToken, baseDomain, null, null, null, apiCallback);
    }

    public static void linkWithAccessToken(String accessToken, String domain, String domainId, ApiCallback<ChatClientDelegate> apiCallback) {
        doLinkWithAccessToken(accessToken, null, domain, domainId, null, apiCallback);
    }

    public static void linkWithAccessToken(String accessToken, String domain, String domainId, LinkConfig linkConfig, ApiCallback<ChatClientDelegate> apiCallback) {
        doLinkWithAccessToken(accessToken, null, domain, domainId, linkConfig, apiCallback);
    }

    /**
     * Same pattern as the access-token overloads, forwarding the four credential arguments
     * unchanged.
     */
    public static void linkWithUniqueId(String uniqueId, String accessKey, String secretKey, String orgId, String baseDomain, ApiCallback<ChatClientDelegate> apiCallback) {
        doLinkWithUniqueId(uniqueId, accessKey, secretKey, orgId, baseDomain, null, null, null, apiCallback);
    }

    public static void linkWithUniqueId(String uniqueId, String accessKey, String secretKey, String orgId, String domain, String domainId, ApiCallback<ChatClientDelegate> apiCallback) {
        doLinkWithUniqueId(uniqueId, accessKey, secretKey, orgId, null, domain, domainId, null, apiCallback);
    }

    public static void linkWithUniqueId(String uniqueId, String accessKey, String secretKey, String orgId, String domain, String domainId, LinkConfig linkConfig, ApiCallback<ChatClientDelegate> apiCallback) {
        doLinkWithUniqueId(uniqueId, accessKey, secretKey, orgId, null, domain, domainId, linkConfig, apiCallback);
    }

    /**
     * configureSdk runs on every attempt, including the re-entry after unlinking. If a user is
     * already linked, it unlinks and then calls itself with the same arguments. That second pass
     * configures again and checks isLinked again before logging in.
     */
    private static void doLinkWithAccessToken(final String accessToken, final String baseDomain, final String domain, final String domainId, final LinkConfig linkConfig, final ApiCallback<ChatClientDelegate> apiCallback) {
        Log.d(LOG_TAG, "linkWithAccessToken() called");
        configureSdk(baseDomain, domain, domainId, linkConfig);
        if (isLinked()) {
            Log.i(LOG_TAG, "linkWithAccessToken(), but should logout current user.");
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(ChatClientInternal.LOG_TAG, "linkWithAccessToken(), logout current user done!");
                    ChatClientInternal.doLinkWithAccessToken(accessToken, baseDomain, domain, domainId, linkConfig, apiCallback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(ChatClientInternal.LOG_TAG, "linkWithAccessToken(), logout current user failed with errorCode={}, errMsg={}!", errorCode, errorMessage);
                    // The raw code is mapped to an SDK code, and the message is derived from the
                    // mapped code. The original error message therefore reaches only the log, not
                    // the caller.
                    int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                    if (apiCallback != null) {
                        apiCallback.onError(errCode, errMsg);
                    }
                }
            });
        } else {
            // Runs only when no user is linked.
            InteractorFactory.getInstance().makeLoginInteractor().loginWithAccessToken(accessToken, new CompletionCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(ChatClientInternal.LOG_TAG, "linkWithAccessToken: success");
                    // Audit wiring comes before the delegate gets its domain and before the caller
                    // is told of success.
                    ChatClientInternal.setupAuditEvents();
                    ChatClientDelegateImpl delegate = ChatClientDelegateImpl.getInstance();

                    // Uses the same isEmpty test as configureSdk, so the delegate receives the
                    // same domain form the server factory was built with.
                    if (!TextUtils.isEmpty(baseDomain)) {
                        delegate.setBaseDomain(baseDomain);
                    } else {
                        delegate.setDomain(domain, domainId);
                    }

                    if (apiCallback != null) {
                        apiCallback.onCompleted(delegate);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(ChatClientInternal.LOG_TAG, "linkWithAccessToken: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                    // Same mapping as the logout error path: the caller gets the converted code
                    // and a message built from it.
                    int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                    if (apiCallback != null) {
                        apiCallback.onError(errCode, errMsg);
                    }
                }
            });
        }
    }

    /**
     * Mirrors doLinkWithAccessToken step for step, including the unlink-then-retry path and the
     * error mapping. Only the login call differs.
     */
    private static void doLinkWithUniqueId(final String uniqueId, final String accessKey, final String secretKey, final String orgId, final String baseDomain, final String domain, final String domainId, final LinkConfig linkConfig, final ApiCallback<ChatClientDelegate> apiCallback) {
        Log.d(LOG_TAG, "linkWithUniqueId() called");
        configureSdk(baseDomain, domain, domainId, linkConfig);
        if (isLinked()) {
            Log.i(LOG_TAG, "linkWithUniqueId(), but should logout current user.");
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(ChatClientInternal.LOG_TAG, "linkWithUniqueId(), logout current user done!");
                    ChatClientInternal.doLinkWithUniqueId(uniqueId, accessKey, secretKey, orgId, baseDomain, domain, domainId, linkConfig, apiCallback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(ChatClientInternal.LOG_TAG, "linkWithUniqueId(), logout current user failed with errorCode={}, errMsg={}!", errorCode, errorMessage);
                    int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                    if (apiCallback != null) {
                        apiCallback.onError(errCode, errMsg);
                    }
                }
            });
        } else {
            // loginWithOrgId takes accessKey, secretKey, orgId and then uniqueId, which is not the
            // order of this method's own parameters.
            InteractorFactory.getInstance().makeLoginInteractor().loginWithOrgId(accessKey, secretKey, orgId, uniqueId, new CompletionCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(ChatClientInternal.LOG_TAG, "linkWithUniqueId: success");
                    ChatClientInternal.setupAuditEvents();
                    ChatClientDelegateImpl delegate = ChatClientDelegateImpl.getInstance();
                    // Same domain choice as the access-token success path.
                    if (!TextUtils.isEmpty(baseDomain)) {
                        delegate.setBaseDomain(baseDomain);
                    } else {
                        delegate.setDomain(domain, domainId);
                    }
                    if (apiCallback != null) {
                        apiCallback.onCompleted(delegate);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(ChatClientInternal.LOG_TAG, "linkWithUniqueId: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                    int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                    if (apiCallback != null) {
                        apiCallback.onError(errCode, errMsg);
                    }
                }
            });
        }
    }

    /**
     * The locale context is updated even when TextUtils.isEmpty(language) holds. LanguageManager is told only
     * otherwise, and it is given the updated context.
     */
    public static void setLanguage(Context context, String language) {
        Context localizedContext = LocaleHelper.updateLocale(context, language, null);
        if (!TextUtils.isEmpty(language)) {
            LanguageManager.getInstance().setLanguage(language, localizedContext);
        }
    }

    /**
     * Behaves like the two-argument form but passes country through to updateLocale instead of
     * null.
     */
    public static void setLanguage(Context context, String language, String country) {
        Context localizedContext = LocaleHelper.updateLocale(context, language, country);
        if (!TextUtils.isEmpty(language)) {
            LanguageManager.getInstance().setLanguage(language, localizedContext);
        }
    }

    /**
     * Performs the logout and reports the result to the caller.
     */
    private static void logoutProfile(final ApiCallback<Void> apiCallback) {
        InteractorFactory.getInstance().makeMyProfileInteractor().logout(new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(ChatClientInternal.LOG_TAG, "unlink: success");
                // On success the session is cleared first, then AppHelper.onLogout runs, and only
                // then is the caller told of completion with a null result. On error neither
                // cleanup step runs.
                ChatClientInternal.clearSession();
                AppHelper.onLogout();
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(ChatClientInternal.LOG_TAG, "unlink: onError() called with: errCode = {}, errMsg = {}", errorCode, errorMsg);
                // The error path converts the code the same way as the link paths before calling
                // back.
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Like logoutProfile but calls localLogout on the profile interactor. On success it only
     * clears the session before reporting completion.
     */
    private static void localLogoutProfile(final ApiCallback<Void> apiCallback) {
        InteractorFactory.getInstance().makeMyProfileInteractor().localLogout(new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(ChatClientInternal.LOG_TAG, "unlink: success");
                ChatClientInternal.clearSession();
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(ChatClientInternal.LOG_TAG, "unlink: onError() called with: errCode = {}, errMsg = {}", errorCode, errorMsg);
                // Errors follow the same conversion as every other callback here, and the caller
                // is skipped when it is null.
                int errCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }
        });
    }
}
