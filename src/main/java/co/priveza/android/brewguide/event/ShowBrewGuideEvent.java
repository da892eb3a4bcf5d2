/*
 * Carries a String objectId in a public, non-final field that receivers read directly.
 */
package co.priveza.android.brewguide.event;

public class ShowBrewGuideEvent {

    public String objectId;
    public ShowBrewGuideEvent( String objectId ){
        this.objectId = objectId;
    }
}
