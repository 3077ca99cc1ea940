/*
 * Wraps an accessibility node held as a plain Object and forwards edits to it through one
 * version-specific strategy, picked once per process in the static initializer. From Ice Cream
 * Sandwich on, the strategy casts the node to AccessibilityNodeInfo through NodeInfoHelper. On
 * older releases every edit is silently dropped. Equality and hashing follow the wrapped node, so
 * two wrappers around the same node count as equal.
 */
package android.compat.accessibility;

import android.os.Build;

public class NodeInfoCompat {

	/**
	 * Shared by all instances and set once at class load from the SDK level.
	 */
	private static NodeInfoImpl impl;
	/**
	 * May be null; on the no-op path it is never touched.
	 */
	private final Object node;
	
	 static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            impl = new JellyBeanImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            impl = new IcsImpl();
        } else {
            impl = new BaseImpl();
        }
    }

	public NodeInfoCompat(Object node) {
		this.node = node;
	}
	
	public Object getNode() {
		return node;
	}
	
	public void addAction(int action) {
		impl.addAction(node, action);
	}
	
	public void setClassName(CharSequence className) {
		impl.setClassName(node, className);
	}
	
	public void setScrollable(boolean scrollable) {
		impl.setScrollable(node, scrollable);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NodeInfoCompat other = (NodeInfoCompat) obj;
		// Null-safe comparison: two wrappers around null are equal, which matches hashCode
		// returning 0 for a null node.
		if (node == null) {
			if (other.node != null)
				return false;
		} else if (!node.equals(other.node))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		return node == null ? 0 : node.hashCode();
	}
	
		
	static interface NodeInfoImpl {
		void addAction(Object node, int action);
		void setClassName(Object node, CharSequence className);
		void setScrollable(Object node, boolean scrollable);
	}

	static class BaseImpl implements NodeInfoImpl {

		@Override
		public void addAction(Object node, int action) {
			
		}

		@Override
		public void setClassName(Object node, CharSequence className) {
			
		}

		@Override
		public void setScrollable(Object node, boolean scrollable) {
			
		}
	}
	
	static class IcsImpl extends BaseImpl {
		
		@Override
		public void addAction(Object node, int action) {
			NodeInfoHelper.addAction(node, action);
		}
		
		@Override
		public void setClassName(Object node, CharSequence className) {
			NodeInfoHelper.setClassName(node, className);
		}
		
		@Override
		public void setScrollable(Object node, boolean scrollable) {
			NodeInfoHelper.setScrollable(node, scrollable);
		}
		
	}
	
	/**
	 * Adds no overrides, so on Jelly Bean and later every call behaves exactly as in IcsImpl.
	 */
	static class JellyBeanImpl extends IcsImpl {

	}
	
}
