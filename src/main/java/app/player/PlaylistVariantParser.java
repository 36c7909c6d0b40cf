/*
 * Reads three XML playlist formats, chosen by the variant number: 0 for ASX, 1 for SMIL and any
 * other value for XSPF. canOpen and handleFile each create a fresh pull parser in the inherited
 * parser field and then call isValidRoot, which has to run while the parser still sits on its
 * start-of-document event. handleFile then walks the events and adds a Track to items for each
 * entry that has a path. Every parse or I/O failure is caught and reported as false.
 */
package app.player;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** 
 * Reader for assorted playlist formats that are based on XML*/
public final class PlaylistVariantParser extends XmlParserBase
{
    /**
     * Fixed at construction and switched on by every method below; 0 and 1 select ASX and SMIL,
     * and any other value behaves as XSPF.
     */
    public final int variant;
    
    public PlaylistVariantParser( final int variant )
    {
        this.variant = variant;
    }
    
    @Override
    public final FileBrowser newParser()
    {
        // Returns a new instance with the same variant; any value other than 0 or 1 becomes 2,
        // which picks the same XSPF branches.
        switch( variant )
        {
        case 0: 
            return new PlaylistVariantParser( 0 );
        case 1: 
            return new PlaylistVariantParser( 1 );
        default: /*2*/
            return new PlaylistVariantParser( 2 );
        }
    }
    
    @Override
    public final boolean canOpen( final LimitedInputStream in )
    {
        // The three branches are identical; the format-specific check is in isValidRoot, which
        // reads only the root element's start.
        switch( variant )
        {
        case 0: /*ASX*/
            try
            {
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput( in, "UTF-8" );
                return isValidRoot();
            }
            catch( final Throwable t )
            {
            }
            return false;
            
        case 1: /*SMIL*/
            try
            {
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput( in, "UTF-8" );
                return isValidRoot();
            }
            catch( final Throwable t )
            {
            }
            return false;
            
        default: /*XSPF*/
            try
            {
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput( in, "UTF-8" );
                return isValidRoot();
            }
            catch( final Throwable t )
            {
            }
            return false;
        }
    }

    /**
     * Accepts the document only if the event after START_DOCUMENT is the variant's root start tag;
     * because it calls parser.next(), it must be called once, right after setInput.
     */
    public final boolean isValidRoot()
    {
        switch( variant )
        {
        case 0: /*ASX*/
            try
            {
                return parser.getEventType() == XmlPullParser.START_DOCUMENT 
                    && isStartTag( parser.next(), "ASX" );
            }
            catch( final Throwable e )
            {
            }
            return false;
            
        case 1: /*SMIL*/
            try
            {
                return parser.getEventType() == XmlPullParser.START_DOCUMENT 
                    && isStartTag( parser.next(), "smil" );
            }
            catch( final Throwable e )
            {
            }
            return false;
            
        default: /*XSPF*/
            try
            {
                // XSPF also needs an xmlns attribute on the playlist root, so a bare <playlist>
                // element is rejected.
                return parser.getEventType() == XmlPullParser.START_DOCUMENT 
                    && isStartTag( parser.next(), "playlist" )
                    && getAttribute( "xmlns" ) != null;
            }
            catch( final Throwable e )
            {
            }
            return false;
        }
    }

