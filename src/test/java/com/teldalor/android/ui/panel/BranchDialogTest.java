/*
 * Checks the branch dialog that a BRANCH stage opens under the panel-branch config. The Intent
 * started on the host carries the branch sound name. Opening the panel from it shows a
 * BranchDialog whose title and two flow rows are checked. Clicking the second row must finish the
 * panel and leave balance_flow as the tracker's last stored page. The same Intent then opens a
 * second panel to check that its close button finishes it too.
 */
package com.teldalor.android.ui.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.ui.branchdialog.BranchDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.SdkServer;

/**
 * A BRANCH stage of the running flow (StageManager launcher) opens the panel with the branch
 * dialog: the title and branch flows in the current locale; the flow chosen is shown; close closes.
 */
@RunWith(RobolectricTestRunner.class)
public class BranchDialogTest {

    @Test
    public void branchStageOpensDialogAndChosenFlowIsShown() throws Exception {
        Activity host = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        SdkServer server = Panels.start(host, "panel-branch.json", "help.mp3");

        Intent intent = Panels.nextStarted(host);
        assertEquals("login_help", intent.getStringExtra("extras_branch_sound_url"));
        final JinyBottomFloaterActivity panel = Panels.open(intent);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BranchDialog && dialog.isShowing());
        assertEquals("What would you like to do?", ((TextView) dialog.findViewById(R.id.text_branch_title)).getText().toString());
        ListView list = dialog.findViewById(R.id.list_flow_branch);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second of the two flows, and the click below uses the same row, so this
        // text names the flow expected in the history.
        assertEquals("Check my balance", ((TextView) list.getChildAt(1).findViewById(R.id.item_text_flow)).getText().toString());
        assertTrue(Host.await(() -> Panels.received(server, SdkServer.ANALYTICS, "\"branch_enabled\":true"), 10000));

        list.getChildAt(1).performClick();
        assertTrue(Host.await(panel::isFinishing, 10000));
        // The last stored page is the newest one, so it shows which flow the click started.
        List<Flow> history = Jiny.getSessionManager().getTracker().getStoredPages();
        assertEquals("balance_flow", history.get(history.size() - 1).getFlowName());

        // Opening the same Intent again gives a fresh panel, so closing is tested apart from
        // choosing a flow.
        final JinyBottomFloaterActivity again = Panels.open(intent);
        ShadowDialog.getLatestDialog().findViewById(R.id.img_close).performClick();
        assertTrue(Host.await(again::isFinishing, 10000));
        server.stop();
    }
}
