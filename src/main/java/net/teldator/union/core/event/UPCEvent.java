package net.teldator.union.core.event;

import net.teldator.union.api.UPCProcessingRecord;

/**
 * This event class holds all the information about events that can take place related
 * to the administration of UPC messages.
 */
public class UPCEvent
extends BaseEvent
{
	private UPCProcessingRecord upcProcessingRecord;
	
//	Event Types
	public static final String UPC_QUEUE_REQUESTED = "UPC_QUEUE_REQUESTED";
	public static final String UPC_PROCESSED       = "UPC_PROCESSED";
	
	public UPCEvent(UPCProcessingRecord i_upcProcessingRecord) {
		upcProcessingRecord = i_upcProcessingRecord;
	}
		
	public UPCProcessingRecord getUPCProcessingRecord() {
		return upcProcessingRecord;
	}
}
