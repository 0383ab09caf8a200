/*
 * Builds the device VPN interface and hands its packets to a tunnel process and a local DNS relay,
 * while keeping a foreground notification that shows traffic totals. onStartCommand works in
 * order: it marks the state CONNECTING, starts a StatsMonitor thread that calls updateNotification
 * about once a second, goes foreground, starts a TunnelThread control thread, and then starts a
 * worker thread. The worker fills routeTable, establishes the interface and starts DnsServer and
 * TunnelProcess. vpnInterface, dataThread and dnsServer are shared by the worker and stopVpn, and
 * both replace them while holding the service's monitor.
 */
package com.belnono.tunnel.service;

import traffic.TrafficSource;

import ads.AdOverlayHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.belnono.mauinet.R;
import com.belnono.tunnel.activities.OpenVPNClient;

import strings.StringDecoder;

import vpn.ConnectionState;
import vpn.VpnStatus;

import app.tunnel.util.AppPreferences;
import util.SpeedHistory;
import app.tunnel.util.TrafficMonitor;

import listeners.DnsListener;
import listeners.ServiceBinding;

import tunnel.TunnelThread;

import network.DnsServer;
import tunnel2.NetworkHelper;
import network.RouteTable;
import network.Subnet;
import tunnel2.TunnelProcess;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

public class UDPService extends VpnService {
    /**
     * Used as the notification channel id; its hashCode is also the notification id for both
     * startForeground and the periodic updates, so each update replaces the foreground
     * notification in place.
     */
    public static final String CHANNEL_ID = StringDecoder.decode("", "");
    /**
     * Reset on every start from elapsedRealtime, so it counts from device boot rather than
     * wall-clock time.
     */
    public static long startTime = 0;
    /**
     * Shared counter taken from the TrafficMonitor singleton in onCreate; the totals are read
     * under its own lock in updateNotification.
     */
    public TrafficMonitor.TrafficCounter trafficStats;
    public ParcelFileDescriptor vpnInterface;
    public Thread workerThread;
    public TunnelProcess dataThread;
    public RouteTable routeTable;
    /**
     * Set by the worker from findLocalSubnet and used for the interface address and mask, the
     * excluded local-network route and the DNS relay's bind address.
     */
    public NetworkHelper.SubnetInfo localAddress;
    public NotificationManager notificationManager;
    public Notification.Builder notificationBuilder;

    public TunnelThread controlThread;

    public Thread monitorThread;
    public DnsServer dnsServer;

