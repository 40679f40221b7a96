/*
 * Drives MEPNotificationActivity with intents shaped like push taps and checks which screen,
 * dialog or account switch follows. setUp resets CoreServer, grants audio recording, logs the
 * first account in through SdkLauncher, and registers a local receiver that keeps the next-task
 * intent of each forced session-timeout check. Multi-account mode is turned on for the whole class
 * and off afterwards. tap() opens a main screen, drains the launch queue, builds the notification
 * activity and idles one second then zero, so only launches caused by the tap are left for
 * started() to read. tearDown ends any meet a test joined.
 */
package com.belrazo.mepwl.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belrazo.binder.common.feature.FeatureConfig;
import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.AccountInfo;
import com.belrazo.binder.model.interactor.Capture;
import com.belrazo.binder.ui.meet.MeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.ring.RingScreenActivity;
import com.belrazo.isdk.CoreServer;
import com.belrazo.isdk.SdkClient;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.ClientSession;
import com.belrazo.mepsdk.MEPSdk;
import com.belrazo.mepsdk.MEPUiHelper;
import com.belrazo.mepsdk.SdkLauncher;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.MultiAccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.sdk.common.ApiCallback;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Notification taps: an intent with a push's extras started at MEPNotificationActivity. The app
 * starts in multi-account mode (M0); Alice of acme logs in on the login page and is current.
 */
@RunWith(RobolectricTestRunner.class)
public class MEPNotificationActivityTest {
    /**
     * Domain used both for the login call and for looking the account up afterwards.
     */
    private static final String ACME = "acme.example.com";

    private Application app;
    private SdkClient acme;
    /**
     * Filled by the receiver from setUp; each entry is the next_task_intent carried by one forced
     * session-timeout broadcast, so its size counts those broadcasts.
     */
    private final List<Intent> expiredDialogs = new ArrayList<>();

    @BeforeClass
    public static void multiAccount() {
        // The flag lives in the FeatureConfig singleton and outlasts each test, so it is set once
        // per class; one test turns it off itself.
        FeatureConfig.getInstance().setEnabled(R.bool.enable_multi_account, true);
    }

    @AfterClass
    public static void singleAccount() {
        FeatureConfig.getInstance().setEnabled(R.bool.enable_multi_account, false);
    }

