// Stand-in for the VPN engine's base service: hands the levels VpnStatus shows to onStatusChanged while it lives.
package vpn;

import android.content.Intent;
import android.net.VpnService;

public abstract class BaseVpnService extends VpnService {

    private final VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String message, int resId, ConnectionState level) {
            onStatusChanged(level, null);
        }
    };

    public abstract void onStatusChanged(ConnectionState state, Intent extras);

    public abstract void onStarted();

    public abstract void onStopped();

    @Override
    public void onCreate() {
        super.onCreate();
        VpnStatus.addStateListener(stateListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStarted();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        VpnStatus.removeStateListener(stateListener);
        onStopped();
        super.onDestroy();
    }
}
