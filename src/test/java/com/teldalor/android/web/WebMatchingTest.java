package com.teldalor.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teldalor.android.Configs;
import com.teldalor.android.Defaults;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.onboarding.PageMatch;
import com.teldalor.android.data.models.onboarding.WebPage;
import com.teldalor.android.data.models.onboarding.WebStage;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.matcher.web.PageMatcher;
import com.teldalor.android.matcher.web.StageFinder;
import com.teldalor.android.web.trigger.ScriptBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.SdkServer;

/**
 * The rules web detection rests on: which page (PageMatcher) and stage (StageFinder) a page's HTML is,
 * and which element the scripts address. The matchers log through the SDK, so it is started once.
 */
@RunWith(RobolectricTestRunner.class)
public class WebMatchingTest {

    private static SdkServer server;

    @Before
    public void sdk() throws Exception {
        if (server != null) return;
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        server = Host.server(Configs.read("example/config/example-web-key.json"));
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        assertTrue(Host.await(() -> Jiny.getPreferences().isSent(), 10000));
    }

    static final String BILL = "<h1>Your bill</h1><p>Due: 40</p><button class=\"btn big\" id=\"pay\">Pay</button>";

    @Test
    public void pageMatcherPicksThePageWithMostMatchingIdentifiers() throws JSONException {
        WebPage bill = page(1, null, "<h1>Your bill</h1>");
        WebPage pay = page(2, null, "<h1>Your bill</h1>", "<button JINY_DELETEclass=\"\"JINY_DELETE id=\"pay\">");
        WebPage hindi = page(3, new JSONObject().put("hi", new JSONArray().put("<h1>आपका बिल</h1>")), "<h1>Other</h1>");
        PageMatcher matcher = new PageMatcher(Arrays.asList(bill, pay, hindi));
        // Every identifier of a page must be in the HTML (an attribute named by JINY_DELETE is ignored); the most identifiers win.
        assertEquals(2, (int) matcher.matchPage(null, BILL, "", Defaults.UNSET_VALUE, "en").getPage().getPageId());
        assertEquals(1, (int) matcher.matchPage(null, "<h1>Your bill</h1>", "", Defaults.UNSET_VALUE, "en").getPage().getPageId());
        // A page's identifiers for the current locale replace its default ones.
        assertEquals(3, (int) matcher.matchPage(null, "<h1>आपका बिल</h1>", "", Defaults.UNSET_VALUE, "hi").getPage().getPageId());
        assertNull(matcher.matchPage(null, "<h1>आपका बिल</h1>", "", Defaults.UNSET_VALUE, "en"));
        // The previous-page rule holds for a page without identifiers too: with no previous page, only its first two showings.
        PageMatcher any = new PageMatcher(Collections.singletonList(WebPage.fromJson(new JSONObject().put("page_id", 4)
                .put("page_name", "page4").put("should_check_prev_id", true))));
        GuideState.clearShownIds();
        assertNull(any.matchPage(null, BILL, "", Defaults.UNSET_VALUE, "en"));
        GuideState.addShownId("4");
        assertEquals(4, (int) any.matchPage(null, BILL, "", Defaults.UNSET_VALUE, "en").getPage().getPageId());

        // A JINY_INPUT identifier is looked for in the focused element, its typed value left out.
        List<List<String>> groups = Arrays.asList(Collections.singletonList("<h1>Nothing</h1>"),
                Collections.singletonList("<input JINY_INPUTxJINY_INPUTname=\"amount\""));
        assertTrue(PageMatcher.matchesAny(groups, BILL, "<input name=\"amount\" value=\"12\">"));
        assertFalse(PageMatcher.matchesAny(groups, BILL, ""));
    }

