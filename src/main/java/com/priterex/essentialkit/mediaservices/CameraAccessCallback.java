/*
 * Maps the outcome of a permission request to a camera access status for its listener: a grant
 * reports Authorized and a denial reports Denied, so NotDetermined never comes from here.
 */
package com.priterex.essentialkit.mediaservices;

import com.priterex.essentialkit.utilities.helpers.interfaces.IPermissionRequestCallback;

public final class CameraAccessCallback implements IPermissionRequestCallback {
    /**
     * Not null-checked, so a null listener throws when either callback fires.
     */
    public final IMediaServices.IRequestCameraAccessListener listener;

    public CameraAccessCallback(IMediaServices.IRequestCameraAccessListener listener){
        this.listener = listener;
    }

    @Override
    public final void onPermissionGrant() {
        listener.onComplete(CameraAccessStatus.Authorized);
    }

    @Override
    public final void onPermissionDeny() {
        listener.onComplete(CameraAccessStatus.Denied);
    }
}
