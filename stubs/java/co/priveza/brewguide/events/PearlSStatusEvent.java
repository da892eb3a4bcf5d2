/*
 * Stand-in for the scale library's PearlSStatusEvent (co.priveza.brewguide, not served here):
 * every setting of the scale as it reported it. Codes: unit 0x02 grams, 0x05 ounces; autoOff 0x00
 * off, 0x01 to 0x05 the sleep timer steps; beep and the modes 1 on, 0 off.
 */
package co.priveza.brewguide.events;

public class PearlSStatusEvent {

    public int unit;
    public int autoOff;
    public int beep;
    public int weighingMode;
    public int dualDispMode;
    public int pourOverMode;
    public int pourOverAutoStartMode;
    public int espressoMode;
    public int protaMode;
    public int flowRatemode;
    public int helloMsgMode;
}
