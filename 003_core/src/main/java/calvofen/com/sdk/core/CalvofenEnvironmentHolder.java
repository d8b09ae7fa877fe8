/*
 * Supplies SDK environment settings by reading server, websocket, port, registration-error and
 * manifest values from Android string resources via the base class's context; only the version
 * name is hard-coded.
 */
package calvofen.com.sdk.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calvofen.sdk.R;

import calvofen.com.sdk.utils.AbstractCalvofenEnvironmentHolder;

public class CalvofenEnvironmentHolder extends AbstractCalvofenEnvironmentHolder {

    /**
     * The context goes to the base class, and each getter reads it back through getContext().
     */
    public CalvofenEnvironmentHolder(@NonNull Context context) {
        super(context);
    }

    @Override
    public String getServerUrl() {
        return getContext().getString(R.string.base_url);
    }

    @Override
    public String getSocketUrl() { return getContext().getString(R.string.websocket_url); }

    @Override
    public String getServerPort() {
        // The port is returned as a resource string, not a number.
        return getContext().getString(R.string.base_url_port);
    }

    @Override
    public String getVersionName() {
        return "1.4.18";
    }

    @Override
    public String getRegisterErrorMessage() {
        return getContext().getString(R.string.register_conf_error);
    }

    @Override
    public String getManifestUrl() { return getContext().getString(R.string.manifestUrl); }
}
