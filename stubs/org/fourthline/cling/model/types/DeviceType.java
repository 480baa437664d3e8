// Stand-in for Cling's org.fourthline.cling.model.types.DeviceType: only the type name
// (e.g. "MediaRenderer").
package org.fourthline.cling.model.types;

public class DeviceType {

    private final String type;

    public DeviceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
