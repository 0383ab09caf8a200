package tunnel;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorListener implements Response.ErrorListener {
    public ErrorListener(TunnelThread owner) {

    }
    
    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
