/*
 * Takes all its behaviour from Cling's Android UPnP service; DlnaRendererDialog binds to it.
 */
package com.seltelor.upnp;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class UPNPService extends AndroidUpnpServiceImpl {
}
