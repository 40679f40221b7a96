/*
 * Exercises app-level session handling: the launch path through the splash screen, session
 * timeouts in single- and multi-account mode, the dialogs they raise and where their buttons lead,
 * logout, and the landing page. Multi-account is switched on for the whole class, and tearDown
 * switches it back on after tests that turned it off. Helpers log accounts in through
 * AccountManager, link a session from an access token, and read started intents from the
 * application shadow; idle advances the main looper's clock, so the session timers fire on
 * simulated time rather than real waiting.
 */
package com.belrazo.mepwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belrazo.binder.common.feature.FeatureConfig;
import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.interactor.Capture;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.ring.RingScreenActivity;
import com.belrazo.isdk.CoreServer;
import com.belrazo.mepsdk.MEPSdk;
import com.belrazo.mepsdk.MEPUiHelper;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.MultiAccountManager;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.mepsdk.internal.landing.LandingFragment;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.prefs.SecurePrefs;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.sdk.ChatClientInternal;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lib.shared.module.ModuleManager;

/**
 * App start, sessions and logout: the manifest's Application, started by Robolectric
 * in multi-account mode (M0); the single-account (M1) tests switch the mode off.
 */
@RunWith(RobolectricTestRunner.class)
public class WLApplicationTest {
    private static final String ACME = "acme.example.com";
    private static final String BETA = "beta.example.com";

    private WLApplication app;
    /**
     * Onboarding controllers built by the helpers, closed again in tearDown.
     */
    private final List<ActivityController<OnBoardingActivity>> onboardings = new ArrayList<>();

    @BeforeClass
    public static void multiAccount() {
        // A static feature flag, so the change lasts across the tests of this class until
        // singleAccountAgain undoes it.
        FeatureConfig.getInstance().setEnabled(R.bool.enable_multi_account, true);
    }

    @AfterClass
    public static void singleAccountAgain() {
        FeatureConfig.getInstance().setEnabled(R.bool.enable_multi_account, false);
    }

    @Before
    public void setUp() {
        CoreServer.reset();
        app = (WLApplication) RuntimeEnvironment.getApplication();
    }

    /** Onboarding counts its open screens: the ones opened here are closed. */
    @After
    public void tearDown() {
        // Restores multi-account mode, which singleAccount turns off, then drives each onboarding
        // opened through the helpers to destroyed.
        multiAccount();
        for (ActivityController<OnBoardingActivity> onboarding : onboardings) {
            onboarding.pause().stop().destroy();
        }
    }

    private static void idle(int seconds) {
        // idleFor moves the looper clock forward by the given time and runs what falls due; zero
        // runs only what is ready now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void singleAccount() {
        FeatureConfig.getInstance().setEnabled(R.bool.enable_multi_account, false);
        // Shortens the single-account timeout to 20 s, so the 30 s idles in the tests outlast it.
        MEPUiHelper.sessionExpiredInterval = 20_000;
    }

    /** The user logs in on a core of its own and is kept; current: it becomes the current account. */
    private Account login(String domain, String email, String password, boolean current) {
        Capture<Account> added = new Capture<>();
        // The anonymous Capture forwards only the account from the login result; its own fields
        // stay unused.
        AccountManager.getInstance().login(domain, email, password, false, new Capture<>() {
            @Override
            public void onCompleted(com.belrazo.binder.model.entity.AccountInfo info) {
                added.onCompleted(info.getAccount());
            }
        });
        // Lets the login reply run so added.result is set before use; a failed login would leave
        // it null.
        idle(0);
        if (current) {
            AccountManager.getInstance().switchAccount(added.result, new Capture<>());
            idle(0);
        }
        return added.result;
    }

