/*
 * Robolectric tests that drive MoxoSchemeActivity with VIEW and SEND intents and check which
 * screen, alert or dialog it leads to. Each test starts from a reset CoreServer and may log a user
 * in first. It then opens a link through open or start, which builds the activity through setup
 * and drains the main looper. Started intents are then read one at a time from the application
 * shadow, in the order they were started. Alerts arrive as MXAlertDialog intents; press builds
 * that activity so a real AlertDialog exists to click, and the work its button triggers runs
 * before the next assertion.
 */
package com.belrazo.mepwl.integration;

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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.common.feature.FeatureConfig;
import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.core.share.SharePicker;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.ui.common.FragmentLauncher;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity;
import com.belrazo.binder.ui.meet.MeetActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.CoreServer;
import com.belrazo.isdk.SdkClient;
import com.belrazo.mepsdk.ClientSession;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.password.ResetPasswordFragment;
import com.belrazo.mepsdk.profile.password.SetNewPasswordActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.invitation.BusinessCardActivity;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.sdk.ChatClientInternal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MoxoSchemeActivityTest {
    /**
     * Base for most links: paths are appended to it, and its host is the domain that the meet and
     * expired-account tests expect SdkHolder's sdk to report.
     */
    private static final String ACME = "https://acme.example.com";

    private Application app;

    @Before
    public void setUp() {
        // Runs before every test because the tests depend on CoreServer objects and tokens such as
        // G_acme, U_bob and tok-org-acme, and some tests change them (the is_blocked property,
        // U_bob's password).
        CoreServer.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** The switches the tests set are their resource values again. */
    @After
    public void tearDown() {
        // Only these two switches are restored, so a test that changes any other feature would
        // have to add it here or it would reach later tests.
        for (int feature : new int[]{R.bool.enable_site_name, R.bool.enable_multi_account}) {
            FeatureConfig.getInstance().setEnabled(feature, app.getResources().getBoolean(feature));
        }
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper, so that starts, finishes and callbacks
        // queued by the activity happen before anything is checked; without it next() can find
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void login(String userId) {
        // Logs into whatever sdk SdkHolder holds right now, so a test that swaps the sdk has to do
        // so before calling this.
        CoreServer.get().login(SdkHolder.getSdk(), userId);
    }

    private MoxoSchemeActivity open(String link) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private MoxoSchemeActivity start(Intent intent) {
        // Routes the VIEW or SEND intent explicitly to MoxoSchemeActivity, because buildActivity
        // needs a component; the action, data and extras are left as the test made them.
        intent.setClass(app, MoxoSchemeActivity.class);
        // setup takes the activity through create, start and resume, so it handles the intent the
        // same way a launch would.
        MoxoSchemeActivity activity = Robolectric.buildActivity(MoxoSchemeActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The next started activity, which must be of that class. */
    private Intent next(Class<?> type) {
        // Each call removes the intent it returns from the shadow's queue. Tests therefore read
        // starts in order, and an unread start from an earlier step would be returned in place of
        // the expected one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Gives a readable failure when nothing was started, instead of a NullPointerException on
        // getComponent.
        assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The alert started next, with that title. */
    private Intent alert(int title) {
        Intent intent = next(MXAlertDialog.class);
        // The extra holds resolved text, so the expected title is compared as a string and not as
        // a resource id.
        assertEquals(app.getString(title), intent.getStringExtra("title"));
        return intent;
    }

    /** Shows the alert and presses one of its buttons. */
    private static void press(Intent alert, int button) {
        // The alert is itself an activity; building it is what shows its AlertDialog, which
        // getLatestDialog then returns so a button can be clicked on it.
        Robolectric.buildActivity(MXAlertDialog.class, alert).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The dialog shown last, with that message. */
    private static AlertDialog dialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the message from the standard android.R.id.message view of the AlertDialog.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void finished(Activity activity) {
        // isFinishing turns true once finish() has been called; these controllers never pause or
        // destroy MoxoSchemeActivity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginLinkOpensLoginPageAfterLoggingOut() {
        // An action the activity does not know only finishes it; the assertion after it shows that
        // nothing was started.
        finished(open("moxo://open?action=other"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        login("U_alice");
        // An upper-case LOGIN is expected to log the current user out and hand the link's domain
        // to onboarding as a query parameter.
        MoxoSchemeActivity activity = open("moxo://open?action=LOGIN&domain=acme.example.com");
        assertFalse(ClientSession.isLoggedIn());
        Intent intent = next(OnBoardingActivity.class);
        assertEquals("login", intent.getStringExtra("flow"));
        assertEquals("acme.example.com", intent.getData().getQueryParameter("domain"));
        finished(activity);
    }

    @Test
    public void meetLinkOpensJoinScreenForItsSessionCode() {
        // The sdk starts with a null domain; the meet link is expected to give it the link's host,
        // acme.example.com.
        SdkHolder.setSdk(new SdkClient(null));
        finished(open(ACME + "/universal/meet?action=join&sessioncode=111222333"));
        assertEquals("acme.example.com", SdkHolder.getSdk().getDomain());
        assertEquals("111222333", next(HandleJoinMeetActivity.class).getStringExtra("sessioncode"));
    }

    @Test
    public void meetLinkOfAnotherDomainJoinsThereWhileLoggedIn() {
        login("U_alice");
        // Both permissions are granted up front so the join screen can go on to MeetActivity
        // without stopping for a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        finished(open("https://beta.example.com/meet?action=join&sessioncode=555666777"));
        Activity join = Robolectric.buildActivity(HandleJoinMeetActivity.class, next(HandleJoinMeetActivity.class)).setup().get();
        join.findViewById(R.id.join_without_video).performClick();
        idle();
        next(MeetActivity.class);
        // After the join, the M_beta meet object on CoreServer lists one participant; leaving
        // through localUnlink brings the count back to 0.
        assertEquals(1, CoreServer.get().object("M_beta").optJSONObject("participants").length());
        ChatClientInternal.localUnlink(null); // leaves the meet
        idle();
        assertEquals(0, CoreServer.get().object("M_beta").optJSONObject("participants").length());
    }

    @Test
    public void groupJoinLink() {
        MoxoSchemeActivity activity = open(ACME + "/groupjoin?token=tok-org-acme");
        // With nobody logged in, an org token leads to onboarding in the join_with_token flow.
        assertEquals("join_with_token", next(OnBoardingActivity.class).getStringExtra("flow"));
        finished(activity);
        // A private invite token carries the invitee's item id, GU_carol, and is_private=true into
        // onboarding.
        Intent intent = next(OnBoardingActivity.class, open(ACME + "/groupjoin?type=private&token=tok-invite-carol"));
        assertEquals("GU_carol", intent.getStringExtra("item_id"));
        assertTrue(intent.getBooleanExtra("is_private", false));

        activity = open(ACME + "/groupjoin?token=tok-org-expired");
        // The expired token brings up Invalid_Invitation, and its positive button finishes the
        // activity.
        press(alert(R.string.Invalid_Invitation), DialogInterface.BUTTON_POSITIVE);
        finished(activity);

        login("U_bob");
        // Logged in as U_bob, the same org link opens a business card for GU_bob, while the
        // private invite for GU_carol brings up You_already_have_an_account.
        intent = next(BusinessCardActivity.class, open(ACME + "/groupjoin?token=tok-org-acme"));
        assertEquals("GU_bob", intent.getStringExtra("item_id"));
        finished(open(ACME + "/groupjoin?token=tok-invite-carol"));
        alert(R.string.You_already_have_an_account);

        CoreServer.get().setProperty("G_acme", "GU_bob", "is_blocked", true);
        activity = open(ACME + "/groupjoin?token=tok-org-acme");
        // Once GU_bob is blocked in G_acme, the refusal is a dialog shown by the activity itself,
        // not an MXAlertDialog, so it is read with dialog() and its positive button ends the
        // activity.
        dialog(app.getString(R.string.We_could_not_add_you_to_this_group)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        finished(activity);

        finished(open(ACME + "/groupjoin?action=Timeline"));
        // A group link with action=Timeline and no token goes to the main screen.
        next(MainActivity.class);
    }

    @Test
    public void signUpFromALinkOffersPhone() {
        Intent intent = next(OnBoardingActivity.class, open(ACME + "/groupjoin?token=tok-qr-alice"));
        ActivityController<OnBoardingActivity> signUp = Robolectric.buildActivity(OnBoardingActivity.class, intent).setup();
        // Sign-up from the tok-qr-alice link shows the email page switch, so the user can move to
        // signing up by phone.
        assertEquals(View.VISIBLE, signUp.get().findViewById(R.id.signup_email_page_switch).getVisibility());
        // The onboarding screen is taken through its full lifecycle so it does not stay open after
        // the test.
        signUp.pause().stop().destroy();
    }

    private Intent next(Class<?> type, Activity finishedActivity) {
        // Checks that the passed activity finished before taking the next start; the activity
        // argument is evaluated first, so the link is handled before either check.
        finished(finishedActivity);
        return next(type);
    }

    @Test
    public void orgJoinLink() {
        // An orgjoin link without a token opens the start page fragment inside the host activity.
        Intent intent = next(FragmentLauncher.HostActivity.class, open(ACME + "/orgjoin"));
        assertEquals(StartPageFragment.class.getName(), intent.getStringExtra("fragment"));
        intent = next(OnBoardingActivity.class, open(ACME + "/orgjoin?token=tok-org-acme"));
        assertEquals("join_org", intent.getStringExtra("flow"));
        assertEquals("G_acme", intent.getStringExtra("org_id"));
        // The query parser decodes %23, so the password extra is "Pw#1234"; adding code and
        // password moves onboarding into the sign_up flow.
        intent = next(OnBoardingActivity.class, open(ACME + "/orgjoin?token=tok-org-acme&code=123456&password=Pw%231234"));
        assertEquals("sign_up", intent.getStringExtra("flow"));
        assertEquals("Pw#1234", intent.getStringExtra("password"));

        login("U_alice");
        String link = ACME + "/orgjoin?token=tok-org-acme";
        MoxoSchemeActivity activity = open(link);
        // While logged in, confirming the Already_Logged_In alert logs out and then restarts the
        // very same link as a VIEW intent, so the link is handled again with nobody logged in.
        press(alert(R.string.You_Are_Already_Logged_In), DialogInterface.BUTTON_POSITIVE);
        finished(activity);
        assertFalse(ClientSession.isLoggedIn());
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());
    }

    @Test
    public void groupAppLinkOpensChatOfToken() {
        login("U_alice");
        finished(open(ACME + "/applink/group?token=tok-chat-onboarding"));
        Intent intent = next(OpenChat.ChatActivity.class);
        // The chat is passed as a Parceler-wrapped UserBinderVO, so it is unwrapped to read the
        // binder id of the token's chat.
        UserBinderVO chat = Parcels.unwrap(intent.getParcelableExtra("UserBinderVO"));
        assertEquals("B_acme_1", chat.toUserBinder().getObjectId());
    }

    @Test
    public void changePasswordLink() throws Exception {
        Intent intent = next(SetNewPasswordActivity.class, open(ACME + "/applink/user?action=changepass&token=tok-verify-bob"));
        Activity screen = Robolectric.buildActivity(SetNewPasswordActivity.class, intent).setup().get();
        // The form is found by position: child 0 is taken to be the password field and child 1 the
        // submit button, so a change in layout order breaks these casts.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Bob#2025new");
        form.getChildAt(1).performClick();
        idle();
        finished(screen);
        // Submitting stores the new password on U_bob in CoreServer and finishes the screen.
        assertEquals("Bob#2025new", CoreServer.get().object("U_bob").getString("password"));

        // Opening the same change-password link a second time is expected to go to
        // ResetPasswordFragment instead of SetNewPasswordActivity.
        intent = next(FragmentLauncher.HostActivity.class, open(ACME + "/applink/user?action=changepass&token=tok-verify-bob"));
        assertEquals(ResetPasswordFragment.class.getName(), intent.getStringExtra("fragment"));
    }

    @Test
    public void binderLinkOpensTransactionDetail() {
        login("U_alice");
        Intent intent = next(TransactionDetailActivity.class,
                open(ACME + "/applink/binder?action=view&id=B_acme_tx&transaction_id=TX_1"));
        assertEquals("TX_1", intent.getStringExtra("transaction_id"));
        MoxoSchemeActivity activity = open(ACME + "/applink/binder?action=view&id=B_acme_tx&transaction_id=TX_9");
        // A transaction id that is not in binder B_acme_tx gives Invalid_Link, while the same
        // valid link opened as U_bob gives Something_went_wrong.
        press(alert(R.string.Invalid_Link), DialogInterface.BUTTON_POSITIVE);
        finished(activity);

        login("U_bob");
        open(ACME + "/applink/binder?action=view&id=B_acme_tx&transaction_id=TX_1");
        alert(R.string.Something_went_wrong);
    }

    @Test
    public void homeLinkCloses() {
        login("U_alice");
        // A home link on the current domain only closes the activity.
        finished(open(ACME + "/applink/home"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otherDomainLinkSwitchesAccountAndReplaysLink() {
        login("U_alice");
        // Second account: a beta sdk with U_erin logged in, kept in AccountManager so that a beta
        // link can be handled by switching to it.
        SdkClient beta = new SdkClient("beta.example.com");
        CoreServer.get().login(beta, "U_erin");
        AccountManager.getInstance().addAccount(new Account(beta));
        String link = "https://beta.example.com/applink/home";
        MoxoSchemeActivity activity = open(link);
        // Confirming Switch_Account puts the stored beta client into SdkHolder, the same instance
        // as the one created here.
        press(alert(R.string.Switch_Account), DialogInterface.BUTTON_POSITIVE);
        finished(activity);
        assertSame(beta, SdkHolder.getSdk());
        // The app relaunches its main screen, where the link is replayed.
        Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup();
        idle();
        // The main screen is expected to restart MoxoSchemeActivity with the original link, so the
        // link is handled again on the new account.
        assertEquals(link, next(MoxoSchemeActivity.class).getDataString());
    }

    @Test
    public void expiredAccountShowsSessionExpiredOnSwitch() {
        login("U_alice");
        // The stored beta account was never logged in, so the switch fails: the activity stays
        // open, SdkHolder keeps the acme sdk, and a session-expired dialog that names the domain
        // is shown.
        AccountManager.getInstance().addAccount(new Account(new SdkClient("beta.example.com")));
        MoxoSchemeActivity activity = open("https://beta.example.com/applink/home");
        press(alert(R.string.Switch_Account), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        assertEquals("acme.example.com", SdkHolder.getSdk().getDomain());
        dialog(app.getString(R.string.Your_session_for_s_has_expired, "beta.example.com")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        finished(activity);
    }

    @Test
    public void domainChecks() {
        login("U_alice");
        // A beta link with no stored beta account, a host of a different domain and an unknown
        // path each only finish; only the unknown host nowhere.example.com gets
        // This_page_doesnt_exist.
        finished(open("https://beta.example.com/applink/home"));
        assertNull(shadowOf(app).getNextStartedActivity());
        finished(open("https://acme.example.org/applink/home"));
        assertNull(shadowOf(app).getNextStartedActivity());
        finished(open(ACME + "/unknown"));
        assertNull(shadowOf(app).getNextStartedActivity());
        MoxoSchemeActivity activity = open("https://nowhere.example.com/applink/home");
        press(alert(R.string.This_page_doesnt_exist), DialogInterface.BUTTON_POSITIVE);
        finished(activity);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even a valid home link is answered with No_Internet_Connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        open(ACME + "/applink/home");
        alert(R.string.No_Internet_Connection);
    }

    @Test
    public void withoutSiteNamesOnlyCurrentDomainLinksCount() {
        // Logged out and with enable_site_name off, an acme group link opens a host fragment; once
        // logged in, a beta link opens nothing at all.
        FeatureConfig.getInstance().disable(R.bool.enable_site_name);
        finished(open(ACME + "/applink/group?token=tok-chat-onboarding"));
        next(FragmentLauncher.HostActivity.class);
        login("U_alice");
        finished(open("https://beta.example.com/applink/group?token=tok-chat-onboarding"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void parameterChecks() {
        login("U_alice");
        // Each entry breaks one rule: a wrong-case action for meet, user or binder, a meet without
        // a session code, a group link or groupjoin without a token, or a binder link missing its
        // id or transaction id.
        String[] malformed = {"/meet?action=Join&sessioncode=1", "/meet?action=view", "/groupjoin",
                "/applink/group", "/applink/user?action=ChangePass&token=t", "/applink/binder?action=View&id=B&transaction_id=T",
                "/applink/binder?action=view&transaction_id=T", "/applink/binder?action=view&id=B"};
        for (String path : malformed) {
            open(ACME + path);
            // Reading each alert before the next link is opened keeps the queue of starts in step
            // with the loop.
            alert(R.string.Invalid_Link);
        }
        // An upper-case VIEW action on a meet link is accepted and opens the join screen, unlike
        // Join in the list above.
        open(ACME + "/meet?action=VIEW&sessioncode=111222333");
        next(HandleJoinMeetActivity.class);
    }

    @Test
    public void shareGoesToChosenChat() {
        login("U_alice");
        MoxoSchemeActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Quarterly report"));
        // The picker is started after a delay of up to 100 ms of looper time; idle() alone would
        // not move the clock forward, so idleFor is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The picker is started for a result, so it is read from the activity's shadow, which
        // keeps the request code for receiveResult.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SharePicker.class.getName(), picker.getComponent().getClassName());
        SharePicker screen = Robolectric.buildActivity(SharePicker.class, picker).setup().get();
        idle();
        ListView chats = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The chat at position 1 of the picker's list is expected to be B_acme_tx; the picker's
        // result intent is then handed back to MoxoSchemeActivity as RESULT_OK.
        shadowOf(chats).performItemClick(1);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Intent chat = next(OpenChat.ChatActivity.class);
        assertEquals("Quarterly report", chat.getStringExtra("share_text"));
        assertEquals("B_acme_tx", ((UserBinderVO) Parcels.unwrap(chat.getParcelableExtra("UserBinderVO")))
                .toUserBinder().getObjectId());
        finished(activity);
    }

    @Test
    public void shareInMultiAccountModeGoesToStoredAccount() {
        // With multi-account on and U_alice's sdk stored, a share restarts MoxoSchemeActivity with
        // the same SEND action and user_id U_alice, after SdkHolder has been set to the stored
        // client.
        FeatureConfig.getInstance().setEnabled(R.bool.enable_multi_account, true);
        SdkClient stored = new SdkClient("acme.example.com");
        CoreServer.get().login(stored, "U_alice");
        AccountManager.getInstance().addAccount(new Account(stored));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hi");
        finished(start(share));
        Intent again = next(MoxoSchemeActivity.class);
        assertEquals(Intent.ACTION_SEND, again.getAction());
        assertEquals("U_alice", again.getStringExtra("user_id"));
        assertSame(stored, SdkHolder.getSdk());
    }

    @Test
    public void shareWhenLoggedOutOpensLoginPage() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hi");
        // Logged out, a share opens the login page and keeps the original share intent in
        // next_task_intent so it can run after login.
        Intent intent = next(OnBoardingActivity.class, start(share));
        assertEquals("login_page", intent.getStringExtra("flow"));
        assertEquals("Hi", ((Intent) intent.getParcelableExtra("next_task_intent")).getStringExtra(Intent.EXTRA_TEXT));
    }
}
