/*
 * Holds bootstrap settings as public fields and derives https URLs from them. The domain for each
 * server code comes from ClassroomContext's domain fetcher.
 */
package com.ef.evc.classroom;

import android.net.Uri;

public class UserBootstrapInfo{
    private static final String HTTPS_PREFIX = "https://";
    public String visitorTrackingUrl;
    public String behaviorTrackingUrl;
    public String classTrackingUrl;
    public boolean enableOmniture;
    public String resourceCdnDomain;

    public String evcTrackingDomain;
    public String webResourceVersionUrl;
    public String evcLoggingUrl;
    public String webBootstrapUrl;
    public String memberId;

    public String getEvcLoggingUrl(String evcServerCode) {
        Uri loggingUrl = Uri.parse(getEvcDomain(evcServerCode));
        return loggingUrl.buildUpon().path(evcLoggingUrl).build().toString();
    }

    public String getResourceCdnDomain() {
        if(resourceCdnDomain != null && resourceCdnDomain.toLowerCase().startsWith(HTTPS_PREFIX)){
            return resourceCdnDomain;
        }else{
            return HTTPS_PREFIX + resourceCdnDomain;
        }
    }

    public String getBootstrapUrl(String evcServerCode) {
        Uri webBootstraps = Uri.parse(getEvcDomain(evcServerCode));
        return webBootstraps.buildUpon().path(webBootstrapUrl).build().toString();
    }

    public String getEvcDomain(String evcServerCode){
        String domain = ClassroomContext.getEvcDomainFetcher().getEvcDomain(evcServerCode);
        if(domain != null && domain.toLowerCase().startsWith(HTTPS_PREFIX)){
            return domain;
        }else{
            return HTTPS_PREFIX + domain;
        }
    }
}
