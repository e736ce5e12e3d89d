/*
 * Contract for a connection filter: initialize from a context map, filter connections, then
 * destroy.
 */
package net.teldator.union.core.connection.filter;

import java.util.Map;

import net.teldator.union.core.connection.Connection;

public interface ConnectionFilter {
    boolean init(Map context);
    String filter(Connection conn);
    void destroy();
}
