package net.teldator.union.cluster;

/**
 * Names of cluster role settings.
 */
public class ClusterRoleNames{
    /**
     * No cluster role.
     */
    public static final String ROLE_NONE = "NONE";
    
    /**
     * Master and slave roles are represented by the text "MASTER-SLAVE".
     */
    public static final String ROLE_MASTER_SLAVE = "MASTER-SLAVE";
}
