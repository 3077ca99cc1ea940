/*
 * Performs the node edits for the wrapper by casting the Object to AccessibilityNodeInfo. Passing
 * any other type throws ClassCastException.
 */
package android.compat.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

class NodeInfoHelper {
	public static void addAction(Object node, int action) {
		((AccessibilityNodeInfo) node).addAction(action);
	}
	
	public static void setClassName(Object node, CharSequence className) {
		((AccessibilityNodeInfo) node).setClassName(className);
	}
	
	public static void setScrollable(Object node, boolean scrollable) {
		((AccessibilityNodeInfo) node).setScrollable(scrollable);
	}
}
