// Stand-in for Cling's org.fourthline.cling.model.action.ActionInvocation: an action with its
// input values (kept as strings, in the order set).
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.profile.ClientInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionInvocation {

    private final Action action;
    private final ClientInfo clientInfo;
    private final Map<String, String> inputs = new LinkedHashMap<>();

    public ActionInvocation(Action action) {
        this(action, null);
    }

    public ActionInvocation(Action action, ClientInfo clientInfo) {
        this.action = action;
        this.clientInfo = clientInfo;
    }

    public Action getAction() {
        return action;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setInput(String name, Object value) {
        // Cling rejects an argument the action does not declare; this stub accepts any name and
        // keeps value.toString().
        inputs.put(name, value == null ? null : value.toString());
    }

    public Map<String, String> getInputMap() {
        return inputs;
    }
}
