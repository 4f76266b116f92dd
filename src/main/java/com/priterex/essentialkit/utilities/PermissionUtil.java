/*
 * Checks and requests runtime permissions, and keeps a record in private SharedPreferences of
 * which ones the user has answered, so that a refused permission can be told apart from one never
 * asked. getPermissionStatus reads the grant and that record. requestPermissions drops permissions
 * already granted, may show the caller's explanation first, then adds a headless fragment that
 * asks the system. When the answer arrives, the fragment records each answered permission, removes
 * itself and calls either grant or deny on the callback.
 */
package com.priterex.essentialkit.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.priterex.essentialkit.utilities.helpers.interfaces.IPermissionRequestCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionUtil {
    /** Remembers which permissions were asked before, to tell Denied from NotDetermined. */
    private static final String PREFERENCES = "permission_requests";

    /**
     * A null permission is one this Android version doesn't need, so it counts as Authorized.
     */
    public static PermissionStatus getPermissionStatus(Context context, String permission) {
        if (permission == null || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.Authorized;
        }
        // Example: a permission asked once and refused has its stored flag set to true, so it
        // reads Denied; one never asked has no flag and reads NotDetermined.
        return getPreferences(context).getBoolean(permission, false) ? PermissionStatus.Denied : PermissionStatus.NotDetermined;
    }

    public static void requestPermission(Activity activity, String permission, String description, IPermissionRequestCallback callback) {
        requestPermissions(activity, Collections.singletonList(permission), description, callback);
    }

    /**
     * Asks for the permissions not granted yet, showing the description first when Android says a
     * rationale is due. Null entries are skipped.
     */
    public static void requestPermissions(final Activity activity, List<String> permissions, String description, final IPermissionRequestCallback callback) {
        final ArrayList<String> pending = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : permissions) {
            // Null entries count as Authorized here and are never added, so the system is only
            // asked for real permission names.
            if (getPermissionStatus(activity, permission) != PermissionStatus.Authorized) {
                pending.add(permission);
                // One permission that is due a rationale is enough to show the dialog before the
                // system request for the whole pending list.
                showRationale |= activity.shouldShowRequestPermissionRationale(permission);
            }
        }

        // With nothing left to ask, the callback fires synchronously, before this method returns.
        if (pending.isEmpty()) {
            callback.onPermissionGrant();
        } else if (showRationale) {
            // The dialog can't be cancelled, so its only way out is OK, which always goes on to
            // the system request.
            new AlertDialog.Builder(activity)
                    .setMessage(description)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PermissionRequestFragment.request(activity, pending, callback);
                        }
                    })
                    .show();
        } else {
            PermissionRequestFragment.request(activity, pending, callback);
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Headless fragment that asks the system for the permissions and removes itself on the answer.
     */
    public static class PermissionRequestFragment extends Fragment {
        private static final String TAG = "PermissionRequestFragment";
        private static final int REQUEST_CODE = 1;
        private String[] permissions;
        private IPermissionRequestCallback callback;

        /**
         * Stores the list and callback in the new fragment's fields. The system request starts in
         * onCreate once the queued transaction runs, not during this call.
         */
        static void request(Activity activity, List<String> permissions, IPermissionRequestCallback callback) {
            PermissionRequestFragment fragment = new PermissionRequestFragment();
            fragment.permissions = permissions.toArray(new String[0]);
            fragment.callback = callback;
            activity.getFragmentManager().beginTransaction().add(fragment, TAG).commit();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Every permission in the answer is marked as asked, whether granted or not. This is
            // what later lets getPermissionStatus report Denied instead of NotDetermined.
            SharedPreferences.Editor editor = getPreferences(getActivity()).edit();
            // An empty result array, as Android gives when the request is interrupted, starts
            // granted as false and so reports a denial.
            boolean granted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                editor.putBoolean(permissions[i], true);
                granted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            editor.apply();
            // commitAllowingStateLoss lets the fragment be removed even if the result arrives
            // after the activity has saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();

            if (granted) {
                callback.onPermissionGrant();
            } else {
                callback.onPermissionDeny();
            }
        }
    }
}
