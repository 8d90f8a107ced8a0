package com.jalleria.reality.rsc;

import com.jalleria.comms.dda.DDAConnectionSpec;
import com.jalleria.comms.dda.DDAMsg;
import com.jalleria.comms.dda.DDATcp;
import com.jalleria.comms.dda.SNI;
import com.jalleria.jreal.VersionInfo;
import com.jalleria.util.Util;

import java.io.IOException;
import java.util.Vector;

/**
 * Object to handle connections to RSC Server subroutines.
*/
public class RSCConnection extends java.util.Observable
{
    /**
     * Consecutive function codes from 32833 to 32843, with the same values as in
     * PooledRSCConnection.
     */
    private static final int RSC_PREPARE = 32833;
    private static final int RSC_SEND_PARAM = 32834;
    private static final int RSC_EXECUTE = 32835;
    private static final int RSC_FETCH_PARAM = 32836;
    private static final int RSC_RELEASE = 32837;
    private static final int RSC_AUTHENTICATE = 32838;
    private static final int RSC_SENDALL = 32839;
    private static final int RSC_FETCHALL = 32840;
    private static final int RSC_DOITALL = 32841;
    private static final int RSC_VERSION = 32842;
    private static final int RSC_LIST_FUNCTIONS = 32843;
    /**
     * The server returns 1774 for a function it does not support; authenticateConnection and
     * listFunctions both check for it.
     */
    public static final int RSC_ERR_BADCOMMAND = 1774;

    private static final String rscServer="RBSRVR";
    /**
     * This stays null unless authentication gets a function-0 reply; getServerVersion then
     * substitutes UNKNOWN_SERVER_VERSION.
     */
    private String ServerVersion;

    public static final String UNKNOWN_SERVER_VERSION = "No version available!";

    public static final String SM = "\u00FF";
    public static final String AM = "\u00FE";
    public static final String VM = "\u00FD";
    
    private DDATcp connection;

    /**
     * Construct an RSCConnection object from the supplied host name,
     * account and account password.
     * 
     * @param host is the server name.
     * 
     * @param userPassword is the user name to open the account if this is a password
     * proctected account on the server.
     * 
     * @param accountPassword is the user name to open the account if this is a password
     * proctected account on the server.
    */
    public RSCConnection(String host, int port, String database, String userPassword,
                         String accountPassword)
    {
        // The constructors only build the transport; nothing is sent until connect().
        connection = new DDATcp(host, port, database, userPassword, accountPassword, rscServer);
    }

    /**
     * Construct an RSCConnection object from the supplied host name,
     * account and account password.
     * 
     * @param host is the server name.
     * 
     * @param userPassword is the user name to open the account if this is a password
     * proctected account on the server.
     * 
     * @param accountPassword is the user name to open the account if this is a password
     * proctected account on the server.
    */
    public RSCConnection(String host, String database, String userPassword,
                         String accountPassword)
    {
        connection = new DDATcp(host, database, userPassword, accountPassword, rscServer);
    }

    /**
     * Construct an RSCConnection object from the supplied host name,
     * account and account password.
     *
     * @param section is the name of a section in the configuration file.
     * 
     * @param userPassword is the user name to open the account if this is a password
     * proctected account on the server.
     * 
     * @param accountPassword is the user name to open the account if this is a password
     * proctected account on the server.
    */
    public RSCConnection(String section, String userPassword,
                         String accountPassword)
        throws IOException
    {
        // SNI takes its settings from the named section, and this is the only constructor that can
        // throw IOException.
        connection = new SNI(section, userPassword, accountPassword, rscServer);
    }

    /**
     * Construct an RSCConnection object from the supplied host name,
     * account and account password.
     * 
     * @param spec holds the pre-defined connection parameters.
    */
    public RSCConnection(DDAConnectionSpec spec)
    {
        connection = new DDATcp(spec, rscServer);
    }


    /**
     * Leaves the connection null, for subclasses that hold their own.
     */
    protected RSCConnection()
    {
    }



