/*
 * Stand-in for the scale library's FirmwareEvent (co.priveza.communications, not served here):
 * posted once a scale is connected, with the firmware version it reports and whether that
 * firmware has the pour-over auto start mode.
 */
package co.priveza.communications.events;

public class FirmwareEvent {

    private final String firmwareVersion;
    private final boolean pourOverAutoStartMode;

    public FirmwareEvent(String firmwareVersion, boolean pourOverAutoStartMode) {
        this.firmwareVersion = firmwareVersion;
        this.pourOverAutoStartMode = pourOverAutoStartMode;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public boolean havePourOverAutoStartMode() {
        return pourOverAutoStartMode;
    }
}
