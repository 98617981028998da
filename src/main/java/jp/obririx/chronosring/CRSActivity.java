/*
 * Main activity that sets up push registration, tracks battery state and exposes helper methods
 * and flags for device info, the clipboard, sharing, text input and ad-network calls. Static
 * mInstance, mActive and mRegistrationID are shared with GCMIntentService, which reads the first
 * two and writes the third. Text input is asynchronous: StartKeyboardActivity launches
 * KeyboardActivity, the caller polls IsEndKeyboardActivity, and then it reads GetEditText. The
 * Applilink calls depend on ApplilinkInitialize succeeding. Update requests made before that are
 * flagged with the mWait fields and replayed from its success callback.
 */
package jp.obririx.chronosring;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

import jb.Aska.AskaActivity;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.applilink.sdk.applilink.ApplilinkNetwork;
import jp.applilink.sdk.common.ApplilinkConsts;
import jp.applilink.sdk.common.ApplilinkWebViewListener;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;
import jp.applilink.sdk.recommend.RecommendNetwork;
import jp.applilink.sdk.reward.RewardNetwork;

public class CRSActivity extends AskaActivity 
{
	/**
	 * Set in onCreate and read by GCMIntentService to reach this activity's resources.
	 */
	public static CRSActivity  mInstance  = null;
	/**
	 * True from onCreate, onStart or onResume until onPause or onDestroy; GCMIntentService posts a
	 * notification only while this is false.
	 */
	public static boolean mActive = false;
	/**
	 * Battery level as a fraction of the scale, e.g. level 45 of scale 100 gives 0.45.
	 */
	protected float mBattery;
	protected int     mBatteryStatus;
	
	public int mUnreadCount = 0;
	public boolean mEnableOpen = false;
	public boolean mEnableOpenReward = false;
	public boolean mInitialized    = false;
	/**
	 * Set when an update is asked for before initialization and cleared once the request has been
	 * sent.
	 */
	public boolean mWaitUnreadCount = false;
	public boolean mWaitEnableOpen = false;
	public boolean mWaitEnableOpenReward = false;
	/**
	 * Set when an ad screen fails to open; callers read it with IsApplilinkError and reset it with
	 * SetApplilinkError.
	 */
	public boolean mApplilinkError = false;
	
	protected String mClipBoardText;
	
	/**
	 * Empty string means not registered; GCMIntentService fills it in when registration finishes.
	 */
	public static  String               mRegistrationID;
	public static final int ONACTIVITYRESULT_REQCODE_KEYBOARDINPUT  = 1002;
	
	protected boolean                         mKeyboardActivity;
	protected String mEditText;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
		
