/*
 * Empty marker class with no fields; an instance carries only its type.
 */
package co.priveza.android.brewguide.flow.events;

public class OnConnectEvent {}
