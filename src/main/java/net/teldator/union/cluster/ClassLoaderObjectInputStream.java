package net.teldator.union.cluster;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.lang.reflect.Proxy;

/**
 * An <code>ObjectInputStream</code> that uses a <code>ClassLoader</code> to load classes for
 * un-marshalling.
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream {
    private ClassLoader loader;


    public ClassLoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException, StreamCorruptedException {
        super(in);
        this.loader = loader;
    }

    /**
     * Resolve a class specified by the descriptor using the specified ClassLoader or the super
     * ClassLoader.
     *
     * @param desc descriptor of the class to resolve
     * @return a <code>Class</code> object corresponding to <code>desc</code>.
     * @throws java.io.IOException      Any of the usual Input/Output exceptions.
     * @throws ClassNotFoundException   If class of a serialized object cannot be found.
     */
    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            return Class.forName(desc.getName(), false, loader);
        }
        catch (ClassNotFoundException e) {
            return super.resolveClass(desc);
        }
    }

    /**
     * Resolve a proxy class using the specified ClassLoader, falling back to the superclass
     * implementation if the proxy class cannot be defined there.
     *
     * @param interfaces the list of interface names that were
     *                   deserialized in the proxy class descriptor
     * @return a new <code>Proxy</code> class for the specified interfaces
     *
     * @throws IOException                   any exception thrown by the underlying
     *                                       <code>InputStream</code>
     * @throws ClassNotFoundException        if the proxy class or any of the
     *                                       named interfaces could not be found
     *
     */
    protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
    {
        Class realIfaces[] = new Class[interfaces.length];
        for (int i = 0; i < interfaces.length; i++)
            realIfaces[i] = Class.forName(interfaces[i], false, loader);
        try
        {
            return Proxy.getProxyClass(loader, realIfaces);
            
        }
        catch (IllegalArgumentException e)
        {
            return super.resolveProxyClass(interfaces);
        }
    }
}
