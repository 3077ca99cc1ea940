/*
 * Exposes the overscroll glow through one strategy chosen by SDK level at class load. From Ice
 * Cream Sandwich on, each call is forwarded to a platform EdgeEffect created in the constructor.
 * Earlier releases keep a null effect and answer as an effect that is always finished and never
 * needs drawing. Callers set its size, feed it pulls and releases, and draw it each frame while
 * draw reports true.
 */
package android.compat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;

public class EdgeEffectCompat {
    
    /**
     * Shared by all instances and fixed for the life of the process.
     */
    private static EdgeEffectImpl impl;
    
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            impl = new IcsImpl();
        } else {
            impl = new BaseImpl();
        }
    }
    
    /**
     * Null when the base strategy is active; the base methods ignore it.
     */
    private Object edgeEffect;

    public EdgeEffectCompat(Context context) {
        edgeEffect = impl.create(context);
    }
    
    public void setSize(int width, int height) {
        impl.setSize(edgeEffect, width, height);
    }
    
    public boolean isFinished() {
        return impl.isFinished(edgeEffect);
    }
    
    /**
     * Returns whether the caller should redraw: the platform path always says yes, the base path
     * never.
     */
    public boolean onPull(float deltaDistance) {
        return impl.onPull(edgeEffect, deltaDistance);
    }
    
    public boolean draw(Canvas canvas) {
        return impl.draw(edgeEffect, canvas);
    }

    public void finish() {
    	impl.finish(edgeEffect);
    }
    
    /**
     * Returns whether the effect has finished once the release is applied, which tells callers
     * whether another frame is needed.
     */
    public boolean release() {
    	return impl.release(edgeEffect);
    }
    
    static interface EdgeEffectImpl {
        Object create(Context context);
        void setSize(Object edgeEffect, int width, int height);
        boolean isFinished(Object edgeEffect);
        boolean onPull(Object edgeEffect, float deltaDistance);
        boolean draw(Object edgeEffect, Canvas canvas);
        void finish(Object edgeEffect);
        boolean release(Object edgeEffect);
    }

    static class BaseImpl implements EdgeEffectImpl {

        @Override
        public Object create(Context context) {
            return null;
        }

        @Override
        public void setSize(Object edgeEffect, int width, int height) {
           
        }

        @Override
        public boolean isFinished(Object edgeEffect) {
            // Reports finished so callers stop animating an effect that does not exist.
            return true;
        }

        @Override
        public boolean onPull(Object edgeEffect, float deltaDistance) {
            return false;
        }

        @Override
        public boolean draw(Object edgeEffect, Canvas canvas) {
            // False tells the caller that no further frame is needed.
            return false;
        }

		@Override
		public void finish(Object edgeEffect) {
			
		}

		@Override
		public boolean release(Object edgeEffect) {
			// No effect runs, so it is finished, as isFinished says.
			return true;
		}
    }
    
    static class IcsImpl implements EdgeEffectImpl {
        
        @Override
        public Object create(Context context) {
            return EdgeEffectHelper.create(context);
        }

        @Override
        public void setSize(Object edgeEffect, int width, int height) {
            EdgeEffectHelper.setSize(edgeEffect, width, height);
        }

        @Override
        public boolean isFinished(Object edgeEffect) {
            return EdgeEffectHelper.isFinished(edgeEffect);
        }

        @Override
        public boolean onPull(Object edgeEffect, float deltaDistance) {
            return EdgeEffectHelper.onPull(edgeEffect, deltaDistance);
        }
        
        @Override
        public boolean draw(Object edgeEffect, Canvas canvas) {
            return EdgeEffectHelper.draw(edgeEffect, canvas);
        }

		@Override
		public void finish(Object edgeEffect) {
			EdgeEffectHelper.finish(edgeEffect);
		}

		@Override
		public boolean release(Object edgeEffect) {
			return EdgeEffectHelper.release(edgeEffect);
		}
    }
}
