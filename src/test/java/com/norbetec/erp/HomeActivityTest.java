/*
 * Checks HomeActivity under Robolectric once a session is stored. The page must load with the
 * session cookie, and the loading overlay and disabled logout button must hold until the page
 * finishes. Logout must then clear the session and return to MainActivity.
 */
package com.norbetec.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private static final String HOME_PAGE_URL = "http://portal.example/a/homeLinkAct";

    /**
     * Stores a session cookie and the logged-in flag before the activity is built, so both are in
     * place when setup() runs onCreate.
     */
    private static HomeActivity startLoggedIn() {
        AppPreferences appPreferences = new AppPreferences(RuntimeEnvironment.getApplication());
        appPreferences.saveSessionID("JSESSIONID=abc123; Path=/");
        appPreferences.loginUser();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void homeLoadsThePortalWithTheSessionCookieAndShowsLoadingUntilThePageFinishes() {
        HomeActivity activity = startLoggedIn();
        assertEquals(HOME_PAGE_URL, shadowOf(activity.homeContent).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(HOME_PAGE_URL).contains("JSESSIONID=abc123"));
        assertFalse(activity.logoutButton.isEnabled());

        // Robolectric's WebView loads nothing, so onPageStarted and onPageFinished are called by
        // hand to move the page through its states.
        WebViewClient client = shadowOf(activity.homeContent).getWebViewClient();
        client.onPageStarted(activity.homeContent, HOME_PAGE_URL, null);
        assertEquals(View.VISIBLE, activity.loadingLayout.getVisibility());
        assertNotNull(((GifDecoderView) activity.loadingLayout.getChildAt(0)).getDrawable());

        client.onPageFinished(activity.homeContent, HOME_PAGE_URL);
        assertEquals(View.GONE, activity.loadingLayout.getVisibility());
        assertTrue(activity.logoutButton.isEnabled());
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToMain() {
        HomeActivity activity = startLoggedIn();
        // The logout button stays disabled until a page finishes, and a disabled view ignores
        // performClick, so the finish event has to come first.
        shadowOf(activity.homeContent).getWebViewClient().onPageFinished(activity.homeContent, HOME_PAGE_URL);
        activity.logoutButton.performClick();
        AppPreferences appPreferences = new AppPreferences(RuntimeEnvironment.getApplication());
        assertFalse(appPreferences.isUserLoggedIn());
        assertEquals("", appPreferences.getSessionID());
        // A null cookie shows that logout cleared the session from CookieManager as well as from
        // preferences.
        assertNull(CookieManager.getInstance().getCookie(HOME_PAGE_URL));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
