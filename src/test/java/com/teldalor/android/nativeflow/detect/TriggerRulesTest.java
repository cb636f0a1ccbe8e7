/*
 * Drives ViewFinder.findElement with search nodes written as JSON, and
 * NativeTriggerFinder.findBestTrigger with triggers built in the test, against views added to a
 * fresh vertical LinearLayout. Before each test a login activity is built and the empty layout
 * becomes its content. Only the first run also starts a server with the detect-rules config,
 * installs its router, initialises the SDK in test mode and waits until preferences report sent.
 * Each check then hands a node or a list of triggers to the finders and asserts which view or
 * trigger comes back, or that none does.
 */
package com.teldalor.android.nativeflow.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.R;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.nativemodels.NativeSearchNode;
import com.teldalor.android.data.models.nativemodels.ViewInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.SdkServer;

/**
 * The rules trigger detection rests on: how a stage identifier node finds its view (search types and
 * the "matches" rules, ViewFinder), and which trigger wins (NativeTriggerFinder). The finders read
 * the app package and the locale from the SDK, so the SDK is started once for the whole class.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest {

    /**
     * Static, so its value carries across the test methods of this class. A non-null value means
     * the SDK is already started. It is never reset or stopped here.
     */
    private static SdkServer server;
    /**
     * This is each test's own content root. find and best search from its root view, so only views
     * added here can match.
     */
    private LinearLayout root;

    @Before
    public void screen() throws Exception {
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        // The SDK is started only for the first test; later tests build a new activity but keep
        // using that SDK.
        if (server == null) {
            server = Host.server(Configs.read("src/test/resources/configs/detect-rules.json"));
            Host.installRouter(activity.getApplication(), server);
            JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
            // The tests wait until preferences report sent so that the finders, which read the
            // package and the locale from the SDK, do not run before the SDK is ready.
            assertTrue(Host.await(() -> Jiny.getPreferences().isSent(), 20000));
        }
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Setting the empty layout as content replaces the login screen's own views, so a tag such
        // as login_button only matches what the test adds itself.
        activity.setContentView(root);
    }

    @Test
    public void eachSearchTypeFindsItsView() throws Exception {
        Button ok = add(new Button(root.getContext()));
        ok.setId(android.R.id.button1);
        TextView title = add(new TextView(root.getContext()));
        title.setId(R.id.text_discovery);
        LinearLayout row = add(new LinearLayout(root.getContext()));
        Button login = new Button(root.getContext());
        login.setTag("login_button");
        row.addView(login);
        View menu = add(new View(root.getContext()));
        menu.setContentDescription("Open settings menu");
        View seven = add(new View(root.getContext()));
        seven.setTag(7);

        // For ANDROID_RESOURCE_ID the search string names a framework id (android.R.id.button1),
        // and for RESOURCE_ID it names an id from the app's own R. The integer tag 7 is found by
        // the string '7'.
        assertSame(ok, find("{'search_string':'button1','search_type':'ANDROID_RESOURCE_ID'}"));
        assertSame(title, find("{'search_string':'text_discovery','search_type':'RESOURCE_ID'}"));
        assertSame(login, find("{'search_string':'login_button','search_type':'TAG'}"));
        assertSame(seven, find("{'search_string':'7','search_type':'TAG'}"));
        // CONTENT_DESCRIPTION matches on part of the text: 'settings' finds the view described as
        // 'Open settings menu'.
        assertSame(menu, find("{'search_string':'settings','search_type':'CONTENT_DESCRIPTION'}"));
        // No view here has the jiny_icon_view id, so the search returns null instead of some other
        // view.
        assertNull(find("{'search_string':'jiny_icon_view','search_type':'RESOURCE_ID'}"));
        row.setVisibility(View.GONE); // hidden subtrees are not searched
        // The new button1 is put inside the gone row and the first button1 is removed. The only
        // view with that id is then hidden, so the lookup must fail.
        row.addView(ok = new Button(root.getContext()));
        root.removeViewAt(0);
        ok.setId(android.R.id.button1);
        assertNull(find("{'search_string':'button1','search_type':'ANDROID_RESOURCE_ID'}"));
    }

    @Test
    public void visibleAndAlphaRules() throws Exception {
        Button login = add(new Button(root.getContext()));
        login.setTag("login_button");
        login.setAlpha(0.4f);
        assertSame(login, find("{'search_string':'login_button','search_type':'TAG'}"));
        assertNull(find("{'search_string':'login_button','search_type':'TAG','matches':{'alphaGTE':'0.5'}}"));
        login.setAlpha(0.6f);
        assertSame(login, find("{'search_string':'login_button','search_type':'TAG','matches':{'alphaGTE':'0.5'}}"));
        login.setVisibility(View.INVISIBLE);
        // visible:true rejects the INVISIBLE button, while visible:false accepts it.
        assertNull(find("{'search_string':'login_button','search_type':'TAG','matches':{'visible':true}}"));
        assertSame(login, find("{'search_string':'login_button','search_type':'TAG','matches':{'visible':false}}"));
        assertNull(find("{'search_string':'login_button','search_type':'TAG','matches':{'visible':false,'alphaGTE':'0.5'}}"));
    }

    @Test
    public void textAndRegexRulesInTheSelectedLocale() throws Exception {
        // The label's text has spaces around it, yet the plain text rule matches 'Log in now', so
        // the comparison ignores those spaces. Without text_regex the whole text must match, which
        // is why 'Log in' alone fails.
        TextView label = add(new TextView(root.getContext()));
        label.setTag("label");
        label.setText("  Log in now ");
        EditText phone = add(new EditText(root.getContext()));
        phone.setTag("phone");
        phone.setHint("Phone number");
        String node = "{'search_string':'label','search_type':'TAG','matches':%s}";

        assertSame(label, find(String.format(node, "{'text':{'en':'Log in now'}}")));
        assertNull(find(String.format(node, "{'text':{'en':'Log in'}}")));
        // text_regex picks the comparison: starts-with, ends-with, contains, or whole-text
        // equality that ignores case.
        assertSame(label, find(String.format(node, "{'text':{'en':'Log in'},'text_regex':'text_starts_with'}")));
        assertSame(label, find(String.format(node, "{'text':{'en':'now'},'text_regex':'text_ends_with'}")));
        assertSame(label, find(String.format(node, "{'text':{'en':'in n'},'text_regex':'text_contains'}")));
        assertSame(label, find(String.format(node, "{'text':{'en':'LOG IN NOW'},'text_regex':'text_equals_ignore_case'}")));
        // Only the selected locale's ("en") text counts; a text for another locale does not.
        assertNull(find(String.format(node, "{'text':{'hi':'Log in now','en':'Sign up'}}")));
        // The EditText has no text, so the match on 'Phone number' comes from its hint.
        assertSame(phone, find("{'search_string':'phone','search_type':'TAG','matches':{'text':{'en':'Phone number'}}}"));
        label.setVisibility(View.INVISIBLE);
        // With visible:false, the text rule still applies to the INVISIBLE label.
        assertSame(label, find(String.format(node, "{'text':{'en':'Log in now'},'visible':false}")));
    }

    @Test
    public void boundsAndChildCountRules() throws Exception {
        LinearLayout list = add(new LinearLayout(root.getContext()));
        list.setTag("list");
        list.addView(new View(root.getContext()));
        list.addView(new View(root.getContext()));
        String node = "{'search_string':'list','search_type':'TAG','matches':%s}";

        // child_count must equal the number of direct children: 2 matches and 3 does not.
        assertSame(list, find(String.format(node, "{'child_count':2}")));
        assertNull(find(String.format(node, "{'child_count':3}")));
        assertSame(list, find(String.format(node, "{'x_in_bound':true,'y_in_bound':true}")));
        // After moving the list above the screen, y_in_bound fails while x_in_bound still holds,
        // so each axis is checked on its own.
        list.setTranslationY(-5000); // moved above the screen
        assertNull(find(String.format(node, "{'y_in_bound':true}")));
        assertSame(list, find(String.format(node, "{'x_in_bound':true}")));
    }

    @Test
    public void focusCheckedSelectedAndEnabledRules() throws Exception {
        CheckBox agree = add(new CheckBox(root.getContext()));
        agree.setTag("agree");
        EditText name = add(new EditText(root.getContext()));
        name.setTag("name");
        String node = "{'search_string':'agree','search_type':'TAG','matches':%s}";

        // is_checked and is_selected follow the CheckBox's state and do not match until it is set.
        // is_enabled:false matches only once the view is disabled.
        assertNull(find(String.format(node, "{'is_checked':true}")));
        agree.setChecked(true);
        assertSame(agree, find(String.format(node, "{'is_checked':true}")));
        assertNull(find(String.format(node, "{'is_selected':true}")));
        agree.setSelected(true);
        assertSame(agree, find(String.format(node, "{'is_selected':true}")));
        assertSame(agree, find(String.format(node, "{'is_enabled':true}")));
        agree.setEnabled(false);
        assertSame(agree, find(String.format(node, "{'is_enabled':false}")));
        assertNull(find(String.format(node, "{'is_enabled':true}")));
        // focus: an EditText must hold it itself; other views never match it
        assertSame(name, find("{'search_string':'name','search_type':'TAG','matches':{'focus':false}}"));
        // The focus:true check below only means something if requestFocus succeeded, so that is
        // asserted first.
        assertTrue(name.requestFocus());
        assertSame(name, find("{'search_string':'name','search_type':'TAG','matches':{'focus':true}}"));
        assertNull(find(String.format(node, "{'focus':false}")));
    }

    @Test
    public void theTriggerWithEveryNodeOnScreenAndTheHighestWeightWins() throws Exception {
        // Only login_button and title are on screen; help is not, so any trigger that needs help
        // cannot win.
        add(new Button(root.getContext())).setTag("login_button");
        add(new TextView(root.getContext())).setTag("title");
        String present = "{'search_string':'login_button','search_type':'TAG'%s}";
        String title = "{'search_string':'title','search_type':'TAG'}";
        String absent = "{'search_string':'help','search_type':'TAG','matches':{'jiny_weight':9}}";

        // A trigger scores the sum of its nodes' jiny_weight, and a node without a weight counts
        // 1. That gives one 1, two 1+1=2, heavy 3 and tie 1+1=2. missing would score 5+9 but has a
        // node off screen.
        Trigger one = trigger(1, String.format(present, ""));
        Trigger two = trigger(2, String.format(present, ""), title);
        Trigger missing = trigger(3, String.format(present, ",'matches':{'jiny_weight':5}"), absent);
        Trigger heavy = trigger(4, String.format(present, ",'matches':{'jiny_weight':3}"));
        Trigger tie = trigger(5, String.format(present, ",'matches':{'jiny_weight':-4}"), title);

        assertEquals(2, best(one, two, missing).getId().intValue()); // 1+1 beats 1; 5+9 has a node off screen
        // heavy's single node weighs 3, which beats two's 1+1=2.
        assertEquals(4, best(one, two, heavy).getId().intValue());
        assertEquals(2, best(two, tie).getId().intValue()); // -4 counts as 1: a tie keeps the earlier
        // When the only trigger has a node off screen, the result is null rather than a partial
        // match.
        assertNull(best(missing));
    }

    /**
     * Adds the view to the test root and returns it with its own type, so the test can go on
     * setting it up.
     */
    private <V extends View> V add(V view) {
        root.addView(view);
        return view;
    }

    /**
     * Parses the single-quoted JSON, which org.json accepts, into a search node and searches the
     * whole window from its root view. It returns the found view, or null when no ViewInfo comes
     * back.
     */
    private View find(String json) throws Exception {
        ViewInfo info = ViewFinder.findElement(root.getRootView(), NativeSearchNode.fromJson(new JSONObject(json)));
        return info == null ? null : info.getView();
    }

    /**
     * Builds a SINGLE_FLOW_TRIGGER whose only stage has the given nodes as its identifiers. The
     * stage id is 100 plus the trigger id, so trigger 4 gets stage 104, named s4.
     */
    private static Trigger trigger(int id, String... nodes) throws Exception {
        JSONArray identifiers = new JSONArray();
        for (String node : nodes) identifiers.put(new JSONObject(node));
        JSONObject stage = new JSONObject().put("stage_id", 100 + id).put("stage_name", "s" + id).put("stage_type", "NORMAL")
                .put("stage_identifiers", identifiers);
        return Trigger.fromJson(new JSONObject().put("trigger_id", id).put("trigger_name", "t" + id)
                .put("trigger_mode", "SINGLE_FLOW_TRIGGER").put("trigger_flow_index", 0)
                .put("trigger_stage_identifiers", new JSONObject().put("jiny_native_trigger_stage", stage)));
    }

    private Trigger best(Trigger... triggers) {
        List<Trigger> list = new ArrayList<>();
        for (Trigger t : triggers) list.add(t);
        // The list keeps the order of the arguments, and that order settles ties: best(two, tie)
        // returns two.
        return NativeTriggerFinder.findBestTrigger(root.getRootView(), list);
    }
}
