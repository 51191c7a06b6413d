/*
 * Looks up message templates in the "msg_template" entity by number or by id, and returns a single
 * object or whatever the helper gives when nothing matches. Instances come from ServiceFactory,
 * and all queries go through one shared helper.
 */
package kd.opmc.pbs.business.domain.msg.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class MsgTemplateEntity extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("msg_template");

    public static MsgTemplateEntity getInstance(){
        return ServiceFactory.getService(MsgTemplateEntity.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper(){
        return HELPER;
    }


    /**
     * 根据指定编码查询消息模板
     *
     * @param selectProperties 查询字段
     * @param number           消息模板编码
     * @return 消息模板
     */
    public DynamicObject queryDynamicObjectByNumber(String selectProperties, Object number) {
        // With no field list the whole template is loaded, as queryMsgTemplateByNumber also does;
        // otherwise queryOne returns only the listed properties.
        QFilter[] qFilters = {new QFilter("number", "=", number)};
        if(HRStringUtils.isEmpty(selectProperties)){
            return  HELPER.loadDynamicObject(qFilters);
        }else{
            return HELPER.queryOne(selectProperties, qFilters);
        }
    }

    /**
     * 根据指定编码查询消息模板
     *
     * @param number 消息模板编码
     * @return 消息模板
     */
    public DynamicObject queryMsgTemplateByNumber(Object number) {
        QFilter[] qFilters = {new QFilter("number", "=", number)};
        return  HELPER.loadDynamicObject(qFilters);
    }

    /**
     * 根据指定Id查询消息模板
     *
     * @param id 消息模板Id
     * @return 消息模板
     */
    public DynamicObject queryMsgTemplateById(Long id) {
        // The send services use this to resolve the template id they receive before building
        // message text.
        QFilter[] qFilters = {new QFilter("id", "=", id)};
        return  HELPER.loadDynamicObject(qFilters);
    }
}
