/*
 * Keeps the arguments for ResManager.loadKDString, so an enum's text is resolved in the current
 * language each time it is read, not when the enum is created.
 */
package kd.fi.arapcommon.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：默认文本、资源key及资源项目，取值时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * Looks up the text on every call; nothing is cached here.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
