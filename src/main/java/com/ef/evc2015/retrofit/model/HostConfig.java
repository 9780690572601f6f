/*
 * Holds the host names and path pieces from a host configuration reply, with plain getters and
 * setters and no validation or defaults. The fields are package-private, so classes in this
 * package can also set them directly. An instance made with the no-argument constructor has every
 * field null until something sets it. toString reports only some fields and prints evcDomainCN
 * under the label classroomHost.
 */
package com.ef.evc2015.retrofit.model;

import java.util.Arrays;

//管理HostConfig接口返回的域名
public class HostConfig {
    /**
     * C-style brackets, the same type as String[]; it can hold several hosts.
     */
    String loginHosts[];//pending 页面的域名
    String evcDomainCN;//服务区国内的域名
    String evcDomainUS;//服务区国外的域名
    String resourceCDNDomainCN;//国内静态资源的域名
    String resourceCDNDomainUS;//国外静态资源的域名
    /**
     * Primary and backup hosts come in pairs here and for loginAuth; nothing in this class chooses
     * between them.
     */
    String newHouseHost;
    String newHouseBackupHost;
    String loginAuthHost;
    String loginAuthBackupHost;
    /**
     * These paths are stored apart from their hosts, so callers must join a host and a path
     * themselves.
     */
    String newHouseObtainSchoolTokenPath;
    String newHouseBootstrapPath;
    String newHouseCheckEmailPath;
    String sendAuthEmailPath;
    String ksdDomain;//认证方式是ks的服务器域名
    String osdDomain;//认证方式是osd的服务器域名

    /**
     * Leaves every field null, loginHosts included.
     */
    public HostConfig() {
    }

    public String toString() {
        // Arrays.toString prints "null" for a null loginHosts; the CDN, path, ksd and osd fields
        // are left out of this string.
        return "HostConfig{" +
                ", pendingPageHost='" + Arrays.toString(loginHosts) + '\'' +
                ", classroomHost='" + evcDomainCN + '\'' +
                ", newHouseHost='" + newHouseHost + '\'' +
                ", newHouseBackupHost='" + newHouseBackupHost + '\'' +
                ", loginAuthHost='" + loginAuthHost + '\'' +
                ", loginAuthBackupHost='" + loginAuthBackupHost +
                '\'' + '}';
    }

    /**
     * Returns the stored array itself, not a copy, so the caller's changes to its elements show up
     * here.
     */
    public String[] getLoginHosts() {
        return loginHosts;
    }

    /**
     * Stores the given array without copying, so the caller still shares it.
     */
    public void setLoginHosts(String[] loginHosts) {
        this.loginHosts = loginHosts;
    }

    public String getKsdDomain() {
        return ksdDomain;
    }

    public void setKsdDomain(String ksdDomain) {
        this.ksdDomain = ksdDomain;
    }

    public String getOsdDomain() {
        return osdDomain;
    }

    public void setOsdDomain(String osdDomain) {
        this.osdDomain = osdDomain;
    }

    public String getEvcDomainCN() {
        return evcDomainCN;
    }

    public void setEvcDomainCN(String evcDomainCN) {
        this.evcDomainCN = evcDomainCN;
    }

    public String getEvcDomainUS() {
        return evcDomainUS;
    }

    public void setEvcDomainUS(String evcDomainUS) {
        this.evcDomainUS = evcDomainUS;
    }

    public String getResourceCDNDomainCN() {
        return resourceCDNDomainCN;
    }

    public void setResourceCDNDomainCN(String resourceCDNDomainCN) {
        this.resourceCDNDomainCN = resourceCDNDomainCN;
    }

    public String getResourceCDNDomainUS() {
        return resourceCDNDomainUS;
    }

    public void setResourceCDNDomainUS(String resourceCDNDomainUS) {
        this.resourceCDNDomainUS = resourceCDNDomainUS;
    }

    public void setNewHouseHost(String newHouseHost) {
        this.newHouseHost = newHouseHost;
    }

    public String getNewHouseHost() {
        return newHouseHost;
    }

    public String getLoginAuthHost() {
        return loginAuthHost;
    }

    public String getLoginAuthBackupHost() {
        return loginAuthBackupHost;
    }

    public void setLoginAuthHost(String loginAuthHost) {
        this.loginAuthHost = loginAuthHost;
    }

    public void setLoginAuthBackupHost(String loginAuthBackupHost) {
        this.loginAuthBackupHost = loginAuthBackupHost;
    }

    public String getNewHouseBackupHost() {
        return newHouseBackupHost;
    }

    public void setNewHouseBackupHost(String newHouseBackupHost) {
        this.newHouseBackupHost = newHouseBackupHost;
    }

    public String getNewHouseObtainSchoolTokenPath() {
        return newHouseObtainSchoolTokenPath;
    }

    public void setNewHouseObtainSchoolTokenPath(String newHouseObtainSchoolTokenPath) {
        this.newHouseObtainSchoolTokenPath = newHouseObtainSchoolTokenPath;
    }

    public String getNewHouseBootstrapPath() {
        return newHouseBootstrapPath;
    }

    public void setNewHouseBootstrapPath(String newHouseBootstrapPath) {
        this.newHouseBootstrapPath = newHouseBootstrapPath;
    }

    public String getNewHouseCheckEmailPath() {
        return newHouseCheckEmailPath;
    }

    public void setNewHouseCheckEmailPath(String newHouseCheckEmailPath) {
        this.newHouseCheckEmailPath = newHouseCheckEmailPath;
    }

    public void setSendAuthEmailPath(String sendAuthEmailPath) {
        this.sendAuthEmailPath = sendAuthEmailPath;
    }

    public String getSendAuthEmailPath() {
        return sendAuthEmailPath;
    }
}
