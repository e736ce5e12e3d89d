package net.teldator.union.core.util;

import java.util.HashSet;

/**
 * A HashSet whose add replaces any equal element already present with the
 * newly added one.
 */
public class RecentSet extends HashSet {

	@Override
	public boolean add(Object o) {
		// Removing first makes the new instance the stored one, so add always returns true.
		remove(o);
		return super.add(o);
	}

}
