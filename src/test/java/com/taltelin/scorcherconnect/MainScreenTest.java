/*
 * Drives MainActivity against a Host whose Tuner streams packets and records every frame the app
 * sends. Each test starts a Host with a vehicle id and two channel bytes and waits until the first
 * gauge has a title, which shows a packet has picked the vehicle. It then checks what the screen
 * shows or what the Tuner received. sendAlone pauses the stream so a single crafted packet can be
 * judged on its own. The @After method stops the Host after every test.
 */
package com.taltelin.scorcherconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Tuner;

/** The start, live gauges, mode switching and a lost link through MainActivity, with the tuner stand-in as the peer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Host host;
    private Tuner tuner;
    private MainActivity main;

    private void start(int vehicleId, int ch1, int ch2) throws InterruptedException {
        host = new Host(vehicleId, ch1, ch2);
        tuner = host.tuner;
        main = host.main.get();
        // The title is set only once a packet has chosen the vehicle, so this wait means the whole
        // start has run.
        assertTrue(Host.waitUntil(() -> !page(GaugeFragment.class).gauge1.getTitle().isEmpty()));
    }

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    private <T extends BTScorcherFragment> T page(Class<T> type) {
        return host.page(type);
    }

    private String title() {
        return main.getSupportActionBar().getTitle().toString();
    }

    private int checkedMode(Class<? extends BTScorcherFragment> type) {
        // indexOf gives -1 when no button is checked, so this returns 0 in that case and 1 to 4
        // for the mode buttons.
        return BTScorcherFragment.modeButtons.indexOf(page(type).buttons.getCheckedRadioButtonId()) + 1;
    }

    /** Sends one packet with the data flow off and waits until the app has handled it. */
    private void sendAlone(int... packet) throws InterruptedException {
        // With the stream running, crafted packets would mix with the Tuner's own packets. The
        // extra 300 ms lets the packets already in flight be handled first.
        if (tuner.isFlowOn()) {
            host.service.changeDataFlow(false);
            assertTrue(Host.waitUntil(() -> !tuner.isFlowOn()));
            Host.run(300);
        }
        List<?> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The app's broadcast for the packet is what shows it has been read.
        int before = broadcasts.size();
        tuner.send(packet);
        assertTrue(Host.waitUntil(() -> broadcasts.size() > before));
        // the broadcast is recorded just before it is posted to the main looper
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startConnectsToThePairedTunerAndTurnsTheDataFlowOn() throws InterruptedException {
        start(1, 100, 40);
        assertEquals(BluetoothService.STATE_CONNECTED, host.service.getConnectionState());
        assertTrue(tuner.isFlowOn());
        // The first frame is '&' with payload 1. Payload and checksum add up to 256: 1 + 255.
        assertArrayEquals(new byte[]{'@', '@', 1, '&', 1, (byte) 255, 13}, tuner.frames().get(0));
    }

    @Test
    public void gaugesOnBothPagesTakeTheReportedVehicleAndShowScaledValues() throws InterruptedException {
        start(2, 200, 150);
        assertEquals("Gas Sedan", title());
        for (BTScorcherFragment page : new BTScorcherFragment[]{page(GaugeFragment.class), page(PerformanceFragment.class)}) {
            assertEquals("Timing", page.gauge1.getTitle());
            assertEquals("DEG", page.gauge1.units);
            assertEquals(-20, page.gauge1.minimum, 0);
            assertEquals(60, page.gauge1.maximum, 0);
            // Gas Sedan's first gauge scales by 0.5 and subtracts 20, so 200 shows 80. The second
            // gauge scales by 0.4, so 150 shows 60.
            assertEquals(200 * 0.5 - 20, page.gauge1.value, 1e-9);
            assertEquals("Load", page.gauge2.getTitle());
            assertEquals("%", page.gauge2.units);
            assertEquals(100, page.gauge2.maximum, 0);
            assertEquals(150 * 0.4, page.gauge2.value, 1e-9);
            assertEquals(1, checkedMode(page.getClass()));
        }

        DialGaugeView dial = (DialGaugeView) page(GaugeFragment.class).gauge1;
        GaugeView text = page(PerformanceFragment.class).gauge1;
        // The needle starts behind the value and must close more than half the gap within 500 ms.
        double distance = Math.abs(dial.value - dial.needleValue);
        Host.run(500);
        assertTrue(Math.abs(dial.value - dial.needleValue) < distance / 2);
        for (GaugeView gauge : new GaugeView[]{dial, text}) {
            assertTrue(gauge.getWidth() > 0 && gauge.getHeight() > 0);
            // Drawing at a real size builds the background bitmap to the view's width.
            gauge.draw(new Canvas(Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888)));
            assertEquals(gauge.getWidth(), gauge.getBackBitmap().getWidth());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void vehicleIdIsReadFromBytesTwoAndThreeUnsigned() throws Exception {
        start(1, 100, 40);
        // The list is private, so reflection adds a vehicle whose id needs two bytes.
        Field vehicles = MainActivity.class.getDeclaredField("vehicles");
        vehicles.setAccessible(true);
        ((List<Vehicle>) vehicles.get(main)).add(new Vehicle("384,Van,Boost,1,0,0,60,PSI,EGT,8,0,0,2000,F"));
        // 0x180 is 384; the next connection's first packet picks the vehicle
        tuner.setData(0x180, 100, 40);
        // Dropping the link makes the app connect again, and the next first packet picks the
        // vehicle. Read signed, the low byte 0x80 would be -128 and give no id of 384.
        tuner.drop();
        assertTrue(Host.waitUntil(() -> title().equals("Van")));
    }

    @Test
    public void otherPacketsAndModesOutsideOneToFourAreIgnored() throws InterruptedException {
        start(1, 100, 40);
        // An unknown 'X' packet leaves the gauge at the 25 that raw 100 gave at start.
        sendAlone('X', 0, 1, 0, 8, 8, 2);
        assertEquals(25, page(GaugeFragment.class).gauge1.value, 1e-9);
        assertEquals(1, checkedMode(GaugeFragment.class));

        // Raw 8 shows 2, the same scale that turned 100 into 25. Mode 5 is outside 1 to 4, so mode
        // 1 stays checked.
        sendAlone('D', 0, 1, 0, 8, 8, 5);
        assertEquals(2, page(GaugeFragment.class).gauge1.value, 1e-9);
        assertEquals(1, checkedMode(GaugeFragment.class));
        sendAlone('D', 0, 1, 0, 8, 8, 0);
        assertEquals(1, checkedMode(GaugeFragment.class));
        // a read that ends before the mode byte holds no whole packet
        sendAlone('D', 0, 1, 0, 40);
        // The short packet would have changed the value from 2 if it had been taken.
        assertEquals(2, page(GaugeFragment.class).gauge1.value, 1e-9);
    }

    @Test
    public void tappingAModeSwitchesTheTunerAndHoldsTheButtonForASecond() throws InterruptedException {
        start(1, 100, 40);
        ((RadioButton) page(GaugeFragment.class).buttons.findViewById(R.id.radioButton3)).performClick();
        assertTrue(Host.waitUntil(() -> tuner.mode() == 3));
        // Payload 3 and 2 with checksum 251 add up to 256.
        assertArrayEquals(new byte[]{'@', '@', 2, '~', 3, 2, (byte) 251, 13}, host.lastFrame('~'));
        assertEquals("SPORT+", ShadowToast.getTextOfLatestToast().toString());
        assertEquals(3, checkedMode(GaugeFragment.class));

        // Within a second of the tap, a reported mode 1 does not move the checked button.
        sendAlone('D', 0, 1, 0, 100, 40, 1);
        assertEquals(3, checkedMode(GaugeFragment.class));
        // Moves the looper clock a whole second so the hold runs out. After that, the reported
        // mode wins.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        sendAlone('D', 0, 1, 0, 100, 40, 1);
        assertEquals(1, checkedMode(GaugeFragment.class));
    }

    @Test
    public void lostLinkShowsConnectingAndTheAppConnectsAgain() throws InterruptedException {
        start(1, 100, 40);
        assertEquals("Diesel Truck", title());
        // the other vehicle's tuner answers the next connect
        tuner.setData(2, 160, 40);
        tuner.drop();
        assertTrue(Host.waitUntil(() -> title().equals("Connecting...")));
        assertTrue(Host.waitUntil(() -> tuner.isFlowOn()));
        // Gas Sedan's scale turns 160 into 160 × 0.5 - 20 = 60.
        assertTrue(Host.waitUntil(() -> page(GaugeFragment.class).gauge1.value == 60));
        assertEquals("Gas Sedan", title());
        assertEquals(BluetoothService.STATE_CONNECTED, host.service.getConnectionState());

        // while the tuner is off every connect fails, and the app keeps trying
        tuner.close();
        assertTrue(Host.waitUntil(() -> title().equals("Connecting...")));
        // Lets several failed attempts pass before the Tuner comes back.
        Host.run(300);
        tuner.switchOn();
        assertTrue(Host.waitUntil(() -> tuner.isFlowOn()));
        assertTrue(Host.waitUntil(() -> title().equals("Gas Sedan")));
    }

    @Test
    public void framesCarryPayloadLengthCommandAndAChecksumThatWraps() throws InterruptedException {
        start(1, 100, 40);
        host.service.switchToMode(4);
        host.service.changeDataFlow(false);
        host.service.requestTune();
        assertTrue(Host.waitUntil(() -> host.lastFrame('C') != null));
        // 4 + 2 + 250 = 256.
        assertArrayEquals(new byte[]{'@', '@', 2, '~', 4, 2, (byte) 250, 13}, host.lastFrame('~'));
        // A payload summing to 0 has checksum 0, not 256, because the sum wraps within a byte.
        assertArrayEquals(new byte[]{'@', '@', 1, '&', 0, 0, 13}, host.lastFrame('&'));
        // With no payload, the length and checksum are both 0. Waiting for 'C' assumes the frames
        // arrive in the order they were sent.
        assertArrayEquals(new byte[]{'@', '@', 0, 'C', 0, 13}, host.lastFrame('C'));
    }
}
