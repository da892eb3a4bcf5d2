/*
 * Stand-in for the scale library's WeightEvent (co.priveza.communications, not served here): one
 * weight reading of a connected scale, posted on the main thread.
 */
package co.priveza.communications.events;

import co.priveza.communications.model.ScaleWeight;

public class WeightEvent {

    public final ScaleWeight weight;

    public WeightEvent(ScaleWeight weight) {
        this.weight = weight;
    }
}
