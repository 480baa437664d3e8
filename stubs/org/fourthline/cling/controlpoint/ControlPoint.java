// Stand-in for Cling's org.fourthline.cling.controlpoint.ControlPoint. search() announces the
// stand-in MediaRenderer to the registry (and so to its listeners) instead of sending an SSDP search.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.standin.StandInMediaRenderer;

public class ControlPoint {

    private final Registry registry;

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    public Registry getRegistry() {
        return registry;
    }

    public void search() {
        for (Device device : registry.getDevices())
            if (device instanceof StandInMediaRenderer)
                return;
        registry.addDevice(new StandInMediaRenderer());
    }
}
