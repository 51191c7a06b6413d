package kd.opmc.pbs.business.external.hrcs;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * Data permission lookups delegated to the hrcs service; implementations forward arguments
 * positionally.
 */
public interface IHRCSDataPermissionService {

    /**
     * Resolved through ServiceFactory like the other external service wrappers.
     */
    static IHRCSDataPermissionService getInstance() {
        return ServiceFactory.getService(IHRCSDataPermissionService.class);
    }

    /**
     * 根据数据规则，过滤主键id集合
     *
     * @param userId        用户id
     * @param formId 功能id，授权成功的时候前端会赋值给后端
     * @param entityNo      实体编码，或者familyNo父业务单元，还有一个appId（概率小)
     * @param btnId  按钮标识
     * @param qFilters      过滤条件
     * @param userData      用户自定义参数，不传就传空
     */
    Map<Object, Boolean> matchDataRule(long userId, String formId, String entityNo, String btnId,
                                              QFilter[] qFilters, Map<String, Object> userData);


    /**
     * 获取 数据规则
     *
     * @param userId        用户id
     * @param appId 功能id，授权成功的时候前端会赋值给后端
     * @param entityNo      还有一个appId（概率小)
     * @param btnId         按钮标识
     * @param userData      用户自定义参数，不传就传空
     */
    QFilter getDataRule(long userId, String appId, String entityNo, String btnId, Map<String, Object> userData);

}