		// Registration is asynchronous, so the new ID comes later through
		// GCMIntentService.onRegistered and not from GCMRegistrar.register.
		mInstance = this;
		mActive = true;
		// プッシュ通知
		// 端末のチェック
	    GCMRegistrar.checkDevice( this );
		// Manifestの確認
		GCMRegistrar.checkManifest( this );
		// すでに登録済みかのチェック
	    mRegistrationID = GCMRegistrar.getRegistrationId( this );
	    // 未登録なら新規で登録
	    if( mRegistrationID.equals( "" ) )
	    {
	        // ここで登録行う
			GCMRegistrar.register( this, getResources().getString( R.string.gcm_project_id ) );
	    }
    }
	@Override
	protected void onStart()
	{
		super.onStart();
		mActive = true;
	}
    @Override
    protected void onResume()
    {
        super.onResume() ;
		
		mActive = true;
		// バッテリー残量取得準備
		IntentFilter filter = new IntentFilter();
		filter.addAction( Intent.ACTION_BATTERY_CHANGED );
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
		// right away; it must stay paired with the unregister in onPause.
		registerReceiver( mReceiver, filter );
		

		// Fox
		AnalyticsManager.sendStartSession( this ) ;
		AdManager ad = new AdManager( this ) ;
		// Uses getIntent, which onNewIntent keeps current, so a relaunch through a new intent is
		// reported.
		ad.sendReengagementConversion( getIntent() ) ;
    }
    @Override
    protected void onPause()
    {
        super.onPause() ;
		
		mActive = false;
		unregisterReceiver( mReceiver );
    }
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		mActive = false;
	}
	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		
		// Replaces the stored intent so the next onResume reports the newest launch.
		setIntent( intent );
	}

	// バッテリー状態の受信
	public BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			if( intent.getAction().equals( Intent.ACTION_BATTERY_CHANGED ) )
			{
				int max   = intent.getIntExtra( BatteryManager.EXTRA_SCALE, 0 );
				int level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 );
				mBattery = (float)level / max;
				mBatteryStatus = intent.getIntExtra( BatteryManager.EXTRA_STATUS, 0 );
			}
		}
	};
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		switch( requestCode )
		{
		// The text is kept only on RESULT_OK; if the input is cancelled, mEditText stays "" as
		// StartKeyboardActivity set it, and the flag is cleared either way.
		case ONACTIVITYRESULT_REQCODE_KEYBOARDINPUT:
			if( resultCode == RESULT_OK )
			{
				mEditText = data.getStringExtra( "EDITTEXT_DATA" );
			}
			mKeyboardActivity  = false;
			break;
		default:
			;
		}
	}
	
	// バッテリー残量取得
	public float GetBattery() 
	{
		return mBattery;
	}
	
	// バッテリー充電状態
	public int GetBattery_State() {
		// Returns 1 only while charging; full, discharging and unknown states all give 0.
		return (mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) ? 1 : 0;
	}
	
	// アプリケーションのVersion取得
	public String GetApplicationVersion()
	{
		// Stays "" when the package lookup fails.
		String version = "";
		PackageManager pm = getPackageManager();
		try 
		{
			PackageInfo packageInfo = pm.getPackageInfo( getPackageName(), PackageManager.GET_ACTIVITIES );
			version += packageInfo.versionName;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}
		return version;
	}

	// ネットワーク状態取得
	public int GetNetworkStatus()
	{
		// Returns 0 with no connection, 1 on Wi-Fi, and 2 on any other connected network type.
		int _status = 0;
		ConnectivityManager cManager = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
		if( networkInfo != null && networkInfo.isConnected() )
		{
			if( networkInfo.getType() == ConnectivityManager.TYPE_WIFI )	// wifi接続時
			{
				_status = 1;
			}
			else	// それ以外(主に携帯電話網)
			{
				_status = 2;
			}
		}
		return _status;
	}
	
	// ブラウザを起動
	public void OpenBrowser( String url )
	{
		Uri uri = Uri.parse( url );
		Intent intent = new Intent( Intent.ACTION_VIEW, uri );
		startActivity( intent );
	}
	
	// クリップボードに文字列を追加
	public void ClipBoard( String message ) 
	{
		// The text goes through a field so the Runnable posted to the UI thread can read it; this
		// lets the method be called from any thread.
		mClipBoardText = message;
		runOnUiThread( 
			new Runnable()
			{
				public void run()
				{
					ClipboardManager clipboardManager = (ClipboardManager)getSystemService( CLIPBOARD_SERVICE );
					ClipData clipData = ClipData.newPlainText( "", mClipBoardText );
					clipboardManager.setPrimaryClip( clipData );
				}
			} );
	}
	
	// パッケージがインストールされているか
	private boolean IsInstallPackage( String target )
	{
		boolean isInstalled = false;
		PackageManager pm = getPackageManager();
		Intent intent = new Intent( Intent.ACTION_MAIN, null );
		intent.addCategory( Intent.CATEGORY_LAUNCHER );
		// Only apps that have a launcher entry are counted as installed.
		List<ResolveInfo> list = pm.queryIntentActivities( intent, 0 );
		if( list != null )
		{
			for( ResolveInfo info : list )
			{
				if( info.activityInfo.packageName.equals( target ) )
				{
					isInstalled = true;
					break;
				}
			}
		}
		return isInstalled;
	}
	
	boolean IsInstalledLine()
	{
		return IsInstallPackage( "jp.naver.line.android" );
	}

	void InviteByLine( String message )
	{
		if( IsInstalledLine() )
        {
            try 
            {
                // The message is URL-encoded as UTF-8 because it becomes part of the URI path;
                // nothing happens if the package is missing.
                String msg = URLEncoder.encode( message , "utf-8" );
                Intent intent = new Intent();
                intent.setAction( Intent.ACTION_VIEW );
                intent.setData( Uri.parse( "line://msg/text/" + msg ) );
                startActivity( intent );
            } catch ( UnsupportedEncodingException e ) 
			{
            }
        }
	}

	
	boolean IsLoginFacebook()
	{
		// Always false; InviteByFacebook does nothing.
		return false;
	}

	void InviteByFacebook( String message )
	{
		
	}
	
	boolean IsLoginTwitter()
	{
		// Checks only that the package is installed, not any login state.
		return IsInstallPackage( "com.twitter.android" );
	}

	void InviteByTwitter( String message )
	{
		if( IsLoginTwitter() )
		{
			Intent intent = new Intent();
			intent.setAction( "android.intent.action.SEND" );
			intent.setPackage( "com.twitter.android" );
			intent.setType( "image/png" );
			intent.putExtra( Intent.EXTRA_TEXT, message );
			startActivity( intent );
		}
	}

	void InviteByMail( String title, String message )
	{
		Intent intent = new Intent();
		intent.setAction( android.content.Intent.ACTION_SENDTO );
		// ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps and leaves the
		// recipient empty.
		intent.setData( Uri.parse( "mailto:" ) );
		intent.putExtra( Intent.EXTRA_SUBJECT, title );
		intent.putExtra( Intent.EXTRA_TEXT, message );
		startActivity( intent );
	}
	
	String GetDeviceToken()
	{
		// Can be "" until push registration completes.
		return mRegistrationID;
	}
	
	
	// デバイスの空き容量
	long GetDeviceFreeSize() 
	{
		long freeByteSize = 0;
		String dirStat = Environment.getExternalStorageState();
		// Reports free bytes on external storage when it is mounted, including read-only, and 0
		// otherwise.
		if( Environment.MEDIA_MOUNTED.equals( dirStat ) || Environment.MEDIA_MOUNTED_READ_ONLY.equals( dirStat ) ) 
		{
			File pathFile = Environment.getExternalStorageDirectory();
			freeByteSize = pathFile.getFreeSpace();
		}
		return freeByteSize;
	}
	
	// キャッシュクリア
	boolean ClearCache( String path )
	{
		Runtime localRuntime = Runtime.getRuntime();
		// パスは一つの引数として渡す
		String[] cmd = { "rm", "-R", String.valueOf( path ) };
		boolean bReturnStatus;
		try
		{
			// exec returns once the process has started, so true means the command was launched,
			// not that the removal finished.
			localRuntime.exec( cmd );
			bReturnStatus = true;
		} 
		catch( IOException e )
		{
			bReturnStatus = false;
		}
		return bReturnStatus;
	}
	
	// キーボードアクティビティ開始
	void StartKeyboardActivity( int inputType, int maxLines, int maxLength )
	{
		// These statics are read in KeyboardActivity.onCreate, so they must be set before the
		// activity starts.
		KeyboardActivity.mInputType     = inputType;
		KeyboardActivity.mMaxLines = maxLines;
		KeyboardActivity.mMaxLength = maxLength;
		Intent intent = new Intent( this, KeyboardActivity.class );
		startActivityForResult( intent, ONACTIVITYRESULT_REQCODE_KEYBOARDINPUT );
		mEditText = "";
		// Cleared again in onActivityResult, which ends the polling through IsEndKeyboardActivity.
		mKeyboardActivity = true;
	}
	
	// キーボードアクティビティ終了
	boolean IsEndKeyboardActivity()
	{
		return !mKeyboardActivity;
	}
	
	// 文字列取得
	String GetEditText()
	{
		return mEditText;
	}
	
	// ユーザー固有のID取得
	String GetUniqueUserID()
	{
		SharedPreferences data = getPreferences( MODE_PRIVATE );
		String uidName = "UniqueUserID";
		// On the first call a random UUID is created and committed synchronously to this
		// activity's private preferences, so later calls return the same value.
		String uid = data.getString( uidName, "" );
		if( uid == "" )
		{
			uid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = data.edit();
			editor.putString( uidName, uid );
			editor.commit();
		}
		return uid;
	}
	
	// SHA256文字列取得
	String GetHash_SHA256( String value )
	{
		String hashString = "";
		MessageDigest digest;
		byte[] messageDigest;
		try
		{
			digest = MessageDigest.getInstance( "SHA-256" );
			// getBytes uses the platform default charset, so the hash depends on that encoding.
			digest.update( value.getBytes() );
			messageDigest = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for( int i = 0; i < messageDigest.length; i++ )
			{
				// Masking with 0xFF keeps each byte non-negative, e.g. byte -1 gives "ff", so the
				// result is 64 lowercase hex characters.
				hexString.append( String.format( "%02x", 0xFF & messageDigest[i] ) );
			}
			hashString = hexString.toString();
		}
		catch( NoSuchAlgorithmException e )
		{
			// 変換出来ず(呼ばれないはず)
		}
		return hashString;
	}
	
	// アプリリンク初期化
	void ApplilinkInitialize( boolean bSandbox )
	{
		// Starts as SANDBOX and is then set from the flag.
		ApplilinkConsts.Environment environment = ApplilinkConsts.Environment.SANDBOX;
		if( bSandbox )
		{
			environment = ApplilinkConsts.Environment.SANDBOX;
		}
		else
		{
			environment = ApplilinkConsts.Environment.RELEASE;
		}
		String app_id = "YOUR_APPLILINK_APP_ID";
		ApplilinkNetwork.initialize( 
				this, 
				app_id, 
				environment, 
				new ApplilinkNetworkHandler()
				{
					@Override
					public void onSuccess( Object result )
					{
						// Replays the updates that were requested before initialization finished.
						mInitialized = true;
						if( mWaitEnableOpen )
						{
							ApplilinkUpdateEnableOpen();
						}
						if( mWaitEnableOpenReward )
						{
							ApplilinkUpdateEnableOpenReward();
						}
						if( mWaitUnreadCount )
						{
							ApplilinkUpdateUnreadCount();
						}
					}
					@Override
					public void onFailure( Throwable error )
					{
					}
				} 
			);
	}
	
	// ユーザーIDを設定
	public void ApplilinkSetUserID( int user_id )
	{
		if( mInitialized )
		{
			String strUserID = String.valueOf( user_id );
			ApplilinkNetwork.setUserId( strUserID );
		}
	}
	
	// 開くボタンの有効確認状態を更新
	public void ApplilinkUpdateEnableOpen()
	{
		if( mInitialized )
		{
			RecommendNetwork.getAppListStatus( new ApplilinkNetworkHandler() 
				{
					// アプリ一覧状態取得done
					@Override
					public void onSuccess( Object result ) 
					{
						// 広告状態0:広告なし 1:広告あり
						// エラー時:広告なし
						if( result instanceof Integer )
						{
							Integer adStatus = (Integer)result;
							// A status of 1 enables the button and any other integer disables it;
							// non-Integer results and failures leave the previous value.
							switch( adStatus )
							{
							case 1:
								mEnableOpen = true;
								break;
							case 0:
							default:
								mEnableOpen = false;
								break;
							}
						}
					}
					// アプリ一覧状態取得error
					@Override
					public void onFailure( Throwable error ) 
					{
					}
				} 
			);
			// Cleared as soon as the request is sent, whatever its outcome.
			mWaitEnableOpen = false;
		}
		else
		{
			mWaitEnableOpen = true;
		}
	}
	// 報酬開く開くボタンの有効確認状態を更新
	public void ApplilinkUpdateEnableOpenReward()
	{
		if( mInitialized )
		{
			RewardNetwork.getAdStatus( new ApplilinkNetworkHandler() 
				{
	                // 広告状態確認done
	                @Override
	                public void onSuccess(Object result)
	                {
	                	// 広告状態0:広告なし 1:広告あり
	                	// エラー時:広告なし
	                	if( result instanceof Integer )
	                	{
	                		Integer adStatus = (Integer)result;
	                		switch( adStatus )
	                		{
	                			case 1:
	                				mEnableOpenReward = true;
	                				break;
	                			case 0:
	                			default:
	                				mEnableOpenReward = false;
	                				break;
	                		}
	                	}
	                }
	
	                // サーバーへのリクエストでエラーが発生
	                @Override
	                public void onFailure(Throwable error)
	                {
	                }
				}
			);
			mWaitEnableOpenReward = false;
		}
		else
		{
			mWaitEnableOpenReward = true;
		}
	}
	// 未読数を更新
	public void ApplilinkUpdateUnreadCount()
	{
	}
	// アプリーンク一覧アクティビティ起動
	public void ApplilinkOpen()
	{
		// Opens only after initialization and a status check that enabled the button.
		if( mInitialized && mEnableOpen )
		{
			RecommendNetwork.openAppList( 
				this, 
				"ADL_TOP", 
				new ApplilinkWebViewListener() 
				{
					@Override
					public void OnOpened()
					{
					}
					
					@Override
					public void OnFailedOpen( Throwable e ) 
					{
						mApplilinkError = true;
					}
					
					@Override
					public void OnClosed() 
					{
					}
					
					@Override
					public void OnClosedWithError( int errorCode, String description )
					{
					}
				}
			);
		}
	}
	// 報酬アプリ一覧を開く
	public void ApplilinkOpenReward()
	{
		// Same gate as ApplilinkOpen, but it uses the reward status.
		if( mInitialized && mEnableOpenReward )
		{
			RewardNetwork.openAdScreen( 
					this, 
					"ADL_TOP", 
					new ApplilinkWebViewListener() 
					{
						
						@Override
						public void OnOpened()
						{
						}
						
						@Override
						public void OnFailedOpen( Throwable e ) 
						{
							mApplilinkError = true;
						}
						
						@Override
						public void OnClosed() 
						{
						}
						
						@Override
						public void OnClosedWithError( int errorCode, String description )
						{
						}
					}
				);
		}
		
	}
	
	public boolean IsApplilinkEnableOpen()
	{
		return mEnableOpen;
	}
	public boolean IsApplilinkEnableOpenReward()
	{
		return mEnableOpenReward;
	}
	public boolean IsApplilinkError()
	{
		return mApplilinkError;
	}
	public void SetApplilinkError( boolean value )
	{
		mApplilinkError = value;
	}
	
	// Fox sendConversion
	public void FoxSendConversion() 
	{
		AdManager ad = new AdManager( this ) ;
		// A new AdManager is built for each call.
		ad.sendConversion( "default" ) ;
	}
	
	// Fox sendLtvConversion
	public void FoxSendLtv( int value, int user_id ) 
	{
		AdManager ad = new AdManager( this ) ;
		LtvManager ltv = new LtvManager( ad ) ;
		String strUserID = String.valueOf( user_id );
		// The user ID is sent as its decimal string.
		ltv.sendLtvConversion( value, strUserID );
	}

	
	// アプリ終了
	public void ExitApplication()
	{
		// Ends the whole process.
		System.exit( 0 );
	}
	
	// デバイス取得
	public String GetDeviceName()
	{
		String deviceName = Build.MODEL;
		return deviceName;
	}
}
