/*
 * Maps the outcome of a permission request to a gallery access status for its listener: a grant
 * reports Authorized and a denial reports Denied, so NotDetermined never comes from here.
 */
package com.priterex.essentialkit.mediaservices;

import com.priterex.essentialkit.utilities.helpers.interfaces.IPermissionRequestCallback;

public final class GalleryReadAccessCallback implements IPermissionRequestCallback {
    /**
     * Stored unchecked, so a null listener causes a NullPointerException on the first callback.
     */
    public final IMediaServices.IRequestGalleryAccessListener listener;

    public GalleryReadAccessCallback(IMediaServices.IRequestGalleryAccessListener listener){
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
