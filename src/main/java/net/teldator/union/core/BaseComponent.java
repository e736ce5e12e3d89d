/*
 * Gives components a guarded lifecycle: init, start and shutdown check public flags under the
 * object's lock and then call the subclass's onInit, onStart and onShutdown callbacks. Once
 * shutdown has run, init returns true and start returns without reaching the callbacks again.
 */
package net.teldator.union.core;

import net.teldator.union.core.context.InitContext;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;

public abstract class BaseComponent implements Component, ComponentCallbacks {

  private static Logger logger = Logger.getLogger(BaseComponent.class);
  
  public boolean m_isInitialized = false;
  public boolean m_isRunning = false;
  public boolean m_isShutdown = false;
  public long m_startTime = 0L;

  public synchronized boolean init(InitContext context){
    // A repeat call, or any call after shutdown, reports success without calling onInit again.
    if(m_isInitialized || m_isShutdown) return true;

    if(onInit(context)) m_isInitialized = true;
    return m_isInitialized;
  }

  public synchronized void start() {
    if(m_isRunning || m_isShutdown) return;
    if(!m_isInitialized) logger.warn("Component of class [" + getClass() + "] was started but not initialized.");
    onStart();
    m_startTime = System.currentTimeMillis();
    m_isRunning = true;
  }
  
  public void shutdown(){
    // The flags flip under the lock so exactly one caller gets past the check; onShutdown then
    // runs outside the lock.
    synchronized(this){
      if(m_isShutdown) return; 
      m_isShutdown = true;
      m_isRunning = false;
    }
    onShutdown();    
  }
  
  public void runDiagnostic(DiagnosticWriter writer) {
    writer.writeObjectStart("BaseComponent");
  	writer.write("Is Initialized", m_isInitialized);
  	writer.write("Is Running", m_isRunning);
  	writer.write("Is Shutdown", m_isShutdown);
  	writer.writeObjectEnd("BaseComponent");
  }
}
