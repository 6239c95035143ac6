/*
 * Creates an OIDC handler from configuration and passes unique-ID lookups from a servlet request
 * to it. init must run before getUniqueID. It reads the enabled flag and the provisioner name from
 * the "yfs" properties, builds the class property key from that name, and creates that class by
 * reflection. The handler goes into a static field that every instance shares. getUniqueID returns
 * null while no handler exists.
 */
package com.obbenor.ui.web.platform.security;

import com.ibm.sterling.Utils;
import com.ibm.sterling.afc.auth.ibmid.OIDCHandler;
import com.obbenor.ui.web.framework.extensions.ISCUIOIDCAuth;
import com.obbenor.woodstock.util.frame.Manager;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SCUIOIDCAuth implements ISCUIOIDCAuth {

    private static String sIbmIdEnabled = null;
    private static String sProvisionerClassName = null;
    private static OIDCHandler oOidcHandler = null;
    private static String sProvisionerName = null;

    public SCUIOIDCAuth() {
    }

    public void init() {
        sIbmIdEnabled = Manager.getProperty("yfs", "yfs.ibmid.authentication.enabled");
        sProvisionerName = Manager.getProperty("yfs", "yfs.ibmid.provisioner.name");
        // The key includes the provisioner name, so a name of "p1" reads
        // "yfs.ibmid.provisioner.p1.class". If the name is missing, the key becomes
        // "yfs.ibmid.provisioner.null.class".
        sProvisionerClassName = Manager.getProperty("yfs", "yfs.ibmid.provisioner." + sProvisionerName + ".class");
        if (!YFCCommon.isVoid(sIbmIdEnabled) && Utils.isTrue(sIbmIdEnabled) && !YFCCommon.isVoid(sProvisionerClassName)) {
            try {
                oOidcHandler  = (OIDCHandler) Class.forName(sProvisionerClassName).newInstance();
            }
            // if exception encountered, application will still login but won't be able to do IBMiD authentication
            catch(Exception e) {
                // A failure is only logged, so the handler stays null and every getUniqueID call
                // returns null.
                YFCLogCategory.instance(SCUIOIDCAuth.class).error("SCUIOIDCAuth: Could not create the OIDC handler " + sProvisionerClassName, e);
            }
        }
    }

    public HashMap<String, String> getUniqueID(HttpServletRequest req, HttpServletResponse res) throws Exception {
        if (oOidcHandler != null) {
            return oOidcHandler.getUniqueID(req, res);
        }
        return null;
    }
}
