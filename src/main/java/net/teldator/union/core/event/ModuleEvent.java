/*
 * Event with no data of its own beyond BaseEvent's cancel flag.
 */
package net.teldator.union.core.event;

public class ModuleEvent extends BaseEvent
{
	public ModuleEvent() {
		super();
	}
}
