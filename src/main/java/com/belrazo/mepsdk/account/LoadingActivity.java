/*
 * Takes a kept account's user id and shows a spinner while AccountManager makes that account
 * current. It then starts the account's pending intent, or the main screen, and finishes itself.
 * An unknown id or a failed switch just finishes, with nothing shown.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.belrazo.binder.base.mvp.BaseActivity;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.mepsdk.SdkLauncher;

/** Opens a kept account: makes it current, then runs its pending action or shows the main screen. */
public class LoadingActivity extends BaseActivity {
    public static void start(Context context, Account account) {
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.putExtra("user_id", account.getUserId());
        // Starting an activity from a non-activity context, such as a service or the application,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        // The account is looked up by id rather than passed in, so an account removed in the
        // meantime yields null and the screen closes.
        Account account = AccountManager.getInstance().getAccountById(getIntent().getStringExtra("user_id"));
        if (account == null) {
            finish();
            return;
        }
        AccountManager.getInstance().switchAccount(account, new CompletionCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (account.getPendingAction() != null) {
                    startActivity(account.getPendingAction());
                } else {
                    SdkLauncher.showMain(LoadingActivity.this);
                }
                // Finishing after starting the next screen keeps this spinner out of the back
                // stack.
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                finish();
            }
        });
    }
}
