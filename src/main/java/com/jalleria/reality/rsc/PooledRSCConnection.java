package com.jalleria.reality.rsc;

import com.jalleria.comms.dda.DDAConnectionSpec;
import com.jalleria.comms.dda.DDAMsg;
import com.jalleria.comms.dda.DDATcp;
import com.jalleria.comms.pooledconnections.AuthenticationException;
import com.jalleria.comms.pooledconnections.PooledConnectionManager;
import com.jalleria.util.Util;

import java.io.IOException;
import java.util.Vector;

/**
 * Object to handle connections to RSC Server subroutines.
*/
public class PooledRSCConnection extends RSCConnection
{
   /**
    * Function codes sent in each DDAMsg. They hold the same values as RSCConnection's private
    * copies, which this class cannot see, and must match what the server expects.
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
     * This is static, so setRequiredServer changes the server name for every connection
     * constructed afterwards in the process. Connections built earlier keep the name they were
     * built with.
     */
    private static  String rscServer="RBSRVR";
    /**
     * This stays empty when the protected no-argument constructor is used, and the connection
     * stays null in that case too.
     */
    private String serverVersion = "";

    private DDATcp connection;

  /**
     * Construct an RSCConnection object from the supplied host name,
     * account and account password.
     * 
     * @param host is the server name.
     * 
    */
   public PooledRSCConnection(String host, int port, String database, String userPassword,
                              String accountPassword)
      throws IOException, AuthenticationException
   {
	   // The connection is taken from the shared pool instead of being opened here, which is why
	   // connect() does nothing. The implicit super() call runs RSCConnection's no-argument
	   // constructor, so the parent's own connection field stays null and the methods below use
	   // this class's field.
	   connection=PooledConnectionManager.GetPoolManager().getPooledDDAConnection(host, port, database,userPassword, accountPassword, rscServer); 
      // The version comes from the pool, keyed by host and database joined with '|' (for example
      // "srv1|TEST"). It is not read from an authentication reply in this object.
      serverVersion = PooledConnectionManager.GetPoolManager().getServerVersion(host+"|"+database );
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
   public PooledRSCConnection(String host, String database, String userPassword,
													  String accountPassword)
      throws IOException, AuthenticationException
   {
	   connection=PooledConnectionManager.GetPoolManager().getPooledDDAConnection(host, database, userPassword, accountPassword, rscServer); 
      serverVersion = PooledConnectionManager.GetPoolManager().getServerVersion(host+"|"+database );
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
   public PooledRSCConnection(String section, String userPassword,
                              String accountPassword)
      throws UnsupportedOperationException 
   {
      // This constructor always throws. Configuration-section connections cannot be obtained from
      // the pool.
      throw new UnsupportedOperationException("This constructor not currently supported!");
   }

   /**
     * Construct an RSCConnection object from the supplied host name,
     * account and account password.
     * 
     * @param spec holds the pre-defined connection parameters.
    */
   public PooledRSCConnection(DDAConnectionSpec spec)
      throws IOException, AuthenticationException
   {
	   // The spec's user and account fields fill the two password slots, in the same order as the
	   // host/port constructor.
	   connection=PooledConnectionManager.GetPoolManager().getPooledDDAConnection(spec.host, spec.port, spec.database, spec.user, spec.account, rscServer); 
      serverVersion = PooledConnectionManager.GetPoolManager().getServerVersion(spec.host+"|"+spec.database);
   }


   protected PooledRSCConnection()
   {
   }

    /**
     * connect to a server, authenticate ourselves (using either the supplied
     * user/account or the current hosts user/account).
     * 
     * Note this method is not used in the pooled version
     */
   public void connect()
   {
   }

    /**
     * disconnect from the server.
    */
   public void disconnect()
   {
      // The connection goes back to the pool rather than being closed. After this call the object
      // must not be reused, because any call that reaches the server would dereference null.
      PooledConnectionManager.GetPoolManager().freePooledConnection(connection);
      connection=null;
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
      // A reply function of 0 means success; any other value means the data holds the server's
      // error text. The reference identifies the prepared subroutine in later calls, the qualifier
      // gives the parameter count, and the data is the format string.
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
      // The parameter index travels as decimal text in the qualifier, so parameter 3 is sent as
      // "3".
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

   public byte[] doItAll(byte[] buf)
      throws RSCException
   {
      DDAMsg m = sendReceive(RSC_DOITALL, 0, null, buf);
      if (m.getFunction() != 0)
         {
            // Unlike the other calls, a failure reported by the server here also marks the pooled
            // connection failed before throwing.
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
      // The release type is sent as qualifier text: "0" from releaseData and "1" from
      // releaseSubroutine.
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
      // Synchronized so that, when several threads share this object, each request stays paired
      // with its own reply.
      DDAMsg m = new DDAMsg(function, reference, qual, data);
      try
         {
            connection.send(m);
            m = connection.receive();
         }
      catch (java.io.IOException e)
         {
            // An I/O failure marks the pooled connection failed before it is rethrown as
            // RSCException carrying only the exception text.
            connection.connectionFailed();
            throw new RSCException(e.toString());
         }
      return m;
   }


     /**
    * Set a specific server to be used when connecting.
    * @param name the name of the server required.
   */
   public static void setRequiredServer(String name)
   {
      rscServer = name;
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
        // A version round trip with an empty qualifier and empty data serves only as a liveness
        // check; the reply content is ignored.
        DDAMsg m = sendReceive(RSC_VERSION, 0, new byte [0], new byte [0]);
        if (m.getFunction() != 0)
            throw new RSCException(Util.toString(m.getData()) + " received in get version.");
    }

    public Vector listFunctions()
        throws RSCException
    {
        Vector result = new Vector();
        DDAMsg m = sendReceive(RSC_LIST_FUNCTIONS, 0, new byte [0], new byte [0]);
        switch (m.getFunction())
            {
                case 0:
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
                        default: break; // Should never get here!
                        }
                    break;
                // RSC_ERR_BADCOMMAND, AM and SM are inherited from RSCConnection.
                case RSC_ERR_BADCOMMAND:
                    throw new RSCException(RSC_ERR_BADCOMMAND,"RscServer does not support this function!");
                default:
                    throw new RSCException(Util.toString(m.getData()) + " received in listFunctions.");
            }
        return result;
    }

    public static void ClearConnectionPool()
    {
      // Destroys the process-wide pool, which affects every pooled connection and not just this
      // one.
      PooledConnectionManager.GetPoolManager().destroy();
    }

    public String getServerVersion()
    {
            return serverVersion;
    }

}
