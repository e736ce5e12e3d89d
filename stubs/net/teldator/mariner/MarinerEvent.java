// Small stand-in replacement of the unavailable admin client library (net.teldator.mariner),
// written from its callers (core/admin/AdminCommandClient) only.
package net.teldator.mariner;

/** Event passed to listeners of the connection, e.g. "READY". Its callers use no member of it. */
public class MarinerEvent
{
}
