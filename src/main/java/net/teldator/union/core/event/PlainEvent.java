/*
 * Concrete event type that adds no fields or behaviour to BaseEvent.
 */
package net.teldator.union.core.event;

public class PlainEvent extends BaseEvent {
}
