package com.ef.evc.sdk.classroom.calback;

import com.ef.fmwrapper.model.MediaState;

/**
 * onConnected delivers the MediaState loaded for the media component.
 */
public interface IMediaCallback extends IComponentCallback<MediaState> {
}
