package tunnel;

import r1.o;
import r1.s_2;

public class ErrorListener implements o.a_2 {
    public ErrorListener(TunnelThread owner) {

    }
    
    @Override
    public void a(s_2 error) {
    }
}
