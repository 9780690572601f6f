/*
 * Gson response whose JSON "mediaServerOptions" object fills the media state.
 */
package com.ef.evc2015.rtccheck;

import com.ef.fmwrapper.model.MediaState;
import com.google.gson.annotations.SerializedName;

public class LoadStateResponse {
    @SerializedName("mediaServerOptions")
    public MediaState mediaState;
}
