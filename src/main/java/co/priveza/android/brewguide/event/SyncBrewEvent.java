/*
 * Carries no data; a receiver can act only on its type.
 */
package co.priveza.android.brewguide.event;

public class SyncBrewEvent {

    public SyncBrewEvent(){

    }
}
