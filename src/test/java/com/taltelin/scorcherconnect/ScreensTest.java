/*
 * Opens MainActivity through a Host and checks that its layout is in place: the toolbar, two pager
 * pages, the gauge types on each page and the shared service. It then opens TuneActivity over the
 * same service and checks its slider bars. The final count shows that stopping the Host releases
 * only the main screen's binding.
 */
package com.taltelin.scorcherconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void mainAndTuneScreensOpen() throws InterruptedException {
        // A vehicle id of 1 with zero channels is enough for the screens to come up.
        Host host = new Host(1, 0, 0);
        BluetoothService service = host.service;
        MainActivity main = host.main.get();

        assertTrue(main.findViewById(R.id.toolbar) instanceof Toolbar);
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(host.page(GaugeFragment.class).getView().findViewById(R.id.gauge1) instanceof DialGaugeView);
        assertTrue(host.page(PerformanceFragment.class).getView().findViewById(R.id.speedGauge) instanceof TextGaugeView);
        // The same instance as the Host's shows the binding went through the binder registered by
        // Host.
        assertSame(service, main.getBtService());

        TuneActivity tune = Robolectric.buildActivity(TuneActivity.class).setup().get();
        Fragment slider = tune.getSupportFragmentManager().findFragmentById(R.id.tuneSliderFragment);
        assertTrue(slider instanceof TuneSliderFragment);
        for (int barId : TuneSliderFragment.BAR_IDS) {
            // The cast fails the test if a bar id holds some other view.
            assertNotNull((VerticalSeekBar) slider.getView().findViewById(barId));
        }
        assertSame(service, tune.getBtService());
        host.stop();
        // the closed main screen lets go of the service; the tune screen holds it
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
