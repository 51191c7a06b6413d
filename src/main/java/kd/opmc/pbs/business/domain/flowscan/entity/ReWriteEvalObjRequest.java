/*
 * Request that groups the objects to write back for one task type and batch number, together with
 * the batch's total, suspended, successful and failed counts. Both constructors create an empty
 * list, so the three-argument setReWriteEvalObjInfoList can append at once. The counts are plain
 * fields that nothing here checks against each other or against the list size.
 */
package kd.opmc.pbs.business.domain.flowscan.entity;

import com.google.common.collect.Lists;

import java.util.List;

public class ReWriteEvalObjRequest{
	private String taskType;
	/** 批量待处理任务批次 */
	private String batchNo;
	/** 批次内总数 */
	private int totalCount;
	/** 挂起数 */
	private int suspendCount;
	/** 成功数 */
	private int succssCount;
	/** 失败数 */
	private int failureCount;

	/**
	 * Package-private and created by both constructors; it is only null if a caller passes null to
	 * the list setter.
	 */
	List<ReWriteEvalObjInfo> reWriteEvalObjInfoList;

	public ReWriteEvalObjRequest() {
		this.reWriteEvalObjInfoList = Lists.newArrayListWithCapacity(10);
	}

	public ReWriteEvalObjRequest(String taskType) {
		this.taskType = taskType;
		this.reWriteEvalObjInfoList = Lists.newArrayListWithCapacity(10);
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getSuspendCount() {
		return suspendCount;
	}

	public void setSuspendCount(int suspendCount) {
		this.suspendCount = suspendCount;
	}

	public int getSuccssCount() {
		return succssCount;
	}

	public void setSuccssCount(int succssCount) {
		this.succssCount = succssCount;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}

	/**
	 * Arguments are taken as total, failure, suspend, success, which differs from the field order
	 * above; for example, setCount(10, 2, 1, 7) gives two failed, one suspended and seven
	 * successful.
	 */
	public void setCount(int totalCount, int failureCount, int suspendCount, int succssCount){
		this.totalCount = totalCount;
		this.failureCount = failureCount;
		this.suspendCount = suspendCount;
		this.succssCount = succssCount;
	}

	public List<ReWriteEvalObjInfo> getReWriteEvalObjInfoList() {
		return reWriteEvalObjInfoList;
	}

	/**
	 * Replaces the list reference itself, so later appends go into the caller's list.
	 */
	public void setReWriteEvalObjInfoList(List<ReWriteEvalObjInfo> reWriteEvalObjInfoList) {
		this.reWriteEvalObjInfoList = reWriteEvalObjInfoList;
	}

	/**
	 * Despite its name, this overload appends one new info object to the current list instead of
	 * replacing it.
	 */
	public void setReWriteEvalObjInfoList(Long evalObjId, Long ruProcId, Boolean flowOperationFlag){
		ReWriteEvalObjInfo reWriteEvalObjInfo = new ReWriteEvalObjInfo(evalObjId,ruProcId,flowOperationFlag);
		this.reWriteEvalObjInfoList.add(reWriteEvalObjInfo);
	}
}
