package com.jalleria.reality.rsc;

import com.jalleria.reality.util.ItemView;
import com.jalleria.util.Util;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

/**
 * Objects of this class represent the call to a single subroutine/procedure
 * on the RSC server.
*/
public class RSC implements Observer
{

    /**
     * The flag byte that opens each parameter record: '1' means the value is sent only, '2' is a
     * placeholder for an output value, and '3' means the value is sent and returned.
     */
    private static final byte RSC_SEND = '1';
    private static final byte RSC_FETCH = '2';
    private static final byte RSC_BOTH = '3';

    private RSCDescriptor subDescriptor;
    private RSCConnection server;

    /**
     * This constructor is used when the RSC subroutine name is known, but
     * the the details of the input and output parameters are unknown.  This
     * is the case when dealing with the la_rsc_exec subroutine (along with
     * the rsc_listfuncs!!).
     * 
     * @param name is the name of the subroutine to be executed.
     * @param c is the connection object for this subroutine.
     * @exception RSCException is thrown if the user logic in Reality raises
     * an error.
    */
    public RSC(String name, RSCConnection c)
        throws RSCException
    {
        this(c, name);
        // This contacts the server straight away, so an unknown subroutine name fails here rather
        // than at execute.
        getDescription();
    }

    /**
     * This constructor is used when the RSC subroutine name is known, but
     * the the details of the input and output parameters are unknown.  This
     * is the case when dealing with the la_rsc_exec subroutine (along with
     * the rsc_listfuncs!!).
     * 
     * @param c is the connection object for this subroutine.
     * @param name is the name of the subroutine to be executed.
    */
    public RSC(RSCConnection c, String name)
    {
        // No server traffic happens here; the descriptor holds no parameter details until
        // getDescription runs.
        server = c;
        subDescriptor = new RSCDescriptor(name);
    }

    /**
     * Ask the server for the details of the parameters to the subroutine/
     * procedure being called.  There is no way to get this done by
     * introspection in Reality.  Returned details include type and direction
     * of input and output parameters.  No object can act as a server
     * subroutine, if it refuses to supply a definition or is not a
     * subroutine/procedure in some other way.
    */
    public void getDescription()
        throws RSCException
    {
        server.prepare(subDescriptor);
        // Only the format is kept. The reference is released at once and then set to -1, and
        // finalize releases only a reference that is 0 or above, so the subroutine is never
        // released twice.
        server.releaseSubroutine(subDescriptor.reference);
        subDescriptor.reference = -1;
        subDescriptor.parseFormat();
    }

    /**
     * get a particular parameter.
     * 
     * @param name is the name used in the definition, to identify the
     * parameter.
     * 
     * @return the parameter object for later use.
    */
    public RSCParam getParam(String name)
        throws RSCException
    {
        RSCParam p = subDescriptor.get(name);
        if (p==null) 
            throw new RSCException("Invalid parameter name: "+name);
        return p;
    }

    /**
     * get a particular parameter.
     * 
     * @param index references the parameter by its number starting from 1.
     * 
     * @return the parameter object for later use.
     * 
     * @exception RSCException is thrown if the specified index is out of range.
    */
    public RSCParam getParam(int index)
        throws RSCException
    {
        return subDescriptor.get(index);
    }

  /*
     * @return the descriptor of the subroutine.
    */
    public RSCDescriptor getDescriptor()
    {
       return subDescriptor;
    }

