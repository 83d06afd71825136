/*
 * Runs queued ATTask objects one at a time over a BleManager connection and reports their outcome
 * to registered observers. pollTaskQueue takes the next task, makes it currentTask and starts it,
 * which sends that task's first command. Each indication from the device arrives through
 * OnCharacteristicChanged, is wrapped in an ATPacket and handed to currentTask. A success response
 * reports progress and then either finishes the task and polls the next one, or sends the task's
 * next command. An error response clears the waiting tasks and notifies observers. currentTask and
 * taskQueue are the state shared by these paths, and subclasses can veto moving to the next task
 * through handleTaskQueueContinue.
 */
package com.norronex.blesdk.ota.taskmanagment;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.norronex.blesdk.controller.BleManager;
import com.norronex.blesdk.controller.IBleManagerCallback;
import com.norronex.blesdk.ota.callback.OnATTaskObserver;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.ATTask;
import com.norronex.blesdk.util.Converter;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class TaskManager implements IBleManagerCallback {
	protected String TAG = "TaskManager";
    protected BleManager bleManager;
	/**
	 * Bytes of ATT header that each write takes out of the negotiated MTU.
	 */
	private final static int ATT_RW_MTU_HEADER_LEN = 3; 
    /**
     * Starts at 20 and is replaced on every MTU change, so getMaxAtPacketMtu always gives the
     * usable payload size for the current link.
     */
    private int MAX_ATPACKET_MTU = 20;
    protected Context ctx;
	/**
	 * Keyed by tag, so registering a second observer under the same tag replaces the first one.
	 */
	protected ConcurrentHashMap<String, OnATTaskObserver> taskObservers = new ConcurrentHashMap<>();
	protected ConcurrentLinkedQueue<ATTask> taskQueue = new ConcurrentLinkedQueue<>();
    protected ATTask currentTask;
    protected HandlerThread mHandlerThread;
    protected Handler mHandler;
    
    /**
     * Runs each Runnable at once on the calling thread, so a task's start happens synchronously
     * inside pollTaskQueue.
     */
    private Executor mExecutor = new Executor() {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    };

	public TaskManager(BleManager bleManager) {
		this.bleManager = bleManager;
		ctx = bleManager.getContext();
		bleManager.registerObserver(TAG, this);
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();

        // Using a Handler allows us to post messages to be handled
        // on a different Thread
        mHandler = new Handler(mHandlerThread.getLooper());
	}

	public BleManager getBleManager() {
		return bleManager;
	}
	public void registerObserver(String tag, OnATTaskObserver ob) {
		taskObservers.put(tag, ob);
	}

    public void sendCmd(ATPacket cmd) {
        bleManager.sendOtaCmd(cmd.getRaw());
    }
    
    protected void resetTaskQueue() {
    	currentTask = null;
    	taskQueue.clear();
    }

    /**
     * On an empty queue this only logs and leaves currentTask pointing at the last task. A task
     * that expects no reply calls this again from its own start, so consecutive tasks of that kind
     * run as nested calls.
     */
    public void pollTaskQueue() {
		final TaskManager taskManager = this;

    	if(taskQueue.size() == 0) {
    		getBleManager().Logger().writeLog(TAG, "task queue is empty");
    		return;
    	}


		// Set before start because any reply to the first command is routed through currentTask.
		currentTask = taskQueue.poll();

        final Runnable startTask = new Runnable() {
                               @Override
                                       public void run() {
                                    	   taskManager.currentTask.start();
                               }
                       };

        mExecutor .execute(startTask);
	}


	@Override
	public void OnDeviceConnected(BluetoothDevice device) {
	}
	@Override
	public void OnCharacteristicWrite(int status) {
	}


	@Override
	public void OnCharacteristicChanged(BluetoothGattCharacteristic charc) {
		handCharcIndValue(charc.getValue());
	}

	@Override
	public void OnDeviceDisconnected(BluetoothDevice device) {
	}

	@Override
	public void OnMtuChanged(int mtu, int status) {
		// For example, an MTU of 247 gives 247 - 3 = 244 usable bytes.
		MAX_ATPACKET_MTU = mtu - ATT_RW_MTU_HEADER_LEN;
	}

	@Override
	public void OnServiceDiscovered(List<BluetoothGattService> services) { 
	}


    


    
	/**
	 * Subclasses return false to stop after each completed task; the default true keeps draining
	 * the queue.
	 */
	protected boolean handleTaskQueueContinue() {
		return true;
	}

    
    protected void handCharcIndValue(byte[] indValue) {
    	getBleManager().Logger().writeLog(TAG, String.format("handChartIndValue(len: %d) : %s", indValue.length, Converter.byteArrayToHexString(indValue)));

    	// Indications that arrive with no running task are logged and dropped.
    	if(currentTask == null)
    		return;

    	ATPacket cmdResp = new ATPacket(indValue);
    	// Returns false when the reply's message id differs from the last command sent, so the
    	// packet is ignored and no state changes.
    	if( currentTask.handlePacket(cmdResp) == false ) {
    		getBleManager().Logger().writeLog(TAG, "unexpected event detected");
    		return;
    	}


    	//check error
    	if(currentTask.getRespStatus() == ATTask.RespStatus.Error) {
    		stopTasks();
    		notifyTaskError(currentTask);
    		
    	}
    	else if(currentTask.getRespStatus() == ATTask.RespStatus.Success) {
        	notifyTaskProgress(currentTask);

    		// A task is finished when its success count equals its command count, or when it has
    		// flagged itself complete.
    		if(currentTask.isCompletedByRespCount() ) {
    			getBleManager().Logger().writeLog(TAG, "Completed: " + currentTask.getClass().getSimpleName());

    			notifyTaskCompleted(currentTask);

    			// result is success
	            if(handleTaskQueueContinue() == true) {
	            	pollTaskQueue();
	            }
	            
			} 
    		else if(!currentTask.isCmdQueueEmpty()){
	            currentTask.pollCmdQueue();
	        }
    	}
	}
	public void notifyTaskError(ATTask task) {
		for ( OnATTaskObserver obs : taskObservers.values() ) {
    		obs.OnTaskError(task, task.getError());
    	}
    }
    public void stopTasks() {
    	if(taskQueue != null)
    		taskQueue.clear();
    }
    
    protected void notifyTaskProgress(ATTask task) {
    	for ( OnATTaskObserver obs : taskObservers.values() ) {
    		// The ratio runs from 0 to 1; for example, 3 replies to a 10-command task report 0.3.
    		obs.OnTaskProgress(task, (float) task.TotalRespCount() / task.TotalCmdCount());
    	}
    }

    private void notifyTaskCompleted(ATTask task) {
    	for ( OnATTaskObserver obs : taskObservers.values() ) {
    		obs.OnTaskCompleted(task);
    	}
    }

    public int getMaxAtPacketMtu() {
    	return MAX_ATPACKET_MTU;
    }
	/**
	 * Empties the current task's command queue and the pending tasks, but keeps the currentTask
	 * reference, so late replies are still passed to it.
	 */
	public void cancelAllTasks() {

		if (currentTask != null) {
			currentTask.stop();
		}
		
		if( taskQueue != null && !taskQueue.isEmpty() )
			taskQueue.clear();
	}


}