    private void linkAlice() {
        // Starts a session on the first domain from an access token instead of a password login,
        // idling so the link completes.
        ChatClientInternal.linkWithAccessToken("tok-access-alice", ACME, null);
        idle(0);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent started(Class<?> type) {
        // Drains started intents until one targets the class, discarding those before it; returns
        // null once the queue is empty.
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the title view of a support AlertDialog by its alertTitle id.
     */
    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        // Clicks a dialog button, then idles so whatever the click posts or starts has happened.
        dialog.getButton(button).performClick();
        idle(0);
    }

    private ActivityController<OnBoardingActivity> onboarding(Intent intent) {
        ActivityController<OnBoardingActivity> onboarding = Robolectric.buildActivity(OnBoardingActivity.class, intent).setup();
        onboardings.add(onboarding);
        return onboarding;
    }

    private Activity open(Intent intent) {
        return onboarding(intent).get();
    }

    private void forceCheck(Intent notification) {
        // Asks the app by local broadcast to check session timeouts at once; the intent in
        // next_task_intent is what the tests later find handed on to onboarding or add-account.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT").putExtra("next_task_intent", notification));
        idle(0);
    }

    private int pendingChecks() {
        int count = 0;
        // Walks the main looper's pending message list through its private fields by reflection
        // and counts messages with what 100 aimed at the app's session timeout handler.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            count += m.getTarget() == app.sessionTimeoutHandler && m.what == 100 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void launchSetsUpTheSdkAndOpensOnboardingOrTheMainScreen() {
        // State set up by the Application at launch: the SDK points at the first domain, the
        // high-importance channel vibrates and plays the calling sound, native PDF is off, and
        // registry ids 22 to 24 map to the app's own activities.
        assertTrue(app instanceof MainApplication);
        assertEquals(ACME, SdkHolder.getSdk().getDomain());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("mep_messages"));
        NotificationChannel high = nm.getNotificationChannel("mep_messages(HIGH)");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, high.getImportance());
        assertTrue(high.shouldVibrate());
        assertTrue(high.getSound().toString().endsWith("/" + R.raw.msg_calling));
        assertFalse(FeatureConfig.getInstance().isEnabled(R.bool.enable_native_pdf));
        assertSame(MultiMeetRingActivity.class, ActivityRegistry.getActivityClass(22));
        assertSame(AddAccountActivity.class, ActivityRegistry.getActivityClass(23));
        assertSame(MEPNotificationActivity.class, ActivityRegistry.getActivityClass(24));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // With no account the splash screen leads to onboarding; after a login made current, a
        // second splash launch leads to the main screen.
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        assertNotNull(started(OnBoardingActivity.class));
        login(ACME, "alice@acme.example.com", "Alice#2024", true);
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        assertNotNull(started(MainActivity.class));
    }

    @Test
    public void singleAccountSessionExpiresThenTheDialogsLeadToOnboarding() {
        singleAccount();
        linkAlice();
        Robolectric.buildActivity(MainActivity.class).setup();
        // After 30 simulated seconds the 20 s timeout has passed, so the session is logged out and
        // onboarding is started with force_logout set.
        idle(30);
        assertFalse(MEPSdk.isLoggedIn());
        Intent login = started(OnBoardingActivity.class);
        assertTrue(login.getBooleanExtra("force_logout", false));
        // Opening that onboarding shows the expired dialog; its positive button closes it and
        // starts onboarding again.
        open(login);
        AlertDialog expired = dialog();
        assertEquals(app.getString(R.string.Session_Expired), title(expired));
        click(expired, DialogInterface.BUTTON_POSITIVE);
        assertFalse(expired.isShowing());
        assertNotNull(started(OnBoardingActivity.class));

        Intent notification = new Intent(app, MEPNotificationActivity.class).putExtra("chat_id", "B_acme_1");
        // A forced check carrying a notification intent: the negative button dismisses with no new
        // screen, the positive one starts onboarding with that intent nested as next_task_intent.
        forceCheck(notification);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertNull(nextStarted());
        forceCheck(notification);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent next = started(OnBoardingActivity.class).getParcelableExtra("next_task_intent");
        assertEquals("B_acme_1", next.getStringExtra("chat_id"));
        // Two forced checks still leave a single timeout message queued.
        assertEquals("forced checks join the 30 s chain", 1, pendingChecks());
    }

    @Test
    public void earliestExpiredAccountIsUnlinkedFirstThenTheNext() {
        Account alice = login(ACME, "alice@acme.example.com", "Alice#2024", false);
        Account erin = login(BETA, "erin@beta.example.com", "erin2024", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // With a 20 s interval, the first domain's session is stamped five simulated seconds
        // before the second's; after 30 s more both are past it, yet only the earlier one has been
        // logged out and reported.
        MultiAccountManager.sessionExpiredInterval = 20_000;
        MultiAccountManager.setSessionTime(ACME, SystemClock.elapsedRealtime());
        idle(5);
        MultiAccountManager.setSessionTime(BETA, SystemClock.elapsedRealtime());
        idle(30);
        assertEquals(Account.State.LOGGED_OUT, alice.getState());
        assertEquals(Account.State.LOGGED_IN, erin.getState());
        assertEquals("Acme Session Expired", title(dialog()));

        // Declining removes that account and moves on to the next expired one, which is logged out
        // and sends the app to onboarding, where its own dialog appears.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AccountManager.getInstance().getAccounts().contains(alice));
        assertEquals(Account.State.LOGGED_OUT, erin.getState());
        open(started(OnBoardingActivity.class));
        idle(0);
        assertEquals("Beta Session Expired", title(dialog()));
        // The positive button opens add-account for the expired domain.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BETA, started(AddAccountActivity.class).getStringExtra("domain"));

        // A forced check naming a user of the second domain reports that expired domain again, and
        // the notification intent rides along to add-account.
        forceCheck(new Intent().putExtra("user_id", "U_erin").putExtra("chat_id", "B_beta_1"));
        assertEquals("Beta Session Expired", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent addAccount = started(AddAccountActivity.class);
        assertEquals(BETA, addAccount.getStringExtra("domain"));
        assertEquals("B_beta_1", ((Intent) addAccount.getParcelableExtra("next_task_intent")).getStringExtra("chat_id"));
    }

    @Test
    public void logoutSwitchesToTheNextAccountOrShowsTheLoginPage() {
        login(BETA, "erin@beta.example.com", "erin2024", false);
        Account alice = login(ACME, "alice@acme.example.com", "Alice#2024", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Unlinking the current account switches the SDK to the remaining one and restarts the
        // main screen, which shows the logged-out dialog; declining there drops the unlinked
        // account.
        ChatClientInternal.unlink(null);
        idle(0);
        assertEquals(BETA, SdkHolder.getSdk().getDomain());
        Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        assertEquals(app.getString(R.string.Logged_out_of_s, ACME), title(dialog()));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AccountManager.getInstance().getAccounts().contains(alice));

        // With the last account unlinked there is nothing to switch to, so onboarding opens and
        // shows the dialog for that domain.
        ChatClientInternal.unlink(null);
        idle(0);
        Activity onboarding = open(started(OnBoardingActivity.class));
        assertEquals(app.getString(R.string.Logged_out_of_s, BETA), title(dialog()));

        onboarding.finish();
        singleAccount();
        linkAlice();
        // Seeds the biometric prefs with entries that include the first domain; after logout the
        // checks expect those entries gone while the remaining ones keep a leading comma.
        SecurePrefs biometric = new SecurePrefs(app, "key_biometric_file_name");
        biometric.putString("key_biometric_user_id", "u1," + ACME + "pure_sso_login_user_id,u2");
        biometric.putString("key_biometric_domain", ACME + "," + BETA);
        ChatClientInternal.unlink(null);
        idle(0);
        assertNotNull(started(OnBoardingActivity.class));
        assertEquals(",u1,u2", biometric.getString("key_biometric_user_id", null));
        assertEquals("," + BETA, biometric.getString("key_biometric_domain", null));
    }

    @Test
    public void loggedOutAccountIsReportedOnReturnToTheForeground() {
        Account erin = login(BETA, "erin@beta.example.com", "erin2024", false);
        login(ACME, "alice@acme.example.com", "Alice#2024", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The server logs the background account out while the main screen is resumed; the loss is
        // reported when the screen comes back to the foreground.
        CoreServer.get().logout(erin.getClient());
        main.pause().stop();
        main.start().resume();
        idle(0);
        AlertDialog loggedOut = dialog();
        assertEquals(app.getString(R.string.Logged_out_of_s, BETA), title(loggedOut));
        // Each button is clicked on the same dialog: neutral restarts the main screen, positive
        // opens add-account for that domain, negative removes the account.
        click(loggedOut, DialogInterface.BUTTON_NEUTRAL);
        assertNotNull(started(MainActivity.class));
        click(loggedOut, DialogInterface.BUTTON_POSITIVE);
        assertEquals(BETA, started(AddAccountActivity.class).getStringExtra("domain"));
        click(loggedOut, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AccountManager.getInstance().getAccounts().contains(erin));
    }

    @Test
    public void allowedModuleIsInstalledThroughTheApp() {
        List<ModuleManager.Result> results = new ArrayList<>();
        // Installed through the app's module install path; the callback must report exactly one
        // result, INSTALLED.
        ModuleManager.install("scanner", results::add);
        assertEquals(List.of(ModuleManager.Result.INSTALLED), results);
    }

    private static LandingFragment landing(Activity activity) {
        // Idles first so pending fragment transactions commit before the tag lookup; returns null
        // if no landing fragment was added.
        idle(0);
        return (LandingFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("LandingFragment");
    }

    @Test
    public void landingPageForUserState200Or300AndTheOnboardingCodes() {
        login(ACME, "alice@acme.example.com", "Alice#2024", true);
        // A user state of 200 gives the main screen a landing page with from 3; a pending code
        // 80010 gives a new onboarding one with from 2.
        CoreServer.get().setProperty("U_alice", null, "state", 200);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, landing(main).getArguments().getInt("from"));

        app.setPendingRequestCode(80010);
        assertEquals(2, landing(open(null)).getArguments().getInt("from"));

        // With state 100 and code 80000 no landing appears; once the state is 300, a pause and
        // resume of the same onboarding adds one with from 1.
        CoreServer.get().setProperty("U_alice", null, "state", 100);
        app.setPendingRequestCode(80000);
        ActivityController<OnBoardingActivity> onboarding = onboarding(null);
        assertNull(landing(onboarding.get()));
        CoreServer.get().setProperty("U_alice", null, "state", 300);
        onboarding.pause().resume();
        assertEquals(1, landing(onboarding.get()).getArguments().getInt("from"));
    }

    @Test
    public void expiredDialogWaitsForAnActivityThatMayOwnIt() {
        singleAccount();
        linkAlice();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        // The session expires while the only main screen is stopped; that screen finishes and the
        // expired dialog is held back.
        idle(30);
        assertTrue(main.get().isFinishing());
        // A ring screen never owns the dialog.
        Robolectric.buildActivity(RingScreenActivity.class,
                new Intent(app, RingScreenActivity.class).putExtra("binder_id", "B_standup")).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // The next main screen becomes the dialog's owner, and destroying it dismisses the dialog.
        ActivityController<MainActivity> owner = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog expired = dialog();
        assertSame(owner.get(), expired.getOwnerActivity());
        owner.pause().stop().destroy();
        assertFalse(expired.isShowing());
    }
}
