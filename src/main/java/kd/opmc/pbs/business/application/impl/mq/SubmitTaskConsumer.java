/*
 * Consumes submit-task messages. The taskIds list is taken from the JSON body and sent to the
 * process domain service for submission, which returns a success flag for each task ID. Tasks
 * whose flag is false are loaded, set to PROCESSING and saved. The process log is then updated
 * from the full ID list and the result map. Any exception is logged, and the message is
 * acknowledged after that in every case.
 */
package kd.opmc.pbs.business.application.impl.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskProcLogEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * 流程异步提交
 */
public class SubmitTaskConsumer implements MessageConsumer {
	private static final Log LOGGER = LogFactory.getLog(SubmitTaskConsumer.class);
	private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
	private static final FlowRuTaskProcLogEntityService FLOW_RUTASK_LOG_SERVICE = FlowRuTaskProcLogEntityService.getInstance();
	
	private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    private static final FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();

    @Override
	public void onMessage(Object body, String messageId, boolean isRedelivered, MessageAcker messageAcker) {
		String msg = (String) body;
		LOGGER.info("SubmitTaskConsumer.onMessage messageId:{}",messageId);
		try {
			/*
			 * 消息消费：
			 * 消息格式 : {"taskIds":["1692415784437097472","1692415784437097473"]}
			 */
			Map<String, List<Long>> taskMap = (Map<String, List<Long>>) SerializationUtils.fromJsonString(msg, (Class) Map.class);
			// Each entry maps a task ID to whether its submission succeeded; the loop below
			// unboxes each value, so a null flag would throw and skip the remaining steps.
			Map<Long, Boolean> resultMap = FLOW_RU_PROC_DOMAIN_SERVICE.dealSubmitTask(taskMap.get("taskIds"),Boolean.FALSE);
			List<Long> submitFaildTaskIdList = new ArrayList<>(10);
			for (Map.Entry<Long,Boolean> entry:resultMap.entrySet()){
				// For example, a result of {1: true, 2: false} puts only ID 2 in the failed list,
				// so only task 2 is reset below.
				if(!entry.getValue()){
					submitFaildTaskIdList.add(entry.getKey());
				}
			}

            //提交失败的任务状态更新为处理中
            QFilter taskFilter = new QFilter("id","in",submitFaildTaskIdList);
            // Only these four fields are selected for the failed tasks, and that same array is
            // updated in memory and then saved.
            DynamicObject[] ruTaskDyns = FLOW_RU_TASK_ENTITY_SERVICE.query(
                    "taskstatus,updatestatustime,modifier,modifytime",
                    new QFilter[]{ taskFilter });
            // Failed tasks are moved to PROCESSING, not to a failure status, before being
            // persisted by the save that follows.
            FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(ruTaskDyns, FlowRuTaskStatusEnum.PROCESSING.getCode());
            FLOW_RU_TASK_ENTITY_SERVICE.save(ruTaskDyns);

            //修改日志里任务的执行状态
			FLOW_RUTASK_LOG_SERVICE.updateRuTaskProcLog(taskMap.get("taskIds"), resultMap);

		} catch (Exception e) {
			LOGGER.error("【OPMC】-SubmitTaskConsumer onMessage error,message : {0}",e.getMessage());
		}
		// Acknowledgement comes after the catch, so a message that failed partway is still acked.
		messageAcker.ack(messageId);
	}
}
