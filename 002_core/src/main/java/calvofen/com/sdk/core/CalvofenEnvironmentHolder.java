/*
 * Supplies the SDK core's server, socket, port, manifest and registration-error settings by
 * reading Android string resources through the base class's context; only the version name is a
 * fixed literal.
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
        // The port comes back as the raw resource string, unparsed, so callers needing a number
        // must convert it themselves.
        return getContext().getString(R.string.base_url_port);
    }

    @Override
    public String getVersionName() {
        // This value is not read from resources, so resource overlays cannot change it.
        return "2.0.1";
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
