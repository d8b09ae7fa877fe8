// Stand-in for the maker's ZippedStateDump: a zipped state dump of one engine component.
package com.calvofen.android.media.client;

import java.io.File;

public class ZippedStateDump {
    private final String componentName;
    private final File file;

    public ZippedStateDump(String componentName, File file) {
        this.componentName = componentName;
        this.file = file;
    }

    public String componentName() {
        return componentName;
    }

    public File file() {
        return file;
    }
}
