/* Stand-in for the platform's ListColumn (the platform is not here); written from how this module calls it. */
package kd.bos.list;

import kd.bos.entity.Tips;

public class ListColumn {
    private Tips ctlTips;

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public Tips getCtlTips() {
        return ctlTips;
    }
}
