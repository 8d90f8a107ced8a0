package com.jalleria.comms.dda;

import com.jalleria.reality.util.Properties;
import com.jalleria.util.Diag;
import com.jalleria.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessControlException;

/**
 * This class implements the DDA protocol basics. 
 * It also provides the session mamagement functionality by storing state information in the object.
 *
 */
public class DDATcp {
	
	private static final int SM_CONNECT = 0x8001;
	
	public static final int DEFAULT_PORT = 1203;
	
	private Socket soc = null;
	
	private DataInputStream sin;
	private DataOutputStream sout;
	
	//Stores the information needed to establish a session
	private String host;
	private String database;
	private String user;
	private String account;
	private String server;
	private int port;

	//Variables that contain the session & state information
	protected int thisSession = 0;
	private byte Timeout = 1;

	// Define class globals
	private static Integer session = new Integer(0);
	protected static boolean debugging = false;
	protected static Properties properties = null;
	private static String plidModifier = "";

        private boolean failedConnection = false;
        
	/**
	 * Constructor - instantiates and initialises a DDATcp object with information to be used to login to 
	 * the DDA runtime specified. The connection to the runtime is established when the connect() 
	 * method is called.
	 *@param host A string reference containing the host name of the machine with the DDA runtime in question.
	 *@param port The port number on the host that the runtime is listening on for the type of login required.
	 *@param database A string reference for the database name.
	 *@param user A string reference for the username to login with.
	 *@param account A string reference for the account to log in to.
	 *@param server A string reference for the server to login on.
	 */	
	public DDATcp(String host, int port, String database, String user, String account, String server) {
		Init( host, port, database, user, account, server) ;
	}
	 /**
	   * Constructor - instantiates and initialises a DDATcp object with information to be used to login 
	   * to the DDA runtime as specified. The connection to that runtime is established when the connect() 
	   * method is called.
	   *@param host A string reference containing the host name of the machine with the DDA runtime in question.
	   *@param database A string reference for the database name.
	   *@param user A string reference for the username to login with.
	   *@param account A string reference for the account to log in to.
	   *@param server A string reference for the server to login on.
	   */
	public DDATcp(String host, String database, String user, String account, String server) {
		Init( host, DEFAULT_PORT, database, user, account, server) ;
	}
	public DDATcp (DDAConnectionSpec spec, String server)
	{
		Init( spec.host, spec.port, spec.database, spec.user, spec.account, server) ;
	
	}
	protected DDATcp () {}
	
	protected void Init(String host, int port, String database, String user, String account, String server) {
		this.host = host;
		this.port = port;
		this.database = database;
		this.user = user;
		this.account = account;
		this.server = server;
		
		//Load any properties files. Make sure that we only load them once for all DDA objects.
		if (properties == null) {
			try {
                                loadProperties();
			} catch (IOException e) {                              
                        } catch (AccessControlException e) {    // ignored: properties are optional
                        }
		}
		if (debugging) System.err.println("Opened session " + thisSession);
	}
		
  	/**
  	 * Method is called by garbage collection to ensure that any resources are returned. It first makes 
  	 * sure that the connection is disconnected from its DDA runtime before ensuring that all variables 
  	 * are parted from their values to help out the garbage collector.
  	 */
	protected void finalize(){
		disconnect();
		
		//Null out all pointers here to help the garbage collector
		host = database = user = account = server = null;
	}
		
	/**
	 * connect creates a connection to the DDA runtime as was defined at instantiation time.
	 *@throws IOException - The connection request fails
	 *@throws DDAException is thrown if the connect message fails to be written or a message 
	 * indicating the failiure of the connect request is received.
	 */
	public void connect() throws IOException, DDAException{ 
		TCPConnect();
		try {
			DDAConnect();
		} catch (DDAException e) {
			disconnect();	// a refused login leaves no socket open
			throw e;
		}
	}
	
