/*
 * Stand-in for the scale library's NewScaleConnectionStateEvent (co.priveza.communications, not
 * served here): posted when a scale has just been connected, so the app can send it its settings.
 */
package co.priveza.communications.scaleevent;

public class NewScaleConnectionStateEvent {
}
