/* Stand-in for the platform's UpgradeResult (the platform is not here); written from how this module calls it. */
package kd.bos.service.upgrade;

public class UpgradeResult {
    private boolean success;
    private String el;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
