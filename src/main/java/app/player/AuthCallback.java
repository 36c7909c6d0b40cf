package app.player;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.selvavex.DirList;
import com.selvavex.GoogleAuthActivity;

import java.util.Arrays;

import net.openid.appauth.d_2;
import net.openid.appauth.e_2;

import oauth.AuthRequest;

/**
 * Handles the outcome passed to a. A non-null response starts a drive authorization for the
 * account alias, with list as the Android context; otherwise the error message is shown in list.
 */
public final class AuthCallback implements e_2.b_2
{
    public final String alias;
    public final DirList list;

    /**
     * Starts the authorization request, or reports the error
     * @param response Result of the request, or null
     * @param ex Possible error 
     */
    @Override
    public void a( final e_2 response, final net.openid.appauth.b_2 ex )
    {
        try
        {
            if( response != null )
            {
                final AuthRequest.AuthRequestBuilder builder = new AuthRequest.AuthRequestBuilder( 
                    response,
                    "YOUR_CLIENT_ID.apps.googleusercontent.com",
                    "code",
                    GoogleDriveBrowser.REDIRECT_URI );

                if( TextUtils.isEmpty( "https://www.googleapis.com/auth/drive" ) )
                    builder.scope = null;
                else
                {
                    // Splits the scope string on runs of spaces before it is joined into the
                    // builder.
                    final String[] scopes = "https://www.googleapis.com/auth/drive".split( " +" );
                    builder.scope = ErrorLog.joinStrings( Arrays.asList( scopes == null ? new String[0] : scopes ) );
                }

                final AuthRequest authRequest = builder.build();

                final d_2 authService = new d_2( list );
                
                try
                {
                    // The same intent backs both PendingIntents, so GoogleAuthActivity receives
                    // the alias extra whichever outcome occurs.
                    final Intent intent = new Intent( list, GoogleAuthActivity.class ).putExtra( "alias_name", alias );
                    authService.b( authRequest, PendingIntent.getActivity( list, 0, intent, MediaUtils.pendingIntentFlags( true ) ), 
                        PendingIntent.getActivity( list, 0, intent, MediaUtils.pendingIntentFlags( true ) ) );
                }
                finally
                {
                    // Runs even if starting the request throws.
                    authService.a();
                }
            }
            else
                list.showGoogleDriveError( ex.getMessage() );
        }
        catch( final Throwable e )
        {
            // Any failure, including while building the request, is shown through list instead of
            // reaching the caller.
            list.showGoogleDriveError( e.getMessage() );
        }
    }
    
    public AuthCallback( final DirList list, final String alias )
    {
        this.list = list;
        this.alias = alias;
    }
}
