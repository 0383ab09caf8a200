/*
 * Runs a native tunnel binary on its own thread and hands it the tunnel descriptor. run builds a
 * command line from the stored address, netmask, DNS server, MTU, descriptor number, a socket file
 * path and optional IPv6 settings, then starts the process. Its stdout and stderr are pumped
 * through onLine into the debug log. sendTunnelFd then passes the descriptor over that socket
 * file, and run blocks until the process exits. interrupt destroys the process so that wait ends.
 */
package tunnel2;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.content.ContextCompat;

import listeners.ServiceBinding;
import strings.StringDecoder;
import util.StreamReader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class TunnelProcess extends Thread implements StreamReader.LineCallback {
    public static final String binaryName = StringDecoder.decode("", "");
    public Context context;
    public Process process;
    public ParcelFileDescriptor tunnelFd;
    public int mtu;
    public String address;
    public String netmask;
    public String dnsServer;
    public String ipv6Address;
    public String ipv6Route;
    public boolean ipv6Enabled;
    /**
     * The constructor does not set the listener; it must be assigned before start for the start
     * and end messages to be sent.
     */
    public OutputListener listener;
    
    public TunnelProcess(Context context, ParcelFileDescriptor tunnelFd, int mtu, String address, String netmask, String dnsServer, String ipv6Address, String ipv6Route, boolean ipv6Enabled) {
        this.context = context;
        this.tunnelFd = tunnelFd;
        this.mtu = mtu;
        this.address = address;
        this.netmask = netmask;
        this.dnsServer = dnsServer;
        this.ipv6Address = ipv6Address;
        this.ipv6Route = ipv6Route;
        this.ipv6Enabled = ipv6Enabled;
    }

    @Override
    public void run() {
        // The listener is cast to ServiceBinding, so any other OutputListener implementation would
        // throw a ClassCastException here.
        if (this.listener != null) {
            ((ServiceBinding) this.listener).service.logMessage(StringDecoder.decode("", ""));
        }
        
        try {
            final String nativeLibraryDir = this.context.getApplicationInfo().nativeLibraryDir;
            final StringBuilder sb = new StringBuilder();
            // With a null descriptor no process is launched, and run only sends the start and end
            // messages.
            if (this.tunnelFd != null) {
                final File dataDir = ContextCompat.getDataDir(this.context);
                // The same file path is given to the binary on its command line and later used as
                // the filesystem socket address in sendTunnelFd, so the two sides meet at this
                // file.
                final File file = new File(dataDir, StringDecoder.decode("", ""));
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                }
                catch (IOException ex) {
                    throw new IOException(StringDecoder.decode("", "") + file.getCanonicalPath());
                }
                sb.append(nativeLibraryDir + StringDecoder.decode("", "") + binaryName);
                sb.append(StringDecoder.decode("", "") + this.address);
                sb.append(StringDecoder.decode("", "") + this.netmask);
                sb.append(StringDecoder.decode("", "") + this.dnsServer);
                sb.append(StringDecoder.decode("", "") + Integer.toString(this.mtu));
                sb.append(StringDecoder.decode("", "") + this.tunnelFd.getFd());
                sb.append(StringDecoder.decode("", "") + file.getAbsolutePath());
                sb.append(StringDecoder.decode("", "") + Integer.toString(3));
                if (this.ipv6Address != null) {
                    if (this.ipv6Enabled) {
                        sb.append(StringDecoder.decode("", ""));
                    }
                    sb.append(StringDecoder.decode("", "") + this.ipv6Address);
                }
                if (this.ipv6Route != null) {
                    sb.append(StringDecoder.decode("", "") + this.ipv6Route);
                }
                // Runtime.exec(String) splits the command on whitespace, so an address, route or
                // path containing spaces would become separate arguments.
                this.process = Runtime.getRuntime().exec(sb.toString());
                // Both streams are drained on separate threads so the child cannot block on a full
                // pipe while this thread waits in sendTunnelFd or waitFor.
                final Thread outputPumper = new StreamReader(this.process.getInputStream(), this);
                final Thread errorPumper = new StreamReader(this.process.getErrorStream(), this);
                outputPumper.start();
                errorPumper.start();
                // The descriptor is sent only after the process has started, because its socket
                // has to exist before a connect can succeed. On failure the process is destroyed
                // before the exception, so no orphan keeps running.
                if (!this.sendTunnelFd(this.tunnelFd, file)) {
                    this.process.destroy();
                    throw new IOException(StringDecoder.decode("", ""));
                }
                // Returns when the binary exits, or throws InterruptedException once interrupt has
                // run; the generic catch below logs that case.
                this.process.waitFor();
            }
        }
        catch (IOException ex) {
            this.log(StringDecoder.decode("", "") + ex);
        }
        catch (Exception ex) {
            this.log(StringDecoder.decode("", "") + ex.getMessage());
        }
        // Cleared on every exit path so that interrupt does not destroy a process that has already
        // finished.
        this.process = null;
        if (this.listener != null) {
            ((ServiceBinding) this.listener).service.logMessage(StringDecoder.decode("", ""));
        }
    }
    
    @Override
    public void onLine(final String line) {
        // Lines from stdout and stderr arrive here from two reader threads, so their output can
        // interleave in the log.
        this.log(StringDecoder.decode("", "") + line);
    }
    
    public final void log(final String message) {
        Log.d(StringDecoder.decode("", ""), message);
    }
    
    // Hands the tunnel descriptor to the native process over its unix socket, retrying while it starts up.
    public final boolean sendTunnelFd(final ParcelFileDescriptor parcelFileDescriptor, final File file) throws InterruptedException {
        this.log(StringDecoder.decode("", ""));
        // The counter runs from 10 down to 0, giving 11 attempts with a 500 ms pause after each
        // failure, about 5.5 seconds before giving up.
        for (int retries = 10; retries >= 0; --retries) {
            try (final LocalSocket localSocket = new LocalSocket()) {
                localSocket.connect(new LocalSocketAddress(file.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
                // The descriptor travels as ancillary data, so at least one real byte must be
                // written for it to be delivered. The single byte 42 carries it, and
                // shutdownOutput marks the end of the message.
                localSocket.setFileDescriptorsForSend(new FileDescriptor[] { parcelFileDescriptor.getFileDescriptor() });
                localSocket.getOutputStream().write(42);
                localSocket.shutdownOutput();
                localSocket.close();
                return true;
            }
            catch (IOException ex) {
                Thread.sleep(500L);
            }
        }
        return false;
    }
    
    @Override
    public synchronized void interrupt() {
        super.interrupt();
        if (this.process != null) {
            this.process.destroy();
        }
        this.process = null;
    }
    
    /**
     * Declares no methods; run uses it only through the ServiceBinding cast.
     */
    public interface OutputListener
    {
    }
}
