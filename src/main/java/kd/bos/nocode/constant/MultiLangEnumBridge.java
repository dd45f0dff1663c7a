package kd.bos.nocode.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * The text of an enum constant in the current language: its Chinese text under a resource key.
 */
public class MultiLangEnumBridge {
    private final String text;
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