    @Before
    public void setUp() {
        CoreServer.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The first login's client is kept so tests can later check, with assertSame, that the SDK
        // did or did not move away from it.
        acme = logIn("alice@acme.example.com", "Alice#2024").getClient();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                expiredDialogs.add(intent.getParcelableExtra("next_task_intent"));
            }
        }, new IntentFilter("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT"));
    }

    /** The login page's login: the account is kept and current. */
    private static Account logIn(String email, String password) {
        // Both callbacks are empty; the outcome is read from AccountManager after idle(0) instead,
        // so a failed login shows up as null from findAccount.
        SdkLauncher.loginWithDomain(ACME, email, password, false, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        idle(0);
        return AccountManager.getInstance().findAccount(ACME);
    }

    @After
    public void tearDown() {
        // Only a joined meet is ended, and the looper is idled so the end completes before the
        // next test's CoreServer reset.
        if (MeetManager.isInMeet()) {
            MeetManager.getInstance().endMeet(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onFailed(MeetError error) {
                }
            });
            idle(0);
        }
    }

    private static void idle(int seconds) {
        // Takes whole seconds, so idle(1) passes the one-second delay before a tap is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Intent push(String userId, String action, String chatId, String seq) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MEPNotificationActivity.class);
        intent.putExtra("user_id", userId).putExtra("action_loc_key", action);
        // Without a chat id neither chat_id nor feed_sequence is added, giving the bare action
        // pushes used by the loops below.
        return chatId == null ? intent : intent.putExtra("chat_id", chatId).putExtra("feed_sequence", seq);
    }

    /** The tap with a main screen open: handled one second later, then the core answers. */
    private Activity tap(Intent intent) {
        // The main screen's own launch is drained here so it is not mistaken for one caused by the
        // tap.
        Robolectric.buildActivity(MainActivity.class).setup();
        started();
        Activity activity = Robolectric.buildActivity(MEPNotificationActivity.class, intent).setup().get();
        // idle(1) runs the delayed handling of the tap and idle(0) then runs the core's answer
        // posted at that moment.
        idle(1);
        idle(0);
        return activity;
    }

    private List<Intent> started() {
        List<Intent> list = new ArrayList<>();
        // Each call removes an intent, so this loop empties the queue; a later call sees only
        // newer launches.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            list.add(i);
        }
        return list;
    }

    private Intent started(Class<?> type) {
        Intent found = null;
        for (Intent i : started()) {
            // All launches are drained, those without a component are skipped, and the last match
            // wins; null means no launch of that class.
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /** Erin of beta, added on the add-account page; not signedIn: the server has ended her session since. */
    private Account erin(boolean signedIn) {
        Capture<AccountInfo> added = new Capture<>();
        AccountManager.getInstance().login("beta.example.com", "erin@beta.example.com", "erin2024", false, added);
        // await waits for the login's result; when signedIn is false the server then ends that
        // session while the account stays known to AccountManager.
        Account erin = added.await().result.getAccount();
        if (!signedIn) {
            CoreServer.get().logout(erin.getClient());
        }
        return erin;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // Reads the title through the support dialog's alertTitle view.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void acceptToJoinJoinsTheMeet() {
        Intent intent = new Intent().setAction("com.belrazo.action.ACCEPT_TO_JOIN_MEET")
                .putExtra("meetId", "M_standup").putExtra("userId", "U_alice");
        Activity activity = tap(intent);
        idle(0);
        assertNotNull(started(MeetActivity.class));
        assertTrue(MeetManager.isInMeet());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptToJoinACallRings() {
        // Without a userId this call meet is not joined: the ring screen opens for the call's
        // binder and no meet is running.
        tap(new Intent().setAction("com.belrazo.action.ACCEPT_TO_JOIN_MEET").putExtra("meetId", "M_call_ab"));
        Intent ring = started(RingScreenActivity.class);
        assertEquals("B_call_ab", ring.getStringExtra("binder_id"));
        assertFalse(MeetManager.isInMeet());
    }

    @Test
    public void chatOpensAtTheSequence() {
        Activity activity = tap(push("U_alice", null, "B_acme_1", "42"));
        Intent chat = started(OpenChat.ChatActivity.class);
        assertEquals(42L, chat.getLongExtra("feed_sequence", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedSequenceThatIsNoNumberIsZero() {
        // "4x2" does not parse as a number, so the chat opens with sequence 0, while "42" above
        // gives 42.
        tap(push("U_alice", null, "B_acme_1", "4x2"));
        assertEquals(0L, started(OpenChat.ChatActivity.class).getLongExtra("feed_sequence", -1));
    }

    @Test
    public void unknownChatOpensNothingAndFinishes() {
        Activity activity = tap(push("U_alice", null, "B_nope", "1"));
        assertNull(started(OpenChat.ChatActivity.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void meetActionIsRoutedBeforeTheChat() {
        // With action MIA and a session key exactly one launch happens, the ring screen, so the
        // chat is never opened.
        Intent intent = push("U_alice", "MIA", "B_acme_1", "1").putExtra("session_key", "M_standup");
        Activity activity = tap(intent);
        List<Intent> opened = started();
        assertEquals(1, opened.size());
        assertEquals(RingScreenActivity.class.getName(), opened.get(0).getComponent().getClassName());
        assertEquals("B_standup", opened.get(0).getStringExtra("binder_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void binderActionShowsTheMainScreenNotTheChat() {
        // The action is the assertion message, naming which of the five failed to give exactly one
        // MainActivity launch.
        for (String action : new String[]{"BHA", "CHA", "MVA", "MUA", "MCA"}) {
            Activity activity = tap(push("U_alice", action, "B_acme_1", "1"));
            List<Intent> opened = started();
            assertEquals(action, 1, opened.size());
            assertEquals(MainActivity.class.getName(), opened.get(0).getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void otherAccountIsSwitchedToThenTheChatOpens() {
        Account erin = erin(true);
        Activity activity = tap(push("U_erin", null, "B_beta_1", "7"));
        AlertDialog prompt = dialog();
        assertEquals(app.getString(R.string.Switch_Account), title(prompt));
        // Accepting the Switch Account prompt moves the SDK to the other account's client before
        // the chat opens at sequence 7.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertSame(erin.getClient(), SdkHolder.getSdk());
        assertEquals(7L, started(OpenChat.ChatActivity.class).getLongExtra("feed_sequence", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherAccountWithTimedOutSessionShowsTheExpiredDialog() {
        Account erin = erin(true);
        // A 20-second interval from now, followed by 30 idle seconds, leaves that account logged
        // out locally before the tap.
        MultiAccountManager.sessionExpiredInterval = 20_000;
        MultiAccountManager.setSessionTime("beta.example.com", SystemClock.elapsedRealtime());
        idle(30);
        assertEquals(Account.State.LOGGED_OUT, erin.getState());
        Intent intent = push("U_erin", null, "B_beta_1", "7");
        Activity activity = tap(intent);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Accepting the prompt sends one forced timeout check carrying the tapped chat, while the
        // SDK stays on the first account.
        assertEquals(1, expiredDialogs.size());
        assertEquals("B_beta_1", expiredDialogs.get(0).getStringExtra("chat_id"));
        assertSame(acme, SdkHolder.getSdk());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherAccountLoggedOutShowsTheAccountDialogs() {
        erin(false);
        Intent intent = push("U_erin", null, "B_beta_1", "7");
        Activity activity = tap(intent);
        // For an account whose server session ended, accepting the switch prompt leads to the
        // logged-out dialog, and the activity waits on it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        AlertDialog accountDialog = dialog();
        assertEquals(app.getString(R.string.Logged_out_of_s, "beta.example.com"), title(accountDialog));
        assertFalse(activity.isFinishing());
        // Its positive button starts AddAccountActivity for that domain with the tapped intent
        // nested as next task, and only then finishes.
        accountDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent signIn = started(AddAccountActivity.class);
        assertEquals("beta.example.com", signIn.getStringExtra("domain"));
        assertEquals("B_beta_1", ((Intent) signIn.getParcelableExtra("next_task_intent")).getStringExtra("chat_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedOutCurrentAccountSwitchesToTheNextThenShowsItsDialogs() {
        Account erin = erin(true);
        // Logging the current account out on the server makes the tap switch the SDK to the other
        // account and drop the first one; its logged-out dialog appears on the next main screen.
        CoreServer.get().logout(acme);
        Robolectric.buildActivity(MEPNotificationActivity.class, push("U_alice", null, "B_acme_1", "3")).setup();
        idle(1);
        idle(0);
        assertSame(erin.getClient(), SdkHolder.getSdk());
        assertNull(AccountManager.getInstance().getAccountById("U_alice"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.Logged_out_of_s, "acme.example.com"), title(dialog()));
    }

    @Test
    public void loggedOutOnlyAccountShowsItsDialogsOnTheTappedScreen() {
        Intent acceptToJoin = new Intent().setAction("com.belrazo.action.ACCEPT_TO_JOIN_MEET")
                .putExtra("meetId", "M_standup").putExtra("userId", "U_alice");
        for (Intent tap : new Intent[]{push("U_alice", null, "B_acme_1", "3"), push("U_alice", "BHA", null, null),
                push("U_alice", "MIA", null, null), acceptToJoin}) {
            // Each round logs in again and then out, so every kind of tap meets the only account
            // already logged out; the activity stays open until the dialog is dismissed.
            CoreServer.get().logout(logIn("alice@acme.example.com", "Alice#2024").getClient());
            Activity activity = Robolectric.buildActivity(MEPNotificationActivity.class, tap).setup().get();
            idle(1);
            idle(0);
            AlertDialog accountDialog = dialog();
            assertEquals(app.getString(R.string.Logged_out_of_s, ACME), title(accountDialog));
            assertFalse(tap.getExtras().toString(), activity.isFinishing());
            accountDialog.dismiss();
            idle(0);
            assertTrue(activity.isFinishing());
        }
    }

    /** Single-account mode (M1): a tap after the session timed out, then after a logout. */
    @Test
    public void singleAccountTapAfterATimeoutShowsTheExpiredDialogAndAfterALogoutWaitsForOnboarding() {
        // Single-account mode is set inside the test, so a 20-second interval and 30 idle seconds
        // on a main screen leave the SDK logged out.
        FeatureConfig.getInstance().setEnabled(R.bool.enable_multi_account, false);
        MEPUiHelper.sessionExpiredInterval = 20_000;
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(30);
        assertFalse(MEPSdk.isLoggedIn());
        Robolectric.buildActivity(MEPNotificationActivity.class, push("U_alice", null, "B_acme_1", "3")).setup();
        idle(1);
        AlertDialog expired = dialog();
        assertEquals(app.getString(R.string.session_expired), title(expired));
        // Launches so far are drained so the OnBoardingActivity check below sees only the one
        // started by the dialog's positive button.
        started();
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent next = started(OnBoardingActivity.class).getParcelableExtra("next_task_intent");
        assertEquals("B_acme_1", next.getStringExtra("chat_id"));

        // After a full logout a tap starts SplashActivity instead of a dialog, and opening
        // onboarding still shows no new dialog while the account for ACME stays known.
        logIn("bob@client.example.net", "Bob#2024pass");
        ClientSession.logout(null);
        idle(0);
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MEPNotificationActivity.class, push("U_bob", null, "B_acme_1", "3")).setup();
        assertNotNull(started(SplashActivity.class));
        idle(2);
        ActivityController<OnBoardingActivity> onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup();
        idle(0);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNotNull(AccountManager.getInstance().findAccount(ACME));
        assertFalse(onboarding.get().isFinishing());
        // The controller is taken through pause, stop and destroy so the onboarding activity does
        // not stay alive after the test.
        onboarding.pause().stop().destroy();
    }
}
