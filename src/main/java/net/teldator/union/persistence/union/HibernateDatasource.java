/*
 * Implements Union's Datasource on Hibernate. init reads lib/uhibernate.cfg.xml, creates the
 * embedded Derby database when the URL names unionDB, then builds the SessionFactory that every
 * other data call depends on. Each data-access method opens its own session and transaction,
 * commits on success, rolls back and wraps any exception in DatasourceException on failure, and
 * closes the session in finally. Accounts and rooms are PersistentAccount and PersistentRoom rows
 * attached to the live UserAccount or LocalRoom. Attributes are stored as PersistentAttribute
 * subclasses wrapping a core DefaultAttribute, and getPersistence links the two so that a repeated
 * save or a remove reaches the same row.
 */
package net.teldator.union.persistence.union;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.teldator.union.api.Account;
import net.teldator.union.api.Datasource;
import net.teldator.union.api.Room;
import net.teldator.union.api.Server;
import net.teldator.union.core.LocalRoom;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.UserAccount;
import net.teldator.union.core.attribute.Attribute;
import net.teldator.union.core.attribute.DefaultAttribute;
import net.teldator.union.core.context.DatasourceContext;
import net.teldator.union.core.exception.DatasourceException;
import net.teldator.union.core.util.Util;
import net.teldator.union.diagnostic.DiagnosticWriter;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/** Provides persistent accounts, rooms, and attributes to Union using Hibernate. */
public class HibernateDatasource implements Datasource
{
    private static Logger logger
        = Logger.getLogger(HibernateDatasource.class);

    /**
     * Built by init and closed by shutdown, so it is null before init and after shutdown; any data
     * method called then fails at openSession, and that failure surfaces as a DatasourceException.
     */
    private SessionFactory sessionFactory;
    private DatasourceContext context;
    /**
     * Kept after init so writeDiagnostics can report the connection settings; it stays null if
     * init never ran.
     */
    private Configuration configuration;

    /**
     * Returns false after logging when database creation or SessionFactory building fails, rather
     * than throwing. Loading the configuration file sits outside the try blocks, so its exceptions
     * reach the caller.
     */
    @Override
    public boolean init(DatasourceContext ctx)
    {
        // Create Hibernate SessionFactory
        context = ctx;

        // A relative path, so the file is resolved against the process's working directory.
        configuration = new Configuration().configure(new File("lib/uhibernate.cfg.xml"));

        // If an embedded Derby DB has been specified, create the database
        // in code.
        if(configuration.getProperty("hibernate.connection.url").indexOf("jdbc:derby:unionDB") != -1)
        {
            Connection connection = null;
            try
            {
                // create=true makes Derby create unionDB if it does not exist yet. The connection
                // is opened only for that side effect and closed straight away, before Hibernate
                // connects with its own settings.
                connection = DriverManager.getConnection("jdbc:derby:unionDB;create=true");
            }
            catch(SQLException e)
            {
                logger.error("Error starting up.", e);
                // A failed create ends init here, before any SessionFactory is built.
                return false;
            }
            finally
            {
                if(connection != null)
                    try { connection.close(); } catch(SQLException e) {logger.error("Error starting up.", e);}
            }
        }

        // Catches Throwable, so Errors as well as exceptions thrown while building the factory
        // turn into a false return.
        try
        {
            this.sessionFactory = configuration.buildSessionFactory();
        }
        catch (Throwable e)
        {
          logger.fatal("Exception creating Hibernate SessionFactory.", e);
          return false;
        }

        return true;
    }

    /**
     * The caller owns the returned session and must close it; unlike the data methods below, no
     * transaction is begun.
     */
    public Session openSession()
    {
        return sessionFactory.openSession();
    }

    /**
     * t is null when beginTransaction was never reached, for example when openSession threw, and
     * then there is nothing to roll back.
     */
    private void rollbackTransaction(Transaction t)
    {
        if(t != null)
            t.rollback();
    }

    /**
     * Close failures are logged, not rethrown, so they never replace the result or exception of
     * the method whose finally calls this.
     */
    private void closeSession(Session s)
    {
        if(s != null)
            try
            {
                s.close();
            }
            catch(HibernateException e)
            {
                logger.error("Exception closing hibernate session.", e);
            }
    }

