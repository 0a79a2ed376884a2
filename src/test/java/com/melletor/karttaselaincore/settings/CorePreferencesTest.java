/*
 * Checks the rules CorePreferences applies to stored values, against the Robolectric application
 * with the core preferences cleared before each test. Subscription validity is driven by a status
 * string and an expiry written in epoch seconds through putString. applyServerSettings takes a
 * JSON array of key and typed-value objects and feeds the subscription getters. clearSubscription
 * resets those getters but keeps the free use token. The remaining tests cover the auth token and
 * product list parsing and a round-trip of the remembered password.
 */
package com.melletor.karttaselaincore.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preference rules the licence and subscription checks rest on. */
@RunWith(RobolectricTestRunner.class)
public class CorePreferencesTest {

    Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the cleared state is in place before the test body
        // reads anything.
        CorePreferences.getCorePrefs(app).edit().clear().commit();
    }

    /**
     * Returns epoch seconds, as a string, offset by the given milliseconds from now; this is the
     * form the expiry preference is stored in. For example, seconds(3600 * 1000) is one hour
     * ahead, and integer division drops the sub-second part.
     */
    static String seconds(long fromNowMillis) {
        return String.valueOf((System.currentTimeMillis() + fromNowMillis) / 1000);
    }

    @Test
    public void subscriptionIsValidOnlyWithValidStatusAndAnExpiryAhead() {
        // With nothing stored, the subscription is invalid.
        assertFalse(CorePreferences.isSubscriptionValid(app));
        CorePreferences.putString(app, "subscription_status", "valid");
        assertFalse("no expiry date", CorePreferences.isSubscriptionValid(app));
        // seconds(-1000) is one second in the past, so a "valid" status with that expiry is still
        // refused.
        CorePreferences.putString(app, "subscription_expiration_date", seconds(-1000));
        assertFalse("expired", CorePreferences.isSubscriptionValid(app));
        CorePreferences.putString(app, "subscription_expiration_date", seconds(3600 * 1000));
        assertTrue(CorePreferences.isSubscriptionValid(app));
        // A future expiry is not enough once the status is anything other than "valid".
        CorePreferences.putString(app, "subscription_status", "expired");
        assertFalse(CorePreferences.isSubscriptionValid(app));
    }

    @Test
    public void serverSettingsFeedTheSubscriptionStateAndClearingDropsIt() {
        // Each element names a key and exactly one of stringValue, boolValue or intValue, matching
        // the type its getter returns.
        CorePreferences.applyServerSettings(app, "[{\"key\":\"subscription_status\",\"stringValue\":\"valid\"},"
                + "{\"key\":\"subscription_type\",\"stringValue\":\"plus\"},"
                + "{\"key\":\"subscription_expiration_date\",\"stringValue\":\"1893456000\"},"
                + "{\"key\":\"subscription_info_text\",\"stringValue\":\"<b>Plus</b>\"},"
                + "{\"key\":\"free_use_token\",\"stringValue\":\"free-1\"},"
                + "{\"key\":\"full_sync_enabled\",\"boolValue\":true},"
                + "{\"key\":\"app_version\",\"intValue\":140}]");
        assertEquals("plus", CorePreferences.getSubscriptionType(app));
        // The server value is in seconds, while the getter returns a Date in milliseconds:
        // 1893456000 × 1000 = 1893456000000.
        assertEquals(1893456000000L, CorePreferences.getSubscriptionExpirationDate(app).getTime());
        assertEquals("<b>Plus</b>", CorePreferences.getSubscriptionInfoText(app));
        assertTrue(CorePreferences.isFullSyncEnabled(app));
        assertEquals(140, CorePreferences.getAppVersion(app));
        // An entered token is stored first, so the test can show that clearSubscription resets it.
        CorePreferences.setEnteredSubscriptionToken(app, "CODE1234");

        CorePreferences.clearSubscription(app);

        // After clearing, the string getters read back "" rather than null, while the expiry date
        // getter reads back null.
        assertEquals("", CorePreferences.getEnteredSubscriptionToken(app));
        assertEquals("", CorePreferences.getSubscriptionType(app));
        assertNull(CorePreferences.getSubscriptionExpirationDate(app));
        assertFalse(CorePreferences.isSubscriptionValid(app));
        // What the server grants to everyone stays.
        assertEquals("free-1", CorePreferences.getFreeUseToken(app));
    }

    @Test
    public void authTokenAndProductListRules() {
        assertFalse(CorePreferences.hasAuthToken(app));
        // An empty token counts as no token at all.
        CorePreferences.setAuthToken(app, "");
        assertFalse(CorePreferences.hasAuthToken(app));
        CorePreferences.setAuthToken(app, "abc");
        assertTrue(CorePreferences.hasAuthToken(app));

        assertNull(CorePreferences.getInAppProductsList(app));
        CorePreferences.putString(app, "in_app_products_list", "not json");
        // A stored value that is not JSON makes the getter return null instead of throwing.
        assertNull(CorePreferences.getInAppProductsList(app));
        CorePreferences.putString(app, "in_app_products_list", "{\"products\":[{\"title\":\"Plus\",\"items\":[]}]}");
        assertEquals(1, CorePreferences.getInAppProductsList(app).length());
        // The product list key belongs to subscriptionStateKeys.
        assertTrue(CorePreferences.subscriptionStateKeys.contains("in_app_products_list"));
    }

    @Test
    public void rememberedPasswordComesBackAsSaved() {
        // The password contains non-ASCII letters, so the round-trip also covers their encoding.
        CorePreferences.setRememberMePassword(app, "Kääpä5");
        assertEquals("Kääpä5", CorePreferences.getRememberMePassword(app));
    }
}
