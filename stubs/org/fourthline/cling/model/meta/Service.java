// Stand-in for Cling's org.fourthline.cling.model.meta.Service (not generic here): a service id and
// the names of the actions it declares.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDAServiceId;

public class Service {

    private final UDAServiceId serviceId;
    private final String[] actionNames;
    Device device;

    public Service(UDAServiceId serviceId, String... actionNames) {
        this.serviceId = serviceId;
        this.actionNames = actionNames;
    }

    public UDAServiceId getServiceId() {
        return serviceId;
    }

    public Device getDevice() {
        return device;
    }

    /** Null when the service declares no action of that name, as in Cling. */
    public Action getAction(String name) {
        for (String actionName : actionNames)
            if (actionName.equals(name))
                return new Action(name, this);
        return null;
    }
}
