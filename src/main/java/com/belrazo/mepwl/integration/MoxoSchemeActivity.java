/*
 * Entry activity for share intents and for view intents carrying a moxo or https link; it turns
 * each into the matching app screen and then closes. onCreate and onNewIntent both go through
 * handleIntent. Shares go to a picker or the login page, a moxo link with action=login logs out if
 * needed and opens onboarding, and an https link is matched by path to a LinkHandler. processLink
 * either runs that handler directly for the current domain or first resolves the domain through
 * DomainQueryCallback. The inner callback classes turn handler outcomes into activity starts or
 * dialogs, and their paths commonly end by finishing this activity.
 */
package com.belrazo.mepwl.integration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.core.share.ShareHandler;
import com.belrazo.binder.core.share.SharePicker;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.GroupUser;
import com.belrazo.binder.ui.common.FragmentLauncher;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIHelper;
import com.belrazo.binder.ui.util.share.ShareHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.CoreManager;
import com.belrazo.mepsdk.ClientSession;
import com.belrazo.mepsdk.SdkBridge;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.ResetPasswordFragment;
import com.belrazo.mepsdk.profile.password.SetNewPasswordActivity;
import com.belrazo.mepsdk.util.CoreReadyWaiter;
import com.belrazo.mepsdk.util.GroupJoinLinkHandler;
import com.belrazo.mepsdk.util.ShareIntentForwarder;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.invitation.BusinessCardActivity;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.session.SessionState;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import deeplink.core.handler.LinkHandler;
import deeplink.core.handler.LinkUtils;

public class MoxoSchemeActivity extends AppCompatActivity {

    private final static String TAG = "MoxoSchemeActivity";

    /**
     * Sent with the share request in handleIntent and matched in onActivityResult, so both places
     * must use this same value.
     */
    private static final int REQUEST_CODE_SHARE = 9;

    /**
     * Listener for /applink/binder links: opens the transaction detail screen and closes this
     * activity, unless the activity is already finishing or destroyed.
     */
    private final class BinderCallback extends LinkCallback implements TransactionLinkHandler.TransactionLinkListener {

        @Override
        public void openTransactionDetail(String binderId, String transactionId) {
            if (!isActive()) {
                return;
            }
            startActivity(TransactionDetailActivity.createIntent(MoxoSchemeActivity.this, binderId, transactionId));
            finish();
        }
    }

    /**
     * Listener for /applink/home links. Success only closes this activity and skips the isActive
     * check the other handlers use.
     */
    private final class HomeCallback extends LinkCallback implements HomeLinkHandler.HomeLinkListener {

        @Override
        public void onSuccess() {
            Log.d(TAG, "onSuccess: ");
            finish();
        }
    }

    /**
     * Listener for /groupjoin links without action=timeline. isPrivate comes from
     * GroupJoinLinkHandler.isPrivate(uri) and selects the private or public variant of the dialogs
     * and intents.
     */
    private final class GroupJoinCallback extends LinkCallback implements GroupJoinLinkHandler.GroupJoinListener {

        private final boolean isPrivate;

        GroupJoinCallback(boolean isPrivate) {
            this.isPrivate = isPrivate;
        }

        @Override
        public void newTask(Uri uri) {
            if (!isActive()) {
                return;
            }
            showAlreadyLoggedInDialog(uri, true);
            finish();
        }

        @Override
        public void onJoinWithToken(String token) {
            if (!isActive()) {
                return;
            }
            if (!ClientSession.isLoggedIn()) {
                startActivity(OnBoardingActivity.createJoinWithTokenIntent(MoxoSchemeActivity.this, token, true));
            }
            finish();
        }

        @Override
        public void onInvalidInvite() {
            GroupJoinLinkHandler.showInvalidInviteDialog(MoxoSchemeActivity.this, isPrivate, MoxoSchemeActivity.this::finish);
        }

