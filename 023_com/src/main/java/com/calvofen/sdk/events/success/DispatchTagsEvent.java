/*
 * Carries a list of DefaultTag as a SuccessEvent. The list starts null until it is set.
 */
package com.calvofen.sdk.events.success;

import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.impl.DefaultTag;

import java.util.List;

public class DispatchTagsEvent extends SuccessEvent {

    /**
     * Public, so the list can be read or replaced without the accessors.
     */
    public List<DefaultTag> tags;

    public List<DefaultTag> getTags() {
        return tags;
    }

    public void setTags(List<DefaultTag> tags) {
        this.tags = tags;
    }
}
