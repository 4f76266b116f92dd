/*
 * Keeps the app's deep link listener in a static field. When the listener is registered, it
 * replays any link that DeepLinkRedirectActivity stored while no listener existed.
 */
package com.priterex.android.essentialkit.features.deeplinkservices;

import android.content.Context;

import com.priterex.essentialkit.utilities.common.interfaces.IFeature;
import com.priterex.essentialkit.utilities.Logger;

public class DeepLinkServices implements IFeature
{
    private Context context;
    /**
     * Static so the redirect activity can reach it without an instance. It stays null until
     * initialise runs.
     */
    public static IDeepLinkServices.IDeepLinkRequestListener deepLinkListener;

    public DeepLinkServices(Context context){
        this.context = context;
    }

    public void initialise(final IDeepLinkServices.IDeepLinkRequestListener deepLinkListener)
    {
        DeepLinkServices.deepLinkListener = deepLinkListener;
        String launchDeepLink = DeepLinkStore.getLaunchDeepLink(context);
        if(launchDeepLink != null){
            Logger.debug("Found one deeplink which launch this application : "+launchDeepLink);
            // The stored link is delivered before it is deleted, so if onOpen throws, the link
            // stays in the store.
            deepLinkListener.onOpen(launchDeepLink);
            DeepLinkStore.deleteLaunchDeepLink(context);
        }
    }

    /**
     * Both can-handle checks return false for every link.
     */
    public boolean canHandleUrlSchemeLink(String link) {
        return false;
    }

    public boolean canHandleUniversalLink(String link) {
        return false;
    }

    @Override
    public String getFeatureName() {
        return "Deep link services";
    }
}
