// Stand-in for Cling's org.fourthline.cling.controlpoint.ActionCallback. run() hands the invocation
// to the stand-in renderer (StandInMediaRenderer.receive) on the calling thread and then calls
// success(invocation) or failure(invocation, response, defaultMsg) as Cling does.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.standin.StandInMediaRenderer;

public abstract class ActionCallback implements Runnable {

    protected final ActionInvocation actionInvocation;
    protected ControlPoint controlPoint;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public ActionInvocation getActionInvocation() {
        return actionInvocation;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    public void run() {
        if (controlPoint == null)
            throw new IllegalStateException("Callback must be executed through ControlPoint");
        UpnpResponse response = StandInMediaRenderer.receive(actionInvocation);
        if (response == null)
            success(actionInvocation);
        else
            failure(actionInvocation, response,
                    "Error: " + response.getStatusMessage() + " (HTTP response was: " + response.getResponseDetails() + ")");
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
