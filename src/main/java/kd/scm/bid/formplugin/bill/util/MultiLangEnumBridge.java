package kd.scm.bid.formplugin.bill.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言枚举文本: the default text and resource key of an enum constant's label.
 */
public class MultiLangEnumBridge {

    private final String defaultText;
    private final String resourceKey;
    private final String project;

    public MultiLangEnumBridge(String defaultText, String resourceKey, String project) {
        this.defaultText = defaultText;
        this.resourceKey = resourceKey;
        this.project = project;
    }

    /**
     * The text is loaded on each call rather than once in the constructor.
     */
    public String loadKDString() {
        return ResManager.loadKDString(defaultText, resourceKey, project, new Object[0]);
    }
}
