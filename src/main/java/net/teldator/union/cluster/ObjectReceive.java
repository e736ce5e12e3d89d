/*
 * Deserializes objects, resolving ordinary classes and proxy interfaces through a given class
 * loader before falling back to the default resolution. This lets peers send types that only that
 * loader can see.
 */
package net.teldator.union.cluster;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.lang.reflect.Proxy;

public class ObjectReceive extends ObjectInputStream 
{
    private ClassLoader classLoader;

    public ObjectReceive(InputStream in, ClassLoader classLoader)
            throws IOException, StreamCorruptedException {
        super(in);
        this.classLoader = classLoader;
    }

    @Override
    protected Class resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException
    {
        try {
            // Passing false delays static initialization until the class is first used.
            return Class.forName(desc.getName(), false, classLoader);
        } catch (ClassNotFoundException e) {
            // The class was not found in the given class loader;
            // fall back to the default resolution.
            return super.resolveClass(desc);
        }
    }
    
    @Override
    protected Class resolveProxyClass(String[] interfaces)
    		throws IOException, ClassNotFoundException
	{
        Class[] cinterfaces = new Class[interfaces.length];
        for(int i = 0; i < interfaces.length; i++) {
            // Each interface must load from the given loader. A ClassNotFoundException here is not
            // caught and goes to the caller.
            cinterfaces[i] = Class.forName(interfaces[i], false,
                classLoader);
        }
        try {
            // Proxy.getProxyClass throws IllegalArgumentException when, for example, the
            // interfaces are not visible from this loader. The default resolution is then tried
            // instead.
            return Proxy.getProxyClass(classLoader, cinterfaces);
        } catch(IllegalArgumentException e) {
            return super.resolveProxyClass(interfaces);
        }
    }
}
