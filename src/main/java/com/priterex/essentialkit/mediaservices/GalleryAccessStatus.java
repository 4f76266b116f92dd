/*
 * The same three access states, reported for gallery read and write access.
 */
package com.priterex.essentialkit.mediaservices;

public enum GalleryAccessStatus {
    NotDetermined,
    Authorized,
    Denied
}
