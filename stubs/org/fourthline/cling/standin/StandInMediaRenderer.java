// Stand-in for a DLNA TV on the network (part of the Cling stand-in; no Cling class of this name).
// A RemoteDevice of type MediaRenderer named "Stand-in MediaRenderer" with an AVTransport service.
// Every action sent to it is recorded in `sent` (action name and inputs, e.g. CurrentURI and
// CurrentURIMetaData of SetAVTransportURI). Setting `failAction` to an action name (or "*" for any)
// makes that action fail with 501 "Action Failed", so the caller's failure(...) runs. Sent on the
// main thread, an action throws NetworkOnMainThreadException, as Android's network does.
package org.fourthline.cling.standin;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDAServiceId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInMediaRenderer extends RemoteDevice {

    public static final String FRIENDLY_NAME = "Stand-in MediaRenderer";

    /** One action received by the renderer. */
    public static class Sent {
        public final String action;
        public final Map<String, String> inputs;

        Sent(String action, Map<String, String> inputs) {
            this.action = action;
            this.inputs = inputs;
        }

        @Override
        public String toString() {
            return action + inputs;
        }
    }

    /** Actions received, oldest first. */
    public static final List<Sent> sent = Collections.synchronizedList(new ArrayList<Sent>());

    /** Name of the action that fails ("*" = every action); null = none fails. */
    public static volatile String failAction;

    public static void reset() {
        sent.clear();
        failAction = null;
    }

    public StandInMediaRenderer() {
        super(new DeviceType("MediaRenderer"), new DeviceDetails(FRIENDLY_NAME),
                new Service(new UDAServiceId("AVTransport"), "SetAVTransportURI", "Play", "Stop"));
    }

    /** Records the invocation; returns null on success, else the failure response. */
    public static UpnpResponse receive(ActionInvocation invocation) {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new NetworkOnMainThreadException();
        String name = invocation.getAction().getName();
        sent.add(new Sent(name, new LinkedHashMap<>(invocation.getInputMap())));
        String fail = failAction;
        if (fail != null && (fail.equals("*") || fail.equals(name)))
            return new UpnpResponse(501, "Action Failed");
        return null;
    }
}