    @Test
    public void stageFinderPicksTheStageWithTheHighestWeight() throws JSONException {
        WebStage plain = stage(21, "<button", "<h1>Your bill</h1>");
        WebStage heavy = stage(22, "<p>", "<h1>Your bill</h1>", "JINY_WEIGHT3JINY_WEIGHT<p>Due");
        WebStage missing = stage(23, "<p>", "JINY_WEIGHT9JINY_WEIGHT<h2>Paid</h2>");
        assertEquals(22, (int) StageFinder.findStage(null, Arrays.asList(plain, heavy, missing), BILL, "", "jiny_value", "en").getStage().getStageId());
        // On equal weights the earlier stage wins.
        WebStage same = stage(24, "<p>", "<p>Due");
        assertEquals(21, (int) StageFinder.findStage(null, Arrays.asList(plain, same), BILL, "", "jiny_value", "en").getStage().getStageId());
        assertNull(StageFinder.findStage(null, Collections.singletonList(missing), BILL, "", "jiny_value", "en"));

        // A JINY_VALUE identifier matches the focused select only with the chosen option.
        String select = "<select name=\"plan\"><option>gold</option><option>basic</option></select>";
        WebStage plan = stage(25, "<select", select + "JINY_VALUEgold");
        assertEquals(25, (int) StageFinder.findStage(null, Collections.singletonList(plan), select, select, "jiny_valuegold", "en").getStage().getStageId());
        assertNull(StageFinder.findStage(null, Collections.singletonList(plan), select, select, "jiny_valuebasic", "en"));

        // A JINY_INPUT identifier is looked for in the focused input; its match can be focused by script.
        String form = "<h1>Amount</h1><input name=\"amount\" value=\"12\">";
        PageMatch amount = StageFinder.findStage(null, Collections.singletonList(stage(26, "<input", "<input JINY_INPUTxJINY_INPUTname=\"amount\"")),
                form, "<input name=\"amount\" value=\"12\">", "jiny_value12", "en");
        assertTrue(amount.isInputTag());
        assertEquals("javascript:document.getElementsByTagName('input')[0].focus();", ScriptBuilder.getFocusScript(amount));
        assertNull(StageFinder.findStage(null, Collections.singletonList(stage(26, "<input", "<input JINY_INPUTxJINY_INPUTname=\"amount\"")), form, "", "jiny_value", "en"));

        // Triggers are matched by their web trigger stage, and the match names the trigger.
        Trigger trigger = Trigger.fromJson(new JSONObject().put("trigger_id", 20).put("trigger_name", "pay").put("trigger_mode", "SINGLE_FLOW_TRIGGER")
                .put("trigger_flow_index", 0).put("trigger_stage_identifiers", new JSONObject().put("jiny_web_trigger_stage", json(200, "<button", "<h1>Your bill</h1>"))));
        assertEquals(20, (int) StageFinder.findStageByHolders(null, Collections.singletonList(trigger), BILL, "", "jiny_value").getMatchedTrigger().getId());
    }

    @Test
    public void theTargetIsTheNthElementOfItsTagAsTheScriptsAddressIt() throws JSONException {
        String html = "<script>var s = '<button>';</script><button id=\"later\">Later</button><abbr title=\"x\">A</abbr>"
                + "<a href=\"#home\">Home</a><ul><li>A</li><li>B</li><li>C</li></ul><button id=\"pay\">Pay</button><a href=\"#pay\">Pay</a>";
        // Tags inside scripts are not elements; "<a" does not count "<abbr".
        PageMatch pay = target("<button id=\"pay\"", html);
        assertEquals("button", pay.getSearchLabel());
        assertEquals(1, pay.getChild());
        assertEquals(1, target("<a href=\"#pay\"", html).getChild());
        // Without JINY_INDEX the last occurrence is the target; JINY_INDEXnJINY_INDEX picks the n-th (from 0).
        assertEquals(2, target("<li>", html).getChild());
        assertEquals(1, target("JINY_INDEX1JINY_INDEX<li>", html).getChild());
        assertNull(target("JINY_INDEX5JINY_INDEX<li>", html));
        // "<aside" is its own tag: only "<a" itself needs the space.
        assertEquals(1, target("<aside id=\"b\"", "<ul></ul><aside>A</aside><aside id=\"b\">B</aside>").getChild());
        assertNull(target("<button id=\"gone\"", html));

        assertEquals("javascript:getBounds = function() {var position = document.getElementsByTagName('button')[1].getClientRects()[0];"
                + "return {\"top\":position.top,\"left\":position.left,\"right\":position.right,\"bottom\":position.bottom,"
                + "\"width\":screen.width,\"height\":screen.height};}", ScriptBuilder.getBoundsScript(pay));
        assertEquals("javascript:document.getElementsByTagName('button')[1].click();", ScriptBuilder.getClickScript(pay));
    }

    private static PageMatch target(String pointer, String html) throws JSONException {
        return StageFinder.findStage(null, Collections.singletonList(stage(1, pointer, "<ul>")), html, "", "jiny_value", "en");
    }

    private static JSONObject json(int id, String pointer, String... identifiers) throws JSONException {
        return new JSONObject().put("stage_id", id).put("stage_name", "stage" + id).put("sound_name", "")
                .put("stage_identifiers", new JSONArray(Arrays.asList(identifiers)))
                .put("pointer_identifier", new JSONObject().put("search_string", pointer).put("highlight_clickable", false));
    }

    private static WebStage stage(int id, String pointer, String... identifiers) throws JSONException {
        return WebStage.fromJson(json(id, pointer, identifiers));
    }

    private static WebPage page(int id, JSONObject localeIdentifiers, String... identifiers) throws JSONException {
        return WebPage.fromJson(new JSONObject().put("page_id", id).put("page_name", "page" + id)
                .put("page_identifiers", new JSONArray(Arrays.asList(identifiers))).putOpt("locale_identifiers", localeIdentifiers));
    }
}
