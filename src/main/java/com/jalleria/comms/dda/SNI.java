/*
 * Builds a DDATcp whose host, database and port come from one section of winsni.ini, read from the
 * directory in the windows.path property. The file is loaded once into a static field shared by
 * all instances, and that first load also restarts session numbering at Options/BaseSessionIDJava.
 */
package com.jalleria.comms.dda;

import com.jalleria.util.IniFiles;

import java.io.IOException;

public class SNI extends DDATcp {
    
    private static final String iniFile = "winsni.ini";
    private static final String windowsPathProperty = "windows.path";
    
    private static IniFiles winSni = null;
    
    public SNI(String section, String user, String account, String server) throws IOException {
        
        // Get windows.path from the properties file & load the winsni information
        if (winSni == null) {
            if (properties == null) loadProperties();  
            String winPath = properties.getProperty(windowsPathProperty);
            String fp = winPath + System.getProperty("file.separator") + iniFile;
            IniFiles ini = new IniFiles(fp);
            if (!ini.loadIni())
                throw new DDAException("Cannot find winsni.ini");
            // Assigned only after a successful load, so a missing file is retried by the next
            // constructor.
            winSni = ini;	// kept only once loaded
            
            // start session ids at the BaseSessionIDJava value from winsni.ini
            int baseId = winSni.getIntValue("Options", "BaseSessionIDJava");
            setBaseSessionId(baseId);
        }
        
        String host = winSni.getValue(section, "Host");
        String database = winSni.getValue(section, "Dbase");
        int port = winSni.getIntValue(section, "Port");
        // An empty host is read as an absent section.
        if (host.length() == 0)
            throw new DDAException("Section " + section + " not found in winsni.ini");
        
        Init(host, port, database, user, account, server);
    }
}
