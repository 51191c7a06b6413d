/*
 * Consumes start-process messages: the JSON body is parsed into a map, its batchStartIds list is
 * logged and passed to the batch flow task service, and the message is then acknowledged whether
 * or not that work threw.
 */
package kd.opmc.pbs.business.application.impl.mq;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;

/**
 * 发起流程异步执行
 */
public class StartProcessConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(StartProcessConsumer.class);
    BatchFlowTaskService BATCH_FLOW_TASK_SERVICE = BatchFlowTaskService.getInstance();

    @Override
    public void onMessage(Object body, String messageId, boolean isRedelivered, MessageAcker messageAcker) {
        // The body is expected to be a JSON string; this cast runs before the try block, so its
        // failure is not caught by the handler below.
        String msg = (String) body;

        try {
            /*
             * 消息消费：
             * 消息格式 : {"batchStartIds":["1700350844698002432","1700350844698002433"]}
             */

            Map<String, List<Long>> taskMap = (Map<String, List<Long>>) SerializationUtils.fromJsonString(msg, (Class) Map.class);
            LOGGER.info("StartProcessConsumer.onMessage messageId:{},batchStartIds is {}",messageId,taskMap.get("batchStartIds"));

            //执行开始流程扫描任务
            BATCH_FLOW_TASK_SERVICE.dealBatchFlowTask(taskMap.get("batchStartIds"));

        }catch (Exception e){
            // Only the exception message is logged, with no stack trace.
            LOGGER.error("【OPMC】-StartProcessConsumer onMessage error,message : {}",e.getMessage());
        }
        // The ack sits after the catch, so a message whose processing threw is still acknowledged.
        messageAcker.ack(messageId);

    }
}
