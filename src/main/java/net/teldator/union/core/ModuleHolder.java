/*
 * Mutable pair of a module definition and the module built from it; both stay null until their
 * setters are called.
 */
package net.teldator.union.core;

import net.teldator.union.api.Module;
import net.teldator.union.core.def.ModuleDef;

class ModuleHolder
{
  private ModuleDef moduleDef;
  private Module module;

  public ModuleDef getModuleDef()
  {
    return moduleDef;
  }
  public void setModuleDef(ModuleDef moduleDef)
  {
    this.moduleDef = moduleDef;
  }
  public Module getModule()
  {
    return module;
  }
  public void setModule(Module module)
  {
    this.module = module;
  } 

  
}
