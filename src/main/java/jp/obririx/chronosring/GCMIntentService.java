/*
 * Handles push callbacks for the activity. The sender ID comes from CRSActivity's resources, and
 * the registration ID is written into CRSActivity's static field when it is granted or removed.
 * Each incoming message's "message" extra is shown as a system notification, but only while
 * CRSActivity is not active.
 */
package jp.obririx.chronosring;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService
{
	@Override
	protected String[] getSenderIds( Context context )
    {
		// Relies on CRSActivity.mInstance, which is set in CRSActivity.onCreate.
		String[] Ids = { CRSActivity.mInstance.getResources().getString( R.string.gcm_project_id ) };
		return Ids;
    }
	
	// 登録されたとき
	@Override
	public void onRegistered( Context context, String registrationId )
	{
		CRSActivity.mRegistrationID = registrationId;
	}
	
	// 登録が解除されたとき
	@Override
	protected void onUnregistered( Context context, String registrationId )
	{
		// Resets to the empty string that CRSActivity treats as not registered.
		CRSActivity.mRegistrationID = "";
	}
	
	// エラー
	@Override
	public void onError( Context context, String errorId )
	{
	
	}
	
	// プッシュ通知が来たとき
	@Override
	protected void onMessage( Context context, Intent intent )
	{
		String message = intent.getStringExtra( "message" );
		putNotification( context, message );
	}
	
	// プッシュ通知を入れる
	private static void putNotification( Context context, String message )
	{
		// While the activity is active, the message is dropped and nothing is shown.
		if( !CRSActivity.mActive )
		{
			Intent notificationIntent = new Intent( context, CRSActivity.class );
			// Tapping the notification opens CRSActivity.
			PendingIntent contentIntent = PendingIntent.getActivity( context, 0, notificationIntent, 0 );
			NotificationCompat.Builder builder = new NotificationCompat.Builder( context );
			builder.setContentTitle( "クロノスリング" );
			builder.setSmallIcon( R.drawable.icon );
			builder.setContentText( message );
			builder.setTicker( message );
			builder.setWhen( System.currentTimeMillis() );
			builder.setContentIntent( contentIntent );
			builder.setDefaults( Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE );
			Notification notify = builder.build();
			// 通知バー用のアイコン
			notify.icon          = R.drawable.ic_notification;
			NotificationManager manager  = (NotificationManager)context.getSystemService( NOTIFICATION_SERVICE );
			// Replaces all flags, so the notification is dismissed when tapped.
			notify.flags         = Notification.FLAG_AUTO_CANCEL;
			// The fixed ID 1 makes each new message replace the previous notification.
			manager.notify( 1, notify );
		}
	}
}
