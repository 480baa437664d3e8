/*
 * Shows a dialog listing DLNA MediaRenderer devices found on the network and sends one media URL
 * to the device the user picks. The constructor binds UPNPService. Once it connects, the
 * registry's current devices and later registry events go through DeviceListener into the list
 * adapter on the UI thread, and a search is started. Picking a renderer starts a background thread
 * that runs Stop, then SetAVTransportURI with DIDL-Lite metadata built from the title and URL,
 * then Play, each as a Cling action callback. release removes the listener and unbinds; it runs on
 * cancel and after the cast succeeds or fails.
 */
package com.seltelor.upnp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seltelor.ipts.R;
import com.seltelor.ipts.StreamPlayer;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.profile.ClientInfo;
import org.fourthline.cling.model.types.UDAServiceId;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Stop;

public class DlnaRendererDialog {

    /**
     * Static, so every instance of this dialog shares it. It is set when the service connects and
     * cleared on disconnect or release. The action methods read its control point, so it must be
     * non-null when they run.
     */
    private static AndroidUpnpService boundService;

    Activity activity;

    String title;
    String thumbUrl;
    String contentUrl;
    String label;

    AlertDialog dialog;

    private ArrayAdapter<DeviceItem> deviceAdapter;

    private DeviceListener registryListener = new DeviceListener();

    /**
     * Android calls this on the main thread once binding completes. The adapter is cleared and
     * refilled from the devices already in the registry before the listener is attached, so
     * renderers found earlier appear without waiting for new events.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            boundService = (AndroidUpnpService) service;
            deviceAdapter.clear();
            for (Device device : boundService.getRegistry().getDevices()) {
                registryListener.addDevice(device);
            }
            boundService.getRegistry().addListener(registryListener);
            // search() only sends out the request; answering devices arrive later through the
            // registry listener.
            boundService.getControlPoint().search(); // Refresh device list
            // After 4000 ms the searching text is replaced by the no-device or found-device text,
            // even if no listener event has called refreshStatus. The Handler is bound to the
            // looper of the thread that creates it, here the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshStatus();
                }
            }, 4000);
        }

        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection is lost unexpectedly; only the shared reference
            // is dropped here.
            boundService = null;
        }
    };

    /**
     * Builds and shows the dialog at once, so it must be called on the UI thread with a live
     * activity. contentUrl must be non-null because startsWith is called on it.
     */
    public DlnaRendererDialog(final Activity activity,String label, String title, String thumbUrl, String contentUrl){

        this.activity = activity;
        this.label = label;
        this.title = title;
        this.thumbUrl = thumbUrl;
        this.contentUrl = contentUrl;

        // A udp: address is replaced by the result of StreamPlayer.resolveUdpUrl before anything
        // reads contentUrl, because both the metadata and SetAVTransportURI send this field to the
        // renderer.
        if(this.contentUrl.startsWith("udp:")){
         this.contentUrl = StreamPlayer.resolveUdpUrl(this.contentUrl);
        }

        // The adapter is created before the service is bound, because onServiceConnected clears
        // and fills it.
        deviceAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);

