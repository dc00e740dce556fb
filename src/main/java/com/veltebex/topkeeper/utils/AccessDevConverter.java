/*
 * Copies every field of an app-side access device bean onto a new SDK key configuration request,
 * so SDK calls receive the same serial, MAC, type, key, dates, open type, privilege, use count and
 * verified flag.
 */
package com.veltebex.topkeeper.utils;

import com.veltebex.topkeeper.bean.AccessDevBean;
import com.intelligoo.sdk.KeyConfigRequest;

public class AccessDevConverter
{
    public static KeyConfigRequest toSdkDevice(AccessDevBean srcDev)
    {
        KeyConfigRequest dstDev = new KeyConfigRequest();
        dstDev.devSn = srcDev.getDevSn();
        dstDev.devMac = srcDev.getDevMac();
        dstDev.devType = srcDev.getDevType();
        dstDev.eKey = srcDev.geteKey();
        dstDev.endDate = srcDev.getEndDate();
        dstDev.openType = srcDev.getOpenType();
        dstDev.privilege = srcDev.getPrivilege();
        dstDev.startDate = srcDev.getStartDate();
        dstDev.useCount = srcDev.getUseCount();
        dstDev.verified = srcDev.getVerified();
        return dstDev;
    }
}
