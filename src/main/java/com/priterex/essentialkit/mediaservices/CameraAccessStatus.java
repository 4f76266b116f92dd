/*
 * Three states of camera access: never asked, granted, refused.
 */
package com.priterex.essentialkit.mediaservices;

public enum CameraAccessStatus {
    NotDetermined,
    Authorized,
    Denied
}
