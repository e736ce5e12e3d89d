package net.teldator.union.core.upc;

/**
 * The Occupancy enumeration lists the ways a Client can be present:
 * as an occupant or as an observer.
 */
public enum Occupancy	{OCCUPANT, OBSERVER};
