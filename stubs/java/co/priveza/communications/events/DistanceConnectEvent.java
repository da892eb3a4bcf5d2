/*
 * Stand-in for the scale library's DistanceConnectEvent (co.priveza.communications, not served
 * here): posted by the app to ask for a connection to the nearest scale; the simulated scale
 * (scaleService.SimulatedScale) answers it.
 */
package co.priveza.communications.events;

public class DistanceConnectEvent {
}
