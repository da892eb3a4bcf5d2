/*
 * Stand-in for the scale library's ManualDisconnectEvent (co.priveza.communications, not served
 * here): posted by the app to drop the scale connection; the simulated scale
 * (scaleService.SimulatedScale) disconnects on it.
 */
package co.priveza.communications.events;

public class ManualDisconnectEvent {
}
