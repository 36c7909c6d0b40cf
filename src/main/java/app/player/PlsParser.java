/*
 * Parses PLS text into tracks. canOpen tests the header bytes, and handleFile reads the text line
 * by line, sorting each FileN, TitleN and LengthN key into the shared path, title and length
 * fields. flushEntry turns those fields into a Track whenever the entry number N changes, and once
 * more at the end. The three fields hold the entry being built, so flushEntry must run before they
 * are filled for a new number.
 */
package app.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helper class to parse PLS */
public final class PlsParser extends FileBrowser
{
    /**
     * Returns -1 when the group cannot be parsed; since the patterns only admit digits here, that
     * happens on int overflow, for example "99999999999".
     */
    public static int parseIntGroup( final Matcher m, final int index )
    {
        int value;
        
        try
        {
            value = Integer.parseInt( m.group( index ) );
        }
        catch( final NumberFormatException e )
        {
            ErrorLog.log( e );
            value = -1;
        }
        return value;
    }

    @Override
    public final FileBrowser newParser()
    {
        return new PlsParser();
    }

    public String        path      = null;
    public String        title     = null;
    public int           length    = -1;

    @Override
    public final boolean canOpen( final LimitedInputStream header )
    {
        // Needs exactly 10 bytes spelling the header in any case, so a leading byte-order mark or
        // blank line makes the stream fail the test.
        final byte[] bytes = new byte[10];
        
        try
        {
            return header.read( bytes ) == 10 && new String( bytes, "UTF-8" ).toLowerCase( Locale.ENGLISH ).equals( "[playlist]" );
        }
        catch( final Exception e )
        {
        }
        return false;
    }
    
    @Override
    public final boolean handleFile( final LoadContext ctx, final String data ) throws IOException
    {
        final Pattern  hdrFile   = Pattern.compile( "File(\\d+)=(.+)", Pattern.CASE_INSENSITIVE );
        final Pattern  hdrTitle  = Pattern.compile( "Title(\\d+)=(.+)", Pattern.CASE_INSENSITIVE );
        final Pattern  hdrLength = Pattern.compile( "Length(\\d+)=(-1|\\d+)", Pattern.CASE_INSENSITIVE );
        final BufferedReader r = new BufferedReader( new StringReader( data ) );
        
        try 
        {
            // Starts at a number no line produces, so the first key always flushes; with path
            // still null, that flush only resets the fields.
            int current = Integer.MIN_VALUE;
            boolean pls = false;
            
            while( true )
            {
                final String line = r.readLine();
                
                if( line == null )
                    break;
                
                final String tok = line.trim();
                
                if( tok.length() == 0 )
                    continue;
                
                // The first non-blank line must be [playlist], or the text is rejected; after
                // that, lines matching none of the three patterns, such as NumberOfEntries, are
                // ignored.
                if( !pls )
                    if( tok.equalsIgnoreCase( "[playlist]" ) )
                        pls = true;
                    else
                        return false;
                else
                {
                    Matcher match = hdrFile.matcher( tok );
                    
                    // matches() requires the whole trimmed line to fit, and (.+) needs a non-empty
                    // value.
                    if( match.matches() )
                    {
                        final int item = parseIntGroup( match, 1 );
                        
                        // Grouping follows consecutive lines, not N itself. For File1=a, File2=b,
                        // Title1=A, the line Title1 flushes b untitled and starts a group that has
                        // no path, so "A" is dropped.
                        if( item != current )
                        {
                            flushEntry( ctx );
                            current = item;
                        }
                        
                        path = match.group( 2 );
                    }
                    else 
                    {
                        match = hdrTitle.matcher( tok );

                        if( match.matches() )
                        {
                            final int item = parseIntGroup( match, 1 );
                            
                            if( item != current )
                            {
                                flushEntry( ctx );
                                current = item;
                            }
                            
                            title = match.group( 2 );
                        }
                        else
                        {
                            match = hdrLength.matcher( tok );
                            
                            if( match.matches() )
                            {
                                final int item = parseIntGroup( match, 1 );

                                if( item != current )
                                {
                                    flushEntry( ctx );
                                    current = item;
                                }
                            
                                // The pattern admits -1 explicitly, so "Length1=-1" sets length to
                                // -1, as does an overflowing number.
                                length = parseIntGroup( match, 2 );
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            r.close();
        }
        
        // Adds the last entry, which no later number change would flush.
        flushEntry( ctx );
        return true;
    }
    
    /**
     * Add an item to the list
     */
    public final void flushEntry( final LoadContext ctx ) throws IOException
    {
        // Entries without a File line are discarded; the fields are reset in every case, so
        // nothing leaks into the next entry.
        if( path != null )
            items.add( new Track( ctx, path, title, length ) );

        path = null; title = null; length = -1;            
    }
}
