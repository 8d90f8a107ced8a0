package com.jalleria.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

//===============================================================
//Class  : IniFiles
//Description : Windows style ini file, [Section] lines followed
//              by Key=Value lines. Names are not case sensitive.
//===============================================================
public class IniFiles
{
    private String path;
    private List<String> lines = new ArrayList<String>();
    private Hashtable<String, String> values = new Hashtable<String, String>();

    public IniFiles ( String path )
    {
        this.path = path;
    }

    /**
     * Reads the file, and returns false when it can not be read.
     */
    public boolean loadIni()
    {
        try
        {
            lines = Files.readAllLines ( Paths.get ( path ), StandardCharsets.ISO_8859_1 );
        }
        catch ( IOException e )
        {
            return false;
        }

        values.clear();
        String section = "";
        for ( String line : lines )
        {
            line = line.trim();
            int eq = line.indexOf ( '=' );
            if ( line.startsWith ( "[" ) && line.endsWith ( "]" ) )
            {
                section = line.substring ( 1, line.length() - 1 ).trim();
            }
            else if ( eq > 0 && !line.startsWith ( ";" ) )
            {
                values.put ( key ( section, line.substring ( 0, eq ) ), line.substring ( eq + 1 ).trim() );
            }
        }
        return true;
    }

    /**
     * Writes the file back.
     */
    public void saveIni() throws IOException
    {
        Files.write ( Paths.get ( path ), lines, StandardCharsets.ISO_8859_1 );
    }

    /**
     * Returns the value of key in section, or an empty string when there is none.
     */
    public String getValue ( String section, String key )
    {
        String value = values.get ( key ( section, key ) );
        return value == null ? "" : value;
    }

    /**
     * Returns the value of key in section as a number, or 0 when it is not one.
     */
    public int getIntValue ( String section, String key )
    {
        try
        {
            return Integer.parseInt ( getValue ( section, key ) );
        }
        catch ( NumberFormatException e )
        {
            return 0;
        }
    }

    private static String key ( String section, String key )
    {
        return ( section.trim() + "]" + key.trim() ).toLowerCase();
    }
} // class IniFiles
