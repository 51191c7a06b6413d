/*
 * Sends a list of flow task IDs to the opmc submit-task queue as JSON with a taskIds key and a
 * fixed businessType, which is the shape SubmitTaskConsumer parses. A null or empty list sends
 * nothing, send errors are only logged, and the publisher is closed in a finally block.
 */
package kd.opmc.pbs.business.application.impl.mq;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.common.util.HRJSONUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description: 流程任务提交消息发送器
 */
public class SubmitTaskPublisher {

    private static final Log LOGGER = LogFactory.getLog(SubmitTaskPublisher.class);

    /**
     * 发布消息
     *
     * @param taskIdList 流程任务ID
     */
    public static void publish(List<Long> taskIdList) {
        if (CollectionUtils.isEmpty(taskIdList)) {
            return;
        }

        LOGGER.info("【OPMC】-begin submittask publish");
        MessagePublisher pub = MQFactory.get().createSimplePublisher("opmc", "opmc_pbs_submittask_queue");

        try {
            JSONObject paramJsonObject = new JSONObject();
            paramJsonObject.put("taskIds", taskIdList);
            // The fixed code 30 differs from the 10 or 20 set by StartProcessPublisher.
            paramJsonObject.put("businessType", "30");

            pub.publish(HRJSONUtils.toString(paramJsonObject));

        } catch (Exception e) {
            // Unlike the start-process publisher, no task status is changed on failure, and the
            // exception is not rethrown to the caller.
            LOGGER.error("【OPMC】-SubmitTaskPublisher publish error,message : {0}", e.getMessage());
        } finally {
            pub.close();
            LOGGER.info("SubmitTaskPublisher.close");
        }

        LOGGER.info("【OPMC】-end submittask publish");

    }

}