        // Активируем сервис
        activity.getApplicationContext().bindService(new Intent(activity, UPNPService.class), serviceConnection,  Context.BIND_AUTO_CREATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(
                activity.getResources().getString(R.string.dlna_broadcast) +
                ": " +
                title);
        // The message starts as the searching text and is replaced later by refreshStatus.
        builder.setMessage(R.string.dlna_search);
        builder.setCancelable(true);
        // The Cancel button and a cancel by back press or outside touch both call release, so the
        // binding is dropped whenever the user leaves without choosing.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                release();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                release();
            }
        });

        // The list is the dialog's custom view and uses the same deviceAdapter, so DeviceListener
        // updates show up in the open dialog.
        ListView lv = new ListView(activity);
        lv.setPadding(20, 0, 20, 0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceItem deviceItem = (DeviceItem) parent.getAdapter().getItem(position);
                Device device = deviceItem.getDevice();
                // Only MediaRenderer devices get the cast, sent off the UI thread since it goes
                // over the network; anything else shows an error. The dialog is dismissed in both
                // cases.
                if (deviceItem.getDevice().getType().getType().equals("MediaRenderer")) {
                    final Service avTransport = device.findService(new UDAServiceId("AVTransport"));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            castMedia(avTransport);
                        }
                    }).start();
                } else {
                    showError(R.string.dlna_not_play);
                }
                if (dialog != null) {
                    // dismiss() does not fire the OnCancelListener, so on the renderer path
                    // release is left to castMedia's callbacks.
                    dialog.dismiss();
                }
            }
        });

        lv.setAdapter(deviceAdapter);
        builder.setView(lv);
        dialog = builder.show();

    }

    // Шаблон DIDL-Lite
    protected String buildMetadata(String title, String url, String thumbUrl){

        // The item is declared as a videoItem with one res element whose protocolInfo advertises
        // video/mp4 over http-get; only the title and content URL vary.
        String template = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" " +
                "xmlns:sec=\"http://www.sec.co.kr/\">" +
                "<item id=\"1\" parentID=\"parent\" restricted=\"1\">" +
                "<upnp:class>object.item.videoItem</upnp:class>" +
                "<dc:title>{TITLE}</dc:title>" +
                "<dc:creator>Unknown Artist</dc:creator>" +
                "<upnp:artist>Unknown Artist</upnp:artist>" +
                "<upnp:album>Unknown Album</upnp:album>" +
                "<res protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{URL_CONTENT}</res>" +
                "</item></DIDL-Lite>";

        // Each value is XML-escaped before it is substituted, so a title such as Tom & Jerry
        // becomes Tom &amp; Jerry and does not break the markup.
        return template
                .replace(  "{TITLE}"  ,  escapeXml(title) )
                .replace(  "{URL_THUMB}"  ,  escapeXml(thumbUrl) )
                .replace(  "{URL_CONTENT}",  escapeXml(url) );
    }

    // Escapes XML special characters so values stay text inside the DIDL-Lite metadata
    private static String escapeXml(String value){
        // Null input returns null rather than throwing.
        if (value == null) {
            return null;
        }
        // "&" is replaced first. Otherwise the "&" in entities added later would be escaped again,
        // giving "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * The registry listener is removed only while the service is still bound; then the binding is
     * dropped and the shared reference cleared. Unbinding goes through the application context
     * because the binding was made on it, and Android needs the same context for both.
     */
    public void release(){
        if (boundService!=null) {
            boundService.getRegistry().removeListener(registryListener);
        }
        activity.getApplicationContext().unbindService(serviceConnection);
        boundService = null;
    }

    /**
     * Resolves a string resource and passes it to showErrorMessage, so this can be called from any
     * thread.
     */
    protected void showError(int id){
        String message = activity.getResources().getString(id);
        showErrorMessage(message);
    }

    // may be called from the casting thread, so the dialog is shown on the UI thread
    protected void showErrorMessage(final String message){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.warning);
                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Sends AVTransport Stop on the calling thread. A failure only shows a message and throws
     * nothing, so castMedia goes on to SetAVTransportURI either way.
     */
    public void stopRenderer(Service avTransport) {
        Stop stopCallback = new Stop(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                showErrorMessage("Ошибка при остановке");
            }
        };
        // run() sends the action through this control point, so it has to be set first; it comes
        // from the bound service.
        stopCallback.setControlPoint(boundService.getControlPoint());
        stopCallback.run();
    }

    /**
     * Runs on the UI thread, from DeviceListener and from the delayed Handler runnable. The text
     * depends on the adapter count: 0 gives the no-device text, and 1 or more gives the
     * found-device text.
     */
    public void refreshStatus(){
        if (dialog!=null) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            int count = deviceAdapter.getCount();
            if (count == 0) {
                message.setVisibility(View.VISIBLE);
                dialog.setMessage(activity.getResources().getString(R.string.dlna_no_device));
            } else {
                message.setVisibility(View.VISIBLE);
                dialog.setMessage(activity.getResources().getString(R.string.dlna_finded_device));
            }
        }
    }

    /**
     * Sends AVTransport Play. In this class it is called only from the SetAVTransportURI success
     * callback, so the renderer already holds the new URI.
     */
    public void playRenderer(Service avTransport) {
        Play playCallback = new Play(avTransport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                showError(R.string.dlna_not_play);
            }
        };
        playCallback.setControlPoint(boundService.getControlPoint());
        playCallback.run();
    }

    /**
     * Runs in this order: stop what is playing, then SetAVTransportURI. Play is sent only after
     * the URI is accepted, and the binding is released after success or failure. Any exception
     * during this shows the generic error and releases it too.
     */
    public void castMedia(final Service avTransport){
        try {

            // Stop goes first so the renderer leaves its current media before the new URI is set.
            stopRenderer(avTransport);

            String meta = buildMetadata(title, contentUrl, thumbUrl);
            // Подготавливаем заголовки
            UpnpHeaders headers = new UpnpHeaders();
            // These DLNA headers go out with the SetAVTransportURI request through the ClientInfo
            // built in SetUriCallback, marking the transfer as streaming.
            headers.add("transferMode.dlna.org", "Streaming");
            headers.add("contentFeatures.dlna.org","DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");

            SetUriCallback setAvTransportUriCallback = new SetUriCallback(
                    avTransport,
                    contentUrl,
                    meta,
                    headers
            ) {
                @Override
                public void failure(ActionInvocation invocation,UpnpResponse operation, String defaultMsg) {
                    showErrorMessage(activity.getResources().getString(R.string.dlna_error) + " " + defaultMsg);
                    release();
                }

                @Override
                public void success(ActionInvocation invocation) {
                    playRenderer(avTransport);
                    release();
                }
            };

            // run() is called directly on the casting thread, so success or failure, and with them
            // Play and release, happen before castMedia returns.
            setAvTransportUriCallback.setControlPoint(boundService.getControlPoint());
            setAvTransportUriCallback.run();

        } catch (Exception ex){
            showError(R.string.dlna_not_play);
            release();
        }
    }

    /**
     * Builds a SetAVTransportURI invocation for the given AVTransport service. Callers supply
     * success and failure by subclassing, as castMedia does.
     */
    public abstract class SetUriCallback extends ActionCallback {

        public SetUriCallback(Service service, String currentURI, String didlMetadata, UpnpHeaders headers) {
            // Uses InstanceID 0 when the caller gives none.
            this(new UnsignedIntegerFourBytes(0), service, currentURI, didlMetadata, headers);
        }

        public SetUriCallback(
                UnsignedIntegerFourBytes instanceId,
                Service service,
                String currentURI,
                String didlMetadata,
                UpnpHeaders headers) {
            // The headers are wrapped in a ClientInfo, so they are sent as extra request headers
            // with this action.
            super(new ActionInvocation(service.getAction("SetAVTransportURI"), new ClientInfo(headers)));
            // The input names are the action's argument names as declared in the service
            // description.
            getActionInvocation().setInput("InstanceID", instanceId);
            getActionInvocation().setInput("CurrentURI", currentURI);
            getActionInvocation().setInput("CurrentURIMetaData", didlMetadata);
        }
    }

    /**
     * Turns Cling registry events into adapter changes. Each change is posted to the UI thread
     * because registry callbacks are not guaranteed to arrive on it, and the ArrayAdapter backs a
     * visible list.
     */
    protected class DeviceListener extends DefaultRegistryListener {

        public void addDevice(final Device device) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Only MediaRenderer devices are listed; any other device type is ignored
                    // here.
                    if (device.getType().getType().equals("MediaRenderer")) {
                        DeviceItem deviceItem = new DeviceItem(device);
                        // getPosition matches through DeviceItem.equals, so a device that is
                        // already listed is replaced in place. An entry at index 2 is removed and
                        // reinserted at index 2, which keeps the list order while its label, such
                        // as the hydration mark, updates.
                        int position = deviceAdapter.getPosition(deviceItem);
                        if (position >= 0) {
                            deviceAdapter.remove(deviceItem);
                            deviceAdapter.insert(deviceItem, position);
                        } else {
                            deviceAdapter.add(deviceItem);
                        }
                        deviceAdapter.notifyDataSetChanged();
                        refreshStatus();
                    }
                }
            });
        }

        public void removeDevice(final Device device) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Removal uses equality with a fresh DeviceItem. A device that is not in the
                    // list, such as a non-renderer, leaves the adapter unchanged.
                    deviceAdapter.remove(new DeviceItem(device));
                    refreshStatus();
                }
            });
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            addDevice(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            removeDevice(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            addDevice(device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
            // A failed discovery removes the entry that discovery start added.
            removeDevice(device);
        }

        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            // The device is added as soon as discovery starts, before its details load, so it
            // shows with the " *" mark until remoteDeviceAdded replaces it.
            addDevice(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            removeDevice(device);
        }

    }

    /**
     * Wraps a Device for the ArrayAdapter, which uses toString() as the row label.
     */
    protected class DeviceItem {

        Device device;

        public DeviceItem(Device device) {
            this.device = device;
        }

        public Device getDevice() {
            return device;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash come from the wrapped Device, so two wrappers around the same
            // device match in getPosition and remove.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DeviceItem that = (DeviceItem) o;
            return device.equals(that.device);
        }

        @Override
        public int hashCode() {
            return device.hashCode();
        }

        @Override
        public String toString() {
            // The friendly name is used when present. Without details or a friendly name, the
            // label is the display string plus ":" and the device type. A device named Living Room
            // shows as "Living Room *" until fully hydrated, then as "Living Room".
            String name =
                    device.getDetails() != null && device.getDetails().getFriendlyName() != null
                            ? device.getDetails().getFriendlyName()
                            : device.getDisplayString()+":"+device.getType().getType();
            // Add a suffix to the name if the device is not fully hydrated.
            return name + (device.isFullyHydrated() ? "" : " *");
        }
    }
}
