/*
 * Wraps one Brew, fixed at construction and read through getBrew; the class has no setter.
 */
package co.priveza.android.brewguide.event;

import co.priveza.android.brewguide.model.Brew;

public class UpdateBrewEvent {

    private Brew brew;

    public UpdateBrewEvent( Brew brew ){
        this.brew = brew;
    }

    public Brew getBrew(){
        return brew;
    }
}
