/*
 * Stand-in for the scale library's BrewguideCommandEvent (co.priveza.brewguide, not served here):
 * a command for the scale, the ordinal of a ScaleProtocol.ECMD, with one parameter; the sync
 * commands start sending the uploader's data.
 */
package co.priveza.brewguide.events;

public class BrewguideCommandEvent {

    public final short command;
    public final short parameter;

    public BrewguideCommandEvent(short command, short parameter) {
        this.command = command;
        this.parameter = parameter;
    }
}
