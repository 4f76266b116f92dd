/*
 * Turns startActivityForResult into a listener callback for code that holds only an Activity.
 * launchIntent adds a headless fragment, and its onCreate starts the intent. Both the result and a
 * launch failure pass through finishWithResult, which removes the fragment and then calls the
 * listener once.
 */
package com.priterex.essentialkit.utilities.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.priterex.essentialkit.utilities.Logger;
import com.priterex.essentialkit.utilities.common.interfaces.IFragmentResultListener;

/**
 * Headless fragment that starts an intent for a result, hands the result to the listener and
 * removes itself.
 */
public class ConnectorFragment extends Fragment {
    private static final String TAG = "ConnectorFragment";
    private static final int REQUEST_CODE = 1;
    private Intent intent;
    private IFragmentResultListener listener;

    public static void launchIntent(Intent intent, Activity activity, IFragmentResultListener listener) {
        ConnectorFragment fragment = new ConnectorFragment();
        fragment.intent = intent;
        fragment.listener = listener;
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Logger.debug("No activity found for " + intent + " : " + e);
            // No app handles the intent. The listener gets a cancel with no data, and false so it
            // can tell this case from the user backing out.
            finishWithResult(Activity.RESULT_CANCELED, null, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        finishWithResult(resultCode, data, true);
    }

    private void finishWithResult(int resultCode, Intent data, boolean intentLaunchedSuccessfully) {
        // Removal is queued before the listener runs. commitAllowingStateLoss stops it from
        // throwing when the activity has already saved its state.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        listener.onResult(resultCode, data, intentLaunchedSuccessfully);
    }
}
