package kd.opmc.pbs.business.domain.customservice.constants;

/**
 * 自定义服务常量
 */
public interface CustomServiceConstants {

    /**
     * 云ID
     */
    String CLOUDID = "cloudid";

    /**
     * 应用ID
     */
    String APPID = "appid";

    /**
     * 服务名称
     */
    String SERVICENAME = "servicename";

    /**
     * 方法名
     */
    String METHOD = "method";
}
