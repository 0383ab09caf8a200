package tunnel;

import org.json.JSONObject;

import com.android.volley.Response;

import strings.StringDecoder;

public class ResponseListener implements Response.Listener<String> {
    public final TunnelThread owner;

    public ResponseListener(TunnelThread owner) {
        this.owner = owner;
    }
    
    @Override
    public void onResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Either matching reply stops the service
            if (json.getString(StringDecoder.decode("", "")).equals(StringDecoder.decode("", ""))
                    || json.getString(StringDecoder.decode("", "")).equals(StringDecoder.decode("", ""))) {
                owner.service.stopVpn();
            } 
        } catch (Exception exception) {
        } 
    }
}
