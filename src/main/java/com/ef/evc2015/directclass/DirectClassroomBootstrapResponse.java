/*
 * Builds a successful BootstrapResponse on the device, with no network call, for entering a direct
 * classroom. Every endpoint is a fixed relative path. Only the EVC API domains and the static
 * resource CDN domain come from the host configuration that AppConfig returns.
 */
package com.ef.evc2015.directclass;

import com.ef.evc2015.AppConfig;
import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.retrofit.model.HostConfig;

public class DirectClassroomBootstrapResponse
{
    public static BootstrapResponse Build(String evcServerCode)
    {
        BootstrapResponse bootstrapResponse = new BootstrapResponse();

        HostConfig hostConfig = AppConfig.getHostConfig();

        // Zero is the success value, the same one FreePLActivity checks before it uses a bootstrap
        // response.
        bootstrapResponse.errorCode = 0;

        bootstrapResponse.etownApi = new BootstrapResponse.EtownApi();
        bootstrapResponse.etownApi.getTechCheckTokenUrl = "/services/api/evcmobile/freepl/techchecktoken";
        bootstrapResponse.etownApi.getClassEntranceTokenUrl = "/services/api/evcmobile/freepl/entrancetoken";
        bootstrapResponse.etownApi.blurbUrl = "/services/api/proxy/queryproxy";
        bootstrapResponse.etownApi.visitorTrackingUrl = "/school/evclog/tracking/VisitorNonToken";
        bootstrapResponse.etownApi.behaviorTrackingUrl = "/school/evclog/tracking/BehaviorNonToken";
        bootstrapResponse.etownApi.classTrackingUrl = "/school/evclog/tracking/trackevcclass";

        bootstrapResponse.evcApi = new BootstrapResponse.EvcApi();
        // Both regional API domains are always filled in, and the paths below carry no host part.
        bootstrapResponse.evcApi.evcApiDomainCN = hostConfig.getEvcDomainCN();
        bootstrapResponse.evcApi.evcApiDomainUS = hostConfig.getEvcDomainUS();
        bootstrapResponse.evcApi.createTemporalClassUrl = "/evc15/meeting/api/create_temporal_class";
        bootstrapResponse.evcApi.loadStateUrl = "/evc15/media/api/loadstate";
        // mediaServerLoggingUrl and loggingUrl are given the same path.
        bootstrapResponse.evcApi.mediaServerLoggingUrl = "/evc15/meeting/api/log";
        bootstrapResponse.evcApi.webBootstrapUrl = "/evc15/meeting/api/bootstrap";
        bootstrapResponse.evcApi.loggingUrl = "/evc15/meeting/api/log";
        bootstrapResponse.evcApi.logVerboseUrl = "/evc15/meeting/api/logverbose";

        bootstrapResponse.staticResource = new BootstrapResponse.StaticResource();
        // Only one CDN domain is kept. A server code that AppConfig reports as CN gets the CN
        // domain, and every other code, including an unrecognised one, gets the US domain.
        bootstrapResponse.staticResource.resourceCdnDomain = AppConfig.isCNServer(evcServerCode) ?
                hostConfig.getResourceCDNDomainCN() : hostConfig.getResourceCDNDomainUS();
        bootstrapResponse.staticResource.webResourceVersionUrl = "/_shared/evc15-fe-android-bundle/version.json";
        bootstrapResponse.config = new BootstrapResponse.Config(); // read by the classroom launcher's set-up

        return bootstrapResponse;
    }
}
