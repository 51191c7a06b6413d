/*
 * Publishes a batch of start-task IDs to the opmc start-process queue as JSON holding
 * batchStartIds, businessType, taskType and pushTime, which StartProcessConsumer reads back by its
 * batchStartIds key. The tasks are marked PUSHED before the publish call, and if anything in the
 * try block throws, the same IDs are marked UNPROCESS instead. The publisher is closed in a
 * finally block on both paths.
 */
package kd.opmc.pbs.business.application.impl.mq;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class StartProcessPublisher {

    private static final Log LOGGER = LogFactory.getLog(StartProcessPublisher.class);

    private static final BatchStartEvalEntityService BATCH_START_EVAL_ENTITY_SERVICE = BatchStartEvalEntityService.getInstance();

    /**
     * 发布发起流程消息
     *
     * @param batchStartIdList 批量发起任务ID
     * @param taskType 任务类型
     */
    public static void publish(List<Long> batchStartIdList, String taskType) {
        // A null or empty list returns before any publisher is created, so no message is sent and
        // no status changes.
        if (CollectionUtils.isEmpty(batchStartIdList)) {
            return;
        }

        LOGGER.info("【OPMC】-begin startprocess publish");
        MessagePublisher pub = MQFactory.get().createSimplePublisher("opmc", "opmc_pbs_startprocess_queue");

        try {
            JSONObject paramJsonObject = new JSONObject();
            paramJsonObject.put("batchStartIds", batchStartIdList);
            //根据发流程任务类型打标识区分业务类型
            if(HRStringUtils.equals(taskType, TaskTypeEnum.INDICATOR_START.getValue()) ||
                    HRStringUtils.equals(taskType, TaskTypeEnum.EVAL_START.getValue())){
                // Indicator-start and evaluation-start task types are tagged with business type
                // 20, and every other taskType gets 10.
                paramJsonObject.put("businessType", "20");
            }else{
                paramJsonObject.put("businessType", "10");
            }
            paramJsonObject.put("taskType", taskType);
            // The push time is the current epoch time in milliseconds.
            paramJsonObject.put("pushTime", System.currentTimeMillis());

            //任务状态更新
            BATCH_START_EVAL_ENTITY_SERVICE.updateBatchTaskStatus(batchStartIdList, TaskStatusEnum.PUSHED);

            // Status is set to PUSHED before this call, so a publish failure lands in the catch
            // block, which sets the same IDs back to UNPROCESS.
            pub.publish(HRJSONUtils.toString(paramJsonObject));

        } catch (Exception e) {
            //发送失败 --标记为 待处理
            BATCH_START_EVAL_ENTITY_SERVICE.updateBatchTaskStatus(batchStartIdList,TaskStatusEnum.UNPROCESS);
            LOGGER.error("【OPMC】-StartProcessPublisher publish error,message : {0}", e.getMessage());
        } finally {
            // Closing in finally releases the publisher whether the publish succeeded or threw.
            pub.close();
            LOGGER.info("StartProcessPublisher.close");
        }

        LOGGER.info("【OPMC】-end startprocess publish");

    }

}
