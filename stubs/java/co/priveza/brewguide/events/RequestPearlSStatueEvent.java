/*
 * Stand-in for the scale library's RequestPearlSStatueEvent (co.priveza.brewguide, not served
 * here): posted by the app to ask the connected scale for its settings, which come back in a
 * PearlSStatusEvent.
 */
package co.priveza.brewguide.events;

public class RequestPearlSStatueEvent {
}
