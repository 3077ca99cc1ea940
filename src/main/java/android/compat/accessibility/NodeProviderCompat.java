/*
 * Lets a subclass supply virtual accessibility nodes by overriding three callbacks that take and
 * return wrapper types. The no-argument constructor asks the version strategy for a platform
 * provider. On Jelly Bean and later, that provider routes each platform call back into this
 * instance and unwraps the results to raw nodes. Older releases get null. The defaults report no
 * node, no matches and no handled action.
 */
package android.compat.accessibility;

import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class NodeProviderCompat {

	private static ProviderCreator impl;
    
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            impl = new JellyBeanImpl();
        } else {
            impl = new BaseImpl();
        }
    }

    private final Object provider;
    
    public NodeProviderCompat() {
    	// Passes this before any subclass constructor has run, but the callbacks are only invoked
    	// later, when the platform queries the provider.
    	provider = impl.createProvider(this);
    }
    
    /**
     * Wraps an existing provider object instead of creating one, so the callbacks of this instance
     * are not wired to it.
     */
    public NodeProviderCompat(Object provider) {
    	this.provider = provider;
	}
	
    public Object getProvider() {
    	return provider;
    }
    
    public NodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
        return null;
    }

    public List<NodeInfoCompat> findAccessibilityNodeInfosByText(String text,
        int virtualViewId) {
        return null;
    }
    
    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
    	return false;
    }
    
    static interface ProviderCreator {
        Object createProvider(NodeProviderCompat compat);
    }

    static class BaseImpl implements ProviderCreator {
        @Override
        public Object createProvider(NodeProviderCompat compat) {
            return null;
        }
    }

    static class JellyBeanImpl extends BaseImpl {
        
        @Override
        public Object createProvider(final NodeProviderCompat compat) {
            return NodeProviderHelper.createProvider(
            		new NodeProviderHelper.ProviderBridge() {
            		            
            			@Override
            			public Object createAccessibilityNodeInfo(int virtualViewId) {
            				NodeInfoCompat nodeInfo = compat.createAccessibilityNodeInfo(virtualViewId);
            				// A null wrapper becomes a null node rather than throwing.
            				return nodeInfo == null ? null : nodeInfo.getNode();
            			}
            		
            			@Override
            			public List<Object> findAccessibilityNodeInfosByText(String text, 
            				int virtualViewId) {
            				List<NodeInfoCompat> nodeInfoList = 
            					compat.findAccessibilityNodeInfosByText(text, virtualViewId);
            				// The default search finds nothing and returns null, passed on as null.
            				if (nodeInfoList == null)
            					return null;
            				// Unwraps each element in order; for example, a list of two wrappers
            				// gives a list of their two raw nodes.
            				List<Object> nodeList = new ArrayList<Object>();
            				for (int i = 0, size = nodeInfoList.size(); i < size; i++) {
            					nodeList.add(nodeInfoList.get(i).getNode());
            				}
            				return nodeList;	
            			}
            		
            			@Override
            			public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            				return compat.performAction(virtualViewId, action, arguments);
            			}
            		});
            
        }
    }
}
