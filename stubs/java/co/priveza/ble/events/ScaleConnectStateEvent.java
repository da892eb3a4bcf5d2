/*
 * Stand-in for the scale library's ScaleConnectStateEvent (co.priveza.ble, not served here):
 * posted whenever the scale connection comes up or goes down.
 */
package co.priveza.ble.events;

public class ScaleConnectStateEvent {

    public final boolean isConnected;

    public ScaleConnectStateEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
