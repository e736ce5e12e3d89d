/*
 * Marker interface that types the payloads used by remote event registration and dispatch.
 */
package net.teldator.union.core.event;

public interface RemoteEvent extends Event
{

}
