// Stand-in for the Cocos2d-x engine's GL view (not served): a GLSurfaceView whose renderer, and so
// its GL thread, is never started here.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        // The chooser only matters to a GL thread, and none is started.
    }

    /**
     * With no GL thread, queued game work runs on the main thread.
     */
    @Override
    public void queueEvent(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
