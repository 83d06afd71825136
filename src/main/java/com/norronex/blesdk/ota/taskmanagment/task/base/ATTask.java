/*
 * Base class for one unit of work that sends a sequence of commands and checks each reply. start
 * calls the subclass's genPackets to fill cmdQueue, records the command count and sends the first
 * command. TaskManager then passes each reply to handlePacket and, after a success, either sends
 * the next command through pollCmdQueue or treats the task as complete. Completion is reached when
 * the success-reply count equals the command count, or earlier if a subclass calls
 * setSingleSendCmdSuccess.
 */
package com.norronex.blesdk.ota.taskmanagment.task.base;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeStatus;
import com.norronex.blesdk.ota.taskmanagment.TaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.progressMap.TaskProgressTag;
import com.norronex.blesdk.util.Converter;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public abstract class ATTask {

	
	public enum RespStatus {
		Success,
		Error,
		Pending,
		Unknown
	}
	
	protected String TAG = "ATTask";
	protected byte commandId;
    protected int totalRespCount;
    protected int totalCmdSent;

	protected int totalCmdCount;
	protected byte lastMsgId;
	protected boolean isCompleted = false;
	protected TaskProgressTag taskProgressTag = TaskProgressTag.Unknown;
	
	/**
	 * Filled by genPackets through placePacket and drained one packet per success reply.
	 */
	protected Deque <ATPacket> cmdQueue;
    
	
	private boolean isRespSuccess = false;
	private RespStatus respStatus = RespStatus.Unknown;
	protected TaskManager taskManager;

	/**
	 * When true, start does not wait for replies and moves straight on to the next task.
	 */
	protected boolean isShootAndForget = false;
	protected String errorStatus = "";

	public ATTask(TaskManager taskManager) {
		this.taskManager = taskManager;
		cmdQueue = new ConcurrentLinkedDeque<>();
	}

	public int TotalCmdCount() {
		return totalCmdCount;
	}
	public int TotalRespCount() {
        return totalRespCount;
    }
    
    
    public int TotalCmdSend() {
    	return totalCmdSent;
    }
    
	protected abstract void genPackets() throws Exception;

    public void start() {
    	taskManager.getBleManager().Logger().writeLog(TAG, "start");
    	try {
    		genPackets();
		} catch (Exception e) {
			this.errorStatus = e.getMessage();
			taskManager.notifyTaskError(this);
			return;
		}
    	// Taken before the first poll, so it counts every generated packet, including the one
    	// about to be sent.
    	totalCmdCount = cmdQueue.size();
    	pollCmdQueue();
    	
    	//if has no response, should check if this task has been completed
    	if(isShootAndForget ||  totalCmdCount == 0) {
    		handleStarted();
    		taskManager.pollTaskQueue();
    	}
    }

    protected void handleStarted() {};
	public abstract void parsePayloadAndCheckCompleted(ATPacket packet);
    public boolean handlePacket(ATPacket packet) {
    	// Replies are matched only by the id of the last command sent.
    	if( lastMsgId != packet.getMsgId() ) 
    		return false;
    	
    	byte status = packet.Status();
    	taskManager.getBleManager().Logger().writeLog(TAG, String.format("status: %02X", status));

    	if(status == UpgradeStatus.UPGRADE_STATUS_SUCCESS.getNumVal()) {
    		taskManager.getBleManager().Logger().writeLog(TAG, "success");
    		isRespSuccess = true;
    		respStatus = RespStatus.Success;
			// Only success replies are counted, and that count drives both progress and
			// completion.
			totalRespCount ++;
        	parsePayloadAndCheckCompleted(packet);
    	}
    	else if(status == UpgradeStatus.UPGRADE_STATUS_PENDING.getNumVal()){
    		taskManager.getBleManager().Logger().writeLog(TAG, "pending");
    		isRespSuccess = false;
    		respStatus = RespStatus.Pending;
    		this.errorStatus = "Pending";
    	}
    	else {
    		taskManager.getBleManager().Logger().writeLog(TAG, "error occrured");
    		isRespSuccess = false;
    		respStatus = RespStatus.Error;
    		// The error is stored as two hex digits; for example, a status of 10 becomes "0A".
    		this.errorStatus = String.format("%02X", status);
    	}
    	
    	return true;
    }
    
    public String getError() {
    	return errorStatus;
    }
    
    public void pollCmdQueue() {
    	if(cmdQueue.size() == 0)
    		return;
    	ATPacket cmd = cmdQueue.poll();
    	totalCmdSent++;
    	// Remembered so handlePacket can tell whether a reply belongs to this command.
    	this.lastMsgId = cmd.getMsgId();
    	taskManager.getBleManager().Logger().writeLog(TAG, "sendCmd: " + Converter.byteArrayToHexString(cmd.getRaw()) );
    	logSendCmdInDetail(cmd);
    	taskManager.sendCmd(cmd);
	}
    
    protected void logSendCmdInDetail(ATPacket cmd) {
		
	}
	public boolean isCmdQueueEmpty() {
		return cmdQueue.size() == 0;
	}

	public boolean isRespSucess() {
		return isRespSuccess ;
	}
	public RespStatus getRespStatus() {
		return respStatus;
	}

	public boolean isCompletedByRespCount() {
		// Worked example: 5 queued commands count as complete after 5 success replies, unless the
		// flag was set earlier.
		if(isCompleted)
			return isCompleted;
		return totalCmdCount == totalRespCount;
	}
	public void placePacket(String tag, ATPacket packet) {
		cmdQueue.offer(packet);
	}
	
	protected void setSingleSendCmdSuccess() {
		isCompleted = true;
	}
	
	protected void writeLog(String tag, String str) {
		taskManager.getBleManager().Logger().writeLog(tag, str);
	}

	public void stop() {
		if (!cmdQueue.isEmpty() )
			cmdQueue.clear();
	}

	public void appendTagInfo(String info) {

		// Each call appends to the existing tag, so repeated calls accumulate text.
		TAG += info;
	}

	public String getTAG() {
		return TAG;
	}


	public void setTaskProgressTag(TaskProgressTag progressTag) {
		taskProgressTag = progressTag;
	}
	public TaskProgressTag  getTaskProgressTag() {
		return taskProgressTag;
	}

}