    /**
     * Takes a rate snapshot where index 0 is received and index 1 is sent, adds both to the
     * counters and the speed history, and then shows the totals. Any exception is swallowed so the
     * monitor loop keeps ticking. For example, a snapshot with fewer than two entries makes get(1)
     * throw, and that tick is skipped.
     */
    public void updateNotification() {

        try {
            ArrayList<Long> rates = TrafficSource.snapshot();


            Long rxRate = rates.get(0);

            Long txRate = rates.get(1);


            trafficStats.addRx(rxRate);

            trafficStats.addTx(txRate);

            recordTraffic(rxRate, txRate);

            // stopVpn nulls notificationBuilder, so this check stops a tick that is still running
            // from reposting the notification after a stop.
            if ((notificationBuilder != null && VpnStatus.isRunning()))
            {
                long rxTotal;
                synchronized (trafficStats) {
                    rxTotal = trafficStats.rxTotal;
                }
                long txTotal;
                synchronized (trafficStats) {
                    txTotal = trafficStats.txTotal;
                }

                notificationBuilder.setContentText(String
                        .format(StringDecoder.decode("", ""),


                                AdOverlayHelper.formatBytes(
                                        rxTotal
                                ),
                                AdOverlayHelper.formatBytes(
                                        txTotal
                                )

                        ));
                notificationManager.notify(CHANNEL_ID.hashCode(), notificationBuilder.build());
            }
        } catch (Exception e) {
            //Ignore;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The cast throws if the returned service is not a NotificationManager.
        notificationManager = (NotificationManager) this.getSystemService(StringDecoder.decode("", ""));

        TrafficMonitor monitor = TrafficMonitor.getInstance();

        synchronized (monitor) {

            // The monitor's lock is held only while the shared counter reference is read.
            trafficStats = monitor.stats;
        }


        routeTable = new RouteTable();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system delivers a null intent when it restarts a sticky service, and in that case no
        // tunnel is rebuilt.
        if (intent == null) {
            return START_STICKY;
        }

        VpnStatus.showStatus(StringDecoder.decode("", ""), StringDecoder.decode("", ""), R.string.app_name, ConnectionState.CONNECTING);


        startTime = SystemClock.elapsedRealtime();
        // The old monitor is interrupted so that repeated starts do not leave two loops posting
        // updates.
        if (monitorThread != null)
            monitorThread.interrupt();
        monitorThread = new Thread(new StatsMonitor(startId));
        monitorThread.start();

        if (!SpeedHistory.enabled)
            SpeedHistory.init();

        notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText(StringDecoder.decode("", ""))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setLocalOnly(true)
                .setCategory(StringDecoder.decode("", ""))
                .setUsesChronometer(true);

        Intent i = new Intent(this, OpenVPNClient.class);
        i.addCategory(StringDecoder.decode("", ""));
        i.setAction(StringDecoder.decode("", ""));
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        // Android 12 and later require an explicit mutability flag. FLAG_CANCEL_CURRENT replaces
        // any pending intent left from an earlier start.
        PendingIntent pending = PendingIntent.getActivity(this, 0, i, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pending);
        // Notification channels exist only on Android 8 and later; creating the same id again on
        // each start is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /* Create the NotificationChannel */
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, this.getClass().getName(), NotificationManager.IMPORTANCE_LOW /* Low importance to prevent sound */);
            notificationManager.createNotificationChannel(chan);

            notificationBuilder.setChannelId(CHANNEL_ID);
        }
        // The service must go foreground before the long-running threads start.
        startForeground(CHANNEL_ID.hashCode(), notificationBuilder.build());

        if (controlThread != null)
            controlThread.interrupt();
        controlThread = new TunnelThread(this, this);

        controlThread.start();

        // Interrupts the threads from any earlier start under the same monitor that the worker and
        // stopVpn use, so a restart does not race an older worker that is inside its establish
        // block.
        synchronized (this) {
            if (workerThread != null)
                workerThread.interrupt();
            if (dataThread != null)
                dataThread.interrupt();
            if (dnsServer != null)
                dnsServer.interrupt();
        }

        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                UDPService instance = UDPService.this;

