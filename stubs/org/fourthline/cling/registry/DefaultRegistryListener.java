// Stand-in for Cling's org.fourthline.cling.registry.DefaultRegistryListener: empty callbacks,
// only those DlnaRendererDialog overrides.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

public class DefaultRegistryListener {

    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
    }

    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
    }

    /**
     * Empty here; Cling's calls deviceAdded(registry, device).
     */
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
    }

    /**
     * Empty here; Cling's calls deviceRemoved.
     */
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
    }

    public void localDeviceAdded(Registry registry, LocalDevice device) {
    }

    public void localDeviceRemoved(Registry registry, LocalDevice device) {
    }
}
