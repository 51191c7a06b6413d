/* Stand-in for the platform's HRCertPromptInfoTypeEnum (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.bussiness.cert;

public enum HRCertPromptInfoTypeEnum {
    FORBIDDEN;

    public String getName() {
        return name();
    }
}
