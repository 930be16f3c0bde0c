/*
 * Handles the result of the Firebase token request that EPNSCls starts, storing a successful
 * result as the shared static token that waiting request threads poll for. If no token is known
 * afterwards, it registers the outer instance's receiver for the refresh broadcast, which supplies
 * the token and then unregisters itself.
 */
package com.garmetra.edilife.common.epns;

import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.model.AppLog;

class TokenListener implements OnCompleteListener<String>
{
    final EPNSCls outer;
    final Context context;

    TokenListener(EPNSCls outer, Context context)
    {
        this.outer   = outer;
        this.context = context;
    }

    @Override
    public void onComplete(@NonNull Task<String> task)
    {
        // On failure no token is known yet, so the refresh broadcast below is listened for.
        if(!task.isSuccessful())
        {
            AppLog.e(" FirebaseMessagingFetching FCM registration token failed" + task.getException());
        }

        // Get new FCM registration token
        String token = task.isSuccessful() ? task.getResult() : null;

        if(token != null)
        {
            EPNSCls.setToken(token);
            AppLog.e("m_strToken=" + EPNSCls.getToken());
        }

        // Checks the shared field rather than the local result, so a token stored earlier still
        // counts and no receiver is registered.
        if(EPNSCls.getToken() == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garmetra.edilife.gcm.refresh.complete");
            LocalBroadcastManager.getInstance(context).registerReceiver(this.outer.receiver, filter);
        }
    }
}
