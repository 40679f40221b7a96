/*
 * Builds the intents that open onboarding and then shows the one page each intent asks for. Every
 * factory starts from flow(), which sets the "flow" extra, and then adds that flow's own extras.
 * onCreate gives the activity a bare FrameLayout and adds the page that createPage() picks from
 * those extras, but only on a first creation. Back presses go to the current page before they
 * close the activity. The static counter rises in onCreate and falls in onDestroy, so isRunning()
 * reflects every live instance across the process.
 */
package com.belrazo.mepwl.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.BaseLoginFragment;
import com.belrazo.mepwl.login2.SignUpFragment;

/**
 * Onboarding: the login page, and sign-up. The extra "flow" says which flow an intent asks for
 * ("login", "login_page", "join_with_token", "join_group", "join_org", "sign_up"); the other
 * extras carry that flow's values.
 */
public class OnBoardingActivity extends AppCompatActivity {
    /**
     * Count of instances that have passed onCreate and not yet onDestroy. It is static, so two
     * stacked onboarding screens give 2 and isRunning() stays true until both are destroyed.
     */
    private static int running;

    /**
     * Base intent that every factory builds on; createPage switches on the "flow" value set here.
     */
    private static Intent flow(Context context, String flow) {
        return new Intent(context, OnBoardingActivity.class).putExtra("flow", flow);
    }

    /** The login page for a moxo login link; the link (data) carries the login's parameters. */
    public static Intent createLoginIntent(Context context, Uri uri) {
        // createPage has no case for "login", so this intent reaches the default login page, with
        // the link left on the intent as its data.
        return flow(context, "login").setData(uri);
    }

    /** The login page; next_task_intent (e.g. a share) runs once logged in. */
    public static Intent createLoginPageIntent(Context context, Intent nextTaskIntent) {
        // "login_page" also has no case of its own in createPage and so always gets
        // BaseLoginFragment.
        return flow(context, "login_page").putExtra("next_task_intent", nextTaskIntent);
    }

    /** Sign-up with a group's invitation token. */
    public static Intent createJoinWithTokenIntent(Context context, String token, boolean signUp) {
        // Only when signUp is true does createPage show the QR sign-up page; with false the case
        // breaks out to the login page.
        return flow(context, "join_with_token").putExtra("token", token).putExtra("sign_up", signUp);
    }

    /** Sign-up of the invited group user (object_id, item_id). */
    public static Intent createJoinGroupIntent(Context context, String token, GroupUser groupUser, boolean isPrivate) {
        // putUser adds object_id and item_id only for a non-null user, and createPage uses the
        // presence of object_id to choose between the QR bundle and the sign-up token bundle.
        return putUser(flow(context, "join_group"), groupUser).putExtra("token", token)
                .putExtra("is_private", isPrivate);
    }

    /** Joining the org (groupUser may be null: an invitation for anyone). */
    public static Intent createJoinOrgIntent(Context context, String orgId, GroupUser groupUser, String token) {
        // Shares its page choice with "join_group" in createPage, so a null groupUser here leads
        // to the QR sign-up bundle built with true.
        return putUser(flow(context, "join_org"), groupUser).putExtra("org_id", orgId).putExtra("token", token);
    }

    /** Sign-up with an invitation token and the verification code (and password) it came with. */
    public static Intent createSignUpIntent(Context context, String domain, String token, String code,
            String password, boolean isNormalUser) {
        // The token goes under "sign_up_token", not "token", so createPage reads it separately
        // from the token it reads for the join flows.
        return flow(context, "sign_up").putExtra("domain", domain).putExtra("sign_up_token", token)
                .putExtra("code", code).putExtra("password", password).putExtra("is_normal_user", isNormalUser);
    }

