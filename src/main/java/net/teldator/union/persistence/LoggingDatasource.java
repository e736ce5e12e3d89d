/*
 * Wraps another Datasource so that failures reach callers in one form. Each data method forwards
 * its arguments to the delegate and rethrows a DatasourceException unchanged. Any other Exception
 * is logged with the configured name and rethrown wrapped in a new DatasourceException. init and
 * shutdown instead catch and log, and init reports failure by returning false. The diagnostic
 * writer calls HibernateDatasource directly and looks up runDiagnostic on any other delegate by
 * reflection.
 */
package net.teldator.union.persistence;

import java.util.List;

import net.teldator.union.api.Account;
import net.teldator.union.api.Datasource;
import net.teldator.union.api.Room;
import net.teldator.union.api.Server;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.context.DatasourceContext;
import net.teldator.union.core.exception.DatasourceException;
import net.teldator.union.diagnostic.DiagnosticWriter;
import net.teldator.union.persistence.union.HibernateDatasource;

import org.apache.log4j.Logger;

/**
 * This class implements the Datasource interface and compliantly
 * handles all Exceptions that occur in the wrapped instance.
 *
 */
public class LoggingDatasource implements Datasource {
	
	/**
	 * Shared by every wrapper; the datasource name in each message tells instances apart.
	 */
	private static Logger log = Logger.getLogger(LoggingDatasource.class);
	
	/**
	 * The configured name of the Datasource instance.
	 */
	private String datasourceName;
	
	/**
	 * The delegate instance being wrapped by this object.
	 */
	private Datasource delegate;
	
	/**
	 * The delegate is stored as given. With a null delegate, each data method throws a
	 * DatasourceException wrapping the NullPointerException, and init returns false.
	 */
	public LoggingDatasource(Datasource delegate){
		this.delegate = delegate;
	}
	
	/**
	 * The name appears only in log and diagnostic text; if it is never set, those messages show
	 * "null".
	 */
	public void setDatasourceName(String name){
		this.datasourceName = name;
	}
	
	public String getDatasourceName(){
		return this.datasourceName;
	}

	/**
	 * Any Exception from the delegate, including a DatasourceException, is logged and turned into
	 * false, so the caller sees the same result as a refused init. Errors are not caught and still
	 * propagate.
	 */
	public boolean init(DatasourceContext context) {
		try{
			return this.delegate.init(context);
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception while initalizing.", e);
			return false;
		}
	}
	
	/**
	 * Calls made on the returned instance bypass this class's logging and wrapping.
	 */
	public Datasource getDelegate(){
		return this.delegate;
	}
	
