/*
 * Turns a module definition into a Module instance through a stored class loader. onInit casts the
 * context to ServerInitContext and keeps its loader, and onShutdown drops it, so loadModule can
 * only build modules after init or setClassLoader and before shutdown. A "script" type maps to a
 * fixed wrapper class, a "class" type uses the definition's source as the class name, and each
 * failure ends in a null result.
 */
package net.teldator.union.core;

import net.teldator.union.api.Module;
import net.teldator.union.core.context.InitContext;
import net.teldator.union.core.context.ServerInitContext;
import net.teldator.union.core.def.ModuleDef;
import net.teldator.union.core.util.LogUtil;

import org.apache.log4j.Logger;

/**
* 
* Loads modules. */
public class ModuleLoader extends BaseComponent
{
	private static Logger logger =  Logger.getLogger(ModuleLoader.class);
	
	private ClassLoader classLoader = null;
	
	/**
	 * Creates a module instance from a module definition.
	 * */
	public Module loadModule(ModuleDef moduleDef)
	{
		Module module = null;
		
		String loaderClass = null;
		
		// is this a built-in scripting language?
		if("script".equals(moduleDef.getType()))
		{
			// Scripts are loaded through the script wrapper module.
			loaderClass = "net.teldator.union.script.ScriptWrapperModule";
			
			if(logger.isInfoEnabled()) {
			  logger.info("Using internal ID [script] to load [" + loaderClass + "]");
			}
		}
		else if("class".equals(moduleDef.getType()))
		{
		  
			// if not, then we'll use the value of the source attribute
			// as the Java class that implements Module.
			loaderClass = moduleDef.getSource();
		}
		else
		{
		  // Any other type leaves loaderClass null, so no usable class name reaches the loading
		  // step below.
		  logger.error("Invalid code type given [" + moduleDef.getType() + "]. Must be of type [code] or [script]");
		}
		
		try
		{
			// Without a loader nothing is created and nothing is logged; the caller simply gets
			// null.
			if(this.classLoader!=null)
			{
                // newInstance needs a public no-argument constructor, and the cast fails if the
                // class does not implement Module; both failures land in the catch below.
                module = (Module)classLoader.loadClass(loaderClass).newInstance();
				if(logger.isInfoEnabled())
					logger.info("Loaded module type [" + moduleDef.getType() 
							+ "] with code [" + moduleDef.getSource() + "]"); 
			}

		}
		catch (Exception e)
		{
			// Definitions without an ID are reported as room modules.
			if(moduleDef.getID() != null){
			  LogUtil.log(logger, LogUtil.LEVEL_ERROR, "Could not load class [" + loaderClass + "] as module [" + moduleDef.getID() + "]", e);
			} else {
			  LogUtil.log(logger, LogUtil.LEVEL_ERROR, "Could not load class [" + loaderClass + "] as a room module.", e);
			}
		}
		return module;
	}
	
	public void setClassLoader(ClassLoader classLoader){
	  this.classLoader = classLoader;
	}
	
	public boolean initFromContext(ServerInitContext context){
      this.classLoader = context.getClassLoader();
      return true;
    }
    
    public void onStart() {
    }
    
    public void onShutdown() {
      classLoader = null;
    }
    
    public boolean onInit(InitContext context) {
      // A context that is not a ServerInitContext throws ClassCastException here instead of
      // returning false.
      return initFromContext((ServerInitContext)context);
    }
}