        @Override
        public void onJoin(String token, GroupUser groupUser) {
            if (!isActive()) {
                return;
            }
            Activity act = MoxoSchemeActivity.this;
            Intent intent;
            if (ClientSession.isLoggedIn()) {
                if (SessionState.shouldResetForLoggedIn(act)) {
                    SessionState.resetForLoggedIn(act);
                }
                intent = BusinessCardActivity.createIntent(act, token, groupUser, isPrivate);
            } else {
                intent = OnBoardingActivity.createJoinGroupIntent(act, token, groupUser, isPrivate);
            }
            startActivity(intent);
            finish();
        }

        @Override
        public void onJoinFailed() {
            GroupJoinLinkHandler.showJoinFailedDialog(MoxoSchemeActivity.this, (dialog, which) -> finish());
        }
    }

    /**
     * Listener for /applink/group links. Extending OrgJoinCallback gives it the org-join outcomes
     * as well as onOpenChat.
     */
    private final class AppLinkGroupCallback extends OrgJoinCallback implements GroupLinkHandler.GroupLinkListener {

        @Override
        public void onOpenChat(String token) {
            if (!isActive()) {
                return;
            }
            ClientSession.openChat(token, 0L, null);
            finish();
        }
    }

    /**
     * Listener for /orgjoin links. It is left non-final because AppLinkGroupCallback extends it.
     */
    private class OrgJoinCallback extends LinkCallback implements OrgJoinLinkHandler.OrgJoinListener {

        @Override
        public void onOpenStartPage() {
            openStartPage();
        }

        @Override
        public void onJoinOrg(String orgId, GroupUser groupUser, String token) {
            if (!isActive()) {
                return;
            }
            startActivity(OnBoardingActivity.createJoinOrgIntent(MoxoSchemeActivity.this, orgId, groupUser, token));
            finish();
        }

        @Override
        public void onSignUp(String token, String code, String password) {
            if (!isActive()) {
                return;
            }
            startActivity(OnBoardingActivity.createSignUpIntent(MoxoSchemeActivity.this, null, token, code, password, false));
            finish();
        }

        @Override
        public void onAlreadyLoggedIn(Uri uri) {
            if (!isActive()) {
                return;
            }
            showAlreadyLoggedInDialog(uri, false);
        }
    }

    /**
     * Listener for /applink/user links. It implements UserLinkListener directly instead of
     * extending LinkCallback, and none of its methods check isActive.
     */
    private class UserLinkCallback implements UserLinkHandler.UserLinkListener {
        @Override
        public void onChangePassword(String token) {
            resetLoginState();
            SetNewPasswordActivity.start(MoxoSchemeActivity.this, token);
            finish();
        }

        @Override
        public void onInvalidToken() {
            FragmentLauncher.launch(MoxoSchemeActivity.this, ResetPasswordFragment.class, null);
            finish();
        }
    }

    /**
     * Listener for /groupjoin links whose action is timeline, in any letter case. Once the
     * timeline opens it resets session state and closes.
     */
    private class TimelineCallback extends LinkCallback implements TimelineLinkHandler.TimelineLinkListener {

        @Override
        public void onOpened() {
            if (!isActive()) {
                return;
            }
            resetLoginState();
            finish();
        }
    }

    /**
     * Base listener that maps LinkHandler progress and failure events onto this activity. Each
     * event is ignored once the activity is finishing or destroyed, so late handler callbacks
     * cannot show progress or dialogs on a dead activity. The error dialogs finish the activity
     * when dismissed.
     */
    private class LinkCallback implements LinkHandler.Callback {
        @Override
        public void showProgress() {
            if (isActive()) {
                ProgressHelper.show(MoxoSchemeActivity.this);
            }
        }

        @Override
        public void hideProgress() {
            if (isActive()) {
                ProgressHelper.hide();
            }
        }

        @Override
        public void onFinished() {
            if (isActive()) {
                finish();
            }
        }

        @Override
        public void onInvalidLink() {
            if (isActive()) {
                showInvalidLinkDialog();
            }
        }

        @Override
        public void onFailed() {
            if (isActive()) {
                showErrorDialog();
            }
        }

        @Override
        public void onNetworkError() {
            if (isActive()) {
                showNoNetworkDialog();
            }
        }
    }

    /**
     * Package-visible so DomainQueryCallback can branch on the same site-name flag, which is read
     * from the R.bool.enable_site_name feature setting.
     */
    static boolean isSiteNameEnabled() {
        return FeatureConfig.getInstance().getBoolean(R.bool.enable_site_name);
    }