	/**
	 * The first catch stops a DatasourceException from reaching the broader catch, where it would
	 * be logged and wrapped inside another DatasourceException. The delegate's result is returned
	 * unchanged.
	 */
	public String getPassword(String userName) throws DatasourceException {
		try{
			return this.delegate.getPassword(userName);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	/**
	 * Same pattern as getPassword: only failures that are not a DatasourceException are logged.
	 */
	public String createAccount(String accountName, String password)
			throws DatasourceException {
		try{
			return this.delegate.createAccount(accountName, password);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	public boolean containsAccount(String accountName)
			throws DatasourceException {
		try{
			return this.delegate.containsAccount(accountName);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	/**
	 * Forwards the account object itself; any attributes the delegate loads go onto the caller's
	 * instance.
	 */
	public void loadAllAccountAttributes(Account account)
			throws DatasourceException {
		try{
			this.delegate.loadAllAccountAttributes(account);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	public void loadAccountGlobalAttributes(Account account)
			throws DatasourceException {
		try{
			this.delegate.loadAccountGlobalAttributes(account);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	public void saveAccountAttribute(Account account, Attribute attribute)
			throws DatasourceException {
		try{
			this.delegate.saveAccountAttribute(account, attribute);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	/**
	 * Returns whatever String the delegate produces, including null.
	 */
	public String saveAccount(Account account) throws DatasourceException {
		try{
			return this.delegate.saveAccount(account);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	public void removeAccountAttribute(Account account, Attribute attribute)
			throws DatasourceException {
		try{
			this.delegate.removeAccountAttribute(account, attribute);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	/**
	 * The delegate's String result passes through unchanged.
	 */
	public String removeAccount(String accountName) throws DatasourceException {
		try{
			return this.delegate.removeAccount(accountName);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	public void loadAccount(Account account) throws DatasourceException {
		try{
			this.delegate.loadAccount(account);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}

	/**
	 * The list is returned exactly as the delegate gave it; a null result passes through too.
	 */
	public List getAccounts() throws DatasourceException {
		try{
			return this.delegate.getAccounts();
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	/**
	 * Forwards the room itself so the delegate can fill its attributes.
	 */
	public void loadRoomAttributes(Room room)
			throws DatasourceException {
		try{
			this.delegate.loadRoomAttributes(room);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	public void saveRoomAttribute(Room room, Attribute attribute)
			throws DatasourceException {
		try{
			this.delegate.saveRoomAttribute(room, attribute);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	public void removeRoomAttribute(Room room, Attribute attribute)
			throws DatasourceException {
		try{
			this.delegate.removeRoomAttribute(room, attribute);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	public void saveServerAttribute(Attribute attribute)
			throws DatasourceException {
		try{
			this.delegate.saveServerAttribute(attribute);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	/**
	 * Wraps failures like every other data method, so callers handle only DatasourceException.
	 */
	public void removeServerAttribute(Attribute attribute)
			throws DatasourceException {
		try{
			this.delegate.removeServerAttribute(attribute);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	public void loadServerAttributes(Server server)
			throws DatasourceException {
		try{
			this.delegate.loadServerAttributes(server);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}

	/**
	 * roomName is passed through as is, so null or unknown names are left to the delegate.
	 */
	public void loadAccountRoomAttributes(Account account, String roomName)
			throws DatasourceException {
		try{
			this.delegate.loadAccountRoomAttributes(account, roomName);
		}catch(DatasourceException e){
			throw e;
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception. Rethrowing as a "
				+ "DatasourceException.", e);
			throw new DatasourceException(e);
		}
	}
	
	/**
	 * The reflective branch catches its own failures, so on that path the end marker always
	 * follows the start marker.
	 */
	public void writeDiagnostic(DiagnosticWriter writer){
		writer.writeObjectStart("Datasource [" + this.datasourceName + "]");
		
		// Errors raised here are not caught, so the end marker is skipped if writeDiagnostics
		// throws.
		if(this.delegate instanceof HibernateDatasource){
			((HibernateDatasource)this.delegate).writeDiagnostics(writer);
		}else{
			try{
				// getMethod finds only a public runDiagnostic taking exactly one DiagnosticWriter,
				// declared or inherited. A non-public or differently typed method counts as
				// absent.
				this.delegate.getClass().getMethod("runDiagnostic", new Class[]{DiagnosticWriter.class}).invoke(
						this.delegate, 
						new Object[]{writer}
						);
			}catch(NoSuchMethodException e){
				// A missing method is reported inside the diagnostic output instead of the log.
				writer.write("Datasource [" + this.delegate.getClass().getName() + "] does not implement " +
						"runDiagnostic() so no diagnostic possible.");
			}catch(Exception e){
				// Failures inside runDiagnostic arrive wrapped in InvocationTargetException and
				// are logged here, not written to the diagnostic.
				log.error("Datasource [" + this.datasourceName + "] threw an Exception while writing its diagnostic.", e);
			}
		}
		
		writer.writeObjectEnd("Datasource [" + this.datasourceName + "]");
	}
	
	public void shutdown(){
		try{
			// An Exception from the delegate is logged and dropped, so it does not reach the
			// caller's shutdown sequence.
			this.delegate.shutdown();
		}catch(Exception e){
			log.error("Datasource [" + this.datasourceName
				+ "] threw an uncaught Exception while shutting down.", e);
		}
	}
	
}
