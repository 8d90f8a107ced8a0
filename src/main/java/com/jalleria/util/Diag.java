/*
 * Renders byte ranges as text on standard error for debugging, either as one printable line or as
 * a hex dump with an ASCII column. bufToString and Dumper map bytes to characters the same way,
 * and Dump prints bufToString's result. The static verboseDebugging flag, set through
 * verboseDebug, decides whether Dumper prints every row or trims the middle of long dumps.
 */
package com.jalleria.util;

//-------------------------------------------------------------------------------
// Class  : Diag
// Description : Diagnostic stuff
//-------------------------------------------------------------------------------
public class Diag
{
    /**
     * Starts true, so Dumper prints every row until verboseDebug(false) is called; all callers
     * share this one flag.
     */
    protected static boolean verboseDebugging = true;

    public static void verboseDebug(boolean on)
    {
        verboseDebugging = on;
    }

    /**
     * Makes one character per byte from Start to Start+Len-1; the range must lie inside Buf or the
     * array access throws.
     */
    public static String bufToString(byte Buf[], int Start, int Len)
    {
        StringBuffer Ret = new StringBuffer();

        for (int i = Start; i < Start + Len; i++)
        {
            // Four specific negative values map to the marker characters below and any other
            // negative byte becomes a dot, as do control bytes below a space, so only bytes from
            // space to 0x7F appear as themselves.
            if (Buf[i] < 0)
            {
                byte j;
                if ((j = Buf[i]) == -2)
                {
                    Ret.append("^");
                } // ^
                else if (j == -3)
                {
                    Ret.append("[");
                } // [
                else if (j == -4)
                {
                    Ret.append("!");
                } // !
                else if (j == -1)
                {
                    Ret.append("~");
                } // ~
                else
                {
                    Ret.append(".");
                }
            }
            else if (Buf[i] < ' ')
            {
                Ret.append(".");
            }
            else
            {
                Ret.append((char) Buf[i]);
            }
        }
        return (Ret.toString());
    }

    //----------------------------------------------------------------
    // Method : Dump - ASCII decode N bytes from buffer
    //----------------------------------------------------------------
    public static void Dump(byte Buf[], int Start, int Len)
    {
        // Dump out the bytes to stderr

        System.err.println(bufToString(Buf, Start, Len));
    }

    /**
     * Prints rows of 16 bytes as two-digit hex plus an ASCII column that uses the same mapping as
     * bufToString.
     */
    public static void Dumper(byte Buf[], int Start, int Len)
    {
        int BPL = 16;
        StringBuffer Hex = new StringBuffer();
        StringBuffer Asc = new StringBuffer();
        int l = 0;

        System.err.println(("Start " + Start + "  Len " + Len));

        for (int i = Start; i < Start + Len; i++)
        {
            if (Buf[i] < 0)
            {
                byte j;
                if ((j = Buf[i]) == -2)
                {
                    Asc.append("^");
                } // ^
                else if (j == -3)
                {
                    Asc.append("[");
                } // [
                else if (j == -4)
                {
                    Asc.append("!");
                } // !
                else if (j == -1)
                {
                    Asc.append("~");
                } // ~
                else
                {
                    Asc.append(".");
                }
            }
            else if (Buf[i] < ' ')
            {
                Asc.append(".");
            }
            else
            {
                Asc.append(((char) (Buf[i]) + ""));
            }
            Hex.append((ToHex(Buf[i]) + " "));
            l++;
            // A row ends after each 16th byte; with verboseDebugging off it prints only if its
            // last index i is below 32 or above Start+Len-16, and a skipped row with i below 48
            // prints "..." instead, so Start 0, Len 100 shows rows ending at 15 and 31, "...", the
            // row ending at 95 and the last 4 bytes.
            if (l % BPL == 0)
            {
                if (verboseDebugging || i < (BPL * 2) || i > ((Start + Len) - BPL))
                {
                    System.err.println((Hex + "  " + Asc));
                }
                else
                {
                    if (i < (BPL * 3))
                    {
                        System.err.println("...");
                    }
                }
                Hex = new StringBuffer();
                Asc = new StringBuffer();
            }
        }
        if (Hex.length() > 0)
        {
            // Each byte takes three hex characters, so padding to 48 keeps a short last row's
            // ASCII column aligned.
            while (Hex.length() < (BPL * 3))
            {
                Hex.append("   ");
            }
            System.err.println((Hex + "  " + Asc));
        }
    }

    private static String ToHex(byte B)
    {
        StringBuffer Ret = new StringBuffer();
        for (int i = 1; i >= 0; i--)
        {
            // The shift works on the sign-extended int, but the 0x0F mask keeps one nibble, high
            // first: 0x3A gives "3A" and -1 gives "FF".
            byte C = (byte) ((B >>> (i * 4)) & 0x0F);
            Ret.append((char) (C > 9 ? 'A' + C - 10 : '0' + C));
        }
        return (Ret.toString());
    } // ToHex

    private static String ToHex(short B)
    {
        String Ret = "";

        Ret += ToHex((byte) (B >>> 8));
        Ret += ToHex((byte) (B >>> 0));
        return (Ret);
    } // ToHex

    /**
     * Joins the high and low 16-bit halves, each split into bytes, giving eight digits; 0x12AB
     * becomes "000012AB".
     */
    private static String ToHex(int B)
    {
        String Ret = "";

        Ret += ToHex((short) (B >>> 16));
        Ret += ToHex((short) (B & 0xFFFF));
        return (Ret);
    } // ToHex

} // class Diag
