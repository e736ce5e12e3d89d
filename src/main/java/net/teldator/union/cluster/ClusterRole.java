package net.teldator.union.cluster;

/**
 * The cluster roles a Room may have: #MASTER#, #SLAVE#, and #NONE#.
 */
public enum ClusterRole{
	NONE,
	MASTER,
	SLAVE
}
