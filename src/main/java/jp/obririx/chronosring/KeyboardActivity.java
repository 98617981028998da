/*
 * Full-screen text field whose limits come from static fields that
 * CRSActivity.StartKeyboardActivity sets before launching it. The soft keyboard opens at once. On
 * Enter key-up the text is returned under "EDITTEXT_DATA" with RESULT_OK and the activity closes.
 * Leaving by other means returns no text.
 */
package jp.obririx.chronosring;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class KeyboardActivity extends Activity 
{

	public EditText mEditText;
	public static int mInputType;
	public static int mMaxLines;
	public static int mMaxLength;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		mEditText = new EditText( this );
		// 縦サイズ
		mEditText.setMaxLines( mMaxLines );
		// キーボードタイプ
		if( mInputType == 1 )
		{
			mEditText.setInputType( InputType.TYPE_CLASS_NUMBER );
		}
		else
		{
			if( mMaxLines == 1 )
			{
				mEditText.setInputType( InputType.TYPE_CLASS_TEXT );
			}
			else
			{
				mEditText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE );
			}
		}
		// 横サイズ
		InputFilter[] inputFilter = {new InputFilter.LengthFilter( mMaxLength )};
		mEditText.setFilters( inputFilter );
		mEditText.setOnKeyListener( new View.OnKeyListener() 
		{
			public boolean onKey( View v, int keyCode, KeyEvent event )
			{
				// Only key-up of Enter finishes; every other event returns false and is handled by
				// the field as normal.
				if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER )
				{
					Intent data = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString( "EDITTEXT_DATA", mEditText.getText().toString() );
					data.putExtras( bundle );
					setResult( Activity.RESULT_OK, data );
					finish();
					
					return true;
				}
				else
				{
					return false;
				}
			}
		} );
		// Forces the soft keyboard to show as soon as the window appears.
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
		setContentView( mEditText );
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