    /**
     * False once finish() has been called or the activity is destroyed. Callbacks use it to drop
     * results that arrive late.
     */
    private boolean isActive() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Picks the reset that fits the current login state and runs it only when SessionState reports
     * that one is needed.
     */
    private void resetLoginState() {
        if (ClientSession.isLoggedIn()) {
            if (SessionState.shouldResetForLoggedIn(this)) {
                SessionState.resetForLoggedIn(this);
            }
        } else {
            if (SessionState.shouldResetForLoggedOut(this)) {
                SessionState.resetForLoggedOut(this);
            }
        }
    }

    private boolean handleLoginScheme(Uri uri) {
        Uri decodedUri = Uri.parse(Uri.decode(uri.toString()));
        String action = decodedUri.getQueryParameter("action");
        // Any action other than login, including a missing one, is ignored and the activity just
        // closes.
        if (!"login".equalsIgnoreCase(action)) {
            return true;
        }

        if (!ClientSession.isLoggedIn()) {
            startOnBoarding(decodedUri);
            return true;
        }

        // An existing session is logged out first. Onboarding opens on both success and error, so
        // a failed logout still reaches the login screen.
        ClientSession.logout(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                startOnBoarding(decodedUri);
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                startOnBoarding(decodedUri);
                finish();
            }
        });

        return false;
    }

    private void startOnBoarding(Uri uri) {
        Intent intent = OnBoardingActivity.createLoginIntent(MoxoSchemeActivity.this, uri);
        startActivity(intent);
    }

    private void showLoginPage() {
        Log.d(TAG, "showLoginPage: ");
        // Hands onboarding this activity's current intent along with the login-page request.
        Intent intent = OnBoardingActivity.createLoginPageIntent(MoxoSchemeActivity.this, getIntent());
        startActivity(intent);
    }

    /**
     * Accepts an https link only when its host passes the domain check for the site-name setting
     * and its path maps to a LinkHandler. The handler built here is thrown away, and processLink
     * builds its own.
     */
    private boolean isSupportedHttpsLink(Uri uri) {
        if (isSiteNameEnabled()) {
            if (!LinkUtils.isSiteDomainLink(this, uri)) {
                return false;
            }
        } else {
            if (!LinkUtils.isCurrentDomainLink(uri)) {
                return false;
            }
        }
        if (createLinkHandler(uri) == null) {
            return false;
        }
        return true;
    }

    /**
     * Maps the link path to a handler, or returns null for an empty or unknown path. Matching is
     * exact, so /meet/ or /orgjoin/x give null. Example: /universal/orgjoin is stripped to
     * /orgjoin and gets an OrgJoinLinkHandler.
     */
    private LinkHandler createLinkHandler(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            return null;
        }

        // universal links carry the real path after this prefix
        if (path.startsWith("/universal")) {
            // A bare /universal becomes an empty path, which matches no branch and yields null.
            path = path.substring("/universal".length());
        }

        LinkHandler linkHandler = null;

        if ("/meet".equals(path)) {
            // The meet handler passes back a session code, which is forwarded to the join-meet
            // screen together with the link and its host.
            linkHandler = new MeetLinkHandler(uri, (sessionCode) -> {
                resetLoginState();
                HandleJoinMeetActivity.start(this, uri, uri.getHost(), sessionCode);
                finish();
            });
        } else if ("/groupjoin".equals(path)) {
            String action = uri.getQueryParameter("action");
            // For /groupjoin the action parameter picks the handler: timeline in any letter case
            // gives TimelineLinkHandler, and anything else, or no action, gives
            // GroupJoinLinkHandler.
            linkHandler = "timeline".equalsIgnoreCase(action) ?
                    new TimelineLinkHandler(uri, new TimelineCallback()) :
                    new GroupJoinLinkHandler(uri,
                            new GroupJoinCallback(GroupJoinLinkHandler.isPrivate(uri)));
        } else if ("/orgjoin".equals(path)) {
            linkHandler = new OrgJoinLinkHandler(uri, new OrgJoinCallback());
        } else if ("/applink/group".equals(path)) {
            linkHandler = new GroupLinkHandler(uri, new AppLinkGroupCallback());
        } else if ("/applink/user".equals(path)) {
            linkHandler = new UserLinkHandler(uri, new UserLinkCallback());
        } else if ("/applink/binder".equals(path)) {
            linkHandler = new TransactionLinkHandler(uri, new BinderCallback());
        } else if ("/applink/home".equals(path)) {
            linkHandler = new HomeLinkHandler(uri, new HomeCallback());
        }

        return linkHandler;
    }

    /**
     * Validates an https link and routes it. Session state is reset first, then the network,
     * handler and host are checked in turn. Each failure shows a dialog that closes the activity
     * when dismissed.
     */
    private void processLink(Uri uri) {
        resetLoginState();

        if (!UIHelper.isNetworkAvailable(this)) {
            Log.d(TAG, "process link failed, network unavailable");
            showNoNetworkDialog();
            return;
        }

        LinkHandler linkHandler = createLinkHandler(uri);

        if (linkHandler == null) {
            Log.d(TAG, "process link failed, unsupported link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }

        if (!linkHandler.isValid()) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }

        String domain = uri.getHost();
        if (TextUtils.isEmpty(domain)) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            showInvalidLinkDialog();
        } else if (ClientSession.isLoggedIn() && LinkUtils.isCurrentDomainLink(uri)) {
            runWhenReady(linkHandler);
        } else if (isSiteNameEnabled() && !LinkUtils.isSiteDomainLink(this, uri)) {
            Log.d(TAG, "process link failed, other root domain link[{}]!", uri);
            showPageNotFoundDialog();
        } else {
            // DomainQueryCallback hides the progress shown here on each of its paths.
            ProgressHelper.show(this);
            LinkHandler.queryDomain(uri, new DomainQueryCallback(this, uri, domain, linkHandler));
        }
    }

    /**
     * Routes the current intent. Share actions go to the share flow, VIEW intents with data go to
     * link handling, and everything else closes the activity.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ShareHelper.getInstance(this).prepare(this, 20220, null);
            if (ClientSession.isLoggedIn()) {
                // When the user is logged in, the share handler and picker run after 100 ms and
                // the method returns without finishing. onActivityResult closes the activity once
                // the picker returns with REQUEST_CODE_SHARE.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ShareHandler.handle(MoxoSchemeActivity.this, REQUEST_CODE_SHARE, intent);
                        SharePicker.show(MoxoSchemeActivity.this, REQUEST_CODE_SHARE, intent);
                    }
                }, 100);
                return;
            } else if (UIHelper.isM0Case(this)) {
                Log.d(TAG, "handleIntent: not linked in M0 case");
                if (AccountManager.hasAccount(ChatClientDelegateImpl.getInstance().getBaseDomain())) {
                    boolean success = true;
                    Intent i = getIntent();
                    if (i != null) {
                        Account account = AccountManager.getInstance().findAccount(ChatClientDelegateImpl.getInstance().getBaseDomain());
                        if (account == null || TextUtils.isEmpty(account.getUserId())) {
                            success = false;
                        } else {
                            Log.d(TAG, "handleIntent: valid account");
                            i.putExtra("user_id", account.getUserId());
                        }
                    }

                    Log.d(TAG, "handleIntent: success={}", success);
                    if (success) {
                        ShareIntentForwarder.forward(i);
                    } else {
                        showLoginPage();
                    }
                } else {
                    showLoginPage();
                }
            } else {
                showLoginPage();
            }

            // Each logged-out share path closes the activity once its screen has been started.
            finish();
            return;
        }

        if (!Intent.ACTION_VIEW.equals(action)) {
            finish();
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            finish();
            return;
        }

        String scheme = uri.getScheme();
        // handleLoginScheme returns false while a logout is pending, and the logout callback then
        // finishes instead.
        if ("moxo".equalsIgnoreCase(scheme)) {
            if (handleLoginScheme(uri)) {
                finish();
            }
            return;
        } else if ("https".equalsIgnoreCase(scheme)) {
            if (isSupportedHttpsLink(uri)) {
                processLink(uri);
                return;
            }
        }

        finish();
    }

    private void showInvalidLinkDialog() {
        MXAlertDialog.showAlert(this, getString(R.string.Invalid_Link),
                getString(R.string.We_could_not_recognize_this_link),
                R.string.Dismiss, this::finish);
    }

    private void showErrorDialog() {
        UIHelper.showErrorDialog(this, this::finish);
    }

    /**
     * signUp picks the sign-up or the login wording. Log Out passes the link to the registered
     * LogoutHandler if there is one, and either button closes the activity.
     */
    private void showAlreadyLoggedInDialog(Uri uri, boolean signUp) {
        MXAlertDialog.OnAlertClickListener listener = new MXAlertDialog.OnAlertClickListener() {
            @Override
            public void onPositiveClick() {
                SdkBridge.LogoutHandler handler = SdkBridge.getLogoutHandler();
                if (handler != null) {
                    handler.logout(uri);
                }
                finish();
            }

            @Override
            public void onNegativeClick() {
                finish();
            }
        };
        MXAlertDialog.showConfirm(this,
                getString(signUp ? R.string.You_already_have_an_account : R.string.You_Are_Already_Logged_In),
                getString(signUp ? R.string.Please_log_out_to_continue_creating_a_new_account : R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account),
                R.string.Log_Out, R.string.Cancel, listener);
    }

    private void showNoNetworkDialog() {
        UIHelper.showNetworkErrorDialog(this, this::finish);
    }

    private void openStartPage() {
        FragmentLauncher.launch(MoxoSchemeActivity.this, StartPageFragment.class, null);
        finish();
    }

    /**
     * Package-visible so DomainQueryCallback can reuse it. If the core is ready the handler runs
     * immediately. Otherwise progress is shown until CoreReadyWaiter reports ready, and it is
     * hidden again before the handler runs.
     */
    final void runWhenReady(LinkHandler linkHandler) {
        if (CoreManager.getInstance().isReady()) {
            linkHandler.handle();
        } else {
            ProgressHelper.show(
                    this);
            new CoreReadyWaiter() {
                @Override
                protected void onReady() {
                    ProgressHelper.hide();
                    linkHandler.handle();
                }
            }.start();
        }
    }

    /**
     * Package-visible for DomainQueryCallback's error path; OK closes the activity.
     */
    final void showPageNotFoundDialog() {
        MXAlertDialog.showAlert(this, getString(R.string.This_page_doesnt_exist),
                getString(R.string.Check_that_you_have_the_correct_web_address_and_try_again), R.string.OK, this::finish);
    }

    /**
     * Only REQUEST_CODE_SHARE is handled. On RESULT_OK with data, the shared text (empty by
     * default) and the chosen chat, unwrapped with Parceler, open the chat screen; a missing chat
     * opens nothing. The activity closes for any result of this request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String shareText =
                        data.getExtras().getString("extra_open_in_share_text", "");
                UserBinderVO chatVO = org.parceler.Parcels.unwrap(data.getParcelableExtra(
                        "extra_open_in_binder"));
                if (chatVO != null) {
                    startActivity(OpenChat.ChatActivity.createIntent(this, chatVO, shareText));
                }
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moxo_scheme);

        // Initialized before handleIntent, which can reach SdkBridge through its dialogs and
        // callbacks.
        SdkBridge.initialize();

        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases any progress indicator tied to this activity once it is destroyed.
        ProgressHelper.release(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in handleIntent and in the callbacks return the new link
        // rather than the one that created the activity.
        setIntent(intent);
        handleIntent();
    }

    /**
     * newTask clears the existing task before launch, which Android does only with
     * FLAG_ACTIVITY_NEW_TASK. An Application context has no task of its own, so it needs that flag
     * too.
     */
    public static Intent createIntent(Context context, Uri uri, boolean newTask) {
        Intent intent = new Intent(context, MoxoSchemeActivity.class);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // addFlags ORs the bits in, so NEW_TASK is set once whether newTask is true, the context
        // is an Application, or both. With newTask false and any other context, no flags are set.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setData(uri);
        return intent;
    }

}
