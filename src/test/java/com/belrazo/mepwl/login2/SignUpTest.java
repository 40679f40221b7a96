/*
 * Drives the sign-up screens of OnBoardingActivity under Robolectric, from the email or phone page
 * through code verification and the profile page to the dashboard. Each test resets CoreServer,
 * builds the activity from an intent, then alternates view actions with idle calls on the paused
 * main looper, because clicks, code checks and countdowns post their results instead of applying
 * them at once. page() reads the ViewFlipper's displayed child to tell which step is showing.
 * Verification codes are read back with CoreServer.lastCode, so a test can enter the real code or
 * a changed one.
 */
package com.belrazo.mepwl.login2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.isdk.CoreServer;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Sign-up: SignUpFragment in OnBoardingActivity, against the core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * One identity for the QR tests, used both as typed input and as the key for
     * CoreServer.lastCode.
     */
    private static final String NINA = "nina@acme.example.com";
    private static final String PASSWORD = "Nina#2024x";

    private Application app;
    private OnBoardingActivity activity;

    @Before
    public void setUp() {
        // CoreServer is reset before every test so codes, logins and send timers from an earlier
        // test cannot change the next one's assertions.
        CoreServer.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume; idle(0) then runs what was
        // posted during that, so page() is settled when open returns.
        activity = Robolectric.buildActivity(OnBoardingActivity.class, intent).setup().get();
        idle(0);
    }

    private void openQr() {
        // The QR-token join intent is the starting point shared by most tests here.
        open(OnBoardingActivity.createJoinWithTokenIntent(app, "tok-qr-alice", true));
    }

    /** Runs what is due on the main looper after ms more. */
    private static void idle(long ms) {
        // idleFor moves the paused looper's clock forward by ms and runs every task due by then:
        // idle(0) runs only tasks already due, while idle(1500) also lets the delayed move off the
        // verify page happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends View> T find(int id) {
        return activity.findViewById(id);
    }

    private int page() {
        return ((ViewFlipper) find(R.id.signup_viewflipper)).getDisplayedChild();
    }

    /**
     * No idle here: passwordRulesListAndValidate checks the submit button's enabled state right
     * after type, so that state changes without looper time passing.
     */
    private void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    private void click(int id) {
        find(id).performClick();
        // Every click is followed by idle(0) so posted dialogs, page changes and server replies
        // are in place before the next assertion.
        idle(0);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private void submitEmail(String email) {
        type(R.id.signup_email_page_email, email);
        click(R.id.signup_email_page_continue);
    }

    private void enterCode(String code) {
        // The verify view holds one EditText per character, reached by child index, so the loops
        // assume the code is no longer than the number of boxes.
        MXVerifyCodeView view = find(R.id.signup_verify_page_code);
        // All boxes are emptied before any is filled, so a second entry, as after a wrong code,
        // does not start from characters left by the first.
        for (int i = 0; i < code.length(); i++) {
            ((EditText) view.getChildAt(i)).setText(null);
        }
        for (int i = 0; i < code.length(); i++) {
            ((EditText) view.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        idle(0);
    }

    private static String wrong(String code) {
        // Only the first character changes: '1' becomes '2' and anything else becomes '1', so the
        // result always differs from code at the same length; "123456" gives "223456" and "987654"
        // gives "187654".
        return (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
    }

    /** Fills the profile page and agrees to the terms. */
    private void submitProfile(String password) {
        // The job-title field is never filled, even in the phone flow where its group is visible.
        type(R.id.signup_submit_page_password, password);
        type(R.id.signup_submit_page_first_name, "Nina");
        type(R.id.signup_submit_page_last_name, "Novak");
        agree();
    }

    /** Submits the profile page and agrees to the terms. */
    private void agree() {
        // Submit shows a terms AlertDialog, and pressing its positive button is the agreement; the
        // cast fails if the latest dialog is of another type.
        click(R.id.signup_submit_page_submit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null once the latest dialog is no longer showing, so comparing a message also
        // proves the dialog is still up.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private void assertHome() {
        // getNextStartedActivity takes the recorded intent off the queue, so each launch can be
        // checked only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("signup", next.getStringExtra("from"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailSignUpWithQrToken() {
        openQr();
        assertEquals(0, page());
        submitEmail(NINA);
        assertEquals(1, page());
        assertEquals(activity.getString(R.string.We_just_sent_a_verification_code_to_your_email, NINA),
                text(R.id.signup_verify_page_subtitle));
        // The correct code shows the confirmed mark first; the idle(1500) after it lets the
        // delayed move to page 3 run.
        enterCode(CoreServer.get().lastCode(NINA));
        assertEquals(View.VISIBLE, find(R.id.signup_verify_page_confirmed).getVisibility());
        idle(1500);
        assertEquals(3, page());
        // In this QR email flow the job-title group is hidden, unlike in the phone flow below.
        assertEquals(View.GONE, find(R.id.signup_submit_page_job_title_group).getVisibility());
        // The trailing space must be dropped both when registering and when logging in, or
        // assertHome and the logged-in check would fail.
        submitProfile(PASSWORD + " "); // registered and logged in trimmed
        assertHome();
        assertTrue(SdkHolder.getSdk().isLoggedIn());
        assertTrue(CoreServer.get().object(SdkHolder.getSdk().getUserObjectId()).optBoolean("email_verified"));
    }

    @Test
    public void phoneSignUpWithCountdown() {
        Uri link = Uri.parse("https://acme.example.com/orgjoin?token=tok-org-acme");
        // The org-join link goes through MoxoSchemeActivity; the intent it starts is the one used
        // to open onboarding, which is the route where the phone switch is visible.
        Robolectric.buildActivity(MoxoSchemeActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        idle(0);
        open(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, find(R.id.signup_email_page_switch).getVisibility());
        click(R.id.signup_email_page_switch);
        EditPhoneNumberView phone = find(R.id.signup_email_page_edit_phone_number);
        assertEquals(View.VISIBLE, phone.getVisibility());
        ((EditText) phone.getChildAt(1)).setText("2015550123");
        assertTrue(find(R.id.signup_email_page_continue).isEnabled());
        click(R.id.signup_email_page_continue);
        assertEquals(1, page());
        // The countdown starts at 60 and drops by one per second; the send button stays hidden
        // until 60 more seconds hide the count and show it.
        assertEquals("Resend in 60s", text(R.id.signup_verify_page_count));
        idle(1000);
        assertEquals("Resend in 59s", text(R.id.signup_verify_page_count));
        assertEquals(View.GONE, find(R.id.signup_verify_page_send).getVisibility());
        idle(60_000);
        assertEquals(View.GONE, find(R.id.signup_verify_page_count).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.signup_verify_page_send).getVisibility());
        enterCode(CoreServer.get().lastCode("+12015550123"));
        idle(1500);
        assertEquals(3, page());
        assertEquals(View.VISIBLE, find(R.id.signup_submit_page_job_title_group).getVisibility());
        submitProfile(PASSWORD);
        assertHome();
        String user = SdkHolder.getSdk().getUserObjectId();
        assertEquals("+12015550123", CoreServer.get().object(user).optString("phone_number"));
        // Only the phone flow checks member_type, which this sign-up stores as 1.
        assertEquals(1, CoreServer.get().object(user).optInt("member_type"));
    }

    @Test
    public void invitationSignUp() {
        // An invitation for a group user opens straight at page 3 with the invited id shown and
        // the first name filled in and locked, so only the password is typed.
        open(OnBoardingActivity.createJoinGroupIntent(app, "tok-invite-carol", new GroupUser("G_acme", "GU_carol"), false));
        assertEquals(3, page());
        assertEquals("carol@acme.example.com", text(R.id.signup_submit_page_invited_id));
        assertEquals("Carol", text(R.id.signup_submit_page_first_name));
        assertFalse(find(R.id.signup_submit_page_first_name).isEnabled());
        type(R.id.signup_submit_page_password, PASSWORD);
        agree();
        assertHome();
        // After registering, the group item named in the intent points at the new user.
        assertEquals(SdkHolder.getSdk().getUserObjectId(), CoreServer.get().item("G_acme", "GU_carol").optString("user"));
    }

    @Test
    public void errorsOfCodesAndRegistration() {
        openQr();
        submitEmail(NINA);
        String code = CoreServer.get().lastCode(NINA);
        // A wrong code shows the inline error and leaves send enabled; resending at once is
        // refused with the generic error dialog.
        enterCode(wrong(code));
        assertEquals(activity.getString(R.string.Incorrect_verification_code_Please_try_again), text(R.id.signup_verify_page_error));
        assertTrue(find(R.id.signup_verify_page_send).isEnabled());
        click(R.id.signup_verify_page_send);
        assertEquals(activity.getString(R.string.Something_went_wrong), dialogMessage());
        // Back returns to page 0; continuing again inside the 60-second window shows the wait
        // dialog, and after it passes the verify page comes back.
        activity.onBackPressed();
        assertEquals(0, page());
        click(R.id.signup_email_page_continue);
        assertEquals(activity.getString(R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code),
                dialogMessage());
        idle(60_000);
        click(R.id.signup_email_page_continue);
        assertEquals(View.VISIBLE, find(R.id.signup_verify_page_send).getVisibility());
        idle(60_000);
        click(R.id.signup_verify_page_send);
        // After a resend the code-sent mark shows, and two seconds later the send button is back.
        assertEquals(View.VISIBLE, find(R.id.signup_verify_page_code_sent).getVisibility());
        idle(2000);
        assertEquals(View.VISIBLE, find(R.id.signup_verify_page_send).getVisibility());
        // Eleven minutes make the last code invalid, which shows the no-longer-valid error.
        idle(11 * 60_000);
        enterCode(CoreServer.get().lastCode(NINA));
        assertEquals(activity.getString(R.string.Code_is_no_longer_valid_Please_request_a_new_code_to_continue),
                text(R.id.signup_verify_page_error));

        click(R.id.signup_verify_page_send);
        enterCode(CoreServer.get().lastCode(NINA));
        idle(1500);
        // Eleven minutes idle on the profile page make the submit fail with the session-expired
        // dialog instead of reaching the dashboard.
        idle(11 * 60_000);
        submitProfile(PASSWORD);
        assertEquals(activity.getString(R.string.Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again),
                dialogMessage());
    }

    @Test
    public void retryConflictAndLimit() {
        // With the offline domain, submitting the email starts the MXAlertDialog activity titled
        // No Internet Connection instead of changing page.
        open(OnBoardingActivity.createSignUpIntent(app, "offline.example.com", "tok-qr-alice", null, null, false));
        submitEmail(NINA);
        Intent retry = shadowOf(activity).getNextStartedActivity();
        assertEquals(MXAlertDialog.class.getName(), retry.getComponent().getClassName());
        assertEquals(activity.getString(R.string.No_Internet_Connection), retry.getStringExtra("title"));

        openQr();
        submitEmail("bob@client.example.net");
        enterCode(CoreServer.get().lastCode("bob@client.example.net"));
        idle(1500);
        // An address that already has an account reaches page 4 after verification; its login
        // button hands the address to the login screen.
        assertEquals(4, page());
        click(R.id.signup_existed_page_login);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("bob@client.example.net", login.getStringExtra("email"));

        // An invitation for a group user already registered sends the agreement straight to login,
        // carrying that user's phone number.
        open(OnBoardingActivity.createJoinGroupIntent(app, "tok-invite-carol", new GroupUser("G_acme", "GU_bob"), false));
        type(R.id.signup_submit_page_password, PASSWORD);
        agree();
        login = shadowOf(activity).getNextStartedActivity();
        assertEquals("+15550100002", login.getStringExtra("phone_number"));

        openQr();
        submitEmail(NINA);
        String code = CoreServer.get().lastCode(NINA);
        // Five wrong codes do not block the right one, but after them the profile submit lands on
        // page 5 instead of the dashboard.
        for (int i = 0; i < 5; i++) {
            enterCode(wrong(code));
        }
        enterCode(code);
        idle(1500);
        assertEquals(3, page());
        submitProfile(PASSWORD);
        assertEquals(5, page());
    }

    @Test
    public void checkAccountOutcomesInOrder() {
        // Blocking that group user makes verification return to page 0 with the inactive-account
        // error.
        CoreServer.get().setProperty("G_acme", "GU_dave", "is_blocked", true);
        openQr();
        submitEmail("dave@client.example.net");
        enterCode(CoreServer.get().lastCode("dave@client.example.net"));
        idle(1500);
        assertEquals(0, page());
        assertEquals(activity.getString(R.string.The_account_associated_with_this_email_address_is_no_longer_active),
                text(R.id.signup_email_page_error));

        submitEmail("carol@acme.example.com");
        enterCode(CoreServer.get().lastCode("carol@acme.example.com"));
        idle(1500);
        // An address already invited to the group gets page 5 from the QR flow.
        assertEquals(5, page());

        // The org sign-up intent with the last flag true takes the same invited address to page 2,
        // whose continue opens page 3 with the last name filled in.
        open(OnBoardingActivity.createSignUpIntent(app, "acme.example.com", "tok-org-acme", null, null, true));
        // Sixty seconds pass first so the code request is not refused by the wait left from the
        // previous request.
        idle(60_000);
        submitEmail("carol@acme.example.com");
        enterCode(CoreServer.get().lastCode("carol@acme.example.com"));
        idle(1500);
        assertEquals(2, page());
        click(R.id.signup_invited_page_continue);
        assertEquals(3, page());
        assertEquals("Chen", text(R.id.signup_submit_page_last_name));
    }

    @Test
    public void passwordRulesListAndValidate() {
        openQr();
        submitEmail(NINA);
        enterCode(CoreServer.get().lastCode(NINA));
        idle(1500);
        ListView rules = find(R.id.signup_submit_page_password_rules);
        // Five rules are listed; only the first and fifth texts are checked.
        assertEquals(5, rules.getAdapter().getCount());
        assertEquals("At least 8 characters", rowText(rules, 0));
        assertEquals("At least 1 special characters (!@#$%^&*)", rowText(rules, 4));
        type(R.id.signup_submit_page_first_name, "Nina");
        type(R.id.signup_submit_page_last_name, "Novak");
        // A password with no special character keeps submit disabled, while the PASSWORD constant
        // enables it.
        type(R.id.signup_submit_page_password, "nina2024x");
        assertFalse(find(R.id.signup_submit_page_submit).isEnabled());
        type(R.id.signup_submit_page_password, PASSWORD);
        assertTrue(find(R.id.signup_submit_page_submit).isEnabled());
    }

    private static String rowText(ListView list, int position) {
        // getView with a null convertView builds a fresh row, so the text can be read without
        // laying out the list.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }
}
