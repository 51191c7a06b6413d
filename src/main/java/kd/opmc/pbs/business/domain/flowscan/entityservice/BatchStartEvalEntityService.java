/*
 * Persists flow start requests as batch task records and manages their lifecycle.
 * generateBatchFlowTaskData splits the input into chunks, and saveBatchFlowTaskData stores each
 * chunk as one header in pbs_batchstartevaobj with one entry per request, whose request is
 * serialized as JSON. Headers start unprocessed and are found again through the two query methods.
 * updateBatchTaskStatus moves them on, and getActevaobjUnCompletedTask resets stale headers to
 * unprocessed and reports objects whose recent entries are still unexecuted.
 */
package kd.opmc.pbs.business.domain.flowscan.entityservice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.Constants.BatchFlowTaskConstants;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.enums.EntryTaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

/**
 * 异统任务批次服务类
 */
public class BatchStartEvalEntityService extends OpmcEntityService {
	/** 日志 */
	private static final Log LOG = LogFactory.getLog(BatchStartEvalEntityService.class);
	/** 帮助类， 主要用于数据库操作 */
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(
			"pbs_batchstartevaobj");
	/** 设置每批次处理的入库任务数量 */
	private static final int BATCH_NUM = 1000;

	public static BatchStartEvalEntityService getInstance() {
		return ServiceFactory.getService(BatchStartEvalEntityService.class);
	}

	/**
	 * 
	 * 记录异统批次数据信息
	 * 
	 * @param flowRuProcBoList
	 * @param tasktype         任务类型
	 * @return
	 * */
	public BatchFlowTaskResultBo generateBatchFlowTaskData(List<FlowRuProcBo> flowRuProcBoList,
			String tasktype) {
		// batchSize counts calls to saveBatchFlowTaskData, not successful saves; a failed chunk
		// still counts but adds no id.
		int batchSize = 0;
		StringBuilder msgSb = new StringBuilder();
		List<Long> batchTaskIdList = new ArrayList<>(10);
		int ruProcBoSize = flowRuProcBoList.size();
		List<FlowRuProcBo> flowRuProcBoTmpList = new ArrayList<>(10);
		for (int i = 0; i < ruProcBoSize; i++) {
			flowRuProcBoTmpList.add(flowRuProcBoList.get(i));
			/**分批入库，减少单次入库的数据量**/
			if (i > 0 && i % BATCH_NUM == 0) {
				batchTaskIdList.addAll(saveBatchFlowTaskData(flowRuProcBoTmpList, tasktype));
				// Clearing is needed so that the next chunk does not save the earlier rows a
				// second time.
				flowRuProcBoTmpList.clear();
				batchSize++;
			} else if (i == (ruProcBoSize - 1) && flowRuProcBoTmpList.size() > 0) {
				batchTaskIdList.addAll(saveBatchFlowTaskData(flowRuProcBoTmpList, tasktype));
				batchSize++;
			}
		}
		msgSb.append(MessageFormat.format(ResManager
				.loadKDString("共启动{0}条数据，分为{1}批次处理，", "BatchStartEvalEntityService_0",
						"opmc-pbs-business", new Object[] {}),
				flowRuProcBoList.size(), batchSize));
		// The id list may be shorter than batchSize when a chunk failed to save.
		return buildResultInfo("1", msgSb.toString(), batchTaskIdList);
	}
	/**
	 * 构建返回结果信息
	 * 
	 * */
	private BatchFlowTaskResultBo buildResultInfo(String operationType, String resultDetail,
			List<Long> batchTaskIdList) {
		BatchFlowTaskResultBo batchFlowTaskResultBo = new BatchFlowTaskResultBo();
		batchFlowTaskResultBo.setOperationType(operationType);
		batchFlowTaskResultBo.setResultDetial(resultDetail);
		batchFlowTaskResultBo.setBatchTaskIdList(batchTaskIdList);
		return batchFlowTaskResultBo;
	}

