/*
 * Stand-in for the scale library's protocol constants (co.priveza.communications, not served
 * here): the setting items a PearlSModeEvent changes and the commands a BrewguideCommandEvent
 * carries (sent as the command's ordinal).
 */
package co.priveza.communications.protocol.ver20;

public class ScaleProtocol {

    private ScaleProtocol() {
    }

    /** Settings of the scale that the app can change, one value each. */
    public enum ESETTING_ITEM {
        e_setting_unit,
        e_setting_sleep,
        e_setting_sound,
        e_setting_weighingmode,
        e_setting_dual_displaymode,
        e_setting_pourover_mode,
        e_setting_pourover_autostart_mode,
        e_setting_espresso_mode,
        e_setting_protafilter_mode,
        e_setting_flowrate_mode,
        e_setting_hello_msg_mode
    }

    /** Commands sent to the scale; the event carries the ordinal. */
    public enum ECMD {
        new_cmd_sync_brewguide_s,
        new_cmd_sync_hello_s
    }
}
