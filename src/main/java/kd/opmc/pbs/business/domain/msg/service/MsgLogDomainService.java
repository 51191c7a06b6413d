/*
 * Writes message-send logs and applies later delivery statuses to them. recordLogs saves one log
 * per recipient right after a send. Status callbacks are appended as JSON to a distributed cache
 * list under a distributed lock, and the list is flushed to the database in one batch once it
 * holds at least 200 entries or when forced. Entries whose logs are not found are put back in the
 * list. If caching fails, the status is written to the database directly, with an asynchronous
 * poll for logs that are not yet saved.
 */
package kd.opmc.pbs.business.domain.msg.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.entityservice.MsgLogEntity;
import kd.opmc.pbs.business.domain.msg.service.dto.MessageCenterCallBackDto;
import kd.opmc.pbs.common.enums.MsgLogStatusEnum;

/**
 * msg_log领域服务
 *
 */
public class MsgLogDomainService {
    private static final Log LOG = LogFactory.getLog(MsgLogDomainService.class);

    protected static final MsgLogEntity MSG_LOG_ENTITY = MsgLogEntity.getInstance();

    /**
     * Fixed pool of 3 threads for the delayed updates; if it cannot be created, the error is only
     * logged and the field stays null.
     */
    private static ThreadPool threadPool;

    private static final String OPMC_PBS_MSG_LOG_LIST_KEY = "opmcPbsMsgLogListKey";

    static{
        try {
            threadPool = ThreadPools.newFixedThreadPool("OPMC_PBS_MSGLOG_SERVICE_POOL", 3);
        }catch (Exception ex){
            LOG.error("OPMC_PBS_MSGLOG_SERVICE_POOL create error", ex);
        }
    }

    public static MsgLogDomainService getInstance(){
        return ServiceFactory.getService(MsgLogDomainService.class);
    }

    /**
     * 记录消息发送日志
     *
     * @param msgTemplate 模板
     * @param messageInfo msg
     * @param result 接口返回数据
     */
    public void recordLogs(DynamicObject msgTemplate, MessageInfo messageInfo, Map<String, Object> result, Map<String, String> urlParams){
        List<DynamicObject> msgLogs;
        // A send counts as successful only when "success" equals Boolean.TRUE; "data" must then
        // hold a successMsgIds list, and its first id is used for every recipient's log.
        if(result.get("success")!=null && result.get("success").equals(Boolean.TRUE)){
            LOG.info("send success");
            Map<String, Object> data = (HashMap)result.get("data");
            List<Long> successMsgIds = (ArrayList)data.get("successMsgIds");
            Long msgId = successMsgIds.get(0);
            msgLogs = MSG_LOG_ENTITY.generateDynamicObjectByMsg(msgId, msgTemplate, messageInfo, MsgLogStatusEnum.WAITING, urlParams);
        }else{
            LOG.info("send fail");
            // A failed send logs every recipient as FAILED with no message id.
            msgLogs = MSG_LOG_ENTITY.generateDynamicObjectByMsg(null, msgTemplate, messageInfo, MsgLogStatusEnum.FAILED, urlParams);
        }
        MSG_LOG_ENTITY.save(msgLogs.toArray(new DynamicObject[]{}));
    }

    /**
     * 更新消息发送日志状态
     * @param msgId 消息Id
     * @param msgLogStatusEnumValue 消息日志状态
     */
    public void updateMsgLogsByMsgIdDB(Long msgId, String msgLogStatusEnumValue){
        QFilter msgIdFilter = new QFilter("msg", "=", msgId);
        DynamicObject[] msgLogs = MSG_LOG_ENTITY.query("id,msg,status,pushtime,modifytime", new QFilter[]{msgIdFilter});
        // When the logs already exist, they are updated at once on the calling thread.
        if(msgLogs.length > 0){
            //日志已生成,直接更新返回
            updateMsgLogs(msgLogs, msgLogStatusEnumValue);
        }else{
            //异步执行,确保回调在记录信息之后
            threadPool.execute(()->{
                boolean isSuccess = false;
                //等待日志生成后再更新
                for(int i=0; i<4; i++){
                    try {
                        Thread.sleep(500);
                    }catch (InterruptedException e){
                        LOG.error(e);
                        // Restores the interrupt flag and continues to the query instead of
                        // leaving the loop.
                        Thread.currentThread().interrupt();
                    }
                    DynamicObject[] tMsgLogs = MSG_LOG_ENTITY.query("id,msg,status,pushtime,modifytime", new QFilter[]{msgIdFilter});
                    if (tMsgLogs.length > 0) {
                        updateMsgLogs(tMsgLogs, msgLogStatusEnumValue);
                        isSuccess = true;
                        break;
                    }
                }
                // If no log appears within the four polls, the status update is dropped and only
                // logged.
                if(!isSuccess){
                    LOG.error("updateMsgLogsByMsgId error,msgId-->"+msgId);
                }
            });
        }
    }

    /**
     * Every given log gets the same status, and its pushtime and modifytime come from the same
     * Date; all logs are saved in one call.
     */
    private void updateMsgLogs(DynamicObject[] msgLogs, String msgLogStatusEnum){
        for (DynamicObject msgLog : msgLogs) {
            msgLog.set("status", msgLogStatusEnum);
            Date now = new Date();
            msgLog.set("pushtime", now);
            msgLog.set("modifytime", now);
        }
        MSG_LOG_ENTITY.save(msgLogs);
    }

