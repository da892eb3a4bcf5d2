/*
 * Pairs a Brew with a boolean isMark, both fixed at construction and exposed only through getters;
 * the Brew is not checked for null.
 */
package co.priveza.android.brewguide.event;

import co.priveza.android.brewguide.model.Brew;

public class MarkBrewEvent {

    private Brew brew;
    private boolean isMark;

    public MarkBrewEvent( Brew brew, boolean isMark ){
        this.brew = brew;
        this.isMark = isMark;
    }

    public Brew getBrew(){
        return brew;
    }
    public boolean isMark(){
        return isMark;
    }
}
