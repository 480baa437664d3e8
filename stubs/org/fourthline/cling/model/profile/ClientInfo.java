// Stand-in for Cling's org.fourthline.cling.model.profile.ClientInfo: the extra request headers.
package org.fourthline.cling.model.profile;

import org.fourthline.cling.model.message.UpnpHeaders;

public class ClientInfo {

    private final UpnpHeaders requestHeaders;

    public ClientInfo(UpnpHeaders requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public UpnpHeaders getRequestHeaders() {
        return requestHeaders;
    }
}
