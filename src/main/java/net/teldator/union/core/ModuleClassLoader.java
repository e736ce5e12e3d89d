package net.teldator.union.core;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import net.teldator.union.core.context.ServerInitContext;

import org.apache.log4j.Logger;

/**
 * <p>Provides a classpath that includes any classes and/or jar files contained
 * in the <code>modules</code> folder of the working directory.  Note that this
 * classpath will cause problems if any symbolic links exist in the
 * <code>modules</code> folder, since tree recursion can only be guaranteed
 * to terminate when the classpath it forms is guaranteed to be acyclic.</p>
 */
public class ModuleClassLoader
extends URLClassLoader {
    
    private static Logger logger = Logger.getLogger(ModuleClassLoader.class);
    private ServerInitContext context;

    /**
     * "modules" is resolved against the working directory. Jars are added first and the folder
     * itself last, so a class in a jar shadows a loose class of the same name. The loader searches
     * URLs in the order they were added.
     */
    public ModuleClassLoader(ServerInitContext c, ClassLoader parent){
        super(new URL[0], parent);
        this.context = c;
        
        File modules = new File("modules");
        if(modules.exists()){
            loadModules(modules);            
            try {
                addURL(modules.toURI().toURL());
            } catch (MalformedURLException e) {
                logger.error("Unable to add modules resource.", e);
            }
        }
    }
    
    /**
     * Traverse the specified path and add any jars to the classpath.
     * 
     * @param dir
     */
    public void loadModules(File dir){
        File[] listFiles = dir.listFiles();
        // listFiles gives null when dir is not a readable directory.
        if(listFiles == null)
            return;
        for(int i = 0; i < listFiles.length; i++){
            File f = listFiles[i];
            if(f.isFile()){
                if(f.getName().endsWith(".jar")){
                    try {
                        addURL(f.toURI().toURL());
                    } catch (MalformedURLException e) {
                    	// A jar whose URL cannot be formed is skipped, and scanning continues.
                    	System.out.println("Could not add jar file [" + f.getName() + "] to the Classpath.");
                    }
                }
            } else if(f.isDirectory())
                loadModules(f);
        }        
    }

    /**
     * Widens the inherited protected addURL to public so other classes can add paths.
     */
    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    public ServerInitContext getContext() {
        return context;
    }

}
