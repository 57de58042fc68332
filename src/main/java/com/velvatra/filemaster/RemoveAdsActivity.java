/*
 * Starts an in-app billing purchase through the IabHelper held by the home activity and stores the
 * outcome in shared preferences. onCreate launches the purchase flow with request code 10001 only
 * when that helper exists and reports done; otherwise the activity closes at once. The billing
 * result comes back through onActivityResult, which passes it to the same helper so it can call
 * the purchase listener. The listener writes 0 or 1 under KEY_PURCHASED and, on success, logs an
 * analytics event and returns to HomeActivity.
 */
package com.velvatra.filemaster;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.ResourceManager;

public class RemoveAdsActivity extends Activity{

	 public void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		  IabHelper mHelper=ResourceManager.instance().homeActivity.mHelper;
		  // No content view is ever set, so finishing when the helper is missing or not ready
		  // avoids leaving a blank untitled window.
		  if(mHelper!=null&&mHelper.isIabHelperDone()){
		  	mHelper.launchPurchaseFlow(this, "sku_safebox", 10001,   
		  			mPurchaseFinishedListener);  
		  }else{
			  finish();
		  }
	  }
	 
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		    // The helper returns true when it consumed the result for its own purchase request;
		    // only other results fall through to the default handling.
		    if (!ResourceManager.instance().homeActivity.mHelper.handleActivityResult(requestCode, resultCode, data)) 
		    {
		        super.onActivityResult(requestCode, resultCode, data);
		    }
		}
	 
	 IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
	 = new IabHelper.OnIabPurchaseFinishedListener() {  
	  public void onIabPurchaseFinished(IabResult result,   
	      Purchase purchase)   
	  {   
	   if (result.isFailure()) {   
	     // Any failure writes 0, even if an earlier purchase had set the flag to 1.
	     SharedPreferences purchasedMap=getSharedPreferences("KEY_PURCHASED", 0);
			SharedPreferences.Editor editor = purchasedMap.edit();
			editor.putInt("KEY_PURCHASED", 0);
			editor.commit();		
			finish();
	   } else {   
		   
		   MobclickAgent.onEvent(RemoveAdsActivity.this, "SAFEBOX_BUY_SUCC_COUNT");
		   SharedPreferences purchasedMap=getSharedPreferences("KEY_PURCHASED", 0);
			SharedPreferences.Editor editor = purchasedMap.edit();
			editor.putInt("KEY_PURCHASED", 1);
			editor.commit();
			
			Intent intent=new Intent();
			intent.setClass(RemoveAdsActivity.this, HomeActivity.class);
			// CLEAR_TOP brings an existing HomeActivity forward and closes the activities stacked
			// above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			finish();   
	   }   
	     
	  }  
	 };
	  //**************************IAB END
	 
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
	 }
}
