package tunnel;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import strings.StringDecoder;

public class PortListener extends Thread {
    public ServerSocket serverSocket;
    public Socket remoteSocket;
    public boolean running = true;

    @Override
    public void run()
    {
        try {
            this.serverSocket = new ServerSocket();
            this.serverSocket.setReuseAddress(true);
            this.serverSocket.bind(new InetSocketAddress(0));
            Log.i(StringDecoder.decode("", ""), StringDecoder.decode("", "") + serverSocket.getLocalPort());
            
            while (this.running)
            {
                try {
                    this.remoteSocket = serverSocket.accept();
                    final BufferedReader br = new BufferedReader(new InputStreamReader(this.remoteSocket.getInputStream()));
                    while (br.readLine() != null) {
                        final OutputStream os = this.remoteSocket.getOutputStream();
                        os.write(StringDecoder.decode("", "").getBytes());
                        os.flush();
                        if (!this.remoteSocket.isClosed()) {
                            this.remoteSocket.close();
                        }
                    }        
                    this.remoteSocket.close();
                } 
                catch (Exception e2) {
                    try {
                        final OutputStream osError = this.remoteSocket.getOutputStream();
                        osError.write(StringDecoder.decode("", "").getBytes());
                        osError.flush();
                        if (!this.remoteSocket.isClosed()) {
                            this.remoteSocket.close();
                        }
                    } catch (Exception ignored) {}
                }              
            }
        } 
        catch (Exception e) {
            Log.i(StringDecoder.decode("", ""), e.getMessage());
        }
        super.run();
    }

}
