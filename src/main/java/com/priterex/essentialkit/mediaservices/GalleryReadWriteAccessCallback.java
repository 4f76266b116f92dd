/*
 * Gives the listener one gallery status for the whole permission request: Authorized on grant,
 * Denied on denial, and never NotDetermined. The mapping matches the read-only callback.
 */
package com.priterex.essentialkit.mediaservices;

import com.priterex.essentialkit.utilities.helpers.interfaces.IPermissionRequestCallback;

public final class GalleryReadWriteAccessCallback implements IPermissionRequestCallback {
    /**
     * Not null-checked, so a null listener throws when either callback fires.
     */
    public final IMediaServices.IRequestGalleryAccessListener listener;

    public GalleryReadWriteAccessCallback(IMediaServices.IRequestGalleryAccessListener listener){
        this.listener = listener;
    }

    @Override
    public final void onPermissionGrant() {
        listener.onComplete(GalleryAccessStatus.Authorized);
    }

    @Override
    public final void onPermissionDeny() {
        listener.onComplete(GalleryAccessStatus.Denied);
    }

}
