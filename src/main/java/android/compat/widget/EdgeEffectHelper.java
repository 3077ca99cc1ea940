/*
 * Holds the platform EdgeEffect calls, casting each Object handle back to EdgeEffect. A handle of
 * any other type throws ClassCastException.
 */
package android.compat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

class EdgeEffectHelper {

    
    public static Object create(Context context) {
        return new EdgeEffect(context);
    }
    
    public static void setSize(Object edgeEffect, int width, int height) {
        ((EdgeEffect) edgeEffect).setSize(width, height);
    }
    
    public static boolean isFinished(Object edgeEffect) {
        return ((EdgeEffect) edgeEffect).isFinished();
    }
    
    public static boolean onPull(Object edgeEffect, float deltaDistance) {
        ((EdgeEffect) edgeEffect).onPull(deltaDistance);
        // Always true whatever the pull, so callers always redraw after a pull.
        return true;
    }
    
    public static boolean draw(Object edgeEffect, Canvas canvas) {
        return ((EdgeEffect) edgeEffect).draw(canvas);
    }

	public static void finish(Object edgeEffect) {
		((EdgeEffect) edgeEffect).finish();
	}

	public static boolean release(Object edgeEffect) {
		EdgeEffect edge = ((EdgeEffect) edgeEffect);
		edge.onRelease();
		// Reports whether the effect is already idle once the release has been applied.
		return edge.isFinished();
	}
	    
}
