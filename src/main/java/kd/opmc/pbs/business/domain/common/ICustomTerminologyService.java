/*
 * Extension point that turns a built-in term into a customised one; getInstance resolves the
 * registered implementation through ServiceFactory.
 */
package kd.opmc.pbs.business.domain.common;

import kd.opmc.pbs.business.ServiceFactory;

public interface ICustomTerminologyService {

    static ICustomTerminologyService getInstance() {
        return ServiceFactory.getService(ICustomTerminologyService.class);
    }

    /**
     * 获取后台术语
     *
     * @param srcTerm 原始术语
     * @return 自定义术语，建议不影响页面功能展示
     */
    String getCusTerminology(String srcTerm);
}
