/*
 * Unit tests for ActivityFilter parsing and matching, with no SDK start. Parsing requires
 * activity_name and leaves other keys null. matches(className, id, url) applies each criterion in
 * turn, and the last one applied decides. The url check uses the strategy named by url_regex.
 */
package com.teldalor.android.data.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ignore-list rule that trigger detection rests on: which screen an ActivityFilter matches. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFilterTest {

    @Test
    public void parsesRequiredNameAndLeavesMissingKeysNull() throws JSONException {
        ActivityFilter filter = ActivityFilter.fromJson(new JSONObject("{\"activity_name\":\"Home\"}"));
        assertEquals("Home", filter.activityName);
        assertNull(filter.className);
        assertNull(filter.url);
        // With no class, id or url criterion, even a plausible screen does not match.
        assertFalse(filter.matches("com.app.HomeActivity", "id/main", "https://x"));
    }

    @Test(expected = JSONException.class)
    public void activityNameIsRequired() throws JSONException {
        // A missing activity_name throws rather than yielding a filter.
        ActivityFilter.fromJson(new JSONObject("{\"class_name\":\"Home\"}"));
    }

    @Test
    public void laterCriterionReplacesEarlierResult() throws JSONException {
        ActivityFilter filter = ActivityFilter.fromJson(new JSONObject(
                "{\"activity_name\":\"a\",\"class_name\":\"Home\",\"id\":\"main\"}"));
        // The class and id criteria both agree here, so the result is true.
        assertTrue(filter.matches("com.app.HomeActivity", "id/main", null));
        // the class matches, but the id criterion comes last and decides
        assertFalse(filter.matches("com.app.HomeActivity", "id/other", null));
    }

    @Test
    public void urlUsesTheStoredStrategy() throws JSONException {
        ActivityFilter filter = ActivityFilter.fromJson(new JSONObject(
                "{\"activity_name\":\"a\",\"url\":\"/cart\",\"url_regex\":\"text_contains\"}"));
        // With text_contains the url only has to contain /cart, so a query string after it still
        // matches.
        assertTrue(filter.matches("x", null, "https://shop/cart?id=1"));
        assertFalse(filter.matches("x", null, "https://shop/home"));
    }
}
