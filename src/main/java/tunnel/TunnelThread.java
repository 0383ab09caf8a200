package tunnel;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.belnono.mauinet.R;
import com.belnono.tunnel.service.UDPService;

import notification.Channels;
import notification.Notifications;

import app.tunnel.util.AppPreferences;
import util.StreamReader;

import java.io.File;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import strings.StringDecoder;

public class TunnelThread extends Thread {
    public Context context;
    public AppPreferences settings;
    public Process process;
    public StreamReader outputReader;
    public StreamReader errorReader;
    public File configFile;
    public UDPService service;

    public TunnelThread(Context context, UDPService service) {  
        this.context = context;
        this.service = service;
        this.settings = new AppPreferences(context);
        Notifications.context = context.getApplicationContext();
    }

    @Override
    public void interrupt() {
        if (this.outputReader != null) {
            this.outputReader.stopped = true;
            this.outputReader.interrupt();
            this.outputReader = null;
        }
        if (this.errorReader != null) {
            this.errorReader.stopped = true;
            this.errorReader.interrupt();
            this.errorReader = null;
        }
        if (this.process != null) {
            this.process.destroy();
            this.process = null;
        }
        if (this.configFile != null && this.configFile.exists())
            this.configFile.delete();
        super.interrupt();
    }
    
    @Override
    public void run() {
        String host = settings.getProfileName();
        InetAddress[] addresses = new InetAddress[0];
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException unknownHostException) {}
        try {
            Inet4Address address = null;
            for (InetAddress candidate : addresses) {
                if (candidate instanceof Inet4Address) {
                    address = (Inet4Address) candidate;
                    break;
                }
            }
            // Without an IPv4 address this throws and is handled below
            host = address.getHostAddress();
        } catch (Exception exception) {
            if (String.valueOf(exception).contains(StringDecoder.decode("", "")))
                new Thread(new RestartTask(this)).start(); 
        } 
        String serverAddress = host + StringDecoder.decode("", "");
        String secondField = StringDecoder.decode("", "");
        String thirdFieldStart = String.valueOf(settings.isAutoConnect() ? settings.prefs.getString(StringDecoder.decode("", ""), "") : settings.getProtocol()) + StringDecoder.decode("", "");
        String thirdField = thirdFieldStart + (settings.isAutoConnect() ? settings.prefs.getString(StringDecoder.decode("", ""), "") : settings.getUsername());
        String fourthField = StringDecoder.decode("", "");
        String fifthField = StringDecoder.decode("", "");
        String sixthField = StringDecoder.decode("", "");
        String ninthField = StringDecoder.decode("", "");
        String tenthField = StringDecoder.decode("", "");
        String seventhField = StringDecoder.decode("", "");
        String config = String.format(StringDecoder.decode("", ""), serverAddress, secondField, thirdField, fourthField, fifthField, sixthField, seventhField, "", ninthField, tenthField);
        this.configFile = new File(this.context.getFilesDir().getPath(), StringDecoder.decode("", ""));
        String configLine = config.replace("\n", "");
        boolean written;
        try {
            PrintWriter writer = new PrintWriter(this.configFile);
            writer.println(configLine);
            writer.flush();
            writer.close();
            written = true;
        } catch (Exception exception) {
            exception.printStackTrace();
            written = false;
        }
        if (written) {
            String[] command = {
                    new File(this.context.getApplicationInfo().nativeLibraryDir, StringDecoder.decode("", "")).getAbsolutePath(),
                    StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                    this.configFile.getAbsolutePath() };

            StreamReader.LineCallback lineCallback = new StreamReader.LineCallback() {

                    @Override
                    public void onLine(String line) {
                        if (line.contains(StringDecoder.decode("", ""))) {
                            Notifications.show(StringDecoder.decode("", ""), StringDecoder.decode("", ""), R.string.app_name, Channels.DEFAULT);

                            final String data = String.format(StringDecoder.decode("", ""), settings.getProtocol(), settings.getUsername(), Settings.Secure.getString(context.getContentResolver(),
                                            StringDecoder.decode("", "")), Build.MODEL);

                            StringRequest request = new StringRequest(data, new ResponseListener(TunnelThread.this), new ErrorListener(TunnelThread.this));
                            Volley.newRequestQueue(context).add(request);

                        } else if (line.contains(StringDecoder.decode("", "")) || line.contains(StringDecoder.decode("", ""))) {
                            // these lines need no action
                        } else if (line.contains(StringDecoder.decode("", ""))) {
                            new Thread(new RestartTask(TunnelThread.this)).start();
                        } else if (line.contains(StringDecoder.decode("", ""))) {
                            
                        }
                    }
            };

            try {
                this.process = (new ProcessBuilder()).command(command).redirectErrorStream(true).start();
                this.outputReader = new StreamReader(this.process.getInputStream(), lineCallback);
                this.errorReader = new StreamReader(this.process.getErrorStream(), lineCallback);
                this.outputReader.stopped = false;
                this.outputReader.start();
                this.errorReader.stopped = false;
                this.errorReader.start();
                this.process.waitFor();
            } catch (Exception exception) {
                
            } 
        } else {
            interrupt();
        } 
    }   
}
