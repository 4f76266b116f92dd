/*
 * Robolectric tests of deep link delivery. They check that a link opened through the app's
 * manifest reaches DeepLinkRedirectActivity, which finishes and starts UnityPlayerActivity. The
 * link must then reach the listener exactly once. If no listener exists yet, it waits in
 * DeepLinkStore until initialise; if one already exists, it goes to that listener at once and
 * nothing is left stored.
 */
package com.priterex.android.essentialkit.features.deeplinkservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkServicesTest {
    private static final String LINK = "numfeud13://game/join?code=42";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> opened = new ArrayList<>();
    private final IDeepLinkServices.IDeepLinkRequestListener listener = opened::add;

    @Before
    public void noListenerYet() {
        // deepLinkListener is static, so it is cleared before each test. Otherwise a listener set
        // by an earlier test would still be present when the link opens.
        DeepLinkServices.deepLinkListener = null;
    }

    /** Opens the link as Android does: the manifest's intent filter picks the activity. */
    private Activity openLink() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the VIEW intent through the package manager tests the manifest's intent
        // filter, not just the activity class.
        String handler = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(DeepLinkRedirectActivity.class.getName(), handler);
        Activity activity = Robolectric.buildActivity(DeepLinkRedirectActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), launched.getComponent().getClassName());
        // With FLAG_ACTIVITY_SINGLE_TOP, a host activity already on top receives the intent
        // through onNewIntent instead of a second copy being started.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        return activity;
    }

    @Test
    public void linkOpenedBeforeInitialiseIsDeliveredOnceByInitialise() {
        openLink();
        assertTrue(opened.isEmpty());

        new DeepLinkServices(context).initialise(listener);
        assertEquals(List.of(LINK), opened);

        // A second initialise must not repeat the link, so the stored copy is expected to be gone
        // after the first delivery.
        new DeepLinkServices(context).initialise(listener);
        assertEquals(List.of(LINK), opened);
    }

    @Test
    public void linkOpenedAfterInitialiseGoesStraightToTheListener() {
        new DeepLinkServices(context).initialise(listener);
        assertTrue(opened.isEmpty());

        openLink();
        assertEquals(List.of(LINK), opened);
        assertNull(DeepLinkStore.getLaunchDeepLink(context));
    }
}
