package tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import strings.StringDecoder;

public class SocketRelay extends Thread {
	public Socket inSocket, outSocket;
	public boolean forward;
    public String inBufferSize = StringDecoder.decode("", "");
    public String outBufferSize = StringDecoder.decode("", "");

    public SocketRelay(Socket inSocket, Socket outSocket, boolean forward, String inBufferSize, String outBufferSize, boolean filter) {
        this.inSocket = inSocket;
        this.outSocket = outSocket;
        this.forward = forward;
        this.inBufferSize = inBufferSize;
        this.outBufferSize = outBufferSize;
    }
    
    public static void startBothWays(Socket source, Socket target, String inBufferSize, String outBufferSize, boolean filter) {
        (new SocketRelay(source, target, true, inBufferSize, outBufferSize, filter)).start();
        (new SocketRelay(target, source, false, inBufferSize, outBufferSize, filter)).start();
    }
    
    @Override
    public final void run() {
        byte[] buffer = new byte[Integer.parseInt((this.forward) ? inBufferSize : outBufferSize)];
        try {
            InputStream inputStream = this.inSocket.getInputStream();
            OutputStream outputStream = this.outSocket.getOutputStream();
            while (true) {
                int count = inputStream.read(buffer);
                if (count == -1) {
                    this.inSocket.close();
                    this.outSocket.close();
                    break;
                }
                try {
                    String chunk = new String(buffer, 0, count);
                    if (!this.forward) {
                        // On the return direction a status line other than 200 is replaced
                        String[] lines = chunk.split("\r\n");
                        if (lines[0].startsWith(StringDecoder.decode("", ""))) {
                            String statusLine = lines[0];
                            StringDecoder.decode("", "");
                            int statusCode = Integer.parseInt(statusLine.substring(9, 12));
                            String reason = statusLine.substring(13);
                            String.format(StringDecoder.decode("", ""), new Object[] { String.valueOf(statusCode), reason });
                            if (statusCode != 200) {
                                outputStream.write(StringDecoder.decode("", "").getBytes());
                            } else {
                                outputStream.write(buffer, 0, count);
                            } 
                        } else {
                            outputStream.write(buffer, 0, count);
                        } 
                    } else {
                        outputStream.write(buffer, 0, count);
                    } 
                    outputStream.flush();
                } catch (Exception exception) {
                    try {
                        if (this.inSocket != null)
                            this.inSocket.close(); 
                        if (this.outSocket != null)
                            this.outSocket.close(); 
                        break;
                    } catch (IOException ignored) {
                        break;
                    } 
                } catch (Throwable throwable) {
                    try {
                        if (this.inSocket != null)
                            this.inSocket.close(); 
                        if (this.outSocket != null)
                            this.outSocket.close(); 
                    } catch (IOException ignored) {}
                }
            } 
        } catch (Exception exception) {}
    }
}
