/*
 * Rotates two OpenGL views to follow the phone's orientation. The rotation-vector sensor is
 * sampled every 10 ms. Each reading is turned into a 4x4 rotation matrix, which is handed both to
 * the custom surface view and to the SimpleRender renderer of the second view. The listener is
 * removed in onDestroy.
 */
package com.norronex.pvbeaconapp.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.opengl.google.extract.SimpleRender;
import com.norronex.pvbeaconapp.opengl.my.MyGLSurfaceView;

public class CubeDemoActivity extends AppCompatActivity implements SensorEventListener {


    private SensorManager sensorManager;
    private Sensor sensor;


    MyGLSurfaceView mySurfaceView;
    SimpleRender simpleRender;
    private GLSurfaceView gLView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cube_demo);
        mySurfaceView = findViewById(R.id.my_surface_view);


        gLView = findViewById(R.id.glSurfaceView);
        simpleRender = new SimpleRender();
        // The renderer is kept in a field so sensor updates can reach it directly.
        gLView.setRenderer(simpleRender);


        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        // sampling period in microseconds
        sensorManager.registerListener(this, sensor, 10000);

    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // A 16-float array makes getRotationMatrixFromVector produce a 4x4 matrix, the size
            // OpenGL transforms use; a 9-element array would get a 3x3 matrix.
            float[] rotationMatrix = new float[16];
            SensorManager.getRotationMatrixFromVector(
                    rotationMatrix, event.values);

            mySurfaceView.setRenderRotationMatrix(rotationMatrix);
            simpleRender.setRotationMatix(rotationMatrix);
        }

    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops sensor callbacks that would otherwise keep reaching this destroyed activity.
        sensorManager.unregisterListener(this);
    }

}