    /** Get the password of the account with the given name. */
    @Override
    public String getPassword(String userID) throws DatasourceException
    {
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            Query query = s.createQuery("from PersistentAccount a where a.userID = ?");
            query.setParameter(0, userID);
            List l = query.list();

            // The commit comes before the empty check, so both return paths end the read
            // transaction.
            t.commit();

            // An unknown userID yields null, not an exception.
            if(l.size() == 0)
                return null;

            // If several rows share the userID, only the first row returned is used.
            PersistentAccount persistentAccount = (PersistentAccount)l.get(0);
            return persistentAccount.getPassword();
        }
        catch(Exception e)
        {
            // Any failure, whether from the query or a cast, is rolled back and rethrown wrapped
            // in DatasourceException; the other methods follow the same pattern.
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    /**
     * Save an account with the given name and password. If an account with the
     * given name exists, ACCOUNT_EXISTS is returned and the account is not
     * saved.
     */
    @Override
    public String createAccount(String userID, String password)
        throws DatasourceException
    {
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();
            
            Query query = s.createQuery("from PersistentAccount a where a.userID = ?");
            query.setParameter(0, userID);
            List l = query.list();

            // The existence check and the insert share one transaction; a match commits without
            // writing and reports ACCOUNT_EXISTS.
            if(l.size() > 0)
            {
                t.commit();
                return "ACCOUNT_EXISTS";
            }

            PersistentAccount persistentAccount = new PersistentAccount();
            persistentAccount.setUserID(userID);
            persistentAccount.setPassword(password);
            persistentAccount.setCreatedAt(new Date());
            // updatedAt reuses the same Date object as createdAt, so a new account's two
            // timestamps are equal.
            persistentAccount.setUpdatedAt(persistentAccount.getCreatedAt());
            // save assigns the generated id that attributes later use as their holder.
            s.save(persistentAccount);

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
        
        // Reached only when the try completed normally; the ACCOUNT_EXISTS return and any
        // exception skip it.
        return "SUCCESS";        
    }

    @Override
    public boolean containsAccount(String userID) throws DatasourceException
    {
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            Query query = s.createQuery("from PersistentAccount a where a.userID = ?");
            query.setParameter(0, userID);
            List l = query.list();

            t.commit();

            // True when at least one row has this userID.
            return l.size() > 0;
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }
    
    /**
     * Removes the persistent record for an account with the given name. All
     * <code>AccountAttribute</code>s will also be deleted. If the account 
     * cannot be found, <code>ACCOUNT_NOT_FOUND</code> is returned. If the 
     * account is successfully removed, <code>SUCCESS</code> is returned.
     */
    @Override
    public String removeAccount(String userID) throws DatasourceException
    {
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();
            
            Query query = s.createQuery("from PersistentAccount a where a.userID = ?");
            query.setParameter(0, userID);
            List l = query.list();
            
            if(l.size() == 0)
            {
                t.commit();
                return "ACCOUNT_NOT_FOUND";
            }

            PersistentAccount persistentAccount = (PersistentAccount)l.get(0);

            // Attributes are removed first with a bulk HQL delete keyed by the account id, so no
            // AccountAttribute keeps a holder pointing at the removed account. A bulk delete
            // bypasses the session, so the loaded account entity is deleted separately.
            query = s.createQuery("delete from AccountAttribute aa where aa.holder = ?");
            query.setParameter(0, persistentAccount.getId());
            query.executeUpdate();
 
            s.delete(persistentAccount);
            // flush sends the pending delete to the database before commit, so a database error
            // shows up inside the try and triggers the rollback.
            s.flush();

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }

        return "SUCCESS";
    }

    @Override
    public String saveAccount(Account account) throws DatasourceException
    {
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            // Requires a UserAccount that already carries a PersistentAccount, such as one
            // attached by loadAccount. A different Account type or a null PersistentAccount fails
            // here and is wrapped as a DatasourceException.
            PersistentAccount persistentAccount = ((UserAccount)account).getPersistentAccount();
            // Only the password and moderator flag are copied from the live account; the userID
            // and timestamps on the entity are left as they are.
            persistentAccount.setPassword(account.getPassword());
            persistentAccount.setModerator(account.isModerator());
            // saveOrUpdate inserts an entity that has no id yet and updates one that has.
            s.saveOrUpdate(persistentAccount);

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }

