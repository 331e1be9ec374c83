// Stand-in for the host platform's class: the tip shown on a control.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private LocaleString content;

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public LocaleString getContent() {
        return content;
    }
}
