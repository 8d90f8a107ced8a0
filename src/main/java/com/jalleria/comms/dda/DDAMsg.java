package com.jalleria.comms.dda;

import com.jalleria.util.Diag;
import com.jalleria.util.Util;

import java.io.IOException;
import java.io.InputStream;

/** 
 * The DDAMsg class forms the basis of all DDA message based communication. 
 * All DDA client code uses DDAMsg objects to send and receive data.
 * 
 */
public class DDAMsg 
{
	public static final int MAX_FUNCTION_CODE = 0xffff;
	public static final int MAX_REFERENCE = 255;
	public static final int MAX_QUALIFIER_LEN = 255;

	private static final int HEADER_SIZE = 8;

	protected int function;
	protected int reference;
	protected byte qualBuf[];
	protected byte dataBuf[];

	/** 
	 * Creates a DDAMsg object.
	 * @param func	the function code for this message
	 * @param ref 	the reference for this message
	 * @param qualifier the data contained in the qualifier portion of the message
	 * @param data the data for the message
	 */
	public DDAMsg(int func, int ref, byte qualifier[], byte data[])
	{
		setFunction(func);
		setReference(ref);
		setQualifier(qualifier);
		setData(data);
	}

	/** 
	 * Creates a DDAMsg object. The qualifier will be initialised as blank. 
	 * @param func	the function code for this message
	 * @param ref 	the reference for this message
	 * @param data the data for the message
	 */
	public DDAMsg(int func, int ref, byte data[])
	{
		this(func, ref, null, data);
	}

	/** 
	 * Creates a DDAMsg object. The data and qualifier fields will be initialised as blank. 
	 * @param func	the function code for this message
	 * @param ref 	the reference for this message
	 */
	public DDAMsg(int func, int ref)
	{
		this(func, ref, null, null);
	}

	/** 
	 * Creates a DDAMsg object. The data, qualifier, function and reference will all automatically be initialised.
	 */
	public DDAMsg()
	{
		this(0, 0, null, null);
	}

	/**
	* Set the function code for a message object.
	* @param func the DDA function code to be set
	*/
	public void setFunction(int func)
	{
		function = (func < MAX_FUNCTION_CODE) ? func : 0;
	}

	/**
	* Set the reference for a message object.
	* @param ref the DDA reference code to be set
	*/
	public void setReference(int ref)
	{
		reference = (ref > MAX_REFERENCE) ? MAX_REFERENCE : ref;
	}
	
	/**
	 * Sets Qualifier of Data Packet.
	 *@param buf is the Byte array to put as Qualifier.
	 */
	public void setQualifier(byte[] buf)
	{
		qualBuf = (buf == null) ? new byte[0] : buf;
	}


	/**
	 * Sets Qualifier of Data Packet.
	 *@param s is the String to put as Qualifier.
	 */
	public void setQualifier(String s)
	{
		setQualifier(Util.getBytes(s));
	}

	/**
	 * Sets Data of Data Packet.
	 *@param buf is the Byte array to put as Data.
	 */
	public void setData(byte[] buf)
	{
		dataBuf = (buf == null) ? new byte[0] : buf;
	}


	/**
	 * Sets Data of Data Packet.
	 *@param s is the String to put as Data.
	 */
	public void setData(String s)
	{
		setData(Util.getBytes(s));
	}

	/**
	 * Get the Function code of the message
	 *@return Function code as int
	 */
	public int getFunction()
	{
		return function;
	}
	
	/**
	 * Get the Reference code of the message
	 *@return Reference code as int
	 */
	public int getReference()
	{
		return reference;
	}

	/**
	 * Get the length of the Qualifier data of the message
	 *@return Length of the data as int
	 */
	public int getQualifierLength()
	{
		return qualBuf.length;
	}
	
	/**
	 * Get the length of the data portion of the message
	 *@return Length of the data as int
	 */
	public int getDataLength()
	{
		return dataBuf.length;
	}
	