        return "SUCCESS";
    }

    @Override
    public void loadAccount(Account account) throws DatasourceException
    {
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            Query query = s.createQuery("from PersistentAccount a where a.userID = ?");
            query.setParameter(0, account.getUserID());
            List l = query.list();

            // When no row matches, the UserAccount is left untouched and no error is raised.
            if(l.size() == 0)
            {
                t.commit();
                return;
            }

            UserAccount user = (UserAccount)account;
            PersistentAccount persistentAccount = (PersistentAccount)l.get(0);
            user.initModerator(persistentAccount.getModerator());
            // Attaching the loaded entity lets saveAccount and the attribute methods reuse its id
            // instead of querying again.
            user.setPersistentAccount(persistentAccount);
            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    @Override
    public List getAccounts() throws DatasourceException
    {
        Session s = null;
        Transaction t = null;
        // Created outside the try, so the result is an empty list when no accounts are stored.
        List userIDs = new ArrayList();

        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            // Loads full account entities, of which only the userIDs are kept, in query order.
            Query query = s.createQuery("from PersistentAccount");
            List l = query.list();

            for(Iterator it = l.iterator();it.hasNext();)
            {
                PersistentAccount persistentAccount = (PersistentAccount)it.next();
                userIDs.add(persistentAccount.getUserID());
            }

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }

        return userIDs;
    }

    @Override
    public void loadAllAccountAttributes(Account account)
        throws DatasourceException
    {
        UserAccount user = (UserAccount)account;
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            Query query = s.createQuery("from AccountAttribute aa where aa.holder = ?");
            // Requires the PersistentAccount to be attached already; unlike
            // loadAccountRoomAttributes, this method does not look it up by userID, and a missing
            // one fails as a DatasourceException.
            query.setParameter(0, user.getPersistentAccount().getId());
            List l = query.list();

            for(Iterator it = l.iterator();it.hasNext();)
            {
                AccountAttribute accountAttribute = (AccountAttribute)it.next();
                // Hibernate builds each row through the no-argument constructor, which creates a
                // DefaultAttribute linked back to its wrapper. Applying that attribute to the
                // account therefore lets a later save or remove reach the same row.
                user.applyAttributeChange(accountAttribute.getLocalAttribute());
            }

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    @Override
    public void loadAccountGlobalAttributes(Account account)
        throws DatasourceException
    {
        UserAccount user = (UserAccount)account;
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            Query query = s.createQuery("from AccountAttribute aa where aa.holder = ? and aa.scope = ?");
            query.setParameter(0, user.getPersistentAccount().getId());
            // Matches rows whose scope is the empty string, as opposed to the room qualifier that
            // loadAccountRoomAttributes passes as the scope.
            query.setParameter(1, "");
            List l = query.list();

            for(Iterator it = l.iterator();it.hasNext();)
            {
                AccountAttribute accountAttribute = (AccountAttribute)it.next();
                user.applyAttributeChange(accountAttribute.getLocalAttribute());
            }

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    @Override
    public void loadAccountRoomAttributes(Account account, String roomQualifier)
        throws DatasourceException
    {
        UserAccount user = (UserAccount)account;
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            // When no account entity is attached yet, it is found by userID and cached on the
            // UserAccount. An unknown userID commits and loads nothing.
            if(user.getPersistentAccount() == null)
            {
                Query query = s.createQuery("from PersistentAccount a where a.userID = ?");
                query.setParameter(0, account.getUserID());
                List l = query.list();
                if(l.size() == 0)
                {
                    t.commit();
                    return;
                }

                user.setPersistentAccount((PersistentAccount)l.get(0));
            }
            

            Query query = s.createQuery("from AccountAttribute aa where aa.holder = ? and aa.scope = ?");
            query.setParameter(0, user.getPersistentAccount().getId());
            // The room qualifier acts as the scope. For example, a call with "lobby" applies only
            // the rows stored with scope "lobby".
            query.setParameter(1, roomQualifier);
            List l = query.list();

            for(Iterator it = l.iterator();it.hasNext();)
            {
                AccountAttribute accountAttribute = (AccountAttribute)it.next();
                user.applyAttributeChange(accountAttribute.getLocalAttribute());
            }

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    @Override
    public void saveAccountAttribute(Account account, Attribute attribute)
        throws DatasourceException
    {
        UserAccount user = (UserAccount)account;
        DefaultAttribute localAttribute = (DefaultAttribute)attribute;
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            // Reuses the wrapper already linked to the attribute, so a repeated save updates the
            // same row. A first save creates an AccountAttribute, and its constructor links it
            // back to the attribute.
            PersistentAttribute accountAttribute = localAttribute.getPersistence();
            if(accountAttribute == null)
                accountAttribute = new AccountAttribute(localAttribute);

            // -1 is PersistentAttribute's default holder, so this branch runs only for a wrapper
            // not yet assigned to an account.
            if(accountAttribute.getHolder() == -1)
            {
                if(user.getPersistentAccount() == null)
                {
                    Query query = s.createQuery("from PersistentAccount a where a.userID = ?");
                    query.setParameter(0, user.getUserID());
                    List l = query.list();
                    if(l.size() == 0)
                    {
                        // No stored account means nothing is written and no error is raised,
                        // although a newly created wrapper stays linked to the attribute.
                        t.commit();
                        return;
                    }

                    user.setPersistentAccount((PersistentAccount)l.get(0));                    
                }
                
                accountAttribute.setHolder(user.getPersistentAccount().getId());
            }

            // A null createdAt marks a wrapper that was never saved, and it gets equal timestamps.
            // A wrapper already saved only moves updatedAt.
            if(accountAttribute.getCreatedAt() == null)
            {
                accountAttribute.setCreatedAt(new Date());
                accountAttribute.setUpdatedAt(accountAttribute.getCreatedAt());
            }
            else
            {
                accountAttribute.setUpdatedAt(new Date());
            }

            s.saveOrUpdate(accountAttribute);

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    /**
     * Works from a userID without a live Account: the account row is always fetched by query and
     * is not cached anywhere.
     */
    public void saveAccountAttributeForUser(String userID,
                                            Attribute attribute)
        throws DatasourceException
    {
        DefaultAttribute localAttribute = (DefaultAttribute)attribute;
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            PersistentAttribute accountAttribute = localAttribute.getPersistence();
            if(accountAttribute == null)
                accountAttribute = new AccountAttribute(localAttribute);

            Query query = s.createQuery("from PersistentAccount a where a.userID = ?");
            query.setParameter(0, userID);
            List l = query.list();
            if(l.size() == 0)
            {
                t.commit();
                // A missing account is logged and the method returns without an exception, unlike
                // a database failure, which throws.
                logger.error("Account [" + userID + "] not found.");
                return;
            }

            PersistentAccount user = (PersistentAccount)l.get(0);
            // A holder that is already set is kept, even if it differs from this user's id.
            if(accountAttribute.getHolder() == -1)
                accountAttribute.setHolder(user.getId());
            

            if(accountAttribute.getCreatedAt() == null)
            {
                accountAttribute.setCreatedAt(new Date());
                accountAttribute.setUpdatedAt(accountAttribute.getCreatedAt());
            }
            else
            {
                accountAttribute.setUpdatedAt(new Date());
            }

            s.saveOrUpdate(accountAttribute);

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }   
    }

    @Override
    public void removeAccountAttribute(Account account, Attribute attribute)
        throws DatasourceException
    {
        DefaultAttribute localAttribute = (DefaultAttribute)attribute;
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            // Deletes the row of the wrapper linked to the attribute by an earlier load or save.
            s.delete(localAttribute.getPersistence());
            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    @Override
    public void loadRoomAttributes(Room room) throws DatasourceException
    {
        LocalRoom localRoom = (LocalRoom)room;
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            Query query = s.createQuery("from PersistentRoom r where r.roomID = ?");
            // Rooms are matched on their fully qualified ID, the same value saveRoomAttribute
            // stores as roomID.
            query.setParameter(0, room.getQualifiedID());
            List l = query.list();

            // No stored room means nothing is attached and no attributes are applied.
            if(l.size() == 0)
            {
                t.commit();
                return;
            }

            PersistentRoom persistentRoom = (PersistentRoom)l.get(0);
            // The room entity is attached before its attributes are applied, so a later
            // saveRoomAttribute reuses this row instead of inserting another room.
            localRoom.setPersistentRoom(persistentRoom);

            Query roomAttributeQuery = s.createQuery("from RoomAttribute ra where ra.holder = ?");
            roomAttributeQuery.setParameter(0, persistentRoom.getId());
            l = roomAttributeQuery.list();

            for(Iterator it = l.iterator();it.hasNext();)
            {
                RoomAttribute roomAttribute = (RoomAttribute)it.next();
                localRoom.applyAttributeChange(roomAttribute.getLocalAttribute());
            }

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    @Override
    public void saveRoomAttribute(Room room, Attribute attribute)
        throws DatasourceException
    {
        LocalRoom localRoom = (LocalRoom)room;
        DefaultAttribute localAttribute = (DefaultAttribute)attribute;
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            PersistentRoom persistentRoom = localRoom.getPersistentRoom();
            // The first attribute saved for a room that has no stored row creates that row. Its
            // qualifier is derived from the qualified ID, and its password is taken from the
            // room's _PASSWORD attribute at that moment.
            if(persistentRoom == null)
            {
                persistentRoom = new PersistentRoom();
                persistentRoom.setRoomID(room.getQualifiedID());
                persistentRoom.setRoomQualifier(Util.getQualiferFromFQName(room.getQualifiedID()));
                persistentRoom.setPassword((String)localRoom.getAttributeValue("_PASSWORD"));
                persistentRoom.setCreatedAt(new Date());
                persistentRoom.setUpdatedAt(persistentRoom.getCreatedAt());          
                // The room is saved before its attribute so that the room's generated id exists
                // when it is used as the attribute's holder.
                s.saveOrUpdate(persistentRoom);
                localRoom.setPersistentRoom(persistentRoom);
            }

            PersistentAttribute roomAttribute = localAttribute.getPersistence();
            // The holder is assigned only when a new wrapper is created here; an existing wrapper
            // keeps its holder unchanged.
            if(roomAttribute == null)
            {
                roomAttribute = new RoomAttribute(localAttribute);
                roomAttribute.setHolder(persistentRoom.getId());
            }

            // The timestamp rule is the same as for account attributes: both are set on the first
            // save, and only updatedAt changes after that.
            if(roomAttribute.getCreatedAt() == null)
            {
                roomAttribute.setCreatedAt(new Date());
                roomAttribute.setUpdatedAt(roomAttribute.getCreatedAt());
            }
            else
            {
                roomAttribute.setUpdatedAt(new Date());
            }

            s.saveOrUpdate(roomAttribute);

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    @Override
    public void removeRoomAttribute(Room room, Attribute attribute)
        throws DatasourceException
    {
        DefaultAttribute localAttribute = (DefaultAttribute)attribute;
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            // Deletes the row of the wrapper linked to the attribute, the same way account
            // attributes are removed.
            s.delete(localAttribute.getPersistence());
            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    @Override
    public void saveServerAttribute(Attribute attribute) throws DatasourceException
    {
        DefaultAttribute localAttribute = (DefaultAttribute)attribute;
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            PersistentAttribute serverAttribute = localAttribute.getPersistence();
            // A new server wrapper never gets a holder, so its holder stays at
            // PersistentAttribute's default of -1.
            if(serverAttribute == null)
                serverAttribute = new ServerAttribute(localAttribute);

            if(serverAttribute.getCreatedAt() == null)
            {
                serverAttribute.setCreatedAt(new Date());
                serverAttribute.setUpdatedAt(serverAttribute.getCreatedAt());
            }
            else
            {
                serverAttribute.setUpdatedAt(new Date());
            }

            s.saveOrUpdate(serverAttribute);

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    @Override
    public void removeServerAttribute(Attribute attribute) throws DatasourceException
    {
        DefaultAttribute localAttribute = (DefaultAttribute)attribute;
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            s.delete(localAttribute.getPersistence());
            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    @Override
    public void loadServerAttributes(Server server) throws DatasourceException
    {
        LocalServer localServer = (LocalServer)server;
        Session s = null;
        Transaction t = null;
        try
        {
            s = sessionFactory.openSession();
            t = s.beginTransaction();

            // Loads every ServerAttribute row with no filter, because server attributes have no
            // holder to select by.
            Query serverAttributeQuery = s.createQuery("from ServerAttribute");
            List l = serverAttributeQuery.list();

            for(Iterator it = l.iterator();it.hasNext();)
            {
                ServerAttribute serverAttribute = (ServerAttribute)it.next();
                // Each wrapped attribute is added to the server with addAttribute, while accounts
                // and rooms use applyAttributeChange.
                localServer.addAttribute(serverAttribute.getLocalAttribute());
            }

            t.commit();
        }
        catch(Exception e)
        {
            rollbackTransaction(t);
            throw new DatasourceException(e);
        }
        finally
        {
            closeSession(s);
        }
    }

    public void writeDiagnostics(DiagnosticWriter writer)
    {
        writer.writeObjectStart("Datasource");

        // configuration is null until init has read the file, and a placeholder line is written in
        // that case.
        if(configuration != null)
        {
            writer.write("Dialect", configuration.getProperty("dialect"));
            writer.write("Connection Driver Class", configuration.getProperty("hibernate.connection.driver_class"));
            writer.write("Connection URL", configuration.getProperty("hibernate.connection.url"));
        }
        else
        {
            writer.write("Configuration is null.");
        }

        writer.writeObjectEnd("Datasource");
    }

    @Override
    public void shutdown()
    {
        if(sessionFactory != null)
            sessionFactory.close();
        // Setting the field to null makes a second shutdown call a no-op.
        sessionFactory = null;
    }
}
