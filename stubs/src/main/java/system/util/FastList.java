// Stand-in for system.util.FastList, a class of a library no registry serves; called members only.
// An array list whose element class is given.
package system.util;

import java.util.ArrayList;

public class FastList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	public FastList(Class<E> elementClass, int initialCapacity) {
		super(initialCapacity);
	}
}
