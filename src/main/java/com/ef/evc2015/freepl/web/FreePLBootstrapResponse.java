/*
 * Builds the bootstrap configuration for a FreePL class on the device rather than fetching it. It
 * fills a BootstrapResponse with fixed API paths, domains from AppConfig's host config and, in the
 * live environment, a map from server codes to EVC domains. The CDN domain follows the region of
 * freePLInfo.evcServerCode, so parse must have set that field before Build is called.
 */
package com.ef.evc2015.freepl.web;

import android.content.Context;

import com.ef.evc2015.AppConfig;
import com.ef.evc2015.R;
import com.ef.evc2015.freepl.FreePLInfo;
import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.retrofit.model.HostConfig;

import java.util.HashMap;

public class FreePLBootstrapResponse {
    public static BootstrapResponse Build(FreePLInfo freePLInfo, Context context) {
        BootstrapResponse bootstrapResponse = new BootstrapResponse();
        HostConfig hostConfig = AppConfig.getHostConfig();

        bootstrapResponse.errorCode = 0;
        bootstrapResponse.etownApi = new BootstrapResponse.EtownApi();
        bootstrapResponse.etownApi.getTechCheckTokenUrl = "/ksdsvc/api/v2/classroom/freepl/tech-check";
        bootstrapResponse.etownApi.getClassEntranceTokenUrl = "/ksdsvc/api/v2/classroom/freepl/enter";
        bootstrapResponse.etownApi.blurbUrl = "";
        bootstrapResponse.etownApi.visitorTrackingUrl = "/school/evclog/tracking/VisitorNonToken";
        bootstrapResponse.etownApi.behaviorTrackingUrl = "/school/evclog/tracking/BehaviorNonToken";
        bootstrapResponse.etownApi.classTrackingUrl = "/school/evclog/tracking/trackevcclass";
        bootstrapResponse.evcApi = new BootstrapResponse.EvcApi();
        // Both EVC API domains are filled whatever the region; only the static resource CDN domain
        // below depends on the server code.
        bootstrapResponse.evcApi.evcApiDomainCN = hostConfig.getEvcDomainCN();
        bootstrapResponse.evcApi.evcApiDomainUS = hostConfig.getEvcDomainUS();
        bootstrapResponse.evcApi.createTemporalClassUrl = "/evc15/meeting/api/create_temporal_class";
        bootstrapResponse.evcApi.loadStateUrl = "/evc15/media/api/loadstate";
        bootstrapResponse.evcApi.mediaServerLoggingUrl = "/evc15/meeting/api/log";
        bootstrapResponse.evcApi.webBootstrapUrl = "/evc15/meeting/api/bootstrap";
        bootstrapResponse.evcApi.loggingUrl = "/evc15/meeting/api/log";
        bootstrapResponse.evcApi.logVerboseUrl = "/evc15/meeting/api/logverbose";
        bootstrapResponse.staticResource = new BootstrapResponse.StaticResource();
        // isCNServer on the parsed server code picks the CN or US CDN, the same region test parse
        // used to choose the domain for its host check.
        bootstrapResponse.staticResource.resourceCdnDomain = AppConfig.isCNServer(freePLInfo.evcServerCode) ? hostConfig.getResourceCDNDomainCN() : hostConfig.getResourceCDNDomainUS();
        bootstrapResponse.staticResource.webResourceVersionUrl = "/_shared/evc15-fe-android-bundle/version.json";
        bootstrapResponse.config = new BootstrapResponse.Config();
        bootstrapResponse.config.enableOmniture = false;
        // Only the live environment gets evcDomainMappings; in any other environment this method
        // does not assign that field.
        String environment = AppConfig.getEnvironmentName(context).toLowerCase();
        if (environment.equals("live")) {
            bootstrapResponse.evcApi.evcDomainMappings = new HashMap<>();
            bootstrapResponse.evcApi.evcDomainMappings.put("EvcCN1", context.getString(R.string.live_evc_domain_cn));
            bootstrapResponse.evcApi.evcDomainMappings.put("EvcCN2", context.getString(R.string.live_evc_domain_cn2));
            bootstrapResponse.evcApi.evcDomainMappings.put("EvcUS1", context.getString(R.string.live_evc_domain_us));
        }

        return bootstrapResponse;
    }
}
