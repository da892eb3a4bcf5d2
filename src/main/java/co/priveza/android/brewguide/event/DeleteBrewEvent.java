/*
 * Pairs a Brew with an int flag, both fixed at construction; this class gives the flag no meaning.
 */
package co.priveza.android.brewguide.event;

import co.priveza.android.brewguide.model.Brew;

public class DeleteBrewEvent {

    private Brew brew;
    private int flag;
    public DeleteBrewEvent( Brew brew, int flag ){
        this.brew = brew;
        this.flag = flag;
    }

    public Brew getBrew(){
        return brew;
    }

    public int getFlag(){ return flag; }
}
