/*
 * Builds the platform AccessibilityNodeProvider whose three methods delegate to a bridge that
 * deals only in Object, so callers compile without naming the platform class.
 */
package android.compat.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

class NodeProviderHelper {
    interface ProviderBridge {
        Object createAccessibilityNodeInfo(int virtualViewId);
        List<Object> findAccessibilityNodeInfosByText(String text, int virtualViewId);
        boolean performAction(int virtualViewId, int action, Bundle arguments);
    }

    public static Object createProvider(final ProviderBridge bridge) {
        return new AccessibilityNodeProvider() {

            @Override
            public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
                // The cast throws ClassCastException if the bridge returns anything other than an
                // AccessibilityNodeInfo; null passes through.
                return (AccessibilityNodeInfo) bridge.createAccessibilityNodeInfo(virtualViewId);
            }

            @Override
            public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text,
                    							int virtualViewId) {
                // The double cast through the raw List is unchecked. Elements are not checked
                // here, so a wrong element type fails only when the caller reads it.
                return (List<AccessibilityNodeInfo>) (List) 
                	bridge.findAccessibilityNodeInfosByText(text, virtualViewId);
            }
            
            @Override
            public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            	return bridge.performAction(virtualViewId, action, arguments);
            }
        };
    }
}
