/*
 * Hosts the portal in a WebView with the update and push self-test controls below it, and is
 * itself the AppUpdateController's AppUpdateUi. onCreate builds the views and hands NativePush the
 * WebView plus a supplier of the current unlock state. It also wires the button and check box to
 * the controller and NativePush. onResume and onPause keep the resumed flag that canPresent
 * reports, and each resume asks for an unlock until one succeeds. Intents from onCreate or
 * onNewIntent are reported to NativePush, and their URL loads only if NativePush.safeUrl accepts
 * it.
 */
package com.tellatra.kpvz;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

/** Shows the portal in a WebView, with the update and push self-test controls below it. */
public class MainActivity extends Activity implements AppUpdateUi {
    /**
     * Package-visible so tests in the same package can read and click these views.
     */
    WebView webView;
    TextView updateStatus;
    Button updateButton;
    CheckBox autoDownload;
    Button selfTestButton;
    TextView selfTestStatus;
    private AppUpdateController updates;
    /**
     * Read through the supplier given to NativePush.install, so each read gets the value at that
     * moment; volatile so a read on any thread sees the prompt's result.
     */
    private volatile boolean unlocked;
    private boolean resumed;
    /**
     * Keeps a repeated onResume from opening a second prompt over one still showing.
     */
    private boolean prompting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Without BiometricPrompt (Android 9) or a secure lock screen there is nothing to unlock.
        unlocked = Build.VERSION.SDK_INT < Build.VERSION_CODES.P || keyguard == null || !keyguard.isDeviceSecure();
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        String portalHost = Uri.parse(getString(R.string.launch_url)).getHost();
        webView.setWebViewClient(new WebViewClient() {
            // The String form is the one Android 6 calls; later releases reach it by default.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // A link with no host, such as a mailto: URI, yields null, which equalsIgnoreCase
                // rejects, so it goes to the system unless ReviewNavigationPolicy trusts it.
                if (portalHost.equalsIgnoreCase(uri.getHost()) || ReviewNavigationPolicy.isTrustedReviewUri(uri)) return false;
                try {
                    // Returning true keeps the WebView off the link whether or not an app took it;
                    // with no handler the tap does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {}
                return true;
            }
        });
        // Runs before the first loadUrl, so what NativePush sets up on the WebView is in place
        // when the portal page starts.
        NativePush.install(this, webView, () -> unlocked);

        updateStatus = new TextView(this);
        updateButton = new Button(this);
        autoDownload = new CheckBox(this);
        autoDownload.setText("Автозагрузка по Wi-Fi");
        selfTestButton = new Button(this);
        selfTestButton.setText("Проверить уведомления");
        selfTestStatus = new TextView(this);
        updates = new AppUpdateController(this, this);
        // Set before the listener is attached, so restoring the stored choice does not write it
        // back.
        autoDownload.setChecked(updates.autoDownload());
        autoDownload.setOnCheckedChangeListener((box, checked) -> updates.autoDownload(checked));
        updateButton.setOnClickListener(view -> updates.action());
        selfTestButton.setOnClickListener(view -> NativePush.requestSelfTest(this, this::showSelfTest));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        for (View view : new View[]{updateStatus, updateButton, autoDownload, selfTestButton, selfTestStatus}) {
            layout.addView(view);
        }
        setContentView(layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NativePushApiHelper.getBackInvokedDispatcher(this)
                    .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        // The intent is reported to NativePush before its page loads.
        NativePush.opened(this, getIntent());
        String url = getIntent().getDataString();
        // A normal launch carries no data, so url is null, safeUrl rejects it and the launch URL
        // loads.
        webView.loadUrl(NativePush.safeUrl(url) ? url : getString(R.string.launch_url));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        NativePush.opened(this, intent);
        String url = intent.getDataString();
        // An absent or rejected URL leaves the current page as it is.
        if (NativePush.safeUrl(url)) webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set first so canPresent is already true while authenticate and the controller's resume
        // run.
        resumed = true;
        authenticate();
        updates.resumed();
        // Read on each resume, so a result that arrived while paused shows on return.
        NativePush.readSelfTestStatus(this, this::showSelfTest);
    }

    @Override
    protected void onPause() {
        // Cleared before the controller hears of the pause, so canPresent is already false while
        // it handles it.
        resumed = false;
        updates.paused();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updates.destroy();
        super.onDestroy();
    }

    /** Reached below Android 13, and on later releases while the predictive-back opt-in is off. */
    @Override
    public void onBackPressed() {
        back();
    }

    private void back() {
        if (webView.canGoBack()) webView.goBack();
        else finish();
    }

    private void authenticate() {
        // Returns early once unlocked, while a prompt is open, or below Android 9, where onCreate
        // already set unlocked.
        if (unlocked || prompting || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        BiometricPrompt.Builder builder = NativePushApiHelper.createBiometricPromptBuilder(this)
                .setTitle(getString(R.string.app_name));
        // Android 11 and later take weak biometrics or the device credential, and Android 10
        // allows the credential by flag. Android 9 offers no credential option, and build() needs
        // a negative button there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            builder.setDeviceCredentialAllowed(true);
        } else {
            builder.setNegativeButton("Отмена", NativePushApiHelper.getMainExecutor(this), (dialog, which) -> {});
        }
        prompting = true;
        builder.build().authenticate(new CancellationSignal(), NativePushApiHelper.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        prompting = false;
                        // Nothing here locks again, so one success holds for this activity
                        // instance.
                        unlocked = true;
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Stays locked; the next resume asks again.
                        prompting = false;
                    }
                });
    }

    private void showSelfTest(String text) {
        runOnUiThread(() -> selfTestStatus.setText(text));
    }

    @Override
    public boolean canPresent() {
        // False while paused or once finishing, the times when dialogs and activities must not be
        // started.
        return resumed && !isFinishing();
    }

    @Override
    public void changed(String status, String label, boolean busy, boolean enabled) {
        updateStatus.setText(status);
        updateStatus.setTypeface(null, enabled ? Typeface.BOLD : Typeface.NORMAL);
        updateButton.setText(label);
        updateButton.setEnabled(!busy);
    }
}