    /**
     * perform the subroutine/procedure call passing out all the parameters
     * already set and getting back any output parameters after execution.
     *
     * @exception RSCException is thrown if any error occurs in the
     *                         execution of the subroutine/procedure.
     */
    public void execute()
        throws RSCException
    {
        int outlen = 0;
        int outsize = 1024;
        byte[] ioBuf = new byte[outsize];
        // The buffer starts with the subroutine name followed by 0xFE, then one record per
        // parameter in descriptor order. It starts at 1024 bytes.
        outlen = append(subDescriptor.getName(), ioBuf, 0, ItemView.AM);
        Enumeration e = subDescriptor.elements();
        while (e.hasMoreElements())
            {
                RSCParam p = (RSCParam)e.nextElement();
                int direction=p.getDirection();
                boolean outputOnly = direction != RSCParam.IN && direction != RSCParam.INOUT; // neither input nor input/output
                // An output-only record is just flag, 0xFD, 0xFF, which is 3 bytes. For any other,
                // the 15 spare bytes cover the flag, 0xFD, up to 10 length digits, 0xFE and 0xFF.
                // For example, outlen 1000 and plen 20 give needed 1035, so outsize grows to 2048.
                int needed = outputOnly ? 3+outlen : 15+p.getValue().length+outlen;
                if (needed>=outsize)  // grow as required
                    {
                        while (needed>=outsize)
                            outsize += 1024;
                        byte[] newBuf = new byte[outsize];
                        System.arraycopy(ioBuf, 0, newBuf, 0, outlen);
                        ioBuf=newBuf;
                    }
                if (outputOnly)
                    {
                        // pass any output only params to the server
                        // to populate later on return
                        outlen = appendParam(RSC_FETCH, null, ioBuf, outlen);
                    }
                else
                    {
                        byte flags = (direction==RSCParam.IN) ? RSC_SEND : RSC_BOTH;
                        // user defined parameter
                        outlen = appendParam(flags, p.getValue(), ioBuf, outlen);
                    }
            }
        // Only the filled outlen bytes are sent, not the unused capacity.
        byte[] b = new byte[outlen];
        System.arraycopy(ioBuf, 0, b, 0, outlen);
        ioBuf = server.doItAll(b);
        b=null;
    byte[][] retParam = new byte[1][];
    int pos = 0;
    int paramNum = 1;
        // Reply record n (1-based) overwrites parameter n. A record flagged neither '2' nor '3'
        // sets an empty value. The reply must not hold more records than the descriptor has
        // parameters.
        while (pos<ioBuf.length)
            {
                pos = fetchParam(ioBuf, pos, retParam);
                subDescriptor.get(paramNum).setValue(retParam[0]);
                paramNum++;
            }
        ioBuf=null;retParam[0]=null;
    }

    /**
     * perform the subroutine/procedure call passing out the array of parameters
     * as supplied and getting back any output parameters after execution.
     * 
     * @param params is the array of parameters enough room is allocated for
     *        output parameters, but not for input and output parameters.
     *
     * @exception RSCException is thrown if any error occurs in the
     *                         execution of the subroutine/procedure.
    */
    public void execute(byte[][] params)
        throws RSCException
    {
        int outlen = 0;
        int size = 0;
    int i;
        // Each parameter needs its length, plus the digits of that length, plus 4 bytes for the
        // flag, 0xFD, 0xFE and 0xFF. A 120-byte value takes 120+3+4=127 bytes, and the extra 1
        // after the name is for its 0xFE. No entry may be null.
        for (i=0;i<params.length;i++)
            size += params[i].length + decimalLength(params[i].length) + 4;
        byte[] ioBuf = new byte[size+subDescriptor.getName().length()+1];
        outlen = append(subDescriptor.getName(), ioBuf, 0, ItemView.AM);
        for (i=0;i<params.length;i++)
        {
            // Every parameter is sent as '3', meaning both input and output.
            outlen = appendParam(RSC_BOTH, params[i], ioBuf, outlen);
        }
        ioBuf = server.doItAll(ioBuf);
        byte[][] retParam = new byte[1][];
    int pos = 0;
    int paramNum = 0;
        while (pos<ioBuf.length)
            {
                pos = fetchParam(ioBuf, pos, retParam);
                // Reply records overwrite params from index 0, so the reply may not hold more
                // records than params.length.
                params[paramNum] = retParam[0];
                paramNum++;
            }
        ioBuf=null;retParam[0]=null;
    }

