/*
 * Supplies the SDK's environment settings by reading string resources through the context that the
 * superclass stores. The server and socket URLs, port, registration error text and manifest URL
 * therefore vary with the build's resources.
 */
package calvofen.com.sdk.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calvofen.sdk.R;

import calvofen.com.sdk.utils.AbstractCalvofenEnvironmentHolder;

public class CalvofenEnvironmentHolder extends AbstractCalvofenEnvironmentHolder {
    /**
     * Hands the context to the superclass, which every getter reaches through getContext().
     */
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
        // The port is returned as resource text and is not parsed into a number.
        return getContext().getString(R.string.base_url_port);
    }

    @Override
    public String getVersionName() {
        // Unlike the other getters, the version name is a fixed literal and not a resource.
        return "1.4.15";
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