    /** The login page; isFromForceLogout: the session was ended, not left by the user. */
    public static Intent createIntent(Context context, boolean isFromForceLogout) {
        Intent intent = flow(context, "login_page").putExtra("force_logout", isFromForceLogout);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // Activity, such as the application context. An Activity context starts the screen in its
        // own task without the flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The login page for an account that exists, filled with its email or phone; next_task_intent
     * (may be null) runs once logged in, and the sign-up's QR token goes along.
     */
    public static Intent createIntent(Context context, Intent nextTaskIntent, String email, String phone,
            String qrToken, boolean fromSignUp) {
        // Built on createLoginPageIntent, so the flow stays "login_page" and the extra values ride
        // along with next_task_intent.
        return createLoginPageIntent(context, nextTaskIntent).putExtra("email", email).putExtra("phone_number", phone)
                .putExtra("qr_token", qrToken).putExtra("from_sign_up", fromSignUp);
    }

    /** Whether an onboarding screen is open (created and not destroyed yet). */
    public static boolean isRunning() {
        return running > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the decrement in onDestroy; the counter rises even for a recreated instance
        // because every onCreate has a matching onDestroy.
        running++;
        FrameLayout container = new FrameLayout(this);
        // The fixed id is what the transaction below targets and what onBackPressed uses to find
        // the current page again.
        container.setId(R.id.fragment_container);
        setContentView(container);
        // After recreation, for example on rotation, the fragment manager restores the page it
        // already holds. Adding one again here would stack a second page in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, createPage()).commit();
        }
    }

    /** The page the intent's flow asks for; the login page by default. */
    private Fragment createPage() {
        Intent intent = getIntent();
        // Read once for every flow; it is null when the intent carries no token, and it is passed
        // on as null.
        String token = intent.getStringExtra("token");
        // String.valueOf turns a missing flow extra into the text "null", which no case matches.
        // Switching directly on a null String would throw a NullPointerException.
        switch (String.valueOf(intent.getStringExtra("flow"))) {
            case "join_with_token":
                // A missing extra counts as false, which breaks out to the login page.
                if (intent.getBooleanExtra("sign_up", false)) {
                    return SignUpFragment.newInstance(SignUpFragment.createQrBundle(token, false));
                }
                break;
            case "join_group":
            case "join_org":
                // Without an invited group user, the org's invitation signs up an internal user.
                String objectId = intent.getStringExtra("object_id");
                // For example, createJoinOrgIntent with a null user stores no object_id, so this
                // gives createQrBundle(token, true). createJoinGroupIntent with a user gives a
                // sign-up token bundle for a GroupUser rebuilt from object_id and item_id.
                return SignUpFragment.newInstance(objectId == null ? SignUpFragment.createQrBundle(token, true)
                        : SignUpFragment.createSignUpTokenBundle(token,
                                new GroupUser(objectId, intent.getStringExtra("item_id")), null));
            case "sign_up":
                // The sign-up page has no place for the link's code and password without an account.
                return SignUpFragment.newInstance(SignUpFragment.createAccountBundle(intent.getStringExtra("domain"),
                        null, false, intent.getBooleanExtra("is_normal_user", false), null,
                        intent.getStringExtra("sign_up_token")));
            default:
                break;
        }
        // Reached for "login", "login_page", a missing or unknown flow, and "join_with_token"
        // without sign-up.
        return new BaseLoginFragment();
    }

    /** A resumed page may take back itself (e.g. sign-up goes back a step); otherwise back leaves onboarding. */
    @Override
    public void onBackPressed() {
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A page that is not resumed, for example one still in a transaction, does not get the
        // back press. The same is true of a page that is not a BaseFragment. A page's handleBack()
        // returning true consumes the press.
        if (page instanceof BaseFragment && page.isResumed() && ((BaseFragment) page).handleBack()) {
            return;
        }
        // Ends the activity directly rather than through super.onBackPressed().
        finish();
    }

    @Override
    protected void onDestroy() {
        // Lowered before super.onDestroy(), so isRunning() already excludes this instance during
        // the rest of teardown.
        running--;
        super.onDestroy();
    }

    private static Intent putUser(Intent intent, GroupUser groupUser) {
        if (groupUser != null) {
            intent.putExtra("object_id", groupUser.getObjectId()).putExtra("item_id", groupUser.getId());
        }
        return intent;
    }
}
