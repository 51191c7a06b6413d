/*
 * Field keys of the batch task header and its entry rows, used by the batch start service when it
 * builds, queries and updates batch task records.
 */
package kd.opmc.pbs.business.domain.flowscan.Constants;

/**
 * 异统任务批次常量
 */
public interface BatchFlowTaskConstants {
	String ENTRYENTITY ="entryentity";
	String BATCHNO = "batchno";
	String TASKTYPE = "tasktype";
	String TASKSTATUS = "taskstatus";
	String STARTTIME = "starttime";
	String ENDTIME = "endtime";
	String ACTEVAOBJ = "actevaobj";
	String RUPROCPARAM = "ruprocparam";
	String RUPROCID = "ruprocid";
	String ENTRYTASKSTATUS ="entrytaskstatus";
	String TASKMSG ="taskmsg";
	String EXECUTECOUNT = "excutecount";
	String MODIFYTIME = "modifytime";
}
