package app.player;

import android.view.View;

/**
 * Callback of a LoadSaveDialog: accepts handles a clicked name. Only attachView and
 * supportsExtension have defaults: the first does nothing, the second refuses.
 */
public abstract class PlaylistReaderBase
{
    /**
     * Sources that open, reset, close and read data into a buffer; not part of the dialog callback.
     */
    public interface Reader
    {
    public abstract void reset();

    /**
     * @return Current name of the playlist
     */
    public abstract String getName();
    
    /**
     * Open the data source
     * @param source The source
     */
    public abstract void open( DataSource source );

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
    }
    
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
