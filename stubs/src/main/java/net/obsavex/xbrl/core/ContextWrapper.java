// Stand-in for net.obsavex.xbrl.core.ContextWrapper, a class of a library no registry serves; called members only.
// A context as a map key: equal and hashed as XdtEqual/computeHashCode say.
package net.obsavex.xbrl.core;

public class ContextWrapper {
	private final Context context;
	private final int hash;

	public ContextWrapper(Context context) {
		this.context = context;
		this.hash = context != null ? context.computeHashCode() : 0;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ContextWrapper))
			return false;
		Context other = ((ContextWrapper) obj).context;
		return context == null ? other == null : context.XdtEqual(other);
	}
}
