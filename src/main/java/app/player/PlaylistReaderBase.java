package app.player;

import android.view.View;

import app.auth.negotiate.DataSource;
import app.auth.negotiate.SignatureNegotiationException;

/**
 * Base for sources that open, reset, close and read data into a buffer. Only attachView and
 * supportsExtension have defaults: the first does nothing, the second refuses.
 */
public abstract class PlaylistReaderBase
{
    public abstract void reset();

    /**
     * @return Current name of the playlist
     */
    public abstract String getName();
    
    /**
     * Open the data source
     * @param source The source
     * @throws SignatureNegotiationException 
     */
    public abstract void open( DataSource source ) throws SignatureNegotiationException;

    /**
     * Close data source
     * @param source The source
     */
    public abstract void close( DataSource source );
    
    public abstract float getVolume();
    
    public abstract int getBufferSize();

    /**
     * @param buf The buffer to read into 
     */
    public abstract int read( int nChannels, int format, byte[] buf );
    
    /**
     * Attach a view to this object
     * @param view The new view
     */
    public void attachView( final View view )
    { }
    
    /**
     * Check the extension
     * @param ext Any extension
     * @return true if extension is supported 
     */
    public boolean supportsExtension( final String ext )
    {
        // By default every extension is refused.
        return false;
    }
    
    public abstract boolean accepts( LoadSaveDialog dlg, String path );
}
