/*
 * Supplies the SDK's environment settings by reading the server, socket, port, error-message and
 * manifest values from Android string resources through the context passed to the constructor. The
 * version name is the one value written in code.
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
        // The port comes back as resource text, not a number.
        return getContext().getString(R.string.base_url_port);
    }

    @Override
    public String getVersionName() {
        // This value is fixed in code, so resource overlays cannot change it.
        return "1.4.18.2";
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
