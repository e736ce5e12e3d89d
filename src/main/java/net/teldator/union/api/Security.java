package net.teldator.union.api;

import java.util.List;
import java.util.Set;

import net.teldator.union.core.event.EventProducer;
import net.teldator.union.core.exception.UnionSecurityException;
import net.teldator.union.security.BannedDetails;
import net.teldator.union.security.SecurityAction;
import net.teldator.union.security.SecurityRole;

/**
 * Manages runtime security for the server. Many operations can be explicitly disallowed for different users based on their security roles.
 * Security settings can be applied at runtime to any SecurityRole and SecurityAction combination via the 
 * <i>{@link #setPermission(SecurityAction, SecurityRole[]) setPermission()}</i>.
 */
public interface Security extends EventProducer {

    /**
     * Bans a userID.
     * @param userID the userID to ban
     * @param disconnect the ban setting
     * @param reason the reason of the ban
     */
    public void banClient( String userID, int disconnect, String reason );

    /**
     * Unbans a banned userID.
     * @param userID the userID to unban
     */
    public void unbanClient( String userID );

    /**
     * Gets the current ban status for a userID.
     * @param userID the userID to query
     * @return true if the specified userID is banned.
     */
    public boolean isBanned ( String userID );

    /**
     * Gets the ban details for a userID.
     * @param userID the userID to query
     * @return the ban details for the specified userID.
     */
    public BannedDetails getBannedDetails( String userID );
    
    /**
     * Gets a list of all bans
     * @return the list of bans
     */
    public List getBannedList();

    /**
     * Grants all roles given access to a specified action.
     * @param action the action to allow
     * @param roles the roles to give permission to
     */
    public void setPermission( SecurityAction action, SecurityRole... roles );    

    /**
     * Enforces ban security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkBan( Client client ) throws UnionSecurityException;

    /**
     * Enforces unban security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkUnban( Client client ) throws UnionSecurityException;

    /**
     * Enforces ban list access security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkBannedListAccess( Client client ) throws UnionSecurityException;

    /**
     * Enforces client login security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkLogin( Client client ) throws UnionSecurityException;
    
    /**
     * Enforces client logoff security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkLogoff( Client client, Account account ) throws UnionSecurityException;
    
    /**
     * Enforces create room security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkCreateRoom( Client client ) throws UnionSecurityException;
    
    /**
     * Enforces room list access security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkRoomListAccess( Client client ) throws UnionSecurityException;

    /**
     * Enforces send message to room security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkSendMessageToRoom( Client client, Room room ) throws UnionSecurityException;

    /**
     * Enforces client list access security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkClientListAccess( Client client ) throws UnionSecurityException;

    /**
     * Enforces client info access security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkClientInfoAccess( Client client ) throws UnionSecurityException;

    /**
     * Enforces client attribute modify security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkModifyClientAttribute( Client client, Client target ) throws UnionSecurityException;

    /**
     * Enforces client kick security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkKickClient( Client client ) throws UnionSecurityException;

    /**
     * Enforces send message to client security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkSendMessageToClient( Client client ) throws UnionSecurityException;

    /**
     * Enforces send message to server security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkSendMessageToServer( Client client ) throws UnionSecurityException;

    /**
     * Enforces join room security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkJoinRoom( Client client, Room room ) throws UnionSecurityException;

    /**
     * Enforces remove room security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkRemoveRoom( Client client, Room room ) throws UnionSecurityException;

    /**
     * Enforces room setting modify security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkModifyRoomSetting( Client client, Room room ) throws UnionSecurityException;

    /**
     * Enforces room attribute modify security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkModifyRoomAttribute( Client client, Room room ) throws UnionSecurityException;

    /**
     * Enforces create account security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkCreateAccount( Client client ) throws UnionSecurityException;
    
    /**
     * Enforces remove account security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkRemoveAccount( Client client, Account account ) throws UnionSecurityException;

    /**
     * Enforces account info access security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkAccountInfoAccess( Client client ) throws UnionSecurityException;

    /**
     * Enforces account list access security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkAccountListAccess( Client client ) throws UnionSecurityException;
    
    /**
     * Enforces room info access security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkRoomInfoAccess( Client client, Room room ) throws UnionSecurityException;

    /**
     * Enforces modify account attribute security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkModifyAccountAttribute( Client client, Account account ) throws UnionSecurityException;
    
    /**
     * Enforces add role security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkAddRole( Client client ) throws UnionSecurityException;
    
    /**
     * Enforces remove role security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkRemoveRole( Client client ) throws UnionSecurityException;

    /**
     * Enforces send room module message security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkSendRoomModuleMessage( Client client, Room room ) throws UnionSecurityException;
    
    /**
     * Enforces send server module message security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkSendServerModuleMessage( Client client ) throws UnionSecurityException;
    
    /**
     * Enforces generic module access security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkModuleAccess( Client client ) throws UnionSecurityException;
    
    /**
     * Enforces generic UPC access security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkUPCAccess( Client client ) throws UnionSecurityException;

    /**
     * Enforces cluster node list access security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkNodeListAccess( Client client ) throws UnionSecurityException;
    
    /**
     * Enforces server statistics access security.
     * @throws UnionSecurityException if security settings for the Client do not permit the action 
     */
    public void checkServerStatisticsAccess(Client client) throws UnionSecurityException;

    /**
     * Gets the recipients of connection refusals.
     * @return a set of recipients.
     */
    public Set getConnectRefusalRecipients();    
}
