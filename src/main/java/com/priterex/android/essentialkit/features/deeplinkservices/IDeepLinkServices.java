/*
 * Declares the callback that receives an opened deep link as a string.
 */
package com.priterex.android.essentialkit.features.deeplinkservices;

public interface IDeepLinkServices {
    interface IDeepLinkRequestListener {
        void onOpen(String link);
    }
}
