/*
 * Stand-in for the scale library's PearlSModeEvent (co.priveza.brewguide, not served here):
 * posted by the app to set one setting of the scale to a value; the scale answers with a
 * PearlSStatusEvent.
 */
package co.priveza.brewguide.events;

import co.priveza.communications.protocol.ver20.ScaleProtocol;

public class PearlSModeEvent {

    public final ScaleProtocol.ESETTING_ITEM setting;
    public final int value;

    public PearlSModeEvent(ScaleProtocol.ESETTING_ITEM setting, int value) {
        this.setting = setting;
        this.value = value;
    }
}
