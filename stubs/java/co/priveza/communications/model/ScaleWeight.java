/*
 * Stand-in for the scale library's weight reading (co.priveza.communications, not served here):
 * a value in the unit the scale is set to, with that unit's short text ("g" or "oz").
 */
package co.priveza.communications.model;

public class ScaleWeight {

    private final double value;
    private final String unitText;

    public ScaleWeight(double value, String unitText) {
        this.value = value;
        this.unitText = unitText;
    }

    public double getValue() {
        return value;
    }

    public String getUnitText() {
        return unitText;
    }
}
