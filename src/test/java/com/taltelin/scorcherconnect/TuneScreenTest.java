package com.taltelin.scorcherconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Random;

/** Tune editing and map writing through TuneActivity, opened from the connected app, with the tuner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TuneScreenTest {
    private Host host;
    private ActivityController<TuneActivity> tune;

    @Before
    public void start() throws InterruptedException {
        host = new Host(1, 100, 40);
        assertTrue(Host.waitUntil(() -> host.tuner.isFlowOn()));
    }

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    /** Opens TuneActivity as Android does for the intent, with MainActivity paused beneath it. */
    private TuneActivity open(Intent intent) throws InterruptedException {
        host.main.pause();
        tune = Robolectric.buildActivity(TuneActivity.class, intent).setup();
        assertTrue(Host.waitUntil(() -> host.lastFrame('C') != null));
        return tune.get();
    }

    private TuneActivity openFromMenu() throws InterruptedException {
        Toolbar toolbar = host.main.get().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.tune, 0));
        Intent intent = shadowOf(host.main.get()).getNextStartedActivity();
        return open(intent);
    }

    private void clickMenu(TuneActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String[] shownValues(TuneActivity activity, int modeButton) {
        ((RadioGroup) activity.findViewById(R.id.radioButtonGroup)).check(modeButton);
        String[] shown = new String[4];
        for (int i = 0; i < 3; i++) {
            shown[i] = ((TextView) activity.findViewById(TuneSliderFragment.LABEL_IDS[i])).getText().toString();
        }
        shown[3] = ((TextView) activity.findViewById(R.id.modeLabel)).getText().toString();
        return shown;
    }

    @Test
    public void tuneIsReadEditedAndWritten() throws InterruptedException {
        TuneActivity activity = openFromMenu();
        assertEquals("Disclaimer", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertArrayEquals(new byte[]{'@', '@', 1, '&', 0, 0, 13}, host.lastFrame('&'));
        assertArrayEquals(new byte[]{'@', '@', 0, 'C', 0, 13}, host.lastFrame('C'));
        assertTrue(Host.waitUntil(() -> "66".equals(shownValues(activity, R.id.radioButton3)[0])));
        assertArrayEquals(new String[]{"33", "33", "33", "SPORT"}, shownValues(activity, R.id.radioButton2));
        assertArrayEquals(new String[]{"100", "100", "100", "RACE"}, shownValues(activity, R.id.radioButton4));

        VerticalSeekBar medBar = activity.findViewById(R.id.medBar);
        medBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, medBar.getHeight() / 4f, 0));
        assertEquals(90, medBar.getProgress());
        assertEquals("90", shownValues(activity, R.id.radioButton4)[1]);

        clickMenu(activity, R.id.help);
        assertEquals("Tune Help", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        clickMenu(activity, R.id.write);
        assertTrue(Host.waitUntil(() -> host.lastFrame('%') != null));
        assertArrayEquals(new byte[]{33, 33, 33, 66, 66, 66, 100, 90, 100}, host.tuner.tune());
        assertEquals("New Tune Written", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        tune.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        host.main.resume();
        assertTrue(Host.waitUntil(() -> host.tuner.isFlowOn()));
    }

    @Test
    public void defaultRestoresTheTuneAndExitCloses() throws InterruptedException {
        host.service.sendTune(new byte[][]{{1, 2, 3}, {4, 5, 6}, {7, 8, 9}});
        TuneActivity activity = openFromMenu();
        assertTrue(Host.waitUntil(() -> "4".equals(shownValues(activity, R.id.radioButton3)[0])));
        clickMenu(activity, R.id.defaultTune);
        assertArrayEquals(new String[]{"33", "33", "33", "SPORT"}, shownValues(activity, R.id.radioButton2));
        assertArrayEquals(new String[]{"66", "66", "66", "SPORT+"}, shownValues(activity, R.id.radioButton3));
        assertArrayEquals(new String[]{"100", "100", "100", "RACE"}, shownValues(activity, R.id.radioButton4));
        clickMenu(activity, R.id.exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tunePacketsTooShortOrWithAnotherHeaderChangeNothing() throws InterruptedException {
        TuneActivity activity = openFromMenu();
        assertTrue(Host.waitUntil(() -> "33".equals(shownValues(activity, R.id.radioButton2)[0])));
        Intent shortPacket = new Intent(BluetoothService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothService.EXTRA_DATA, new byte[]{'C', 1, 2, 3, 4, 5, 6, 7, 8});
        Intent otherHeader = new Intent(BluetoothService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothService.EXTRA_DATA, new byte[]{'D', 1, 2, 3, 4, 5, 6, 7, 8, 9});
        activity.sendBroadcast(shortPacket);
        activity.sendBroadcast(otherHeader);
        Host.run(100);
        assertEquals("33", shownValues(activity, R.id.radioButton2)[0]);
    }

    @Test
    public void sendTuneAndSendMapFrameTheirBytes() throws InterruptedException {
        host.service.sendTune(new byte[][]{{1, 2, 3}, {4, 5, 6}, {7, 8, 9}});
        host.service.sendMap(new byte[]{5, 6});
        assertTrue(Host.waitUntil(() -> host.lastFrame('#') != null));
        assertArrayEquals(new byte[]{'@', '@', 9, '%', 1, 2, 3, 4, 5, 6, 7, 8, 9, (byte) 211, 13}, host.lastFrame('%'));
        byte[] map = host.lastFrame('#');
        assertEquals(96 + 6, map.length);
        assertEquals(96, map[2]);
        assertEquals(5, map[4]);
        assertEquals(6, map[5]);
        assertEquals(0, map[99]);
        assertEquals((byte) 245, map[100]);
    }

    @Test
    public void openedMapIsWrittenEverySeventhByteThoughItArrivesInPieces() throws InterruptedException {
        byte[] file = new byte[700];
        new Random(7).nextBytes(file);
        Uri map = Uri.parse("content://downloads/map.bin");
        shadowOf(host.main.get().getContentResolver()).registerInputStream(map, new ByteArrayInputStream(file) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(map, "application/octet-stream");
        assertEquals(TuneActivity.class.getName(), host.main.get().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        open(view);
        byte[] expected = new byte[96];
        for (int i = 0; i < 96; i++) expected[i] = file[7 * i];
        assertArrayEquals(expected, host.tuner.map());
        assertEquals("New Map Written", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void unreadableMapFileFailsToWrite() throws InterruptedException {
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/nonexistent/map.bin"))));
        assertEquals("Map failed to write", message(ShadowDialog.getLatestDialog()));
        assertEquals(null, host.lastFrame('#'));
    }
}
