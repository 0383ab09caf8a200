package tunnel;

import org.json.JSONObject;

import r1.o;

import strings.StringDecoder;

public class ResponseListener implements o.b_2 {
    public final TunnelThread owner;

    public ResponseListener(TunnelThread owner) {
        this.owner = owner;
    }
    
    @Override
    public void a(Object response) {
        String body = (String) response;
        try {
            JSONObject json = new JSONObject(body);
            // Either matching reply stops the service
            if (json.getString(StringDecoder.decode("", "")).equals(StringDecoder.decode("", ""))
                    || json.getString(StringDecoder.decode("", "")).equals(StringDecoder.decode("", ""))) {
                owner.service.stopVpn();
            } 
        } catch (Exception exception) {
        } 
    }
}
