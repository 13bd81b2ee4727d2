/*
 * Shows the network layout. The gesture detector is created only if there is no connected network
 * when the activity is created; a single tap then opens AppStartB. With a network, touches get the
 * default Activity handling.
 */
package cn.dordator.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class NetActivity extends Activity{
	private GestureDetector gestureDetector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainnet);
		
		if(!isNetworkAvailable()) 
        {
            gestureDetector = new GestureDetector(this, new MyGestureListener());
        }
		
	}
	
	  /**
	   * True only when an active network exists and reports connected; a null NetworkInfo means no
	   * network.
	   */
	  private boolean isNetworkAvailable() {
	        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo info = cm.getActiveNetworkInfo();
	        return info != null && info.isConnected();
	    }
	  
	  @Override
	  public boolean onTouchEvent(MotionEvent event) {
	        // && binds before ||, so the detector's result is used only when it exists, and
	        // otherwise the event falls through to super.onTouchEvent.
	        return gestureDetector != null && gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	  }

	  public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

	        @Override
	        public boolean onSingleTapUp(MotionEvent e) 
	        {
	        	Log.i("cinnect", "single");
	        	Intent intent = new Intent();
	        	intent.setClass(NetActivity.this, AppStartB.class);
	        	NetActivity.this.startActivity(intent);
	             // This returns the superclass result, so the tap does not mark the event as
	             // consumed.
	             return super.onSingleTapUp(e);
	        }

	    }

}
