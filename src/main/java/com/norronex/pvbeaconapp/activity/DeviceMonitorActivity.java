/*
 * Monitors one Bluetooth LE advertiser, chosen by the "device" intent extra, by scanning only for
 * its address. Each matching scan result is handled on the main looper: it refreshes the text
 * views, adds points to the RSSI, temperature and humidity line charts, and stores the advertised
 * X/Y/Z acceleration as a gravity vector. The phone's magnetic-field sensor combines that stored
 * vector with its own readings into a rotation matrix for the OpenGL renderer. A scan lasts for
 * the monitor period from the settings and can restart itself, and the options menu shows scan or
 * stop according to mIsScanning.
 */
package com.norronex.pvbeaconapp.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norronex.blesdk.controller.BleManager;
import com.norronex.blesdk.scanner.BleScanner;
import com.norronex.blesdk.scanner.ILeScanCallback;
import com.norronex.blesdk.scanner.wrap.WrapScanResult;
import com.norronex.blesdk.util.Converter;
import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.helper.ResourceHelper;
import com.norronex.pvbeaconapp.helper.SettingPrefHelper;
import com.norronex.pvbeaconapp.opengl.google.extract.SimpleRender;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class DeviceMonitorActivity extends AppCompatActivity implements ILeScanCallback, SensorEventListener {

    public static final String ARG_DEVICE_NAME = "DEVICE_NAME";
    public static final String ARG_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Filled by initUI and rewritten by every scan result; clearCachedData blanks some of them
     * when the device changes.
     */
    TextView deviceAddress, advType, deviceScanRecord, deviceType, deviceName,deviceRssi,deviceDiscoveredPeriod;
    /**
     * Timestamp in nanoseconds of the previous scan result, used to show the gap between
     * advertisements; 0 means no result has been seen yet for the current device.
     */
    private long lastTimeStamp = 0;
    ImageView deviceRssiIcon;
    Button btnConnect;
    ImageButton btnMore;
    ViewGroup moreViewGroup;
    boolean isShowingMore;
    GLSurfaceView mySurfaceView;
    SimpleRender mySimpleRender;
    private String TAG = "DeviceMonitorActivity";
    // monitor temperature and humidity of the ble device
    private LineChart rssiChart, tempChart, humidChart;
    /**
     * Cleared by clearCachedData; they are the only lists getAverage can be handed.
     */
    private ArrayList<Integer> tempDataList = new ArrayList<>(), humidDataList = new ArrayList();
    /**
     * Running extremes behind the temperature and humidity Y axes. The maxima start at 0 and the
     * minima at 100, so the first reading in 0..100 sets both. clearCachedData does not reset
     * them, so the range carries over when the device changes.
     */
    private float maxTemp, minTemp = 100, maxHumid, minHumid = 100;
    private TextView tvRssi, tvAveTemp, tvAveHumid;
    private static final float CHART_DESC_SIZE = 16;
    private static final int SCAN_PERIOD = 200 * 1000;
    // ble scanner
    private BleScanner mBleScanner;
    private BleManager mBleManager;
    /**
     * Bound to the main looper, so posted runnables may touch views; scanLeDevice(false) removes
     * everything queued on it.
     */
    private Handler mHandler;
    /**
     * Tells onCreateOptionsMenu whether to show stop and a progress spinner or the scan item.
     */
    private boolean mIsScanning = false;
    // sensor manager
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Gravity vector taken from the device's advertised acceleration; written in onScanResult and
     * read by onSensorChanged to build the rotation matrix.
     */
    private float[] gravityVectors = new float[3];
    TextView xGravity, yGravity, zGravity;
    ImageView sensorGravityAxis;
    private boolean isConnected = false;
    private BluetoothDevice mDevice;
    private String mDeviceName;
    private String mDeviceAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scanner and handler must exist before setDevice, which starts a scan.
        initMembers();
        setContentView(R.layout.fragment_device_monitor);
        // Views and charts have to be bound before setDevice, because clearCachedData reads the
        // chart data and text views.
        initUI();
        Intent intent = getIntent();
        BluetoothDevice platformDevice = intent.getParcelableExtra("device");
        // If the extra is missing, device and mDevice are both null, so setDevice returns at once
        // and no scan starts.
        setDevice(platformDevice);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // sampling period in microseconds
        sensorManager.registerListener(this, sensor, 10000);
    }

    private void initMembers() {
        this.mHandler = new Handler(Looper.getMainLooper());

        this.mBleScanner = new BleScanner(this);
        this.mBleScanner.setLeScanCallback(this);
    }

    /**
     * Switches monitoring to another device: clears the charts and readings, stops any running
     * scan, shows the new name and address, then scans again filtered to the new address. Passing
     * the device already held does nothing. The stop and the reset of lastTimeStamp keep the old
     * device's timing and queued runnables out of the new display.
     */
    public void setDevice(BluetoothDevice device) {
        if (device == mDevice) return;
        clearCachedData();
        this.mDevice = device;
        scanLeDevice(false);
        // The address is cached because onScanResult compares every result with it and the scanner
        // filter uses it.
        mDeviceAddress = mDevice.getAddress();
        lastTimeStamp = 0;
        deviceName.setText(mDevice.getName() == null ? "Unknown" : mDevice.getName());
        deviceAddress.setText(mDeviceAddress);
        scanLeDevice(true);
    }

    private void initUI() {
        deviceAddress = findViewById(R.id.device_address);
        deviceName = findViewById(R.id.device_name);
        deviceRssiIcon = findViewById(R.id.deviceRssiIcon);
        deviceRssi = findViewById(R.id.device_rssi);
        deviceDiscoveredPeriod = findViewById(R.id.device_discoveredPeriod);
        moreViewGroup = findViewById(R.id.viewMore);
        moreViewGroup.setVisibility(View.GONE);
        deviceType = findViewById(R.id.device_type);
        advType = findViewById(R.id.adv_type);
        deviceScanRecord = findViewById(R.id.device_scanrecord);
        btnConnect = findViewById(R.id.btnItemConnect);
        // Opens DeviceConfigActivity for the monitored device, using the same "device" extra key
        // this activity reads.
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDevice == null) return;
                Intent intent = new Intent(DeviceMonitorActivity.this, DeviceConfigActivity.class);
                intent.putExtra("device", mDevice);
                startActivity(intent);
            }
        });

        // more view
        btnMore = findViewById(R.id.btnMore);
        // Toggles the extra details panel, with isShowingMore tracking its state and the arrow
        // icon flipping to match.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isShowingMore) {
                    moreViewGroup.setVisibility(View.VISIBLE);
                    isShowingMore = true;
                    btnMore.setBackgroundResource(R.drawable.ic_baseline_arrow_drop_up_32);
                } else {
                    moreViewGroup.setVisibility(View.GONE);
                    isShowingMore = false;
                    btnMore.setBackgroundResource(R.drawable.ic_baseline_arrow_drop_down_32);
                }
            }
        });

        // rssi #
        initRssiChart();
        // temperature
        initTempChart();
        // humidity
        initHumidChart();
        xGravity = findViewById(R.id.tvXGravity);
        yGravity = findViewById(R.id.tvYGravity);
        zGravity = findViewById(R.id.tvZGravity);
        sensorGravityAxis = findViewById(R.id.sensorGravityAxis);
        mySurfaceView = findViewById(R.id.my_surface_view);
        mySimpleRender = new SimpleRender();
        mySurfaceView.setRenderer(mySimpleRender);

        tvRssi = findViewById(R.id.tvRssi);
        tvAveTemp = findViewById(R.id.tvAveTemp);
        tvAveHumid = findViewById(R.id.tvAveHumid);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    // ******************************  START CHART ****************************************
    private void initRssiChart() {
        rssiChart = findViewById(R.id.chartRssi);
        rssiChart.getDescription().setEnabled(false);
        rssiChart.setTouchEnabled(false);

        rssiChart.setDragEnabled(false);
        rssiChart.setScaleEnabled(false);
        rssiChart.setDrawGridBackground(false);
        rssiChart.setPinchZoom(false);

        LineData data = new LineData();
        data.setValueTextColor(Color.BLACK);
        rssiChart.setData(data);

        Legend legend = rssiChart.getLegend();
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTextColor(Color.BLACK);

        XAxis xl = rssiChart.getXAxis();
        xl.setTextColor(Color.BLACK);
        xl.setDrawGridLines(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);


        YAxis leftAxis = rssiChart.getAxisLeft();
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setDrawGridLines(true);
        leftAxis.setAxisMaximum(0f);
        leftAxis.setAxisMinimum(-100f);

        YAxis rightAxis = rssiChart.getAxisRight();
        rightAxis.setEnabled(false);
        // addRssiData narrows this window to 10 entries on each new point.
        rssiChart.setVisibleXRange(0, 50);


    }

    /**
     * Same setup as the RSSI chart, except the Y axis is left open here; setTempChartRange sets
     * its bounds on each reading.
     */
    private void initTempChart() {
        tempChart = findViewById(R.id.chartTemp);
        tempChart.getDescription().setEnabled(false);
        tempChart.setTouchEnabled(false);

        tempChart.setDragEnabled(false);
        tempChart.setScaleEnabled(false);
        tempChart.setDrawGridBackground(false);
        tempChart.setPinchZoom(false);

        LineData data = new LineData();
        data.setValueTextColor(Color.BLACK);
        tempChart.setData(data);

        Legend legend = tempChart.getLegend();
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTextColor(Color.BLACK);

        XAxis xl = tempChart.getXAxis();
        xl.setTextColor(Color.BLACK);
        xl.setDrawGridLines(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);


        YAxis leftAxis = tempChart.getAxisLeft();
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = tempChart.getAxisRight();
        rightAxis.setEnabled(false);
        tempChart.setVisibleXRange(0, 50);

    }

    /**
     * Same setup as the temperature chart; setHumidhartRange sets the Y bounds on each reading.
     */
    private void initHumidChart() {
        humidChart = findViewById(R.id.chartHumid);
        humidChart.getDescription().setEnabled(false);

        humidChart.setTouchEnabled(false);

        humidChart.setDragEnabled(false);
        humidChart.setScaleEnabled(false);
        humidChart.setDrawGridBackground(false);
        humidChart.setPinchZoom(false);
        LineData data = new LineData();
        data.setValueTextColor(Color.BLACK);
        humidChart.setData(data);

        Legend legend = humidChart.getLegend();
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTextColor(Color.BLACK);

        XAxis xl = humidChart.getXAxis();
        xl.setTextColor(Color.BLACK);
        xl.setDrawGridLines(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);


        YAxis leftAxis = humidChart.getAxisLeft();
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = humidChart.getAxisRight();
        rightAxis.setEnabled(false);
        humidChart.setVisibleXRange(0, 50);

    }

    /**
     * Builds the single smoothed line used by each chart, drawn against the left axis. With null
     * entries MPAndroidChart starts the set with an empty list, so entries can be appended. An
     * intensity of 0.2 keeps the cubic curve close to the points.
     */
    private LineDataSet createSet(String label, int color) {

        LineDataSet set = new LineDataSet(null, label);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setLineWidth(3f);
        set.setColor(color);
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER); // smoothline
        set.setCubicIntensity(0.2f); // smoothline
        set.setDrawValues(true);
        return set;
    }

    /**
     * Appends one RSSI point and scrolls to it. The X value is the set's entry count before the
     * add, so points land at 0, 1, 2 and so on. After clearCachedData the chart holds no data set,
     * so index 0 returns null and a fresh set is created.
     */
    private void addRssiData(float rssi) {
        LineData data = rssiChart.getData();
        ILineDataSet set = data.getDataSetByIndex(0);
        if (set == null) {
            set = createSet("RSSI", Color.RED);
            data.addDataSet(set);
        }
        // Both data and chart must be notified, otherwise the chart keeps its old bounds and does
        // not draw the new point.
        data.addEntry(new Entry(set.getEntryCount(), rssi), 0);
        data.notifyDataChanged();
        rssiChart.notifyDataSetChanged();
        rssiChart.setVisibleXRange(0, 10);
        // Moving to the entry count after the add keeps the newest point in the 10-entry window,
        // e.g. after the 25th point the view is moved to x = 25.
        rssiChart.moveViewToX(data.getEntryCount());
    }

    /**
     * clearValues removes the data sets from each LineData rather than emptying them, which is why
     * the add methods check for a null set at index 0.
     */
    private void clearCachedData() {
        this.rssiChart.getData().clearValues();
        this.rssiChart.getData().notifyDataChanged();
        this.tempChart.getData().clearValues();
        this.tempChart.getData().notifyDataChanged();
        this.humidChart.getData().clearValues();
        this.humidChart.getData().notifyDataChanged();
        this.xGravity.setText("");
        this.yGravity.setText("");
        this.zGravity.setText("");
        this.tempDataList.clear();
        this.humidDataList.clear();
        tvRssi.setText("");
        tvAveTemp.setText("");
        tvAveHumid.setText("");
        // clear sensor
        sensorGravityAxis.setImageResource(android.R.color.transparent);
    }

    // ******************************  END CHART ****************************************


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt after each invalidateOptionsMenu that scanLeDevice issues, so the visible items
        // follow mIsScanning.
        menu.clear();
        getMenuInflater().inflate(R.menu.monitor_menu, menu);
        if (!mIsScanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            // While scanning, the refresh item shows an indeterminate progress view in place of
            // its icon.
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                scanLeDevice(true);
                break;
            case R.id.menu_stop:
                scanLeDevice(false);
                break;
            // The home arrow acts like back; every item, known or not, returns true.
            case android.R.id.home:  // For call action when click on back arrow
                onBackPressed();

        }
        return true;
    }

    // ******************************  START MONITOR ACTION ****************************************
    private void scanLeDevice(boolean enable) {
        if (enable) {
            if (mDevice == null) {
                Toast.makeText(this, "Select a device before start", Toast.LENGTH_SHORT).show();
                return;
            }
            if (this.isConnected) {
                Toast.makeText(this, "The device is connected", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (enable) {
            this.mIsScanning = true;
            mBleScanner.setScanSettings();
            // The scanner is filtered to the cached address, and onScanResult checks the address
            // again before using a result.
            mBleScanner.setScanFilterAddress(mDeviceAddress);
            mBleScanner.scanLeDevice(true);
            int timeOut = SettingPrefHelper.getMonitorPeriod() * 1000;
            SettingPrefHelper.getScannerMode();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBleScanner.scanLeDevice(false);
                    mIsScanning = false;
                    invalidateOptionsMenu();
                    boolean monitorNonStop = SettingPrefHelper.getNonStopMonitor();
                    if (monitorNonStop) {
                        Log.d(TAG, "non stop monitor, start scan again");
                        scanLeDevice(true);
                    }
                }
            }, timeOut);

        } else {
            this.mBleScanner.scanLeDevice(false);
            this.mIsScanning = false;
            // Passing null removes every pending callback and message on the handler, not only the
            // timeout.
            this.mHandler.removeCallbacksAndMessages(null);
        }
        // Runs on both paths so the menu switches between scan and stop.
        this.invalidateOptionsMenu();
    }
    // ******************************  END MONITOR ACTION *******************************************

    // ******************************  START CHART ACTION *******************************************
    private void addTempData(float temp) {
        LineData data = tempChart.getData();
        ILineDataSet set = data.getDataSetByIndex(0);

        if (set == null) {
            set = createSet("Temp.", Color.rgb(255, 165, 0));
            data.addDataSet(set);
        }
        data.addEntry(new Entry(set.getEntryCount(), temp), 0);
        data.notifyDataChanged();
        tempChart.notifyDataSetChanged();
        tempChart.setVisibleXRange(0, 10);
        tempChart.moveViewToX(data.getEntryCount());
    }

    /**
     * Same scheme as addRssiData for the humidity chart, with a green line.
     */
    private void addHumidData(float humid) {
        LineData data = humidChart.getData();
        ILineDataSet set = data.getDataSetByIndex(0);

        if (set == null) {
            set = createSet("Humid.", Color.GREEN);
            data.addDataSet(set);
        }
        data.addEntry(new Entry(set.getEntryCount(), humid), 0);
        data.notifyDataChanged();
        humidChart.notifyDataSetChanged();
        humidChart.setVisibleXRange(0, 10);
        humidChart.moveViewToX(data.getEntryCount());
    }

    /**
     * Drops results from any other address, then posts all view and chart work to the main-looper
     * handler. The runnable uses the captured result, so a result that is queued when
     * scanLeDevice(false) runs is discarded with the other callbacks.
     */
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        Log.d(TAG, result.toString());
        if (!result.getDevice().getAddress().equals(this.mDeviceAddress)) return;
        if (mHandler == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Wraps the result so the advertised temperature, humidity and acceleration can be
                // read from it.
                WrapScanResult scanResult = new WrapScanResult(result);
                BluetoothDevice device = result.getDevice();
                String devName = device.getName();
                if (devName != null && devName.length() > 0) {
                    deviceName.setText(devName);
                } else {
                    deviceName.setText(R.string.unknown_device);
                }

                deviceAddress.setText("Address: " + device.getAddress());
                deviceRssi.setText("RSSI:" + String.valueOf(result.getRssi()));
                tvRssi.setText(String.valueOf(result.getRssi()));
                deviceRssiIcon.setImageResource(ResourceHelper.getRssiIcon(result.getRssi()));
                deviceType.setText("Device Type: " + ResourceHelper.getDeviceTypeStr(device.getType()));
                // The first result after a reset only stores its timestamp; each later one shows
                // the gap to the previous result and then stores its own.
                if (lastTimeStamp != 0) {
                    long miliInterVal = ResourceHelper.getMiniSec(result.getTimestampNanos() - lastTimeStamp);
                    deviceDiscoveredPeriod.setText(String.format("%d ms", miliInterVal));
                    lastTimeStamp = result.getTimestampNanos();
                } else {
                    lastTimeStamp = result.getTimestampNanos();
                }
                advType.setText("Advertising Type: " + ResourceHelper.getAdvTypeStr(result.isLegacy()));
                // Shows the raw advertisement bytes as hex under the details panel.
                byte[] scanData = result.getScanRecord().getBytes();
                String scanRecodStr = Converter.byteArrayToHexString(scanData);
                deviceScanRecord.setText(scanRecodStr);

                addRssiData(result.getRssi());

                float temp = (float) scanResult.getTemperature();
                float humid = (float) scanResult.getHumidity();

                addTempData(temp);
                addHumidData(humid);

                tvAveTemp.setText(String.valueOf(temp));
                tvAveHumid.setText(String.valueOf(humid));

                // Widens the axis bounds after the point is added; see setTempChartRange for the
                // arithmetic.
                setTempChartRange(temp);
                setHumidhartRange(humid);

                float accelerationXFloat = (float) scanResult.getXAcceleration();
                float accelerationYFloat = (float) scanResult.getYAcceleration();
                float accelerationZFloat = (float) scanResult.getZAcceleration();

                // keep the gravity vector for the rotation matrix
                gravityVectors[0] = accelerationXFloat;
                gravityVectors[1] = accelerationYFloat;
                gravityVectors[2] = accelerationZFloat;
                Log.d(TAG, String.format("asd : %f, %f, %f", accelerationXFloat, accelerationYFloat, accelerationZFloat));
                xGravity.setText(String.format("X: %2.2f g", accelerationXFloat));
                yGravity.setText(String.format("Y: %2.2f g", accelerationYFloat));
                zGravity.setText(String.format("Z: %2.2f g", accelerationZFloat));

                // Updates the icon for the dominant axis; see setSensorAxisIcon for ties.
                setSensorAxisIcon(accelerationXFloat, accelerationYFloat, accelerationZFloat);
            }
        });
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotMatix = new float[16];
            // The rotation vector goes straight into a 16-element matrix without needing gravity.
            SensorManager.getRotationMatrixFromVector(rotMatix, event.values);
            mySimpleRender.setRotationMatix(rotMatix);
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            float[] rotMatix = new float[16];
            // The inclination matrix is not needed, so null is passed; a 16-element array makes
            // the call fill a 4x4 matrix.
            SensorManager.getRotationMatrix(rotMatix, null, gravityVectors, event.values);
            mySimpleRender.setRotationMatix(rotMatix);
        }

    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Shows the axis with the largest magnitude and its sign, e.g. (0.1, -0.2, 0.98) picks Z
     * positive. Every comparison is strict, so when two axes tie for the largest magnitude, such
     * as (0.7, -0.7, 0.1), no branch runs and the previous icon stays.
     */
    private void setSensorAxisIcon(float accelerationXFloat, float accelerationYFloat, float accelerationZFloat) {
        if (Math.abs(accelerationXFloat) > Math.abs(accelerationYFloat) && Math.abs(accelerationXFloat) > Math.abs(accelerationZFloat)) {
            if (accelerationXFloat > 0) {
                sensorGravityAxis.setImageResource(R.drawable.ic_my_axis_x_pos);

            } else {
                sensorGravityAxis.setImageResource(R.drawable.ic_my_axis_x_neg);

            }
        }
        if (Math.abs(accelerationYFloat) > Math.abs(accelerationXFloat) && Math.abs(accelerationYFloat) > Math.abs(accelerationZFloat)) {
            if (accelerationYFloat > 0) {
                sensorGravityAxis.setImageResource(R.drawable.ic_my_axis_y_pos);

            } else {
                sensorGravityAxis.setImageResource(R.drawable.ic_my_axis_y_neg);

            }
        }
        if (Math.abs(accelerationZFloat) > Math.abs(accelerationYFloat) && Math.abs(accelerationZFloat) > Math.abs(accelerationXFloat)) {
            if (accelerationZFloat > 0) {
                sensorGravityAxis.setImageResource(R.drawable.ic_my_axis_z_pos);

            } else {
                sensorGravityAxis.setImageResource(R.drawable.ic_my_axis_z_neg);

            }
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

    }

    /**
     * Public way to end monitoring; it takes the same stop path as the menu and also clears queued
     * runnables.
     */
    public void stopScanning() {
        scanLeDevice(false);
    }

    /**
     * Sums into a long and divides by the count with integer division before widening to float, so
     * [20, 21] gives 41 / 2 = 20, then 20.0. An empty list divides by zero and throws
     * ArithmeticException.
     */
    private float getAverage(List<Integer> list) {
        long sum = 0;
        int count = list.size();
        for (Integer mark : list) {
            sum += mark;
        }
        return sum / count;
    }

    /**
     * Grows the stored min and max to include the new reading and sets the Y axis to 10 below the
     * min and 10 above the max. For example, 25 then 30 gives 15..35 and then 15..40. A reading of
     * -5 leaves the max at its starting 0, which gives -15..10.
     */
    private void setTempChartRange(float temp) {
        if (temp >= maxTemp) {
            maxTemp = temp;
        }
        if (temp <= minTemp) {
            minTemp = temp;
        }
        tempChart.getAxisLeft().setAxisMinimum(minTemp - 10);
        tempChart.getAxisLeft().setAxisMaximum(maxTemp + 10);
        tempChart.invalidate();
    }

    /**
     * Same arithmetic as setTempChartRange, using the humidity extremes and chart.
     */
    private void setHumidhartRange(float humid) {
        if (humid >= maxHumid) {
            maxHumid = humid;
        }
        if (humid <= minHumid) {
            minHumid = humid;
        }
        humidChart.getAxisLeft().setAxisMinimum(minHumid - 10);
        humidChart.getAxisLeft().setAxisMaximum(maxHumid + 10);
        humidChart.invalidate();
    }

    // ******************************  END CHART ACTION *******************************************


    @Override
    protected void onDestroy() {
        // Stopping first clears the handler queue, so no posted runnable touches views after the
        // activity is destroyed.
        scanLeDevice(false);
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }
}
