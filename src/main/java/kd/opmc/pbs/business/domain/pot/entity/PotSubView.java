/*
 * Serializable holder that pairs a pot id with a page id, both strings; it has no logic, and the
 * no-argument constructor leaves both null until the setters are called.
 */
package kd.opmc.pbs.business.domain.pot.entity;

import java.io.Serializable;

public class PotSubView implements Serializable {

    private static final long serialVersionUID = -1559714625115461553L;
    private String potId;
    private String pageId;

    public PotSubView(String potId, String pageId) {
        this.potId = potId;
        this.pageId = pageId;
    }

    public String getPotId() {
        return potId;
    }

    public void setPotId(String potId) {
        this.potId = potId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public PotSubView() {
    }
}
