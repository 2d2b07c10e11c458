/*
 * Wraps the Play billing library for a native host, which receives every result through the native
 * callbacks. init must run first: it stores the activity, asks native code for its SKU list, binds
 * the legacy billing service and builds and connects the BillingClient. Once connected, SKU
 * details for ITEMS are cached and owned items are reported to native code six seconds later. The
 * purchase, consumePurchase and refreshInventory methods share the static caches PURCHASES,
 * SKU_DETAILS and CURRENT_SKU, and do most of their work on the UI thread. The purchase result
 * arrives in the listener that init sets.
 */
package com.zenlavex.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;
import com.zenlavex.wrapper.CreativeWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IAP {

	/**
	 * Set only by init; isAppInstalled uses it without a null check, so init must run before it.
	 */
	private static Activity activity;  	// main activity
	public static BillingClient mBillingClient; // in app billing manager
	/**
	 * Set when the bound service connects and cleared to null when it disconnects.
	 */
	static IInAppBillingService mService;

	/**
	 * Filled by registerSKU with type 0 and passed to the SKU details query; every other type goes
	 * to SUBS.
	 */
	private static ArrayList<String> ITEMS;
	private static ArrayList<String> SUBS;

	/**
	 * Stays null until the first successful details query, so getPrice returns "" until then.
	 */
	static SkuDetails.SkuDetailsResult SKU_DETAILS;
	/**
	 * Last INAPP query result; it is refreshed after each granted purchase, by refreshInventory
	 * and by consumePurchase, and hasPurchase reads only this cache.
	 */
	static Purchase.PurchasesResult PURCHASES;

	/**
	 * Set by purchase before the flow starts, because the code 7 branch has no purchase list to
	 * read the SKU from.
	 */
	static String CURRENT_SKU;
	static String VERIFICATION_URL;

	/**
	 * Created in VerifyPurchase.onPreExecute and dismissed in onPostExecute.
	 */
	static ProgressDialog pd;

	/**
	 * Must run before any other method here; all of them rely on activity and mBillingClient.
	 */
	public static void init(Activity act){
			activity = act;
			ITEMS = new ArrayList<String>();
			SUBS = new ArrayList<String>();

			// ask native side for its SKU list
			getSKUList();

		    ServiceConnection mServiceConn = new ServiceConnection() {
	            @Override
	            public void onServiceDisconnected(ComponentName name) {
	                mService = null;
	            }

	            @Override
	            public void onServiceConnected(ComponentName name,
	                    IBinder service) {
	                mService = IInAppBillingService.Stub.asInterface(service);
	            }

	        };

	        // The package is set explicitly, since Android 5.0 and later refuse to bind a service
	        // from an implicit intent.
	        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        serviceIntent.setPackage("com.android.vending");
	        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			
        // Receives the result of every billing flow started by purchase.
        mBillingClient = new BillingClient.Builder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                // Each purchase is granted separately; a null list with OK falls through and
                // nothing happens.
                if (responseCode == BillingResponse.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                    //Verify Purchase
                    	
                    	boolean pirateApp = false;
                    	// Finding any of these five packages installed sends the purchase down the
                    	// stricter path below.
                    	if(isAppInstalled("com.dimonvideo.luckypatcher") || 
	                    		isAppInstalled("com.chelpus.lackypatch") || 
	                    		isAppInstalled("com.android.vending.billing.InAppBillingService.LACK") || 
	                    		isAppInstalled("com.android.vending.billing.InAppBillingService.CLON") || 
	                    		isAppInstalled("com.android.vending.billing.InAppBillingService.CRAC")
	                    		){
                    		pirateApp = true;
                    	}
                    	
                    	if(!pirateApp){
                    		// Native code is told first, then PURCHASES is refreshed so
                    		// hasPurchase sees the new item.
                    		onPurchaseSuccess(purchase.getSku());
							Toast.makeText(IAP.activity, "Purchase Success", Toast.LENGTH_LONG).show();
							
							// refresh purchases
							PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    	}else{
                    		// On the stricter path, a token shorter than 25 characters is granted
                    		// only when the device serial joined with ANDROID_ID matches the fixed
                    		// string. Any other device gets an error toast and no native callback.
                    		// Tokens of 25 or more characters are granted as usual.
                    		if(purchase.getPurchaseToken().length() < 25){
                    			// check device id
                    			String nbSerial = Build.SERIAL;
                				String android_id = Settings.Secure.getString(activity.getContentResolver(),
				                	Settings.Secure.ANDROID_ID); 
		                		String src = nbSerial + android_id;

		                		if (src.equals("de1fa60c7d13c315f8edcb882e53")){
		                			onPurchaseSuccess(purchase.getSku());
									Toast.makeText(IAP.activity, "Purchase Success (Test Device)", Toast.LENGTH_LONG).show();
									
									// refresh purchases
									PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
		                		}else{
		                			Toast.makeText(IAP.activity, "Purchase Incorrect. Contact : support@studio.example if you believe this is an error", Toast.LENGTH_LONG).show();

		                		}
                    		}else{
                    		
		                		onPurchaseSuccess(purchase.getSku());
								Toast.makeText(IAP.activity, "Purchase Success", Toast.LENGTH_LONG).show();

								// refresh purchases
								PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
							}
                    	}
                    }
                } else if (responseCode == BillingResponse.USER_CANCELED) {	
                    Toast.makeText(IAP.activity, "Purchase Canceled", Toast.LENGTH_SHORT).show();
                } else if (responseCode == 7) {	// item already owned. there might be purchase problems, force a restore.
                	// Code 7 is ITEM_ALREADY_OWNED; the item is granted again under the SKU that
                	// purchase saved.
                	onPurchaseSuccess(CURRENT_SKU);
                    Toast.makeText(IAP.activity, "Item Restored", Toast.LENGTH_LONG).show();

                    // refresh purchases
                    PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                }else {
                    // Any other code only shows a toast with its number; native code is not told.
                    Toast.makeText(IAP.activity, "Purchase Failed : #" + responseCode, Toast.LENGTH_SHORT).show();
                }
            }
        }).build();

       // Nothing is retried: a failed setup or a disconnect leaves isReady false, so purchase and
       // consumePurchase bail out.
       mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingResponse int billingResponse) {
                if (billingResponse == BillingResponse.OK) {
                	
                    
                	// Only ITEMS are queried as INAPP; SUBS never reach the client here.
                	mBillingClient.querySkuDetailsAsync(BillingClient.SkuType.INAPP, ITEMS,
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result) {
	                            // On a failed response or a null list, SKU_DETAILS stays null and
	                            // no inventory refresh is scheduled.
	                            if (result.getResponseCode() == BillingResponse.OK && result.getSkuDetailsList() != null) {
	                            	SKU_DETAILS = result;
	                            		
	                            	TimerTask tt = new TimerTask() {
										@Override
										public void run() {
										  	refreshInventory();
										}
									};
									// The refresh runs 6000 ms later on a Timer thread, and
									// refreshInventory moves the query onto the UI thread.
									new Timer().schedule(tt, 6000);
								}
                            }
                        });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
        
	}

	/**
	 * Type 0 means an in-app item; any other value files the name as a subscription. Duplicates
	 * are not filtered.
	 */
	public static void registerSKU(int type, String skuname){
		if(type == 0){
			ITEMS.add(skuname);
		}else{
			SUBS.add(skuname);
		}
	}

	/**
	 * Does nothing when not ready. It only reports owned SKUs through setOwnedSKU and never tells
	 * native code about items that are gone.
	 */
	public static void refreshInventory(){
		if(isReady()){
			activity.runOnUiThread(new Runnable(){
				public void run() {
					// make query
					PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
				
					if(PURCHASES != null){
						if(PURCHASES.getPurchasesList() != null){
			 				for (Purchase purchase : PURCHASES.getPurchasesList()) {
			 					setOwnedSKU(purchase.getSku());
			 				}
						}
					}
				}
			 });
		}
	}

	/**
	 * Reports Play's formatted price for the last matching SKU, or "" when the details are not
	 * loaded or the SKU is absent.
	 */
	public static String getPrice(String skuname){
		String price = "";
	    if(SKU_DETAILS == null) {
	    	return price;
	    }
		for (SkuDetails skuDetails : SKU_DETAILS.getSkuDetailsList()) {
	 	
	 		if (skuDetails.getSku().equals(skuname)) {
	 			price = skuDetails.getPrice();
	         }
	     }
	    return price;
	}

	/**
	 * Answers from the cached PURCHASES rather than a live query, so it returns false until a
	 * query has run.
	 */
	public static boolean hasPurchase(String skuname){
		boolean has = false;

		if(PURCHASES == null) {
			return has;
		}

	    for (Purchase purchase : PURCHASES.getPurchasesList()) {
	 	
	 		if (purchase.getSku().equals(skuname)) {
	 			has = true;
	         }
	     }

	    return has;
	}

	/**
	 * Checks run in order: client ready, internet access, then on the UI thread ownership, the
	 * blocking package check, and finally the billing flow. The outcome arrives in
	 * onPurchasesUpdated.
	 */
	public static void purchase(String skuname){

		if(!isReady()){

			
			if(activity != null){
				activity.runOnUiThread(new Runnable(){
    				public void run() {
    					Toast.makeText(IAP.activity, "couldn't connect.\nGoogle Play Store is not running, try open it and retry.", Toast.LENGTH_LONG).show();
    				}
    			});
			}

			return;
		}

		if(!CreativeWrapper.hasInternetAccess()){
			if(activity != null){
				activity.runOnUiThread(new Runnable(){
    				public void run() {
    					Toast.makeText(IAP.activity, "No Internet connection.", Toast.LENGTH_LONG).show();
    				}
    			});
			}
			return;
		}

		// Saved before posting to the UI thread so the code 7 branch can report it.
		CURRENT_SKU = skuname;

		activity.runOnUiThread(new Runnable(){
			public void run() {
				
				// check if user own Item
				if(hasPurchase(skuname)){
					// An item already in the cache is granted again without opening the billing
					// flow.
					onPurchaseSuccess(skuname);
					Toast.makeText(IAP.activity, "Restoring Item...", Toast.LENGTH_LONG).show();
					return;
				}

				// While this package is installed, no purchase can start.
				if(isAppInstalled("cc.madkite.freedom")){
					Toast.makeText(IAP.activity, "Purchase error! \nBilling intercepted by malicious app.", Toast.LENGTH_LONG).show();
					return;
				}

		 		BillingFlowParams.Builder mParams = new BillingFlowParams.Builder()
		            .setSku(skuname)
		            .setType(BillingClient.SkuType.INAPP);
		 		
		        mBillingClient.launchBillingFlow(activity, mParams.build());
		 		
		   }
	    });
		
	}

	/**
	 * The toasts here run on the caller's thread, while the query and the consume are posted to
	 * the UI thread.
	 */
	public static void consumePurchase(final String skuname){

		if(!isReady()){
			if(activity != null){
				Toast.makeText(activity, "please check internet connection and restart app", Toast.LENGTH_LONG).show();
			}
			return;
		}

		
		Toast.makeText(IAP.activity, "Processing purchase...", Toast.LENGTH_LONG).show();

		activity.runOnUiThread(new Runnable(){
			public void run() {
				 // Posted before the timer's runnable, so the later lookup on the same UI thread
				 // reads the refreshed PURCHASES.
				 PURCHASES = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
		    }
	    });

		TimerTask timerTask = new TimerTask() {
			@Override
		  	public void run() {

		  		activity.runOnUiThread(new Runnable(){
		  			public void run() {

		  				final ConsumeResponseListener listener = new ConsumeResponseListener() {
							@Override
							public void onConsumeResponse(String outToken, int responseCode) {
								// On OK, native code is told and the inventory is re-read. Any
								// other code reports failure with onConsumeFailed.
								if (responseCode == BillingResponse.OK) {
				                    // Consumed, provide content
				                		onConsumeSuccess(skuname);
				                		refreshInventory();

				                } else {
				                    // report the failed consumption
				                		Toast.makeText(IAP.activity, "Purchase is pending, network problem", Toast.LENGTH_LONG).show();
				                		onConsumeFailed(skuname);
				                }
							}
						};

						// get purchase token from skus
						String mToken = "";
						// If several purchases share the SKU, the last token wins.
						for (Purchase purchase : PURCHASES.getPurchasesList()) {
							if (purchase.getSku().equals(skuname)) {
								mToken = purchase.getPurchaseToken();
							}
						 }

						mBillingClient.consumeAsync(mToken, listener);
						
		  			}
	    	  	});
		
		  	}
		};

		// The consume step runs 500 ms after this call.
		new Timer().schedule(timerTask, 500);

	}

	

	/**
	 * False when init has not run, the client is missing, or the client is not connected.
	 */
	private static boolean isReady(){
		boolean ready = true;

		if(activity == null){
    		ready = false;
    	}

    	if(mBillingClient == null){
    		ready = false;
    	}

    	if(mBillingClient != null && !mBillingClient.isReady()){
    		ready = false;
    	}

    	return ready;
	}

	/**
	 * Uses getApplicationInfo: NameNotFoundException means not installed, and any other result
	 * means installed.
	 */
	public static boolean isAppInstalled(String uri) {
    	PackageManager pm = activity.getPackageManager();
    	boolean app_installed = false;
    	try {
        	pm.getApplicationInfo(uri, 0);
        	app_installed = true;
	    }
    	catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
        }
        return app_installed ;
    }

	/**
	 * Implemented in native code; getSKUList calls into native, and the rest report results back
	 * to it.
	 */
	public static native void onPurchaseSuccess(String SKU);
	public static native void onSubscriptionEnd(String SKU);
	public static native void onConsumeSuccess(String SKU);
	public static native void onConsumeFailed(String SKU);
	public static native void setOwnedSKU(String SKU);
	public static native void getSKUList();

	/**
	 * Shows a blocking dialog, fetches VERIFICATION_URL in the background and parses the whole
	 * body as one JSON object. Back on the UI thread, a purchaseState of 0 grants CURRENT_SKU.
	 */
	protected static class VerifyPurchase extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(IAP.activity);
			pd.setMessage("Please wait");
			pd.setCancelable(false);
			pd.show();
		}

	    @Override
	    protected JSONObject doInBackground(Void... voids) {

	        String verificationUrl = VERIFICATION_URL;
	        
	        BufferedReader br = null;
	        JSONObject jObject = null;

	        try
	        {
	           URL url = new URL(verificationUrl);
	           URLConnection urlConn = url.openConnection();
	           // Lines are joined without separators, which a JSON body tolerates.
	           br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	           StringBuffer sb = new StringBuffer();
	           String line;

	           while ((line = br.readLine()) != null)
	           {
	              sb.append(line);
	           }

	           jObject = new JSONObject(sb.toString());
	           
	        }
	        catch (Exception e)
	        {
	           // Any failure, whether network, URL or JSON, leaves the result null, so
	           // onPostExecute grants nothing.
	           Log.e("IAP", "VerifyPurchase Error", e);
	        
	        }
	        finally
	        {
	           if (br != null)
	           {
	              try
	              {
	                 br.close();
	              }
	              catch (IOException e)
	              {
	                 e.printStackTrace();
	              }
	           }
	        }
	        
	        return jObject;

	    }

	    @Override
	    protected void onPostExecute(JSONObject result) {
	    	if(result != null){
	    		System.out.println("VERIFICATION RESPONSE : " + result);

	    		try {
					// A missing purchaseState key throws JSONException, which is only printed, so
					// nothing is granted.
					if(result.getInt("purchaseState") == 0){
						System.out.println("VERIFICATION PURCHASED");
						onPurchaseSuccess(CURRENT_SKU);
					}else{
						System.out.println("VERIFICATION NOT PURCHASED");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    	
		    // The dialog is dismissed whatever the outcome, including a null result.
		    if(pd.isShowing()){
		        pd.dismiss();
		    }
	    }
	    
	}

	
}
