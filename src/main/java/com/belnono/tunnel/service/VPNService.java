/*
 * Keeps a foreground notification in step with the connection state reported by the base VPN
 * service, and samples traffic rates into the speed history about once a second. onStatusChanged
 * builds the notification on its first call and later only changes its text. statusText also sets
 * the static connected flag that the traffic listener checks. onStarted registers statusListener
 * with VpnStatus, and onStopped removes it and drops the notification. onStartCommand starts a
 * StatsMonitor thread that calls updateStats and then hands the start to the base class.
 */
package com.belnono.tunnel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.belnono.mauinet.R;
import com.belnono.tunnel.activities.OpenVPNClient;

import traffic.TrafficSource;

import strings.StringDecoder;

import ads.AdOverlayHelper;

import vpn.BaseVpnService;
import vpn.ConnectionState;
import vpn.VpnStatus;

import util.ConnectionHooks;
import util.SpeedHistory;

import java.util.ArrayList;

public class VPNService extends BaseVpnService {

    public static final String CHANNEL_ID = StringDecoder.decode("", "");
    public static long startTime = 0;
    /**
     * Static and written only by statusText, so the flag follows the most recent status change.
     */
    public static boolean connected = false;
    public NotificationManager notificationManager;
    public Notification.Builder notificationBuilder;

    public Thread thread;
    /**
     * Updates the text only while a notification exists, the VPN is running and the state is
     * CONNECTED. Sent bytes are formatted before received bytes.
     */
    public VpnStatus.Listener statusListener =  new VpnStatus.Listener() {

        @Override
        public void onTraffic(long in, long out, long diffIn, long diffOut) {



            if ((notificationBuilder != null && VpnStatus.isRunning() && connected))
            {

                notificationBuilder.setContentText(String
                        .format(StringDecoder.decode("", ""),

                                AdOverlayHelper.formatBytes(out),
                                AdOverlayHelper.formatBytes(in)));
                notificationManager.notify(StringDecoder.decode("", "").hashCode(), notificationBuilder.build());
            }
        }


    };

    /**
     * Sets connected as a side effect. Only CONNECTED sets it to true; DISCONNECTED and every
     * other state set it to false, and all other states show the connecting text.
     */
    public final String statusText(ConnectionState state) {
        int id;
        switch (state) {
            case CONNECTED:
                connected = true;
                id= R.string.connected;
                break;

            case DISCONNECTED:
                connected = false;

                id = R.string.disconnected;
                break;

            default:
                connected = false;

                id= R.string.connecting;
        }

        return getString(id);
    }

    @Override
    public void onStatusChanged(ConnectionState state, Intent extras) {
        // The first call builds the notification. Later calls only change its text and reset
        // startTime, so startTime is not set on the first call.
        if (notificationBuilder == null) {
            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(this.statusText(state))
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setLocalOnly(true)
                    .setCategory(StringDecoder.decode("", ""))
                    .setUsesChronometer(true);

            Intent i = new Intent(this, OpenVPNClient.class);
            i.addCategory(StringDecoder.decode("", ""));
            i.setAction(StringDecoder.decode("", ""));
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_CANCEL_CURRENT;
            PendingIntent pending = PendingIntent.getActivity(this, 0, i,flag);

            notificationBuilder.setContentIntent(pending);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                /* Create the NotificationChannel */
                NotificationChannel chan = new NotificationChannel(CHANNEL_ID, this.getClass().getName(), NotificationManager.IMPORTANCE_LOW /* Low importance to prevent sound */);
                notificationManager.createNotificationChannel(chan);

                notificationBuilder.setChannelId(CHANNEL_ID);
            }
        } else {

            notificationBuilder.setContentText(this.statusText(state));
            startTime = SystemClock.elapsedRealtime();

        }
        // Called on every status change, which reposts the foreground notification with the
        // current text.
        startForeground(CHANNEL_ID.hashCode(), notificationBuilder.build());
    }



    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) this.getSystemService(CHANNEL_ID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Interrupts the sampler from an earlier start so that only one loop runs.
        if (thread != null)
            thread.interrupt();
        thread = new Thread(new StatsMonitor(startId));

        thread.start();

        if (!SpeedHistory.enabled)
            SpeedHistory.init();



        // Replaces any hook set earlier with one that overrides nothing.
        ConnectionHooks.hook = new ConnectionHooks.Hook() {

        };


        // The base class performs the actual tunnel start.
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public void onStarted() {

        VpnStatus.addListener(statusListener);

    }

    @Override
    public void onStopped() {

        notificationManager.cancelAll();
        notificationBuilder = null;


        // Locks VpnStatus.class so the removal does not interleave with other code that locks it
        // while using listeners.
        synchronized (VpnStatus.class) {
            VpnStatus.listeners.remove(statusListener);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the sampler before the base class tears down the service.
        if (thread != null)
            thread.interrupt();
        super.onDestroy();
    }

    /**
     * Same loop as in the other service: it ends when interrupted or when the thread name matches,
     * with a tick of about one second.
     */
    public class StatsMonitor implements Runnable {

        public StatsMonitor(int startId) {
        }

        @Override
        public void run() {

            synchronized (this) {


                while (!thread.getName().equals(StringDecoder.decode("", ""))) {

                    updateStats();

                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

        }

    }

    /**
     * Classifies the active network as 0 for none or other, 1 for Wi-Fi and 2 for mobile. The
     * switch covers all three values, so networkName is never null when it is compared below.
     */
    public  void updateStats()
    {

        int onlineNetwork = 0;
        String networkName = null;

        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(StringDecoder.decode("", ""));

        NetworkInfo associatedNet = connManager.getActiveNetworkInfo();


        if (associatedNet != null) {
            if (associatedNet.getType() == ConnectivityManager.TYPE_WIFI) {
                onlineNetwork = 1;
            } else if (associatedNet.getType() == ConnectivityManager.TYPE_MOBILE) {
                onlineNetwork = 2;
            }

        }

        switch (onlineNetwork) {
            case 0:
                networkName = StringDecoder.decode("", "");
                break;
            case 1:
                networkName = StringDecoder.decode("", "");
                break;
            case 2:
                networkName = StringDecoder.decode("", "");
        }



        // Unlike the history update, the snapshot sits outside the try, so an exception here
        // propagates out of run and ends the StatsMonitor thread.
        ArrayList<Long> rates = TrafficSource.snapshot();

        Long rxRate = rates.get(0);

        Long txRate = rates.get(1);


        try {
            if (SpeedHistory.enabled) {
                SpeedHistory.rxHistory.remove(0);
                SpeedHistory.txHistory.remove(0);
                SpeedHistory.rxHistory.add(rxRate);
                SpeedHistory.txHistory.add(txRate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (networkName.equals(StringDecoder.decode("", ""))) {
        } else if (networkName.equals(StringDecoder.decode("", ""))) {
        }



    }
}
