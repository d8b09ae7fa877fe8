/*
 * Supplies the SDK's environment settings (server, socket and manifest URLs, server port, and
 * registration error text) by reading string resources through the context held by the base class.
 * Only the version name is a code literal.
 */
package calvofen.com.sdk.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calvofen.sdk.R;

import calvofen.com.sdk.utils.AbstractCalvofenEnvironmentHolder;

public class CalvofenEnvironmentHolder extends AbstractCalvofenEnvironmentHolder {

    /**
     * The context goes to the base class, and the resource getters here read it back through
     * getContext().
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
        return getContext().getString(R.string.base_url_port);
    }

    @Override
    public String getVersionName() {
        // Unlike the other getters, this value comes from code, not resources, so only editing
        // this class changes it.
        return "1.4.16";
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
