/*
 * Takes the data URI of an incoming deep link intent and either hands it at once to the listener
 * registered on DeepLinkServices or, when none is registered, saves it with DeepLinkStore. It then
 * starts the app's main launcher activity and closes itself.
 */
package com.priterex.android.essentialkit.features.deeplinkservices;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.priterex.essentialkit.utilities.ApplicationUtil;
import com.priterex.essentialkit.utilities.Logger;

public class DeepLinkRedirectActivity extends Activity
{
    private static final String TAG = "DeepLinkServicesLaunch";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String action = intent.getAction();
        final Uri data = intent.getData();

        Log.d(TAG, "Action : " + action);
        Log.d(TAG, "Data : " + data);

        // The listener is the static field set by DeepLinkServices.initialise, so whether
        // initialise has run yet decides between immediate delivery and deferred storage.
        if(DeepLinkServices.deepLinkListener != null){
            DeepLinkServices.deepLinkListener.onOpen(data.toString());
        }else{
            /*
                No listener registered yet, so keep the link in persistent storage.
                It gets delivered once DeepLinkServices is initialised.
             */
            DeepLinkStore.saveLaunchDeepLink(this,data.toString());
        }
        launchMainActivity();
        // Finishing right after the launch keeps this activity out of the back stack.
        finish();
    }

    void launchMainActivity()
    {
        Class mainLauncherActivity = ApplicationUtil.getMainLauncherActivity(this);

        Logger.debug("Main launcher : "+mainLauncherActivity.getName());
        Intent intent = new Intent(DeepLinkRedirectActivity.this, mainLauncherActivity);
        // SINGLE_TOP reuses the main activity if it is already on top of the task, instead of
        // stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
