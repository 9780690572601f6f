/*
 * Holds tech check settings for one of three kinds of class: a regular class with a server code
 * and class id, a direct class, or a free PL session. The two special constructors pass
 * CLASS_ID_NULL and a null type and version to the base, and keep the info object. Each
 * constructor ends by looking up the media load state URL from the current user for the chosen
 * server code.
 */
package com.ef.evc2015.rtccheck;

import com.ef.evc.classroom.rtccheck.TechCheckConfigBase;
import com.ef.evc2015.directclass.DirectClassInfo;
import com.ef.evc2015.freepl.FreePLInfo;
import com.ef.evc2015.user.User;

public class TechCheckConfig extends TechCheckConfigBase {

    /**
     * Class id given to the base for direct class and free PL configs, which carry no class id of
     * their own.
     */
    public static int CLASS_ID_NULL = 1;

    public boolean isDirectClass = false;
    public DirectClassInfo directClassInfo;

    public boolean isFreePL;
    public FreePLInfo freePLInfo;

    private String mediaLoadStateUrl;

    public TechCheckConfig(String evcServerCode, int classId, String classType, String evcVersion) {
        super(evcServerCode, classId, classType, evcVersion);
        initMediaLoadStateUrl();

    }

    public TechCheckConfig(boolean isDirectClass, DirectClassInfo directClassInfo) {
        // The server code is read from the info object, so a null directClassInfo throws before
        // any field is set.
        super(directClassInfo.evcServerCode, CLASS_ID_NULL, null, null);
        this.isDirectClass = isDirectClass;
        this.directClassInfo = directClassInfo;
        initMediaLoadStateUrl();

    }

    public TechCheckConfig(boolean isFreePL, FreePLInfo freePLInfo) {
        super(freePLInfo.evcServerCode, CLASS_ID_NULL, null, null);
        this.isFreePL = isFreePL;
        this.freePLInfo = freePLInfo;
        initMediaLoadStateUrl();
    }


    private void initMediaLoadStateUrl() {
        mediaLoadStateUrl = User.getCurrentUser().getLoadMediaStateUrl(this.evcServerCode);
    }

    public String getMediaLoadStateUrl() {
        return mediaLoadStateUrl;
    }

}
