/*
 * Writes timestamped log lines both to logcat and to a file in the app's private storage. writeLog
 * formats a line and puts it on a shared queue, and FileWriteThread polls that queue and appends
 * each line to the open stream. stop() clears the queue, closes the stream and lowers the running
 * flag. With mIsDebug false the constructor opens nothing and writeLog returns at once.
 */
package com.norronex.blesdk.logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AtmLogger {
    private static final String TAG = "AtmLogger";
    /**
     * Unbounded queue shared between writeLog callers and the single writer thread.
     */
    private BlockingQueue<String> _LogMsgQueue = new LinkedBlockingQueue<>();
    private FileOutputStream _fos;
    private FileWriteThread _FileWriteThread;
    /**
     * Volatile so the writer thread sees the false written by stop() from another thread.
     */
    private volatile boolean _IsRunning;
    private String _currentFileName = "";
    private Context _ctx;

    private boolean mIsDebug = true; //[WARNING] remember to set to false in release build

    public AtmLogger(Context ctx) throws IOException {
        String strTimeStamp = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss")
                .format(Calendar.getInstance().getTime());
        _currentFileName = strTimeStamp + "_NorronexLog_Android.txt";
        _ctx = ctx;
        if (!mIsDebug) return;
        try {
            _fos = ctx.openFileOutput(_currentFileName, Context.MODE_APPEND);
            _IsRunning = true;
            _FileWriteThread = new FileWriteThread();
            _FileWriteThread.start();
        } catch (IOException e) {
            throw e;
        }
        Log.d(TAG, "created:" + _fos.toString());
    }

    /**
     * With mIsDebug false the name is still set but the file is never opened, so the returned File
     * may not exist.
     */
    public File getCurrentLogFile() {
        return this._ctx.getFileStreamPath(this._currentFileName);
    }

    class FileWriteThread extends Thread {
        @Override
        public void run() {
            String msg;
            while (true) {
                if (!_IsRunning) break;
                if (_LogMsgQueue != null) {
                    try {
                        // The 100 ms timeout lets the loop recheck _IsRunning instead of blocking
                        // forever on an empty queue.
                        msg = _LogMsgQueue.poll(100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (msg != null) writeFile(msg);
                }
            }
        }
    }

    private void writeFile(String msg) {
        try {
            _fos.write(msg.getBytes());
            // Flushing after each line keeps the file current; a failed write is only printed, and
            // that line is lost.
            _fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeLog(String tag, String logMsg) {
        if (!mIsDebug) return;
        String strTimeStamp = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS")
                .format(Calendar.getInstance().getTime());
        String msgTosave = String.format("[%s][%s]: %s \n", strTimeStamp, tag, logMsg);
        Log.d(TAG, msgTosave);
        _LogMsgQueue.add(msgTosave);
    }

    public void stop() {
        synchronized (this) {
            // Lines still queued are discarded, not written.
            _LogMsgQueue.clear();
            try {
                _fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        _IsRunning = false;
    }
}
