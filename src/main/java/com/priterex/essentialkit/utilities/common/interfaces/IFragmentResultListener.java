/*
 * Receives an activity result, plus whether the intent could be started at all.
 */
package com.priterex.essentialkit.utilities.common.interfaces;

import android.content.Intent;

public interface IFragmentResultListener {
    void onResult(int resultCode, Intent data, boolean intentLaunchedSuccessfully);
}