                // The default locale is changed before the Builder is used and is restored in the
                // finally block, even when setup fails.
                Locale orig = Locale.getDefault();
                try {
                    final String[] dnsServers = {
                            StringDecoder.decode("", ""),
                            StringDecoder.decode("", "")
                    };

                    String serverHost = new AppPreferences(instance).getServerHost();

                    // Resolve the server host to its first IPv4 address
                    try {
                        // If resolution fails or finds only IPv6 addresses, the configured string
                        // is kept as it is. The /32 route built from it below may then be rejected
                        // and skipped.
                        InetAddress[] addresses = InetAddress.getAllByName(serverHost);
                        Inet4Address primaryAddress = null;
                        for (InetAddress address : addresses) {
                            if (address instanceof Inet4Address) {
                                primaryAddress = (Inet4Address) address;
                                break;
                            }
                        }
                        if (primaryAddress != null)
                            serverHost = primaryAddress.getHostAddress();
                    } catch (UnknownHostException e) {
                    }

                    // These three hosts become /32 routes marked false, and getRoutes(false) later
                    // lists them as excluded. The loop bound of 3 matches this array.
                    String[] excludedHosts = new String[]{serverHost,
                            StringDecoder.decode("", ""),
                            StringDecoder.decode("", "")
                    };

                    StringBuilder includedSubnets = new StringBuilder(StringDecoder.decode("", ""));
                    StringBuilder excludedSubnets = new StringBuilder(StringDecoder.decode("", ""));

                    localAddress = NetworkHelper.findLocalSubnet();

                    // Cleared so that routes from an earlier start are not carried over; the table
                    // is cleared again once the interface is up.
                    routeTable.routes.clear();
                    for (int i = 0; i < 3; i++) {

                        String host = excludedHosts[i];
                        try {
                            // An entry that Subnet rejects is skipped instead of aborting the
                            // setup.
                            routeTable.routes.add(new RouteTable.Route(new Subnet(host, 32), false));
                        } catch (IllegalArgumentException e) {
                        }
                    }

                    Locale.setDefault(new Locale(StringDecoder.decode("", "")));
                    VpnService.Builder builder = instance.new Builder()
                            .addAddress(localAddress.address, localAddress.localNetBinMask);

                    // Order: one included /0 route, then an excluded /8 and the local network,
                    // then each DNS server as an included /32.
                    routeTable.routes.add(new RouteTable.Route(new Subnet(StringDecoder.decode("", ""), 0), true));

                    routeTable.routes.add(new RouteTable.Route(new Subnet(StringDecoder.decode("", ""), 8), false));
                    routeTable.routes.add(new RouteTable.Route(new Subnet(localAddress.localNetStr, localAddress.localNetBinMask), false));

                    for (String dns : dnsServers) {
                        try {
                            routeTable.routes.add(new RouteTable.Route(new Subnet(dns, 32), true));
                        } catch (IllegalArgumentException e) {
                        }
                    }

                    // 1500 matches the MTU passed to TunnelProcess, so the tunnel reads packets no
                    // larger than the interface sends.
                    builder.setMtu(1500);

                    for (RouteTable.Route route : routeTable.getRoutes(
                            true)) {
                        includedSubnets.append(String.format(StringDecoder.decode("", ""), route.getAddress(), route.prefix))
                                .append(StringDecoder.decode("", ""));

                    }
                    // Only one character is removed, so this trims a single trailing separator.
                    // The included and excluded strings are used only for the debug log.
                    includedSubnets.deleteCharAt(
                            includedSubnets.lastIndexOf(StringDecoder.decode("", "")));

                    for (RouteTable.Route route : routeTable.getRoutes(false)) {
                        excludedSubnets.append(String.format(StringDecoder.decode("", ""), route.getAddress(), route.prefix))
                                .append(StringDecoder.decode("", ""));
                    }
                    excludedSubnets.deleteCharAt(
                            excludedSubnets.lastIndexOf(StringDecoder.decode("", ""))
                    );

                    logMessage(includedSubnets.toString());
                    logMessage(excludedSubnets.toString());

                    // Any route that this block contains is logged and left out. The rest go to
                    // the builder, and a route the builder rejects is logged without ending the
                    // loop.
                    RouteTable.Route defaultRoute = new RouteTable.Route(new Subnet(StringDecoder.decode("", ""), 3), true);

                    for (RouteTable.Route route : routeTable.getAllRoutes()) {
                        try {

                            if (defaultRoute.contains(route)) {
                                logMessage(StringDecoder.decode("", "") + route.toString());

                                continue;
                            }

                            builder.addRoute(route.getAddress(), route.prefix);
                        } catch (IllegalArgumentException e) {
                            logMessage(StringDecoder.decode("", "") + route + " " + e.getLocalizedMessage());
                        }
                    }

                    synchronized (instance) {
                        // stopped, or started again, while the interface was being built
                        if (Thread.currentThread().isInterrupted())
                            return;
                        // The previous interface is kept until the new one is established, so
                        // there is no gap between closing the old one and opening the new one.
                        ParcelFileDescriptor previous = vpnInterface;
                        vpnInterface = builder
                                .setSession(instance.getString(R.string.app_name))
                                .establish();
                        // an earlier start's interface, replaced now
                        if (previous != null) {
                            try {
                                previous.close();
                            } catch (IOException e) {
                            }
                        }
                        // establish returns null when the app is not prepared for VPN or the user
                        // has revoked consent. In that case only a log line results and no relay
                        // or tunnel threads start.
                        if (vpnInterface == null) {
                            logMessage(StringDecoder.decode("", ""));
                        } else {
                            // The same port goes to DnsServer and, combined with the local
                            // address, to TunnelProcess, which connects the tunnel's DNS traffic
                            // to the local relay.
                            int port = NetworkHelper.findFreePort(8091, 10);
                            String dnsAddress = String.format(StringDecoder.decode("", ""), localAddress.address, port);

                            dnsServer = new DnsServer(instance, dnsServers, 53, localAddress.address, port);
                            dnsServer.listener = new DnsListener(instance);

                            dnsServer.start();


                            dataThread = new TunnelProcess(instance, vpnInterface, 1500, localAddress.description, StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), dnsAddress, true);
                            // The listener and start happen inside the lock, so stopVpn cannot see
                            // a half-initialized dataThread.
                            dataThread.listener = new ServiceBinding(instance);


                            dataThread.start();

                            logMessage(StringDecoder.decode("", ""));
                            // The builder has already consumed the routes, so the table is emptied
                            // for the next start.
                            routeTable.routes.clear();
                        }
                    }

                } catch (Exception e) {
                    // A failed setup leaves the service in the foreground with no interface until
                    // stopVpn runs.
                    e.printStackTrace();
                    logMessage(StringDecoder.decode("", "") + e);
                } finally { // Restore the default locale afterwards
                    Locale.setDefault(orig);
                }
            }
        }, StringDecoder.decode("", ""));

        workerThread.start();

        return START_STICKY;
    }

    public final void logMessage(String message) {
        Log.d(StringDecoder.decode("", ""), message);
    }

    /**
     * Synchronized on the service, the same lock the worker holds while establishing, so the
     * interface is never closed while it is being replaced. Interrupting the threads does not
     * close the descriptor; closing vpnInterface is what tears down the device tunnel. Nulling
     * notificationBuilder stops updateNotification from reposting before the foreground state is
     * dropped.
     */
    public synchronized void stopVpn() {


        VpnStatus.showStatus(StringDecoder.decode("", ""), StringDecoder.decode("", ""), R.string.app_name, ConnectionState.DISCONNECTING);
        if (controlThread != null) {
            controlThread.interrupt();
        }
        controlThread = null;

        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }

        if (dataThread != null && dataThread.isAlive()) {
            dataThread.interrupt();
        }

        dataThread = null;

        if (dnsServer != null && dnsServer.isAlive()) {
            dnsServer.interrupt();
        }
        dnsServer = null;


        // Close old interface
        if (vpnInterface != null) {
            try {
                logMessage(StringDecoder.decode("", ""));
                vpnInterface.close();
            } catch (IOException e) {
            }
        }

        notificationManager.cancelAll();
        notificationBuilder = null;

        if (monitorThread != null)
            monitorThread.interrupt();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and must get VpnService's own binder; every
        // other caller gets an empty LocalBinder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        return new LocalBinder();
    }


    /**
     * Keeps each history list at a fixed length by dropping the oldest sample before appending the
     * new one. This relies on SpeedHistory.init having filled the lists; if a list is empty,
     * remove(0) throws and the exception is only printed.
     */
    public final void recordTraffic(Long rx, Long tx) {
        try {
            if (SpeedHistory.enabled) {
                SpeedHistory.rxHistory.remove(0);
                SpeedHistory.txHistory.remove(0);
                SpeedHistory.rxHistory.add(rx);
                SpeedHistory.txHistory.add(tx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Runs the full teardown so that threads and the interface do not outlive the service.
        stopVpn();
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Loops until it is interrupted or the monitor thread's name matches the decoded string.
     * wait(1000) on its own monitor gives a tick of about one second, and an interrupt during the
     * wait ends the loop.
     */
    public class StatsMonitor implements Runnable {

        public StatsMonitor(int startId) {
        }

        @Override
        public void run() {

            synchronized (this) {


                while (!monitorThread.getName().equals(StringDecoder.decode("", ""))) {

                    updateNotification();

                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

        }

    }


}
