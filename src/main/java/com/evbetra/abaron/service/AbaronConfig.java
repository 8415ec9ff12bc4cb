/*
 * Holds process-wide static settings: the log level, which goes straight to AbaronLog, and the XML
 * element case mode, kept in a static field.
 */
package com.evbetra.abaron.service;

import com.evbetra.abaron.constants.AbaronConstants;
import com.evbetra.abaron.log.AbaronLog;

public class AbaronConfig {

    public static void setLogLevel(int nLevel){
        AbaronLog.setLogLevel(nLevel);
    }

    private static int xmlElementCase = AbaronConstants.XML_ELEMENT_CASE_TO_NORMAL;

    public static int getXmlElementCase() {
        return xmlElementCase;
    }

    public static void setXmlElementCase(int xmlElementCase) {
        AbaronConfig.xmlElementCase = xmlElementCase;
    }

}
