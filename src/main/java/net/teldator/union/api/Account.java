package net.teldator.union.api;

import net.teldator.union.core.attribute.AttributeHolder;
import net.teldator.union.core.exception.DatasourceException;

/**
 * Defines the functionality of an authorized server user. Accounts are created and managed via the {@link net.teldator.union.api.Server} object.
 * Logging into userID/password associated with active Account creates a Client to represent the logged in user. For more on Accounts 
 * see the <i>{@link net.teldator.union.api.Server#createAccount(String, String) createAccount()}&nbsp;/&nbsp;{@link net.teldator.union.api.Server#removeAccount(String, String) removeAccount()}</i> methods of
 * {@link Server}.
 */
public interface Account extends AttributeHolder {

    /**
     * Gets the userID that identifies this Account
     * @return the userID
     */
    public String getUserID();

    /**
     * Gets the password associated with this Account
     * @return the password
     */
    public String getPassword();

    /**
     * If this Account is logged in, gets the associated Client.
     * @return the client
     */
    public Client getClient();

    /*
     * Checks if the user represented by this account is a moderator
     */
    public boolean isModerator();

    /**
     * Sets the moderator status of this account
     */
    public void setModerator(boolean value) throws DatasourceException;

    /**
     * Sets the initial moderator value of this account.
     */
    public void initModerator(boolean value);

    /**
     * Disposes of the account.
     */
    public void dispose();
}
