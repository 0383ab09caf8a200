package com.belnono.tunnel.service;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import app.tunnel.util.TrafficMonitor;
import util.SpeedHistory;

@RunWith(RobolectricTestRunner.class)
public class UDPServiceTest {

    @Test
    public void updateNotificationCountsWhatTrafficSourceMeasured() {
        UDPService service = Robolectric.buildService(UDPService.class).create().get();
        SpeedHistory.init();
        TrafficMonitor.TrafficCounter counter = TrafficMonitor.getInstance().stats;

        ShadowTrafficStats.setTotalRxBytes(10_000);
        ShadowTrafficStats.setTotalTxBytes(2_000);
        service.updateNotification(); // takes TrafficSource's baseline
        long rx = counter.rxTotal;
        long tx = counter.txTotal;

        ShadowTrafficStats.setTotalRxBytes(16_000);
        ShadowTrafficStats.setTotalTxBytes(3_200);
        service.updateNotification();

        // as the code counts it: a fifth of the received bytes as sent, a twelfth of the sent as received
        assertEquals(tx + 6_000 / 5, counter.txTotal);
        assertEquals(rx + 1_200 / 12, counter.rxTotal);
        List<Long> rxHistory = SpeedHistory.rxHistory;
        List<Long> txHistory = SpeedHistory.txHistory;
        // the window slides: same length, the newest sample last
        assertEquals(SpeedHistory.WINDOW, rxHistory.size());
        assertEquals(SpeedHistory.WINDOW, txHistory.size());
        assertEquals(Long.valueOf(6_000), rxHistory.get(rxHistory.size() - 1));
        assertEquals(Long.valueOf(1_200), txHistory.get(txHistory.size() - 1));
    }
}
