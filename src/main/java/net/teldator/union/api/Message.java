package net.teldator.union.api;

import java.util.Map;

/**
 * A named message with arguments.
 */
public interface Message {

    public String getMessageName();

    /**
     * Arguments are looked up by name; getArgs returns them all as a Map.
     */
    public String getArg( String argName );

    public Map getArgs();
}
