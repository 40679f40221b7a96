/*
 * Holds app-wide state in one shared instance: the current context, the SDK handler, and the
 * server, version and certificate settings. initCore() uses the server and version factories to
 * make the core, so they must be set before it is called. The static resource helpers all read the
 * stored context, so setApplication() or attachContext() has to run before any of them.
 * cleanup(true) drops the server factory and certificate config, and initCore() needs the server
 * factory set again before its next call.
 */
package com.belrazo.binder.ui.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.common.sdk.handler.SdkHandler;
import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.ui.util.ActivityTracker;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.SdkClient;
import com.belrazo.mepwl.R;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.sdk.common.SDKVersionFactoryImpl;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import lib.shared.provider.AppProvider;

/**
 * The app the SDK runs in: its context, the SDK handler, and the server, version
 * and certificate settings the core is made with.
 */
public class AppHelper {
    private static final String TAG = "AppHelper";
    private static final AppHelper INSTANCE = new AppHelper();

    private Context context;
    private SdkHandler sdkHandler;
    private SDKBizServerFactory bizServerFactory;
    private SDKVersionFactoryImpl versionFactory;
    private BinderSdkCertConfig certConfig;
    private AppProvider appProvider;
    private Runnable domainRefreshTask;
    private String clientName;

    public static AppHelper getInstance() {
        return INSTANCE;
    }

    /** The application's context, or the one attached since (e.g. updated to a language). */
    public static Context getContext() {
        return INSTANCE.context;
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static String getString(int resId) {
        // Needs a stored context; until setApplication() or attachContext() has run, getContext()
        // returns null.
        return getContext().getString(resId);
    }

    public static String getResourceString(int resId) {
        return getString(resId);
    }

    public static String getResString(int resId) {
        return getString(resId);
    }

    public static String formatResString(int resId, Object... args) {
        // The args fill the string's format specifiers; for example a resource "%1$s items" with
        // "3" gives "3 items".
        return getContext().getString(resId, args);
    }

    /** The activity on top; null when there is none. */
    public static Activity getCurrentActivity() {
        return ActivityTracker.getInstance().getTopActivity();
    }

    public void setAppProvider(AppProvider appProvider) {
        this.appProvider = appProvider;
    }

    /** What refreshes the current domain's data (e.g. its accounts) when asked to. */
    public void setDomainRefreshTask(Runnable task) {
        this.domainRefreshTask = task;
    }

    /** The name the app goes by towards the server. */
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /** The terms of service page; null when the app names none. */
    public URL getTermsUrl() {
        try {
            // A value with no known protocol, such as "example", makes the URL constructor throw,
            // and then null comes back.
            return new URL(getString(R.string.terms_url));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The preference key of the app's own logged-in flag, kept apart from the SDK session. */
    public String getLoggedInKey() {
        return "key_pref_logged_in";
    }

    /** Tells the SDK handler that the user logged out. */
    public static void onLogout() {
        // Null until setSdkHandler() runs; until then a logout is not passed on to anything.
        if (INSTANCE.sdkHandler != null) {
            INSTANCE.sdkHandler.onLogout();
        }
    }

    public void setApplication(Application application) {
        this.context = application;
    }

    public void attachContext(Context context) {
        // Replaces the context that every static helper reads; all later reads get this one.
        this.context = context;
    }

    public void setSdkHandler(SdkHandler sdkHandler) {
        this.sdkHandler = sdkHandler;
    }

    public void setBizServerFactory(SDKBizServerFactory bizServerFactory) {
        this.bizServerFactory = bizServerFactory;
    }

    public void setVersionFactory(SDKVersionFactoryImpl versionFactory) {
        this.versionFactory = versionFactory;
    }

    public void setCertConfig(BinderSdkCertConfig certConfig) {
        this.certConfig = certConfig;
    }

    /**
     * Makes the core of the configured server the one SdkHolder gives. A core already made for
     * that domain is kept, with its session, and so is one whose user is signed in, until that user
     * logs out.
     */
    public void initCore() {
        String domain = bizServerFactory.getDomain();
        SdkClient sdk = SdkHolder.getSdk();
        // && binds tighter than ||, so a new core is made when there is none, or when the existing
        // one is signed out and set to another domain. For example, a signed-out core on "a" with
        // "b" configured is replaced; a signed-in core on "a" is kept; a signed-out core on "b" is
        // kept.
        if (sdk == null || !sdk.isLoggedIn() && !TextUtils.equals(sdk.getDomain(), domain)) {
            Log.i(TAG, "initCore: {}, SDK {}", bizServerFactory, versionFactory.getVersion());
            // Replaces the core that SdkHolder gives; code that stored the old one, such as
            // MyProfileInteractor's field, keeps using it.
            SdkHolder.setSdk(new SdkClient(domain));
        }
    }

    /** Ends the app side of a session; with clearLinkSettings the link's server and certificate settings go too. */
    public void cleanup(boolean clearLinkSettings) {
        Log.d(TAG, "cleanup: clearLinkSettings={}", clearLinkSettings);
        // Without the flag nothing is cleared here; the handler, context and version factory stay
        // in every case.
        if (clearLinkSettings) {
            bizServerFactory = null;
            certConfig = null;
        }
    }
}
