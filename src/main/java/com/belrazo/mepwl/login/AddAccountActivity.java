/*
 * Hosts AddAccountFragment for adding an account, optionally for a domain passed as the 'domain'
 * extra. A static flag records while the page is open, and other code reads it through
 * isStayOnPage. When the activity finishes, it shows the main screen if the fragment switched
 * accounts. Otherwise it opens onboarding if no accounts remain and onboarding is not already
 * running.
 */
package com.belrazo.mepwl.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.belrazo.binder.base.mvp.BaseActivity;
import com.belrazo.mepsdk.AccountRegistry;
import com.belrazo.mepsdk.SdkLauncher;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

public class AddAccountActivity extends BaseActivity {
    private AddAccountFragment accountFragment;
    /**
     * Static, so it is shared across instances: it is set on create and on each new intent, and
     * cleared only when a finishing instance is destroyed.
     */
    private static boolean stayOnAddAccountPage = false;

    public static void start(Context c, String domain) {
        Intent intent = new Intent(c, AddAccountActivity.class);
        // An empty or null domain adds no extra, so the fragment then gets no domain argument.
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        c.startActivity(intent);
    }

    public static Intent createIntent(Context c, String domain) {
        Intent intent = new Intent(c, AddAccountActivity.class);
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        return intent;
    }

    public static boolean isStayOnPage() {
        Log.i("AddAccountActivity", "isStayOnAddAccountPage: isStayOnAddAccountPage={}", stayOnAddAccountPage);
        return stayOnAddAccountPage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AddAccountActivity", "onCreate: ");
        setContentView(R.layout.activity_add_account);
        FragmentManager fm = getSupportFragmentManager();
        Intent intent = getIntent();

        // Looking up by tag reuses the fragment that the system restored after recreation, so a
        // second copy is not added on top of it.
        accountFragment = (AddAccountFragment) fm.findFragmentByTag(AddAccountFragment.class.getSimpleName());
        if (accountFragment == null) {
            String domain = intent != null ? intent.getStringExtra("domain") : null;
            accountFragment = AddAccountFragment.newInstance(domain);
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, accountFragment, AddAccountFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }

        stayOnAddAccountPage = true;
    }

    @Override
    protected void onDestroy() {
        // Only a real finish routes onward; destruction for a configuration change keeps the flag
        // and starts nothing.
        if (isFinishing()) {
            stayOnAddAccountPage = false;
            if (accountFragment.mIsAccountSwitched) {
                SdkLauncher.showMain(this);
            } else if (!AccountRegistry.hasAccounts() && !OnBoardingActivity.isRunning()) {
                startActivity(OnBoardingActivity.createIntent(this, false));
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        FragmentManager fm = getSupportFragmentManager();
        accountFragment = (AddAccountFragment) fm.findFragmentByTag(AddAccountFragment.class.getSimpleName());
        // A new intent replaces the existing fragment with a fresh one for the new domain. If no
        // fragment is found under the tag, nothing is added.
        if (accountFragment != null) {
            fm.beginTransaction().remove(accountFragment).commit();

            String domain = intent != null ? intent.getStringExtra("domain") : null;
            accountFragment = AddAccountFragment.newInstance(domain);
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, accountFragment, AddAccountFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }

        stayOnAddAccountPage = true;
    }
}