    @Override
    public final boolean handleFile( final LoadContext ctx, final String data ) throws IOException
    {
        final Reader r = new StringReader( data );
        
        switch( variant )
        {
        // The parser is rebuilt over the full text, because the one from canOpen read a stream
        // that has since been consumed.
        case 0: /*ASX*/        
            try
            {
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput( r );
                
                if( !isValidRoot() )
                    return false;
                
                // Set by a TITLE outside any ENTRY and used for every later entry that has no
                // TITLE of its own.
                String defaultTitle = null;
            
                // Each pass of the outer loop gathers one ENTRY; its fields start at null so no
                // value carries over from the previous entry.
                whole: 
                while( true )
                {
                    String path = null;
                    String title = null;
                    String artist = null;
                    boolean entry = false;
                
                    while( true )
                    {
                        final int ev = parser.next();

                        // Leaving through break whole skips the add below, so an entry still open
                        // when </ASX> arrives is dropped.
                        if( isEndTag( ev, "ASX" ) )
                            break whole;

                        if( ev == XmlPullParser.END_DOCUMENT )
                            throw( new XmlPullParserException( "premature end of file" ) );
                
                        if( entry )
                        {
                            // Only the HREF attribute is kept; readText still runs to move past
                            // the element. If an entry has several REFs, the last one wins.
                            if( isStartTag( ev, "REF" ) )
                            { path = getAttribute( "HREF" ); readText(); }
                            else if( isStartTag( ev, "TITLE" ) )
                                title = readText();
                            else if( isStartTag( ev, "AUTHOR" ) )
                                artist = readText();
                            else if( isEndTag( ev, "ENTRY" ) )
                                break;
                        }
                        else
                        {
                            if( isStartTag( ev, "TITLE" ) )
                                defaultTitle = readText();
                            else if( isStartTag( ev, "ENTRY" ) )
                                entry = true;
                        }
                    }

                    // For example, <ASX><TITLE>Mix</TITLE><ENTRY><REF HREF="a.mp3"/></ENTRY></ASX>
                    // produces a Track for a.mp3 with artist null, title "Mix" and length -1.
                    if( path != null )
                        items.add( new Track( ctx, path, artist, title != null ? title : defaultTitle, -1 ) );
                }
                return true;
            }        
            catch( final Throwable t )
            {
            }
            finally
            {
                r.close();
            }
            return false;

        case 1: /*SMIL*/
            try
            {
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput( r );
                
                if( !isValidRoot() )
                    return false;

                // One flat loop with no entry state: an audio or media element counts at any depth
                // and takes its path, author and title from its own attributes.
                while( true )
                {
                    final int ev = parser.next();
                
                    if( isEndTag( ev, "smil" ) )
                        break;

                    if( ev == XmlPullParser.END_DOCUMENT )
                        throw( new XmlPullParserException( "premature end of file" ) );
                
                    // WPL files share the smil root and list their tracks as media elements.
                    if( isStartTag( ev, "audio" ) || isStartTag( ev, "media" ) )
                    {
                        final String path = getAttribute( "src" );
                        final String author = getAttribute( "author" );
                        final String title = getAttribute( "title" );
                    
                        // Elements without src are skipped; this Track constructor takes no
                        // duration.
                        if( path != null )
                            items.add( new Track( ctx, path, author, title ) );
                    }
                }
                return true;
            }
            catch( final Throwable t )
            {
            }
            finally
            {
                r.close();
            }
            return false;
            
        default: /*XSPF*/        
            try
            {
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput( r );
                
                if( !isValidRoot() )
                    return false;
                
                // Unlike the per-track fields below, these two outlive the outer loop, so the
                // playlist title and the trackList state persist from one track to the next.
                String defaultTitle = null;
                // inTrackList is true inside trackList and inTrack inside a track. A title counts as the
                // playlist title only outside trackList; a title inside trackList but outside a
                // track is ignored.
                boolean inTrackList = false;

                whole:
                while( true )
                {
                    String path = null;
                    String title = null;
                    String creator = null;
                    boolean inTrack = false;
                    // Stays -1 when there is no duration element or its text is not an integer.
                    int duration = -1;
                
                    while( true )
                    {
                        final int ev = parser.next();
                
                        if( isEndTag( ev, "playlist" ) )
                            break whole;

                        if( ev == XmlPullParser.END_DOCUMENT )
                            throw( new XmlPullParserException( "premature end of file" ) );
                
                        if( inTrackList )
                        {
                            if( inTrack )
                            {
                                if( isStartTag( ev, "location" ) )
                                    path = readText();
                                else if( isStartTag( ev, "title" ) )
                                    title = readText();
                                else if( isStartTag( ev, "creator" ) )
                                    creator = readText();
                                else if( isStartTag( ev, "duration" ) )
                                    try
                                    { duration = Integer.parseInt( readText() ) / 1000; }
                                    catch( final NumberFormatException e )
                                    { ErrorLog.log( e ); }
                                else if( isEndTag( ev, "track" ) )
                                    break;
                            }
                            else 
                            {
                                // A track start tag only counts inside trackList; reaching
                                // </trackList> switches back to the playlist-level title handling.
                                if( isStartTag( ev, "track" ) )
                                    inTrack = true;
                                else if( isEndTag( ev, "trackList" ) )
                                    inTrackList = false;
                            }
                        }
                        else
                        {
                            if( isStartTag( ev, "title" ) )
                                defaultTitle = readText();
                            else if( isStartTag( ev, "trackList" ) )
                                inTrackList = true;
                        }                        
                    }

                    // A track with no location adds nothing, but its title and creator are still
                    // cleared by the next outer pass.
                    if( path != null )
                        items.add( new Track( ctx, path, creator, title != null ? title : defaultTitle, duration ) );
                }
                return true;
            }
            catch( final Throwable t )
            {
            }
            finally
            {
                r.close();
            }
            return false;
        }
    }
}
