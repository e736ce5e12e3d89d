/*
 * Builds a named message with string arguments, either from a UPC message or from a name and a
 * map. It serializes as the name in UTF followed by the argument map.
 */
package net.teldator.union.core;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

import net.teldator.union.api.Message;
import net.teldator.union.core.upc.UPCMessage;

/**
 * Represents a message sent from the client and received by the server.
 */
public class ServerMessage
implements Externalizable, Message {
    
    private String messageName;
    private Map    args = new HashMap();

    public ServerMessage(){       
    }
    
    /**
     * Argument 1 is the message name; each argument from index 2 on is "name|value", split at the
     * first bar, so "score|5|x" gives name "score" and value "5|x". Without a bar, indexOf returns
     * -1 and substring throws. A repeated name keeps the last value.
     */
    public ServerMessage(UPCMessage upc){
        this.messageName = upc.getArgText(1);
        for(int i = 2, size = upc.argSize(); i < size; i++) {
            String arg_n = upc.getArgText(i);
            String name = arg_n.substring(0, arg_n.indexOf("|"));
            String val  = arg_n.substring(arg_n.indexOf("|")+1);
            args.put(name, val);
        }
    }

    public ServerMessage(String messageName, Map args){
        this.messageName = messageName;
        // Keeps the given map itself, so later changes by the caller show through getArgs.
        this.args = args;
    }

    public String getMessageName(){
        return messageName;
    }
    
    public String getArg(String name){
        return (String) args.get(name);
    }

    public Map getArgs(){
        return args;
    }

    /**
     * Fields are read in the order writeExternal writes them; changing one side requires changing
     * the other.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        messageName = in.readUTF();
        args = (Map) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(messageName);
        out.writeObject(args);
    }

}
