package app.player;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.selvavex.DirList;
import com.selvavex.GoogleAuthActivity;

import java.util.Arrays;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

/**
 * Handles the outcome passed to onFetchConfigurationCompleted. A non-null response starts a drive
 * authorization for the account alias, with list as the Android context; otherwise the error
 * message is shown in list.
 * Built with a one-slot array instead, it passes the AppAuth token result to the thread waiting in
 * DriveFile.fetchAccessToken.
 */
public final class AuthCallback implements AuthorizationServiceConfiguration.RetrieveConfigurationCallback,
    AuthorizationService.TokenResponseCallback
{
    public final String alias;
    public final DirList list;
    public final String[] result;

    /**
     * Starts the authorization request, or reports the error
     * @param response Result of the request, or null
     * @param ex Possible error 
     */
    @Override
    public void onFetchConfigurationCompleted( final AuthorizationServiceConfiguration response, final AuthorizationException ex )
    {
        try
        {
            if( response != null )
            {
                final AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder( 
                    response,
                    "YOUR_CLIENT_ID.apps.googleusercontent.com",
                    "code",
                    DriveFile.REDIRECT_URI );

                if( TextUtils.isEmpty( "https://www.googleapis.com/auth/drive" ) )
                    builder.setScope( null );
                else
                {
                    // Splits the scope string on runs of spaces before it is joined into the
                    // builder.
                    final String[] scopes = "https://www.googleapis.com/auth/drive".split( " +" );
                    builder.setScopes( Arrays.asList( scopes == null ? new String[0] : scopes ) );
                }

                final AuthorizationRequest authRequest = builder.build();

                final AuthorizationService authService = new AuthorizationService( list );
                
                try
                {
                    // The same intent backs both PendingIntents, so GoogleAuthActivity receives
                    // the alias extra whichever outcome occurs.
                    final Intent intent = new Intent( list, GoogleAuthActivity.class ).putExtra( "alias_name", alias );
                    authService.performAuthorizationRequest( authRequest, PendingIntent.getActivity( list, 0, intent, MediaUtils.pendingIntentFlags( true ) ), 
                        PendingIntent.getActivity( list, 0, intent, MediaUtils.pendingIntentFlags( true ) ) );
                }
                finally
                {
                    // Runs even if starting the request throws.
                    authService.dispose();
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
        this.result = null;
    }

    public AuthCallback( final String[] result )
    {
        this.list = null;
        this.alias = null;
        this.result = result;
    }

    @Override
    public final void onTokenRequestCompleted( final TokenResponse tokenResponse, final AuthorizationException authorizationException )
    {
        synchronized( this.result )
        {
            if( tokenResponse != null )
                this.result[0] = tokenResponse.accessToken;
            // Notifies even on error, so the waiter wakes early and sees a null slot.
            this.result.notifyAll();
        }
    }
}