	/**
	 * 存储批量任务数据
	 * 
	 * @param flowRuProcBoList
	 * @param tasktype 任务类型
	 * 
	 * */
	private List<Long> saveBatchFlowTaskData(List<FlowRuProcBo> flowRuProcBoList, String tasktype) {
		// Saves the whole chunk as one header record and returns a one-element list with its id.
		// Any exception is logged with the chunk's JSON and turned into an empty list, so the
		// caller goes on with the remaining chunks.
		try {
			if (flowRuProcBoList.isEmpty()) {
				return new ArrayList<>(10);
			}
			Date date = new Date();
			long userId = UserServiceHelper.getCurrentUserId();
			DynamicObject batchFlowTaskData = generateEmptyDynamicObject();
			batchFlowTaskData.set("creator", userId);
			batchFlowTaskData.set("createtime", date);
			batchFlowTaskData.set("modifier", userId);
			batchFlowTaskData.set("modifytime", date);
			// The header starts as UNPROCESS, which is the status that queryUnProcessFlowTask
			// selects on.
			batchFlowTaskData.set(BatchFlowTaskConstants.TASKSTATUS, TaskStatusEnum.UNPROCESS.getValue());
			batchFlowTaskData.set(BatchFlowTaskConstants.TASKTYPE, tasktype);
			// 未指定批次号时按编码规则生成批次号
			if (HRStringUtils.isEmpty(flowRuProcBoList.get(0).getBatchNo())) {
				// The task type is set before this call, so it is present on the object passed to
				// the code rule.
				String batchno = requireBatchNo(batchFlowTaskData);
				batchFlowTaskData.set(BatchFlowTaskConstants.BATCHNO, batchno);
			} else {
				batchFlowTaskData.set(BatchFlowTaskConstants.BATCHNO,
						flowRuProcBoList.get(0).getBatchNo());
			}
			DynamicObjectCollection dyColl = generateEmptyEntryCollection(batchFlowTaskData,
					BatchFlowTaskConstants.ENTRYENTITY);
			for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
				DynamicObject entryDy = generateEmptyEntryDynamicObject(BatchFlowTaskConstants.ENTRYENTITY);
				// 将批次号回写到流程参数
				flowRuProcBo.setBatchNo(batchFlowTaskData.getString(BatchFlowTaskConstants.BATCHNO));
				entryDy.set(BatchFlowTaskConstants.ACTEVAOBJ, flowRuProcBo.getActEvalObjId());
				entryDy.set(BatchFlowTaskConstants.RUPROCPARAM,
						SerializationUtils.toJsonString(flowRuProcBo));
				entryDy.set(BatchFlowTaskConstants.ENTRYTASKSTATUS,
						EntryTaskStatusEnum.UNEXECUTE.getValue());
				// Each entry starts unexecuted with an execution count of zero.
				entryDy.set(BatchFlowTaskConstants.EXECUTECOUNT, 0);
				dyColl.add(entryDy);
			}
			Object pk = saveOne(batchFlowTaskData);// 保存批次任务信息
			List<Long> batchStartIdList = new ArrayList<>(1);
			batchStartIdList.add(Long.valueOf(((DynamicObject) pk).getLong("id")));
			return batchStartIdList;
		} catch (Exception e) {
			LOG.error(
					" OPMC_PBS_ERROR : saveBatchFlowTaskData flowRuProcBoList [{}] tasktype [{}] ",
					SerializationUtils.toJsonString(flowRuProcBoList), tasktype);
			return new ArrayList<>(10);
		}
	}

	/**
	 * 启用规则获取批次号
	 * 
	 * @param batchFlowTaskData
	 * @return
	 */
	private String requireBatchNo(DynamicObject batchFlowTaskData) {
		// Gets the code rule for this entity type, judged against the given object, and draws the
		// next number from it.
		CodeRuleInfo codeRule = CodeRuleServiceHelper
				.getCodeRule(batchFlowTaskData.getDataEntityType().getName(), batchFlowTaskData, null);
		return CodeRuleServiceHelper.getNumber(codeRule, batchFlowTaskData);
	}

	/**
	 * 按任务类型生成批次号
	 * 
	 * @param taskTypeEnum 任务类型
	 */
	public String requireBatchNoByBatchTask(TaskTypeEnum taskTypeEnum) {
		// 开始申请批次号
		DynamicObject batchFlowTaskData = generateEmptyDynamicObject();
		// The object is built only to carry the task type to the code rule and is never saved
		// here.
		batchFlowTaskData.set(BatchFlowTaskConstants.TASKTYPE, taskTypeEnum.getValue());
		CodeRuleInfo codeRule = CodeRuleServiceHelper
				.getCodeRule(batchFlowTaskData.getDataEntityType().getName(), batchFlowTaskData, null);
		return CodeRuleServiceHelper.getNumber(codeRule, batchFlowTaskData);
	}

	@Override
	protected HRBaseServiceHelper getServiceHelper() {
		return HELPER;
	}

	/**
	 * 查询未处理批次任务 添加结果上限
	 * 
	 * */
	public DynamicObject[] queryUnProcessFlowTask(int top) {
		// Returns at most top headers ordered by createtime, with their entry fields, so that
		// callers can read each entry's serialized request.
		return HELPER.query(
				"id,batchno,tasktype,taskstatus,creator,createtime,modifier,modifytime,starttime,endtime,entryentity.actevaobj,"
						+ "entryentity.ruprocparam,entryentity.ruprocid,entryentity.entrytaskstatus,entryentity.taskmsg,entryentity.excutecount",
				new QFilter[] {
						new QFilter(BatchFlowTaskConstants.TASKSTATUS, "=", TaskStatusEnum.UNPROCESS.getValue()) },
				"createtime", top);
	}

	/**
	 * 查询自定义过滤条件未处理批次任务
	 * 
	 * */
	public DynamicObject[] queryUnProcessFlowTaskByCusFilter(QFilter cusFilter) {
		// Same fields as above, but with no row limit and no ordering.
		return HELPER.query(
				"id,batchno,tasktype,taskstatus,creator,createtime,modifier,modifytime,starttime,endtime,entryentity.actevaobj,"
						+ "entryentity.ruprocparam,entryentity.ruprocid,entryentity.entrytaskstatus,entryentity.taskmsg,entryentity.excutecount",
				new QFilter[] { cusFilter });
	}

	/**
	 * 更新批次任务状态
	 * 
	 * @param batchTaskIdList
	 * @param taskStatusEnum
	 * 
	 * */
	public void updateBatchTaskStatus(List<Long> batchTaskIdList, TaskStatusEnum taskStatusEnum) {
		// Ids with no matching record are skipped without error; each matched header gets the same
		// status and timestamp.
		QFilter filter = new QFilter("id", "in", batchTaskIdList);
		DynamicObject[] batchTaskDyns = HELPER.query("id,taskstatus,modifytime",
				new QFilter[] { filter });
		Date curDate = new Date();
		for (DynamicObject batchTask : batchTaskDyns) {
			batchTask.set(BatchFlowTaskConstants.TASKSTATUS, taskStatusEnum.getValue());
			batchTask.set(BatchFlowTaskConstants.MODIFYTIME, curDate);
		}
		save(batchTaskDyns);
	}

	/**
	 * 查询对象执行中未完成任务
	 * 
	 * @param evaObjIdList
	 * @param taskType
	 * @return 需重新获取的对象ID
	 * 
	 * */
	public List<Long> getActevaobjUnCompletedTask(List<Long> evaObjIdList, String taskType) {
		// Selects headers of the given task type that have entries for the given objects whose
		// status is not COMPLETED.
		List<Long> unCompleActevaObjIdList = new ArrayList<>(10);
		try {
			QFilter filter = new QFilter("entryentity.actevaobj", "in", evaObjIdList);
			filter.and(new QFilter("entryentity.entrytaskstatus", "not in",
					EntryTaskStatusEnum.COMPLETED.getValue()));
			filter.and(new QFilter("tasktype", "=", taskType));
			DynamicObject[] batchStartDyns = HELPER.query(
					"id,entryentity.actevaobj,entryentity.entrytaskstatus,entryentity.excutecount,starttime,endtime,taskstatus,createtime",
					new QFilter[] { filter });

			List<DynamicObject> needRestBatchTaskList = new ArrayList<>(10);
			Date now = new Date();
			long userId = UserServiceHelper.getCurrentUserId();
			for (DynamicObject batchStartDy : batchStartDyns) {
				String taskStatus = batchStartDy.getString(BatchFlowTaskConstants.TASKSTATUS);
				// Both ages are measured against the values read before any reset below, including
				// the entry check further down. A null starttime gives a start age of zero.
				long diffTime = now.getTime() - batchStartDy.getDate("createtime").getTime();
				Date startTime = batchStartDy.getDate(BatchFlowTaskConstants.STARTTIME);
				long diffTime2 = startTime == null ? 0L : now.getTime() - startTime.getTime();
				// Ages are whole minutes from integer division. An UNPROCESS header is reset from
				// 4 minutes after creation (239999 ms gives 3, which is not greater than 3), and a
				// PROCESSING or PUSHED header is reset from 6 minutes after start.
				if ((HRStringUtils.equals(taskStatus, TaskStatusEnum.UNPROCESS.getValue())
						&& diffTime / 1000 / 60 > 3)
						|| ((HRStringUtils.equals(taskStatus, TaskStatusEnum.PROCESSING.getValue())
								|| HRStringUtils.equals(taskStatus, TaskStatusEnum.PUSHED.getValue()))
								&& diffTime2 / 1000 / 60 > 5)) {
					// The reset restarts both age clocks and puts the header back to UNPROCESS, so
					// queryUnProcessFlowTask picks it up again.
					batchStartDy.set("creator", userId);
					batchStartDy.set("createtime", now);
					batchStartDy.set(BatchFlowTaskConstants.STARTTIME, now);
					batchStartDy.set("modifier", userId);
					batchStartDy.set(BatchFlowTaskConstants.MODIFYTIME, now);
					batchStartDy.set(BatchFlowTaskConstants.TASKSTATUS,
							TaskStatusEnum.UNPROCESS.getValue());
					needRestBatchTaskList.add(batchStartDy);
				}
				// 收集创建不足三分钟且未执行的分录对象
				DynamicObjectCollection batchStartEntyColl = batchStartDy
						.getDynamicObjectCollection(BatchFlowTaskConstants.ENTRYENTITY);
				// Only headers created less than 3 whole minutes ago contribute ids. A header aged
				// 3m30s is neither reset nor collected. An object that appears in several headers
				// is added once for each.
				for (DynamicObject entry : batchStartEntyColl) {
					if (EntryTaskStatusEnum.UNEXECUTE.getValue()
							.equals(entry.getString(BatchFlowTaskConstants.ENTRYTASKSTATUS))
							&& diffTime / 1000 / 60 < 3) {
						unCompleActevaObjIdList.add(entry.getLong(BatchFlowTaskConstants.ACTEVAOBJ));
					}
				}
			}
			// Reset headers are saved only after all headers are scanned; when none qualify, an
			// empty array is passed.
			HELPER.save(needRestBatchTaskList.toArray(new DynamicObject[0]));
		} catch (Exception e) {
			LOG.error("【OPMC】-getActevaobjUnCompletedTask error,traceId={},,msg is {}",
					RequestContext.get().getTraceId(), e.getMessage());
		}
		return unCompleActevaObjIdList;
	}
}