    /**
     * perform the subroutine/procedure call passing out the array of parameters
     * as supplied and getting back any output parameters after execution.
     * N.B. No parameters on input/output should have a large number
     *      characters.
     * 
     * @param params is the array of parameters enough room is allocated for
     *        output parameters, but not for input and output parameters.
     *
     * @exception RSCException is thrown if any error occurs in the
     *                         execution of the subroutine/procedure.
    */
    public void execute(String[] params)
        throws RSCException
    {
        // Values pass through Util.getBytes and Util.toString, and the results are written back
        // into the caller's array.
        byte[][] p = new byte[params.length][];
        int i;
        for (i=0;i<params.length;i++)
            p[i]=Util.getBytes(params[i]);
        execute(p);
        for (i=0;i<params.length;i++)
            params[i]=Util.toString(p[i]);
    }

    /*
     ****************************************************************************
     ****************************************************************************
     *                                                                          *
     *             P R I V A T E   U T I L I T Y   M E T H O D S                *
     *                                                                          *
     ****************************************************************************
     ****************************************************************************
    */

    private int decimalLength(int length)
    {
        // Counts the decimal digits of a non-negative number: 0 and 9 give 1, 10 gives 2, 1024
        // gives 4.
        int l = 1;
        while (length>9)
            {
                length /= 10;
                l++;
            }
        return l;
    }

    // layout: flags, 0xFD, [length, 0xFE, bytes], 0xFF
    private int appendParam(byte flags, byte[] param, byte[] buf, int pos)
    {
    buf[pos++]=flags;
    buf[pos++]=ItemView.VM;
        // A '2' record carries no length or value, so param may be null only in that case.
        if (flags != RSC_FETCH)
            {
                int plen = param.length;
                // The length is written as decimal text ended by 0xFE. A 5-byte value becomes '3',
                // 0xFD, '5', 0xFE, the 5 bytes, 0xFF, which is 10 bytes in all.
                pos = append(Integer.toString(plen), buf, pos, ItemView.AM);
                System.arraycopy(param, 0, buf, pos, plen);
                pos+=plen;
            }
        buf[pos++]=ItemView.SM;
        return pos;
    }

    private int fetchParam(byte[] buf, int pos, byte[][] param)
        throws RSCException
    {
        if (buf[pos+1] != ItemView.VM)
            throw new RSCException("Invalid return buffer from DoItAll");
        // A record without a value consumes three bytes, and its 0xFF terminator is assumed, not
        // checked.
        if (buf[pos] != RSC_FETCH && buf[pos] != RSC_BOTH)
            {
                param[0] = new byte[0];
                pos+=2;
            }
        else
            {
                pos += 2;
                int lenp = pos;
                while (buf[pos] != ItemView.AM) pos++;
                // Non-digit length text throws NumberFormatException rather than RSCException.
                int plen = Integer.parseInt(new String(buf, lenp, pos-lenp));
                pos++;
                param[0] = new byte[plen];
                System.arraycopy(buf, pos, param[0], 0, plen);
                pos += plen;
                if (buf[pos] != ItemView.SM)
                    throw new RSCException("Invalid return buffer from DoItAll");
            }
        // Returns the index just past the 0xFF, which is the start of the next record.
        return pos+1;
    }

    /**
     * Writes the bytes of Str at Len, then Delim unless Delim is 0, and returns the new end. A
     * null Str writes only the delimiter. The end advances by the String's char count, so it
     * matches the bytes written only when Util.getBytes gives one byte per char.
     */
    private int append(String Str, byte[] Buf, int Len, byte Delim)
   {
      int StrLen = 0;
      if (Str != null)
         {
            StrLen = Str.length();
			byte[] b = Util.getBytes(Str);
            System.arraycopy(b, 0, Buf, Len, b.length);
         }
      if (Delim != 0)
         Buf[Len + StrLen++] = Delim;
      return(Len + StrLen);
   }

    private void trace(String s)
    {
        System.out.println(s);
    }

    public void update(Observable s, Object arg)
        {
        
        }

    protected void finalize()
        {
            try
                {
                    // A release failure is ignored here, and the fields are cleared either way.
                    if (subDescriptor.reference>=0)
                        server.releaseSubroutine(subDescriptor.reference);    
                }
            catch (RSCException e)
                {
                }
            finally
                {
                    subDescriptor=null;
                    server=null;
                }
        }

}
