/*
 * Declares no members of its own; everything it offers comes from EventProducer.
 */
package net.teldator.union.api;

import net.teldator.union.core.event.EventProducer;

public interface UPCProcessor extends EventProducer {

}
