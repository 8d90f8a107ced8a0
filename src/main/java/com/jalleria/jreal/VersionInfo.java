package com.jalleria.jreal;

/**
 * Class VersionInfo provides the current version of the JReal components.  The
 * version consists of 4 components, which are defined in the file VersionInfo.java.
 * The components are a MAJOR version, a MINOR version, a PATCH component, and
 * a build number.
*/
public class VersionInfo {

    /** indicates a TRIAL version. */
    static final boolean TRIAL = false;
    /*MAJOR*/
    static final int MAJOR = 4;
    /*MINOR*/
    static final int MINOR = 0;
    /*SERVICE_PACK*/
    static final int SERVICE_PACK = 2;
    /*BUILD*/  
    static final int BUILD = 0;

    /**
     * Every member is static, so no instance is ever needed; the constructor is package-private.
     */
    VersionInfo() {} // Do not allow instantiation

    /**
     * Get Major revision.
     */
    protected static int getMajor() { return(MAJOR); }

    protected static int getMinor() { return(MINOR); }

    public static String getVersion()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(MAJOR);
    	sb.append(".");
    	sb.append(MINOR);
    	sb.append(".");
    	sb.append(SERVICE_PACK);
    	sb.append(".");
    	sb.append(BUILD);
    	return sb.toString();
    }
    
    public static String getStatus()
    {
        return "V";
    }
    
    /**
     * A caller's version is compatible when it is not newer than this one. With 4.0, the pairs
     * (3,9) and (4,0) pass, while (4,1) and (5,0) fail.
     */
    public static boolean isCompatible(int major, int minor)
    {
    	boolean result;
    	
    	if (major < MAJOR) result = true;
    	else if (major == MAJOR && minor <= MINOR) result = true;
    	else result = false;
    	
    	return result;
    }

    public static void main(String[] args)
    {
    	String version = VersionInfo.getVersion();
    	String status = VersionInfo.getStatus();
    	System.out.println("Version "+status+version);
    }
}