	/**
	 * Return the contents of the Qualifier portion of the packet as a byte array
	 *@return Qualifier as a byte array
	 */
	public byte[] getQualifier()
	{
		return qualBuf;
	}

	/**
	 * Return the contents of the Qualifier portion of the packet as an integer
	 *@return qualifier as an int
	 */
	public int getQualifierInt()
	{
		return Integer.parseInt(new String(qualBuf));
	}

	/**
	 *  Return the contents of the data portion of the message.
	 *@return The contents of the message as a byte array 
	 */
	public byte[] getData()
	{
		return dataBuf;
	}


	/**
	 * Format the data in the DDAMsg object, adding the appropriate
	 * headers and converting it to network order.
	 *@return DDAMsg as byte array
	 */
	public byte[] getBytes()
	{
		int qualLen = qualBuf.length > MAX_QUALIFIER_LEN ? MAX_QUALIFIER_LEN : qualBuf.length;
		int dataLen = dataBuf.length;
		
		byte Buf[] = new byte[HEADER_SIZE + qualLen + dataLen];


		toNetOrder(function, Buf, 0, 2);

		Buf[2] = (byte) reference;

		Buf[3] = (byte) qualLen;

		toNetOrder(dataLen, Buf, 4 ,4);

		if (qualLen != 0)
			System.arraycopy(qualBuf, 0, Buf, HEADER_SIZE, qualLen);

		if (dataLen != 0)
			System.arraycopy(dataBuf, 0, Buf, HEADER_SIZE + qualLen, dataLen);

		return Buf;
	}


	/**
	 * Read Data Packet in from the input stream. 
	 *@param inputStream the stream to read from
	 *@throws an IOException if there is an error reading from the InputStream.
	 */
	public void build(InputStream inputStream) throws IOException 
	{
		byte[] header = new byte[HEADER_SIZE];
		readAll(header, inputStream);

		function = toHostOrder(header, 0 ,2);
		reference = header[2] & 0xff;

		int qualLen = header[3] & 0xff;
		int dataLen = toHostOrder(header, 4, 4);

		qualBuf = new byte[qualLen];
		if (qualLen > 0) readAll(qualBuf, inputStream);

		dataBuf = new byte[dataLen];
		if (dataLen > 0) readAll(dataBuf, inputStream);
	}
	
	private void readAll(byte buf[], InputStream is) throws IOException {
            int bytesRead = 0;
            int totalRead = 0;
            do {
                bytesRead = is.read(buf,totalRead,buf.length-totalRead);
                totalRead += bytesRead;
            } while(bytesRead > 0 && totalRead < buf.length);
            if (bytesRead < 0) throw new IOException("DDA Read Failed: EOS");
	}
		
	/**
	 * Provide a human readable string of the contents of the datagram packet.
	 *@return a string containing the descriptor in more detail.
	 */
	public String toString()
	{
		String Str = "Func: 0x" + Integer.toHexString(function);

		int dLen = dataBuf.length > 60 ? 60 : dataBuf.length;

		Str += " Ref: " + reference;

		Str += " Qual[" + qualBuf.length + "]: " + Diag.bufToString(qualBuf, 0, qualBuf.length);

		Str += "\n  Data[" + dataBuf.length + "]: " + Diag.bufToString(dataBuf, 0, dLen);

		return Str;
	}
	
	private void toNetOrder(int val, byte[] arr, int pos, int len) {
    	pos += len;
    	
    	for(int i = 0; i < len; i++) {
    		arr[--pos] = (byte)(val & 0xff);
    		val >>>= 8;
        }
    }
	
	private int toHostOrder(byte[] arr, int pos, int len) {
		int net = 0;
		
		for(int i = 0; i < len; i++) {
			net = net << 8;
			net = net + (arr[pos++] & 0xff);   //& to stop sign extension
		}
		
		return net;
	}
	
}