    public void updateMsgLogsByMsgId(MessageCenterCallBackDto messageCenterCallBackDto, boolean isFourceHandle) {
        LOG.info("updateMsgLogsByMsgId:"+messageCenterCallBackDto);
        // The "commonRegion" cache is shared across nodes, so callbacks arriving on any node add
        // to the same list.
        DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
        // The distributed lock uses the same key as the list, so the read, rebuild and write-back
        // of the list are serialized across nodes; try-with-resources releases it.
        try(DLock lock = DLock.create(OPMC_PBS_MSG_LOG_LIST_KEY)){
            lock.lock();
            String[] pbsMsgLogJsons = commonRegionCache.getList(OPMC_PBS_MSG_LOG_LIST_KEY);
            // Flushes when the list holds 200 or more entries or when forced; for example, with
            // 199 cached a non-forced callback is only appended, and the next one finds 200 and
            // flushes 201 ids.
            if(pbsMsgLogJsons != null && (pbsMsgLogJsons.length>=200 || isFourceHandle)) {
                // Keyed by message id, so a later entry for the same id overwrites an earlier one,
                // and the incoming DTO, put last, wins over cached ones.
                Map<Long, MessageCenterCallBackDto> map = new HashMap<>(pbsMsgLogJsons.length);
                for (String pbsMsgLogJson : pbsMsgLogJsons) {
                    MessageCenterCallBackDto dto = JSON.parseObject(pbsMsgLogJson, MessageCenterCallBackDto.class);
                    map.put(dto.getMsgId(), dto);
                }
                if(messageCenterCallBackDto != null){
                    map.put(messageCenterCallBackDto.getMsgId(), messageCenterCallBackDto);
                }
                //查询msg_log数据
                QFilter msgIdFilter = new QFilter("msg", "in", new ArrayList<>(map.keySet()));
                DynamicObject[] msgLogs = MSG_LOG_ENTITY.query("id,msg,status,pushtime,modifytime", new QFilter[]{msgIdFilter});
                Map<Long, List<DynamicObject>> handleMsgLogMap = new HashMap<>(msgLogs.length);

                for(DynamicObject msgLog : msgLogs){
                    // Every log of a msg id is kept, one per recipient of the message.
                    handleMsgLogMap.computeIfAbsent(msgLog.getLong("msg"), k -> new ArrayList<>()).add(msgLog);
                }

                //结果数据存放集合
                List<DynamicObject> handleList = new ArrayList<>(10);
                //未能处理的数据存放集合
                List<String> notHandleList = new ArrayList<>(10);

                for(Map.Entry<Long, MessageCenterCallBackDto> entry : map.entrySet()){
                    Long msgId = entry.getKey();
                    MessageCenterCallBackDto backDto = entry.getValue();

                    if(handleMsgLogMap.containsKey(msgId)){
                        // Applies the callback's own time as both pushtime and modifytime, instead
                        // of the time of the flush.
                        Date pushTime = DateUtils.stringToDate(backDto.getPushTimeStr(), DatePattern.YYYY_MM_DD_HH_MM_MS);
                        for(DynamicObject msgLog : handleMsgLogMap.get(msgId)){
                            msgLog.set("status", backDto.getMsgLogStatusEnumValue());
                            msgLog.set("pushtime", pushTime);
                            msgLog.set("modifytime", pushTime);
                            handleList.add(msgLog);
                        }
                    }else{
                        //日志尚未生成,放回缓存留待下次处理
                        notHandleList.add(JSON.toJSONString(backDto));
                    }
                }

                if(handleList.size() > 0) {
                    MSG_LOG_ENTITY.save(handleList.toArray(new DynamicObject[]{}));
                }
                // The whole list is removed and only unmatched entries are written back, with a
                // 30-day expiry (2,592,000 seconds), so handled statuses leave the buffer.
                commonRegionCache.remove(OPMC_PBS_MSG_LOG_LIST_KEY);
                if(notHandleList.size() > 0) {
                    commonRegionCache.addList(OPMC_PBS_MSG_LOG_LIST_KEY, notHandleList.toArray(new String[]{}), 30 * 24 * 60 * 60);
                }
            } else {
                //缓存记录结果
                if(messageCenterCallBackDto != null) {
                    // Below the threshold the DTO is appended and nothing touches the database.
                    commonRegionCache.addList(OPMC_PBS_MSG_LOG_LIST_KEY, new String[]{JSON.toJSONString(messageCenterCallBackDto)}, 30 * 24 * 60 * 60);
                }
            }
        }catch (Exception e){
            // On any failure in the buffered path, the DTO is appended to the cache instead; if
            // that also fails, the status is written straight to the logs by message id.
            LOG.error(e);
            try{
                //缓存记录结果
                if(messageCenterCallBackDto != null) {
                    commonRegionCache.addList(OPMC_PBS_MSG_LOG_LIST_KEY, new String[]{JSON.toJSONString(messageCenterCallBackDto)}, 30 * 24 * 60 * 60);
                }
            }catch (Exception ee){
                LOG.error(ee);
                if(messageCenterCallBackDto != null){
                    updateMsgLogsByMsgIdDB(messageCenterCallBackDto.getMsgId(), messageCenterCallBackDto.getMsgLogStatusEnumValue());
                }
            }

        }
    }
}
