package com.norronex.pvbeaconapp.opengl.google.extract;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a cube with one plain colour per face, turned by the latest 4x4 rotation matrix given to
 * setRotationMatix (the form SensorManager.getRotationMatrix/FromVector fill). It uses OpenGL ES
 * 1.x, the version a GLSurfaceView gets when setEGLContextClientVersion is not called.
 */
public class SimpleRender implements GLSurfaceView.Renderer {

    private static final float S = 0.6f;
    // Four corners per face, drawn as a triangle fan: front, back, left, right, top, bottom.
    private static final float[] VERTICES = {
            -S, -S, S, S, -S, S, S, S, S, -S, S, S,
            -S, -S, -S, -S, S, -S, S, S, -S, S, -S, -S,
            -S, -S, -S, -S, -S, S, -S, S, S, -S, S, -S,
            S, -S, -S, S, S, -S, S, S, S, S, -S, S,
            -S, S, -S, -S, S, S, S, S, S, S, S, -S,
            -S, -S, -S, S, -S, -S, S, -S, S, -S, -S, S,
    };
    private static final float[][] FACE_COLORS = {
            {1f, 0f, 0f}, {0f, 0.6f, 0f}, {0f, 0f, 1f}, {1f, 1f, 0f}, {0f, 1f, 1f}, {1f, 0f, 1f},
    };

    private final FloatBuffer mVertexBuffer;
    // Replaced, never written into, so the GL thread always reads a whole matrix.
    private volatile float[] mRotationMatrix = new float[16];

    public SimpleRender() {
        mVertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.put(VERTICES).position(0);
        Matrix.setIdentityM(mRotationMatrix, 0);
    }

    public void setRotationMatix(float[] rotationMatrix) {
        mRotationMatrix = rotationMatrix;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(1f, 1f, 1f, 1f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        float ratio = (float) width / height;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustumf(-ratio, ratio, -1f, 1f, 1f, 10f);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glTranslatef(0f, 0f, -3f);
        gl.glMultMatrixf(mRotationMatrix, 0);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        for (int face = 0; face < FACE_COLORS.length; face++) {
            gl.glColor4f(FACE_COLORS[face][0], FACE_COLORS[face][1], FACE_COLORS[face][2], 1f);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, face * 4, 4);
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
