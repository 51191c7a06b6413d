/*
 * Result returned after batch task records are saved. It carries an operation type, a text summary
 * and the ids of the saved header records. generateBatchFlowTaskData fills the first three fields
 * through buildResultInfo and leaves the task type unset.
 */
package kd.opmc.pbs.business.domain.flowscan.entity;

import java.util.List;

/**
 * 异步结果
 */
public class BatchFlowTaskResultBo {
	/** 操作类型 */
	private String operationType;
	/** 结果描述信息 */
	private String resultDetial;
	/** 具体任务单 */
	private List<Long> batchTaskIdList;
	/** 任务类型 */
	private String taskType;

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}

	public String getResultDetial() {
		return resultDetial;
	}

	public void setResultDetial(String resultDetial) {
		this.resultDetial = resultDetial;
	}

	public List<Long> getBatchTaskIdList() {
		return batchTaskIdList;
	}

	public void setBatchTaskIdList(List<Long> batchTaskIdList) {
		this.batchTaskIdList = batchTaskIdList;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

}
