/*
 * Robolectric tests of logging in through OnBoardingActivity and of adding accounts through
 * AddAccountActivity, against the in-memory CoreServer. Helpers type into fields and click buttons
 * by view id, and each click drains the main looper, so domain lookups and logins finish before
 * the visible page, the error text or the next start is checked. Accounts are made directly
 * through AccountManager.login, with a Capture that waits for the result. alice() also switches to
 * that account, so tests that need a current account call it first. tearDown destroys every login
 * page built through loginPage and ends a meet that a test left running.
 */
package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.AccountInfo;
import com.belrazo.binder.model.interactor.Capture;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.isdk.CoreServer;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.LoadingActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Log in and add an account: the login page, AddAccountActivity and the domain tasks. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String ACME = "acme.example.com";
    private static final String BETA = "beta.example.com";
    /**
     * Login name that the email tests expect acme to accept with password Bob#2024pass.
     */
    private static final String BOB = "bob@client.example.net";

    private Application app;
    /** Onboarding screens opened, destroyed after each test (isRunning counts the open ones). */
    private final List<ActivityController<OnBoardingActivity>> onboarding = new ArrayList<>();

    @Before
    public void setUp() {
        CoreServer.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        for (ActivityController<OnBoardingActivity> controller : onboarding) {
            // Each controller is paused, then stopped, then destroyed, the order that Android's
            // lifecycle requires.
            controller.pause().stop().destroy();
        }
        // Only the meeting test joins a meet; ending it here, with callbacks that ignore the
        // outcome, and then idling keeps MeetManager's meet state from reaching the next test.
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

    private static void idle() {
        // Runs the tasks already due on the main looper; it does not move the clock forward.
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after every click lets the tasks the click starts finish before the caller checks
        // the result.
        idle();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String error(Activity activity) {
        TextView view = activity.findViewById(R.id.login_error);
        // Returns null when the error view is hidden, so a check can tell no error apart from an
        // error with empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Takes the next start from the activity's shadow and gives back only its class name, or
        // null when nothing was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static Account login(String domain, String account, String password, boolean phone) {
        Capture<AccountInfo> capture = new Capture<>();
        AccountManager.getInstance().login(domain, account, password, phone, capture);
        // await waits until the capture is completed, and the AccountInfo it holds gives the
        // Account; a login the server refuses is not handled here.
        return capture.await().result.getAccount();
    }

    /** Alice of acme, kept and current. */
    private static Account alice() {
        Account alice = login(ACME, "alice@acme.example.com", "Alice#2024", false);
        // The switch is not awaited; idle() lets it run, so afterwards the account is the current
        // one.
        AccountManager.getInstance().switchAccount(alice, new Capture<>());
        idle();
        return alice;
    }

    private OnBoardingActivity loginPage() {
        ActivityController<OnBoardingActivity> controller = Robolectric.buildActivity(OnBoardingActivity.class,
                OnBoardingActivity.createIntent(app, false)).setup();
        // Kept in the list so tearDown destroys it.
        onboarding.add(controller);
        idle();
        return controller.get();
    }

    /** The add-account page for beta, where Erin logs in by phone. */
    private ActivityController<AddAccountActivity> addErin(Intent intent) {
        ActivityController<AddAccountActivity> controller = Robolectric.buildActivity(AddAccountActivity.class, intent).setup();
        idle();
        AddAccountActivity activity = controller.get();
        // For beta the page is expected to ask for a phone number; the number is typed into child
        // 1 of EditPhoneNumberView, so the view's child order matters.
        assertTrue(shown(activity, R.id.login_phone_number));
        EditPhoneNumberView phone = activity.findViewById(R.id.login_phone_number);
        ((EditText) phone.getChildAt(1)).setText("+15550200001");
        type(activity, R.id.login_password, "erin2024");
        click(activity, R.id.login_button);
        return controller;
    }

    @Test
    public void loginPageLogsInAndOpensMain() {
        OnBoardingActivity activity = loginPage();
        type(activity, R.id.login_domain, ACME);
        click(activity, R.id.login_continue);
        // Continue with a known domain reveals the credentials page, where acme asks for an email.
        assertTrue(shown(activity, R.id.login_credentials_page));
        assertTrue(shown(activity, R.id.login_email));
        type(activity, R.id.login_email, BOB);
        type(activity, R.id.login_password, "Bob#2024pass");
        click(activity, R.id.login_button);

        // A successful login opens the main screen, finishes the login page and stores acme as the
        // first kept account.
        assertEquals(MainActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
        assertTrue(SdkHolder.getSdk().isLoggedIn());
        assertEquals(ACME, AccountManager.getInstance().getAccounts().get(0).getDomain());
    }

    @Test
    public void addAccountForDomainSwitchesToIt() {
        Account alice = alice();
        AddAccountActivity activity = addErin(AddAccountActivity.createIntent(app, BETA)).get();

        // Adding Erin on beta makes beta current and starts LoadingActivity, yet U_alice's account
        // stays LOGGED_IN, so two accounts are kept.
        Intent loading = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(BETA, SdkHolder.getSdk().getDomain());
        assertEquals(Account.State.LOGGED_IN, alice.getState());
        assertEquals(2, AccountManager.getInstance().getAccounts().size());

        // LoadingActivity then goes on to the main screen.
        LoadingActivity opened = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        idle();
        assertEquals(MainActivity.class.getName(), next(opened));
    }

    @Test
    public void domainTasksLoadTheBinderThenLogInOrSignUp() {
        OnBoardingActivity activity = loginPage();
        // An unknown user is offered sign-up, which registers and logs in.
        type(activity, R.id.login_domain, ACME);
        click(activity, R.id.login_continue);
        type(activity, R.id.login_email, "nina@acme.example.com");
        type(activity, R.id.login_password, "Nina#2024x");
        // On the first press with an unknown email, the button becomes login_sign_up and nothing
        // is started; the second press registers the user and opens the main screen.
        click(activity, R.id.login_button);
        assertEquals(activity.getString(R.string.login_sign_up),
                ((TextView) activity.findViewById(R.id.login_button)).getText().toString());
        assertNull(next(activity));
        click(activity, R.id.login_button);
        assertEquals(MainActivity.class.getName(), next(activity));
        // The new user's email is read back from the CoreServer object of whoever is now logged
        // in.
        assertEquals("nina@acme.example.com",
                CoreServer.get().object(SdkHolder.getSdk().getUserObjectId()).optString("email"));
    }

    @Test
    public void badDomainShows3000AndBadEmail1234() {
        OnBoardingActivity activity = loginPage();
        type(activity, R.id.login_domain, "nowhere.example.com");
        click(activity, R.id.login_continue);
        // An unknown domain shows the domain error and leaves the credentials page hidden.
        assertEquals(activity.getString(R.string.login_error_domain), error(activity));
        assertFalse(shown(activity, R.id.login_credentials_page));

        type(activity, R.id.login_domain, ACME);
        click(activity, R.id.login_continue);
        type(activity, R.id.login_email, "bob at client");
        click(activity, R.id.login_button);
        // Each input is checked in turn: first a malformed email, then a well-formed email with a
        // wrong password, each with its own error text.
        assertEquals(activity.getString(R.string.login_error_email), error(activity));
        type(activity, R.id.login_email, BOB);
        type(activity, R.id.login_password, "wrong");
        click(activity, R.id.login_button);
        assertEquals(activity.getString(R.string.login_error_credentials), error(activity));

        // With accounts kept, the add-account page checks the same input itself.
        alice();
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class,
                AddAccountActivity.createIntent(app, ACME)).setup().get();
        idle();
        // On the add-account page the email error comes up first, and the domain error comes up
        // once the domain field holds an invalid value.
        type(add, R.id.login_email, "bob at client");
        click(add, R.id.login_button);
        assertEquals(add.getString(R.string.login_error_email), error(add));
        type(add, R.id.login_domain, "not a domain");
        click(add, R.id.login_button);
        assertEquals(add.getString(R.string.login_error_domain), error(add));
    }

    @Test
    public void alreadyLoggedInDialogLogsOutAndSwitches() {
        // Erin is logged in on beta before U_alice becomes current, so two accounts exist when the
        // page opens.
        Account erin = login(BETA, "+15550200001", "erin2024", true);
        alice();
        ActivityController<AddAccountActivity> controller = Robolectric.buildActivity(AddAccountActivity.class,
                AddAccountActivity.createIntent(app, null)).setup();
        AddAccountActivity activity = controller.get();
        type(activity, R.id.login_domain, ACME);
        click(activity, R.id.login_continue);

        // Asking to add acme, where U_alice is already logged in, shows a dialog whose positive
        // button is Log_Out.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Log_Out), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Logging out removes the acme account, makes Erin's client the current sdk and moves on
        // to the credentials page.
        assertNull(AccountManager.getInstance().findAccount(ACME));
        assertSame(erin.getClient(), SdkHolder.getSdk());
        assertTrue(shown(activity, R.id.login_credentials_page));

        // Leaving after a switch goes to the main screen.
        activity.finish();
        controller.pause().stop().destroy();
        // Leaving after the switch opens the main screen.
        assertEquals(MainActivity.class.getName(), next(activity));
    }

    @Test
    public void leavingWithNoAccountsOpensOnboarding() {
        ActivityController<AddAccountActivity> controller = Robolectric.buildActivity(AddAccountActivity.class,
                AddAccountActivity.createIntent(app, null)).setup();
        // isStayOnPage is true while the page is open and false after it is destroyed; with no
        // accounts kept, leaving opens onboarding.
        assertTrue(AddAccountActivity.isStayOnPage());
        controller.get().finish();
        controller.pause().stop().destroy();
        assertFalse(AddAccountActivity.isStayOnPage());
        assertEquals(OnBoardingActivity.class.getName(), next(controller.get()));
    }

    @Test
    public void newIntentReplacesThePageWithOneForItsDomain() {
        ActivityController<AddAccountActivity> controller = Robolectric.buildActivity(AddAccountActivity.class,
                AddAccountActivity.createIntent(app, null)).setup();
        controller.newIntent(AddAccountActivity.createIntent(app, BETA));
        idle();
        // newIntent with BETA leaves exactly one AddAccountFragment, and that fragment asks for a
        // phone number, as beta does.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof AddAccountFragment).count());
        assertTrue(shown(controller.get(), R.id.login_phone_number));
    }

    /** Adds Erin with the extra; what the main screen then starts. */
    private Intent nextTaskAfterAdding(String extra, Parcelable value) {
        alice();
        addErin(AddAccountActivity.createIntent(app, BETA).putExtra(extra, value));
        // The main screen is built with no intent of its own; the extra given to the add page is
        // expected to decide what it starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void nextTaskIntentRunsOnTheMainScreen() {
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello");
        // A next_task_intent extra is started again as it is, so the action stays ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, nextTaskAfterAdding("next_task_intent", share).getAction());
    }

    @Test
    public void nextTaskUriOpensInTheSchemeActivity() {
        Uri link = Uri.parse("moxo://open?action=login");
        Intent open = nextTaskAfterAdding("next_task_uri", link);
        // A next_task_uri extra becomes a VIEW intent for MoxoSchemeActivity carrying the same
        // Uri.
        assertEquals(MoxoSchemeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(link, open.getData());
    }

    @Test
    public void duringAMeetingTheAddedAccountIsNotSwitchedTo() {
        alice();
        Capture<Void> joined = new Capture<>();
        // Joins a meet anonymously and waits for onJoined; the error and authentication callbacks
        // do nothing, so the await only succeeds on a join.
        MeetManager.getInstance().joinMeetAnonymously("111222333", "Guest", "guest@example.com", "7421",
                new MeetManager.JoinCallback() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                    }

                    @Override
                    public void onJoined(String sessionKey) {
                        joined.onCompleted(null);
                    }

                    @Override
                    public void onAuthentication(MeetManager.AuthInfo authentication) {
                    }
                });
        assertTrue(joined.await().completed);

        AddAccountActivity activity = addErin(AddAccountActivity.createIntent(app, BETA)).get();
        // During a meet, adding Erin only finishes the page with RESULT_OK: nothing is started,
        // acme stays current, and both accounts are kept.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(next(activity));
        assertEquals(ACME, SdkHolder.getSdk().getDomain());
        assertEquals(2, AccountManager.getInstance().getAccounts().size());
    }
}
