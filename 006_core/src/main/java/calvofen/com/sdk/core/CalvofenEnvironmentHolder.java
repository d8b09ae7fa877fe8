/*
 * Reads server, socket and manifest addresses, the port and a registration error message from the
 * given Context's string resources, and supplies them with a fixed version name to the shared
 * environment base class.
 */
package calvofen.com.sdk.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calvofen.sdk.R;

import calvofen.com.sdk.utils.AbstractCalvofenEnvironmentHolder;

public class CalvofenEnvironmentHolder extends AbstractCalvofenEnvironmentHolder {

    public CalvofenEnvironmentHolder(@NonNull Context context) {
        super(context);
    }

    @Override
    public String getServerUrl() {
        return getContext().getString(R.string.base_url);
    }

    @Override
    public String getSocketUrl() {
        return getContext().getString(R.string.websocket_url);
    }

    @Override
    public String getServerPort() {
        // The port is returned as the resource's text, not as a number, so any numeric use needs
        // its own parsing.
        return getContext().getString(R.string.base_url_port);
    }

    @Override
    public String getVersionName() {
        // Unlike the other values, this one is a literal rather than a resource.
        return "1.4.18.1";
    }

    @Override
    public String getRegisterErrorMessage() {
        return getContext().getString(R.string.register_conf_error);
    }

    @Override
    public String getManifestUrl() {
        return getContext().getString(R.string.manifestUrl);
    }
}
