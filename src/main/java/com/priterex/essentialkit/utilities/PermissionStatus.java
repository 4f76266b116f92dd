/*
 * Generic permission state, derived from the current grant and the stored record of earlier
 * requests.
 */
package com.priterex.essentialkit.utilities;

public enum PermissionStatus {
    NotDetermined,
    Authorized,
    Denied
}
