// Stand-in for Cling's org.fourthline.cling.registry.Registry: the known devices and the listeners
// told (on the calling thread) when a remote device is added.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Registry {

    private final List<Device> devices = new ArrayList<>();
    private final List<DefaultRegistryListener> listeners = new ArrayList<>();

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<>(devices);
    }

    public synchronized void addListener(DefaultRegistryListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void removeListener(DefaultRegistryListener listener) {
        listeners.remove(listener);
    }

    public void addDevice(RemoteDevice device) {
        List<DefaultRegistryListener> toTell;
        synchronized (this) {
            // Duplicates are kept; Cling updates a known device instead.
            devices.add(device);
            toTell = new ArrayList<>(listeners);
        }
        // Called on this thread; Cling uses its listener executor.
        for (DefaultRegistryListener listener : toTell)
            listener.remoteDeviceAdded(this, device);
    }
}
