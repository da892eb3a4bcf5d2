/*
 * Carries one Brew, set at construction and read back unchanged through getBrew.
 */
package co.priveza.android.brewguide.event;

import co.priveza.android.brewguide.model.Brew;

public class AddBrewEvent {

    private Brew brew;

    public AddBrewEvent(Brew brew) {
        this.brew = brew;
    }

    public Brew getBrew() {
        return brew;
    }
}