    /**
     * connect to a server, authenticate ourselves (using either the supplied
     * user/account or the current hosts user/account).
    */
    public void connect()
        throws RSCException
    {
        try {
        connection.connect();
        }
        catch (java.io.IOException e) {
            // The IOException detail is dropped; only "connect failure." reaches the caller.
            throw new RSCException(0, "connect failure.");
        }
        // Authentication always sends the literal "RBSRVR", whatever name setServer has given the
        // transport.
        String authenticationMsg = authenticateConnection(connection, "RBSRVR");
        if (authenticationMsg != null)
           {
              connection.disconnect();

              throw new RSCException(0, "Authentication failed: "+authenticationMsg);
           }
    }

    /**
     * disconnect from the server.
    */
    public void disconnect()
    {
        connection.disconnect();
    }

    /**
     * Prepare a subroutine for execution by sending the subroutine
     * name to the server and getting back the number of expected
     * parameters and a reference number.
     * 
     * @param desc is a descriptor object containing all of the data about the
     *             current subroutine call.
     * @exception RSCException is thrown if this is called on an unconnected
     *            object or some other error happens.
    */
    public void prepare(RSCDescriptor desc)
        throws RSCException
    {
        DDAMsg m = sendReceive(RSC_PREPARE, 0, null, desc.getName().getBytes());
        if (m.getFunction() == 0)
            {
                desc.reference = m.getReference();
                desc.paramCount = m.getQualifierInt();
                desc.format = Util.toString(m.getData());
            }
        else
            throw new RSCException(Util.toString(m.getData()) + " received in reply to prepare.");
    }

    /**
     * Send a particular parameter to the subroutine, if required.
     * 
     * @param reference is the reference number of the subroutine to send to.
     * @param index is the number of the parameter sought i.e. 1 == RT-ID etc
     * @param value is the new value to be sent to the subroutine.
     * @exception RSCException is thrown if this is called on an unconnected
     *            object or some other error happens.
    */
    public void sendParam(int reference, int index, byte[] value)
        throws RSCException
    {
        DDAMsg m = sendReceive(RSC_SEND_PARAM, reference, Integer.toString(index).getBytes(), value);
        if (m.getFunction() != 0)
            throw new RSCException(Util.toString(m.getData()) + " received in send parameter.");
    }

    public byte[] getParam(int reference, int index)
        throws RSCException
    {
        DDAMsg m = sendReceive(RSC_FETCH_PARAM, reference, Integer.toString(index).getBytes(), null);
        if (m.getFunction() == 0)
            return m.getData();
        else
            throw new RSCException(Util.toString(m.getData()) + " received in get parameter.");
    }

    /**
     * Executes the subroutine with the values previously set.
     * 
     * @param reference is the subroutine to be executed.
     * @exception RSCException is thrown if this is called on an unconnected
     *            object or some other error happens.
    */
    public void execute(int reference)
        throws RSCException
    {
        DDAMsg m = sendReceive(RSC_EXECUTE, reference, null, null);
        if (m.getFunction() != 0)
            throw new RSCException(Util.toString(m.getData()) + " received in execute.");
    }

    /**
     * A failure reported by the server here marks the connection failed before throwing; the other
     * calls only throw.
     */
    public byte[] doItAll(byte[] buf)
        throws RSCException
    {
        DDAMsg m = sendReceive(RSC_DOITALL, 0, null, buf);
        if (m.getFunction() != 0)
            {
                connection.connectionFailed();
                throw new RSCException(Util.toString(m.getData()) + " received in execute.");
            }
        return m.getData();
    }

    /**
     * Release a subroutine when it is no lnger required.
     * 
     * @param reference is the subroutine to be released.
     * @exception RSCException is thrown if this is called on an unconnected
     *            object or some other error happens.
    */
    public void releaseData(int reference)
        throws RSCException
    {
        release(reference, 0);
    }

    /**
     * Release a subroutine when it is no lnger required.
     * 
     * @param reference is the subroutine to be released.
     * @exception RSCException is thrown if this is called on an unconnected
     *            object or some other error happens.
    */
    public void releaseSubroutine(int reference)
        throws RSCException
    {
        release(reference, 1);
    }

    /**
     * Release a subroutine when it is no lnger required.
     * 
     * @param reference is the subroutine to be released.
     * @param type is the type to be released.
     * @exception RSCException is thrown if this is called on an unconnected
     *            object or some other error happens.
    */
    public void release(int reference, int type)
        throws RSCException
    {
        DDAMsg m = sendReceive(RSC_RELEASE, reference, Integer.toString(type).getBytes(), null);
        if (m.getFunction() != 0)
            throw new RSCException(Util.toString(m.getData()) + " received in release.");
    }

