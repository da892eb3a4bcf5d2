package co.priveza.android.brewguide.model;

/**
 * Posted by AccountPreference when a profile update brought a new location (country).
 */
public class ProfileCountryUpdateEvent {
}
