/*
 * The outcome of a permission request: granted or denied.
 */
package com.priterex.essentialkit.utilities.helpers.interfaces;

public interface IPermissionRequestCallback {
    void onPermissionGrant();
    void onPermissionDeny();
}
