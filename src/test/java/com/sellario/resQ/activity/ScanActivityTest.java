/*
 * Robolectric tests of the scanner that the My devices grid opens. The scanner pairs a scanned
 * tracker serial with an asset barcode and sends the pair to the server. Instead of camera frames,
 * the tests call handleResult directly with ZXing Result objects. The first scan fills the tracker
 * field; once the asset header is tapped, the next scan fills the asset field. setUp records every
 * MediaPlayer the screen creates so that each beep can be checked, and answer waits for the
 * server's reply dialog and returns its title.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest extends ServerBacked {

    /** The player of each beep. */
    private final List<ShadowMediaPlayer> beeps = new ArrayList<>();

    /**
     * The beeps list holds the shadow of each player in creation order, so index 0 is the beep of
     * the first scan and index 1 the beep of the second.
     */
    @Before
    public void setUp() {
        // A create listener only sees players made after it is set, so it is installed before any
        // scanner is opened.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
        // Every data source gets an empty MediaInfo, so the shadow player can be prepared and
        // started for any sound the screen loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    // A ResQ button stands for the tracker here: the server asks only that the serial is one of the user's devices.
    @Test
    public void labelsAnAssetWithTheUsersTrackerAndReturnClearsBoth() throws Exception {
        // The button is registered under the signed-in user's id, so the server finds TR-1 among
        // that user's devices.
        MyDevices.addButton(server, Run.signedInAs(server, "ann@example.com"), "TR-1", "Bag tracker");
        ScanActivity scan = open();
        scan.handleResult(new Result("TR-1", null, null, BarcodeFormat.QR_CODE));
        assertEquals("TR-1", text(scan, R.id.tv_tracker));
        // After one scan there is exactly one player, and it has already been started.
        assertEquals(1, beeps.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, beeps.get(0).getState());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.fab_return).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.fab_check_scan).getVisibility());

        // Tapping the asset header switches the scanner to assets, and the tag text confirms the
        // mode before the barcode is handed in.
        scan.findViewById(R.id.header_ll_asset).performClick();
        assertEquals("Scanning Asset...", text(scan, R.id.tv_tag));
        scan.handleResult(new Result("0123456789012", null, null, BarcodeFormat.EAN_13));
        assertEquals("0123456789012", text(scan, R.id.tv_asset));
        assertEquals(ShadowMediaPlayer.State.STARTED, beeps.get(1).getState());
        scan.findViewById(R.id.fab_check_scan).performClick();
        assertEquals("Success", answer("Asset 0123456789012 is now labelled with Bag tracker (TR-1)."));
        // After a successful labelling, the tracker is reset and the check button is hidden again,
        // so a new pair must be scanned.
        assertEquals("Not available", text(scan, R.id.tv_tracker));
        assertEquals(View.GONE, scan.findViewById(R.id.fab_check_scan).getVisibility());

        // A tracker is scanned again only to show that the return button clears it and puts the
        // mode back to trackers.
        scan.handleResult(new Result("TR-1", null, null, BarcodeFormat.QR_CODE));
        scan.findViewById(R.id.fab_return).performClick();
        assertEquals("Not available", text(scan, R.id.tv_tracker));
        assertEquals("Scanning Tracker...", text(scan, R.id.tv_tag));
        assertEquals(View.GONE, scan.findViewById(R.id.fab_return).getVisibility());
    }

    @Test
    public void refusesAnAssetBeforeATrackerAndATrackerTheUserDoesNotOwn() throws Exception {
        MyDevices.addButton(server, Run.signedInAs(server, "bob@example.com"), "TR-9", "Bob's tracker");
        // The tracker belongs to another account, and signing in again makes the phone's user the
        // one who will scan it.
        Run.signedInAs(server, "ann@example.com");
        ScanActivity scan = open();
        // With no tracker scanned yet, the asset header is refused with a toast and the mode stays
        // on trackers.
        scan.findViewById(R.id.header_ll_asset).performClick();
        assertEquals("Please scan Tracker to proceed", ShadowToast.getTextOfLatestToast());
        assertEquals("Scanning Tracker...", text(scan, R.id.tv_tag));

        scan.handleResult(new Result("TR-9", null, null, BarcodeFormat.QR_CODE));
        scan.findViewById(R.id.header_ll_asset).performClick();
        scan.handleResult(new Result("0123456789012", null, null, BarcodeFormat.EAN_13));
        scan.findViewById(R.id.fab_check_scan).performClick();
        assertEquals("Error", answer("The tracker TR-9 is not in your account."));
        // On an error reply the scanned tracker is kept and the check button stays shown, so the
        // pair can be sent again without rescanning.
        assertEquals("TR-9", text(scan, R.id.tv_tracker));
        assertTrue(scan.findViewById(R.id.fab_check_scan).isShown());
    }

    /** My devices' scan item, and the scanner it opens. */
    private static ScanActivity open() {
        // Opens My devices, picks the scan item from its menu, and returns the activity that item
        // started.
        ResQbuttonsGridView grid = MyDevices.open().get();
        shadowOf(grid).clickMenuItem(R.id.scan_asset);
        return (ScanActivity) Run.follow(grid);
    }

    /** Waits for the dialog with the server's answer; returns its title. */
    private static String answer(String message) {
        // Run.until repeats the check until the latest dialog's message view shows the expected
        // text. When there is no dialog yet, or the dialog has no message view, the check counts
        // as not yet. The title is then read from that same latest dialog.
        Run.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView shown = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
            return shown != null && message.equals(shown.getText().toString());
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    /**
     * Both fields read through this helper are TextViews.
     */
    private static String text(ScanActivity scan, int id) {
        return ((TextView) scan.findViewById(id)).getText().toString();
    }
}
