package com.priterex.essentialkit.mediaservices;

import com.priterex.essentialkit.utilities.common.Asset;

//camera capture, gallery access
public interface IMediaServices {
    // failure message on failure, will return Asset file saved at storage location otherwise
    public interface IMediaAssetSelectionListener {
        /**
         * Receives a copy of the picked or captured image stored in app storage, not the source
         * gallery or camera item.
         */
        public void onSuccess(Asset data);
        public void onFailure(String error);
    }

    // returns save image result
    public interface ISaveAssetToGalleryListener {
        public void onSuccess();
        public void onFailure(String error);
    }

    // based on camera access status make operations for permission
    public interface IRequestCameraAccessListener {
        /**
         * Called once with Authorized or Denied after the permission dialog; the callback classes
         * here never pass NotDetermined.
         */
        public void onComplete(CameraAccessStatus cameraAccessStatus);
    }

    // based on gallery access status make operations for permission
    public interface IRequestGalleryAccessListener {
        public void onComplete(GalleryAccessStatus galleryAccessStatus);
    }
}
