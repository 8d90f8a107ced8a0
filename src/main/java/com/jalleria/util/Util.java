/*
 * Helpers to find and load property files, escape a few delimiter characters as percent-hex, and
 * convert between strings and bytes keeping only each character's low eight bits. loadPropertyFile
 * relies on locateFile, which searches a fixed list of directories and returns the first match.
 */
package com.jalleria.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.StringTokenizer;

//======================
//Class  : Util tools
//======================
public class Util
{

    /**
     * Throws IOException when no file is found or reading fails; the finally block closes the
     * stream even when load throws.
     */
    public static Properties loadPropertyFile ( String name ) throws IOException
    {
        String filePath = Util.locateFile ( name );
        FileInputStream fis = new FileInputStream ( filePath );

        Properties p = new Properties();
        try
        {
            p.load ( fis );
        }
        finally
        {
            fis.close();
        }
        fis = null;
        return p;
    }

    public static String locateFile ( String name ) throws IOException
    {
        // Ok, look in the directories on the class path
        // And in the jreal directory under java.home
        // And in the directory where the JVM is running from
        // For the given name file

        String path = System.getProperty ( "java.class.path" );
        String pathSep = System.getProperty ( "path.separator" );
        String fileSep = System.getProperty ( "file.separator" );
        String curDir = System.getProperty ( "user.dir" );
        String catalina = System.getProperty ( "catalina.home", "" );

        // Candidates are tried in order: each class path entry, jreal under java.home, the working
        // directory, its etc subdirectory, ../conf, ../etc, then catalina.home/conf when that
        // property is set.
        path += pathSep + System.getProperty ( "java.home" ) + fileSep + "jreal";
        path += pathSep + curDir;
        path += pathSep + curDir + fileSep + "etc";
        path += pathSep + curDir + fileSep + ".." + fileSep + "conf";
        path += pathSep + curDir + fileSep + ".." + fileSep + "etc";

        if ( catalina.length() > 0 )
        {
            path += pathSep + catalina + fileSep + "conf";
        }

        StringTokenizer st = new StringTokenizer ( path, pathSep );
        FileInputStream fis = null;
        String filePath = null;
        while ( st.hasMoreTokens() )
        {
            // The first candidate that opens wins; it is closed at once because only its existence
            // is tested, and each attempt is logged to standard error.
            filePath = st.nextToken() + fileSep + name;
            try
            {
                System.err.println ( "Looking for " + filePath );
                fis = new FileInputStream ( filePath );
                fis.close();
                break;
            }
            catch ( IOException ignore )
            {
            }
        }
        // fis stays null only when no candidate could be opened.
        if ( fis == null )
        {
            throw new IOException ( "Properties file " + name + " not found" );
        }
        fis = null;
        return filePath;
    }

    public static String unescape ( String str )
    {

        StringBuffer decode = new StringBuffer ( str.length() );
        char ch;

        for ( int i = 0; i < str.length(); i++ )
        {
            if ( ( ch = str.charAt ( i ) ) == '%' )
            {
                // Reads the next two characters as hex, so "a%20b" becomes "a b"; fewer than two
                // characters after % throws StringIndexOutOfBoundsException, and non-hex digits
                // throw NumberFormatException.
                int ascii = Integer.decode ( "0x" + str.substring ( i + 1, i + 3 ) ).intValue();
                // "%00" keeps the % and does not skip the digits, so it passes through unchanged.
                if ( ascii == 0 )
                {
                    decode.append ( ch );
                }
                else
                {
                    decode.append ( ( char ) ascii );
                    i += 2;
                }
            }
            else
            {
                decode.append ( ch );
            }
        }

        return ( decode.toString() );
    }

    public static String escape ( String str )
    {

        StringBuffer encode = new StringBuffer ( str.length() );
        char ch;

        for ( int i = 0; i < str.length(); i++ )
        {
            switch ( ch = str.charAt ( i ) )
            {
                case ' ':
                    // Space
                case ',':
                    // Comma
                case ';':
                    // Semicolon
                case '\r':
                    // CR, LF
                case '\n':
                case '\t':
                    // TAB
                case '%':
                    // percent
                    encode.append ( "%" + toHex ( ( byte ) ch ) ); // escape
                    break;
                default:
                    encode.append ( ch );
            }
        }

        return ( encode.toString() );
    }

    public static String toHex ( byte B )
    {

        StringBuffer Ret = new StringBuffer ( 2 );
        for ( int i = 1; i >= 0; i-- )
        {
            byte C = ( byte ) ( ( B >>> ( i * 4 ) ) & 0x0F );
            Ret.append ( ( char ) ( C > 9 ? 'A' + C - 10 : '0' + C ) );
        }
        return ( Ret.toString() );
    }

    public static byte[] getBytes ( String S )
    {
        int len = S.length();
        byte[] array = new byte[len];
        for ( int i = 0; i < len; i++ )
        {
            // Keeps only the low byte of each char, so characters above 255 lose their high bits.
            array[i] = ( byte ) ( S.charAt ( i ) & 0xFF );
        }
        return array;
    }

    public static String toString ( byte[] b )
    {
        try
        {
            // ISO-8859-1 maps each byte to the char of the same value 0 to 255, so this reverses
            // getBytes for strings made only of such characters.
            return new String ( b, "ISO8859_1" );
        }

        catch ( UnsupportedEncodingException e )
        {
            return "junk";
        }
    }
} // class Util
