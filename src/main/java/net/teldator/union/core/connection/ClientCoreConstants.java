/*
 * Holds the fixed identifier string CLIENT_CORE_ID as a shared constant.
 */
package net.teldator.union.core.connection;

/**
 * @private 
 */
public class ClientCoreConstants
{
    public static final String CLIENT_CORE_ID = "UCLIENTCORE";
}
