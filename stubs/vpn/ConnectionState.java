// Stand-in for the VPN engine's connection levels.
package vpn;

public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
