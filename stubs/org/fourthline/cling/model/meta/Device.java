// Stand-in for Cling's org.fourthline.cling.model.meta.Device (not generic here): type, details
// and services, with the members DlnaRendererDialog calls.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDAServiceId;

public class Device {

    private final DeviceType type;
    private final DeviceDetails details;
    private final Service[] services;

    public Device(DeviceType type, DeviceDetails details, Service... services) {
        this.type = type;
        this.details = details;
        this.services = services;
        for (Service service : services)
            service.device = this;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public Service findService(UDAServiceId serviceId) {
        for (Service service : services)
            if (service.getServiceId().equals(serviceId))
                return service;
        return null;
    }

    public String getDisplayString() {
        // Cling composes this from manufacturer and model; here it is the friendly name, else the
        // type.
        return details != null && details.getFriendlyName() != null ? details.getFriendlyName() : type.getType();
    }

    public boolean isFullyHydrated() {
        // Always true here; Cling checks its services.
        return true;
    }
}