    /**
     * Do the actual communication with the server.
     * 
     * @param function is the function to be carried out.
     * @param reference is the number of the reference conncerned.
     * @param qual is any qualifier required.
     * @param data is any data that needs to be sent to the server.
     * @return the DDAMsg object containing the server reply.
     * @exception RSCException is thrown if this is called on an connected
     *            object or some other error happens.
    */
    private synchronized DDAMsg sendReceive(int function, int reference,
                                            byte[] qual, byte[] data)
        throws RSCException
    {
        DDAMsg m = new DDAMsg(function, reference, qual, data);
        try
            {
                connection.send(m);
                m = connection.receive();
            }
        catch (java.io.IOException e)
            {
                // Unlike PooledRSCConnection, an I/O failure does not mark the connection failed;
                // only the exception text is kept.
                throw new RSCException(e.toString());
            }
        return m;
    }

    /**
     * Set a specific server to be used when connecting.
     * 
     * @param name the name of the server required.
    */
    public void setServer(String name)
    {
        // This changes only the transport's server; the name sent during authentication is
        // unaffected.
        connection.setServer(name);
    }

    /**
     * Check if data is readybale fromthe connection.
    */
    public boolean dataAvailable()
        throws IOException
    {
        return connection.dataAvailable();
    }

    /**
     * Verify that the connection is still active.  Return any errors
     * for the caller to deal with.
     *
     * @exception RSCException is thrown when the verification fails.
    */
    public void verifyConnection()
        throws RSCException
    {
        DDAMsg m = sendReceive(RSC_VERSION, 0, new byte [0], new byte [0]);
        if (m.getFunction() != 0)
            throw new RSCException(Util.toString(m.getData()) + " received in get version.");
    }

    /* Send the rscServer authentication message. This is currently 'JReal' followed
     * by the current version.
    */
    private String authenticateConnection(DDATcp con,  String server)
    {
        String result = null;
        String data = server;
        String qual = "JReal"+AM+VersionInfo.getVersion();
        DDAMsg m = new DDAMsg(RSC_AUTHENTICATE, 0, qual.getBytes(), data.getBytes());
        try
        {
            con.send(m);
            m = con.receive();
            switch (m.getFunction())
            {
            // The reply qualifier carries the server version. Empty data means success, while
            // non-empty data is the server's refusal text and is returned as the failure.
            case 0:
                ServerVersion = new String(m.getQualifier());
                data = new String(m.getData());
                if (!data.equals(""))
                    result = data;
                break;
            case RSC_ERR_BADCOMMAND:
                // RscServer does not support this function; no error is raised
                // because the connection worked.
                break;
           default:
               result = "Unknown error "+m.getFunction()+" returned from the server";
            }
        }
        catch (java.io.IOException ex)
        {
            ex.printStackTrace();
            result = "Communication error during authentication: "+ex.toString();
        }

        // Any failure disconnects before returning, and a null result means the connection was
        // authenticated.
        if (result!=null) con.disconnect();
        return result;
    }


    public String getServerVersion()
    {
        if (ServerVersion == null)
            return UNKNOWN_SERVER_VERSION;
        else
            return ServerVersion;
    }

    public Vector listFunctions()
        throws RSCException
    {
        Vector result = new Vector();
        DDAMsg m = sendReceive(RSC_LIST_FUNCTIONS, 0, new byte [0], new byte [0]);
        switch (m.getFunction())
            {
            case 0:
                // Qualifier 1 is an AM-separated list with SM elements skipped, and qualifier 2
                // yields "*". Any other qualifier returns an empty Vector.
                switch (m.getQualifierInt())
                    {
                    case 1:
                        String data = Util.toString(m.getData());
                        String[] sa = data.split(AM);
                        for (int i=0;i<sa.length;i++)
                            if (!sa[i].equals(SM)) result.add(sa[i]);
                        break;
                    case 2:
                        result.add("*");
                        break;
                    }
                break;
            case RSC_ERR_BADCOMMAND:
                throw new RSCException(RSC_ERR_BADCOMMAND,"RscServer does not support this function!");
            default:
                throw new RSCException(Util.toString(m.getData()) + " received in listFunctions.");
            }
        return result;
    }
}
