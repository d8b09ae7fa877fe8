/*
 * Empty event type with no fields, so its class alone carries the meaning.
 */
package com.calvofen.sdk.core.services.screenshare;

import com.calvofen.sdk.utils.Annotate;

@Annotate
public class RequestScreenSharePermissionEvent { }
