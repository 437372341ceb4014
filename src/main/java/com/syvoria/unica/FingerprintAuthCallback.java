/*
 * Runs one fingerprint check for the login screen and turns the framework's callbacks into toasts,
 * or into LoginActivity.goToMain on success. startAuthentication must run before cancel can stop
 * anything. cancel marks the attempt so that the error a cancelled scan reports is not shown to
 * the user.
 */
package com.syvoria.unica;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

import com.syvoria.almaroma.R;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    private LoginActivity activity;
    private CancellationSignal cancellationSignal;
    private boolean cancelled;

    public FingerprintAuthCallback(LoginActivity activity) {
        this.activity = activity;
    }

    public void startAuthentication(FingerprintManager manager,FingerprintManager.CryptoObject cryptoObject){
        cancelled = false;
        // A fresh signal is made for each attempt, because a CancellationSignal stays cancelled
        // once cancel has been called on it.
        cancellationSignal = new CancellationSignal();
        // Without the permission it returns before authenticate, so no callback ever arrives and
        // the user sees nothing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.authenticate(cryptoObject, cancellationSignal,0,this,null);
    }

    public void cancel(){
        cancelled = true;
        if(cancellationSignal != null)
            cancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if(!cancelled)
            Toast.makeText(activity, activity.getString(R.string.fingAuthError) + errString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that is read but not recognised does not end the scan; the framework keeps
        // listening, so only a toast is shown here.
        Toast.makeText(activity, activity.getString(R.string.fingAuthFailed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText(activity, activity.getString(R.string.fingAuthHelp) + helpString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        activity.goToMain();
    }
}
