/* Stand-in for the platform's Tips (the platform is not here); written from how this module calls it. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString content;

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public LocaleString getContent() {
        return content;
    }
}