	/**
	 * Called by connect to make the conversation socket for subsequent DDA messages through.
	 */
	private void TCPConnect() throws IOException{
		disconnect();

		soc = new Socket(host, port);
		soc.setTcpNoDelay(true);
		     
		/* Get input and output streams */
		sin = new DataInputStream(soc.getInputStream());
		sout = new DataOutputStream(soc.getOutputStream());
	 }
	

	
	/**
	 * Called by connect to establish an open DDA session for conversation
	 */
	private void DDAConnect() throws DDAException{
		int Length = 0;
		// 128 bytes hold the marks, the password prefixes and the PLID's address and session
		byte ConnectData[] = new byte[128 + (database + user + account + server + plidModifier).length()];
		DDAMsg ConnectMsg;
		
		boolean noServerGiven = (server == null || server.length() == 0);

		//Synchronize this block so that all SessionIds are unique.
		synchronized (DDATcp.class) {
			thisSession = session.intValue();
			session = new Integer(thisSession+1);
		}

		ConnectData[Length++] = (byte)(0x10 | (noServerGiven ? 0x01 : 0x02));  //Indicate version number
	
		ConnectData[Length++] = 0;
		ConnectData[Length++] = Timeout;
		
	   //Add the dbase name to the message 
		if (database != null && database.length() > 0) Length += append(database, ConnectData, Length, true);
	
		// Add the user to the packet
		Length += append(ProcessPassword(user, (byte)0), ConnectData, Length, true);
	
		// Add the PLID to the packet
		Length += append(getPLID(thisSession), ConnectData, Length, true);
		
		// Add the account to the packet
		Length += append(ProcessPassword(account, noServerGiven ? (byte)0 : (byte)server.charAt(server.length()-1)), ConnectData, Length, true);
	
		// Add the server to the packet
		Length += append(server, ConnectData, Length, true);
	
		ConnectData[Length++] = (byte)0xfe;	// Indicate the end of the Connect packet.
		ConnectData[Length++] = (byte)0xff;	// Indicate the end of the Connect packet.
	
		byte conMsg[] = new byte[Length];
		System.arraycopy(ConnectData, 0, conMsg, 0, Length);
		
		ConnectMsg = new DDAMsg(SM_CONNECT, 0, conMsg);
	
		try {
			send(ConnectMsg);
			ConnectMsg = receive();
		} catch (IOException e) {
			throw new DDAException("DDA Connect Failed: " + e.toString());
		}
		
		if (ConnectMsg.getFunction() != 0) {
			throw new DDAException("DDA Connect Failed: DDA error = " + ConnectMsg.getFunction());
		}
	}
	
	/**
	 * Disconnect terminates the connection to the DDA runtime thus ending the 
	 * session. The socket is closed for further use.
	 */
	public void disconnect(){
		try {
			if (soc != null) {
				soc.close();
			}
		} catch(IOException ignored) {}

		soc = null;
		sin = null;
		sout = null;
	}
	
	/**
	 * Send writes one DDA message object out to the server to which the connection has been established. 
	 * It notifies the caller of an error if the IO data stream fails for any reason.
	 *@param msg A DDA message object containing the message to be sent.
	 *@throws an IOException error if the data send fails for any reason.
	 */
	public void send(DDAMsg msg) throws IOException{
		if (debugging) {
			System.err.println("\nDDA send message - " + msg.toString());
			System.err.println("connection=" + this);
			Diag.Dumper(msg.dataBuf, 0, msg.dataBuf.length );
		}

		sout.write(msg.getBytes());
	}

	/**
	 * Receive reads one DDA message from the runtime and returns details of the message. 
	 * It notifies the caller of an error if the IO data stream fails for any reason.
	 *@return A DDA message object containing the message that was sent
	 *@throws an IOException error if the data read fails for any reason.
	 */
	public DDAMsg receive() throws IOException {
		DDAMsg m = new DDAMsg();
		m.build(sin);
		
		if (debugging) {
			System.err.println("\nDDA receive message - " + m.toString());
			System.err.println("connection=" + this);
			Diag.Dumper(m.dataBuf, 0, m.dataBuf.length);
		}

		return m;
	}

