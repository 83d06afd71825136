package com.norronex.pvbeaconapp.opengl.my;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.norronex.pvbeaconapp.opengl.google.extract.SimpleRender;

/**
 * A GLSurfaceView that layouts inflate, drawing SimpleRender's cube turned by the latest matrix
 * given to setRenderRotationMatrix.
 */
public class MyGLSurfaceView extends GLSurfaceView {

    private final SimpleRender mRenderer;

    public MyGLSurfaceView(Context context) {
        this(context, null);
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new SimpleRender();
        setRenderer(mRenderer);
    }

    public void setRenderRotationMatrix(float[] rotationMatrix) {
        mRenderer.setRotationMatix(rotationMatrix);
    }
}