	/**
	 * dataAvailable checks to see that there is data currently awaiting 
	 * collection from the runtime in this data stream. 
	 *@return a boolean value is returned indicating whether data is ready to be read.
	 *@throws an IOException error if the check fails for any reason.
	 */
	public boolean dataAvailable() throws IOException{
		return (sin.available() > 0);
	}
	
	/**
	 * setTimeout sets the Timeout period to be wait for any DDA responses. It is 
	 * set within a packet which is sent to the server when a connection 
	 * session is established. The default value is 1.
	 *@param Tout the Timeout period.
	 */
	public void setTimeout(byte Tout){
		Timeout = Tout;
	}
	
	/**
	 * debug sets a boolean indicator which can enable or disable various debug messages 
	 * within the Internet library.
	 *@param on a boolean value which indicates whether to turn debugging on - true, or off false
	 */
	public static void debug(boolean on){
		debugging = on;
	}
	
	/**
	 * Appends a string to a byte array.
	 */
	private int append(String Str, byte[] Buf, int Len, boolean Delim) {
		int StrLen = 0;
	
		if (Str != null) {
			StrLen = Str.length();
			byte b[] = Util.getBytes(Str);
			System.arraycopy(b, 0, Buf, Len, b.length);
		}

		if (Delim) Buf[Len + StrLen++] = (byte)0xfe;
	
		return StrLen;
	}

	/**
	 * Encrypts the password element of a username
	 */
	private String ProcessPassword(String UserId, byte Key) throws DDAException {
		if (UserId == null) return  UserId;
		
		int Delimeter = UserId.indexOf(',');
		if (Delimeter < 0)  return   UserId;  // Password not supplied 
		if (Delimeter == UserId.length()-1)  return   UserId; //  Password is empty
		if (Delimeter == 0) throw new DDAException (DDAException.INVALID_PSWD, "Invalid password syntax");
		
		if (Key == 0) Key = (byte)UserId.charAt(Delimeter-1);
		
		Delimeter++;
		String Ret = UserId.substring(0, Delimeter);
		Ret += Roquet.Encrypt(Key, String.copyValueOf(UserId.toCharArray(), Delimeter, UserId.length()-Delimeter));
		
		return Ret;
	}

	/**
	 * Get PLID of local machine
	 */
	private String getPLID(int Session) {
		String s;
		String PLID = "INET-";
	
		try {
			InetAddress MyAddress = InetAddress.getLocalHost();	
			s = MyAddress.toString();
			PLID += s.substring(s.indexOf('/')+1);
		} catch(UnknownHostException e3) {
			PLID +=  "00.00.00.00";
		}

		PLID +=  plidModifier + "-" + Session;
	
		return PLID;
	}

	/**
	 * Sets the server to log in on.
	 */
	public void setServer(String server) {
	    this.server = server;
	}
    
        /**
         * Method to set session id, this should only really be called from SNI object so start session with
         * winsni's baseSessionID.
         * @param baseId the session id to start from
         */
        protected void setBaseSessionId(int baseId) {
            session = new Integer(baseId);
        }

        protected void loadProperties() throws IOException {
                properties = new Properties();
                String debugProp = properties.getProperty("dda.debug");
                if (debugProp != null) {
                        if (debugProp.equalsIgnoreCase("true") ||
                            debugProp.equalsIgnoreCase("yes")  ||
                            debugProp.equalsIgnoreCase("on")) {
                                debug(true);
                        }
                }
                
                plidModifier = properties.getProperty("plid.modifier");
                if (plidModifier != null) {
                    if (!plidModifier.startsWith("-"))
                        plidModifier = "-" + plidModifier;
                } else {
                    plidModifier = "";
                }
            
        }
        
        public boolean isFailedConnection() {
            return failedConnection;
        }
        
        public void connectionFailed() {
            failedConnection = true;
        }
}
