/*
 * Collects device, network, app and location details once, when the singleton is built, then loads
 * ads for ad views on background threads and hands each result back to the view that asked.
 * startLoadContent stores a ContentParameters entry per view in senderParameters, stopping any
 * load still running for that view, and starts a ContentThread. That thread posts form data built
 * by getPostData from the request's own parameters plus the cached device fields, passes the body
 * or an error to the view's setResult, then drops the entry through stopLoadContent under the same
 * lock. Impressions go out separately on their own threads. setAdForTesting replaces the network
 * call with fixed content.
 */
package com.renvizo.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import com.renvizo.android.utils.DeviceUuidFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ContentManager
{
    static final String TAG = "ContentManager";

    /**
     * The "-" defaults are what the request carries for any detail that init cannot read, so the
     * server still gets every key.
     */
    private String mSiteId = "-";
    private String mAdUnit;
    private String mDevBrand = "-";
    private String mDevModel = "-";
    private String mDevManu = "-";
    private String mDevProduct = "-";
    private String mDevAndroidRelVer = "-";
    private String mDevScreenSize = "-";
    private String mDevCarrier = "-";
    private String mDevCarrierMCC = "-";
    private String mDevCarrierMNC = "-";
    private String mDevCarrierRoam = "-";
    private String mDevPhoneType = "-";
    private String mDeviceID_md5 = "-";
    private String mDeviceID_sha1 = "-";
    private String mUserAgent = "-";
    private String mAppPackage = "-";
    private String mAppName = "-";
    private String mLocale = "-";
    private String mAppVersion = "-";
    private String mDevConType = "-";
    private String mLocCoord = "-";
    private long mRefreshTime;
    private boolean mTestMode; 
    private RenviZoAdListener mListener;
    private RenviZoUserProfile mUserProfile;
    private boolean mNoAdsNoShow;

    private static final String INSTALLATION = "INSTALLATION";

    private String autoDetectParameters = "";
    private String userAgent = "";
    public  String mAdunit;
    private String mAdTypeForInterstitial;

     /**
      * Set by the first getInstance call; later calls return it unchanged.
      */
     private static ContentManager instance;

    /**
     * Static and written only by init, so it reads false until the first instance has been built.
     */
    private static boolean isSimAvailable;

    private boolean isMRAIDTesting = false;
    private String testAdContent;
    BaseAdViewCore mBaseAdViewCore;

    private String id = null;
    private boolean useSystemDeviceId = false;
    
    /**
     * Only the first WebView passed here is used: its user agent and application context are kept,
     * and WebViews passed on later calls are ignored. The null check is not synchronized.
     */
    public static ContentManager getInstance(WebView  webView) {
        if(instance == null) {
            instance = new ContentManager(webView);
        }
        return instance;
    }

    /**
     * One entry per ad view with a load in progress; the entry is removed when the load ends or is
     * stopped. All access goes through the synchronized start and stop methods.
     */
    private HashMap<BaseAdViewCore, ContentParameters> senderParameters = new HashMap<BaseAdViewCore, ContentParameters>();

    private ContentManager(WebView  webView) {
        userAgent = webView.getSettings().getUserAgentString();
        // The application context is kept rather than the WebView's own context, so the singleton
        // holds no reference to the view's context.
        this.context = webView.getContext().getApplicationContext();
        init();
    }

    class AsyncImpression {
        public String uri;
        public int counter = 0;
    }
    
    /**
     * Blocking GET that returns true only for status 200; any other status or any exception gives
     * false. Each call creates its own client and shuts down its connection manager in the finally
     * block, so nothing is shared between calls.
     */
    public boolean sendImpr(String uri) {
    	DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(uri);
		try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				return true;
			}
		} catch (Exception e) {
		} finally {
			client.getConnectionManager().shutdown();
		}
		return false;
    }
    
    public String getAutoDetectParameters() {
    	return this.autoDetectParameters;
    }

    public String getUserAgent() {
       	return this.userAgent;
    }

    public static boolean isSimAvailable() {
    	
    	return isSimAvailable;
    }
       
    /**
     * Runs sendImpr off the caller's thread and logs the uri through adLog when it fails; the
     * caller is never told the outcome.
     */
    public void sendImpression(final String uri, final AdLog adLog) {
		Thread thread = new Thread(){
			@Override
			public void run() {
					if (!sendImpr(uri)){
          	    		adLog.log(1, 2, "Impression is not sent", uri);
					}
			}
		};
		thread.start();
    }

    /**
     * A view can have only one load at a time: a new request for the same sender stops the old one
     * first. cTh is assigned before start, and stopLoadContent is synchronized on the same object,
     * so it cannot see this entry before its thread exists.
     */
    public synchronized void startLoadContent(
                                BaseAdViewCore sender, 
                                String siteId,
                                String adUnit, RenviZoUserProfile userProfile, boolean testMode, String campaignId, String App_Ad_Type, String Ad_Type, int SdkUseType, int Strict_Ad_UnitType, String Ad_Kind, String refURL, String xForwardedIP)
    {
    	if( senderParameters.containsKey(sender))
    		stopLoadContent(sender);

        ContentParameters parameters = new ContentParameters();
        parameters.sender = sender;
        parameters.siteId = siteId;
        parameters.adUnit = adUnit;
        parameters.userProfile = userProfile;
        parameters.testMode = testMode;
        parameters.campaignId = campaignId;
        parameters.adtype = Ad_Type;
        parameters.kind = Ad_Kind;
        parameters.strictAdUnit = Strict_Ad_UnitType;
        parameters.sdkUse=SdkUseType; 
        parameters.intsType=App_Ad_Type;
    	senderParameters.put(sender,  parameters);
    	parameters.refURLFromWebView=refURL;
    	parameters.forwardedIP = xForwardedIP;
    	
        ContentThread cTh = new ContentThread(parameters);
        parameters.cTh = cTh;
        cTh.setName("[" + TAG + "] LoadContent");
        cTh.start();
    }

    /**
     * Clearing sender makes the running thread skip its remaining setResult calls, and cancel only
     * sets a flag, so the network request itself runs to the end. A null or unknown sender does
     * nothing.
     */
    public synchronized void stopLoadContent(BaseAdViewCore sender)
    {
    	if( senderParameters.containsKey(sender))
    	{
    		senderParameters.get(sender).sender = null;
    		senderParameters.get(sender).cTh.cancel();
    		senderParameters.remove(sender);
    	}
    }    

	/**
	 * Holds one request's inputs together with the thread serving it; sender becomes null once the
	 * request is stopped.
	 */
	private class ContentParameters
	{
		public BaseAdViewCore sender;
		public String refURLFromWebView;
		
		public String siteId;
        public String adUnit; 
        public RenviZoUserProfile userProfile;
        public boolean testMode;
        public String campaignId;
        private String adtype;
		private String kind;
		public String forwardedIP;
        public int strictAdUnit;
        public int sdkUse;
        public String intsType;
        ContentThread cTh;
	}

    private class ContentThread extends Thread {
		/**
		 * Not volatile. It is read only after the response has been read, so a cancel that arrives
		 * earlier turns the result into an empty body with a "canceled" message.
		 */
		boolean isCanceled = false;
		ContentParameters parameters;

		public ContentThread(final ContentParameters parameters) {
			this.parameters = parameters;
		}

		@Override
		public void run() {
			HttpURLConnection urlConnection = null;
			Log.d(TAG, "Loading New Ad");
			// The body is built before any network work, so errors while building it are logged
			// inside getPostData and never reach the catch blocks below.
			String content = getPostData(parameters);
			try {
				if (isMRAIDTesting) {
					// Only the first 40 characters of the test content are logged; for example, a
					// 1000-character ad logs 40.
					Log.i(TAG, "in testing mode, setting: " + testAdContent.substring(0, Math.min(40, testAdContent.length())));
					if (parameters.sender != null) {
						// In test mode no request is made. The fixed content goes straight to the
						// view.
						parameters.sender.setResult(testAdContent, (isCanceled ? "canceled" : null));
					}
				} else {
					URL url = new URL("https://appad.adserver.example/mapp");
					Log.d(TAG, url.toString());

					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					
					// The site id is sent both as this header and as pazid in the body.
					urlConnection.setRequestProperty("X-ADQ-pazid", parameters.siteId);

					if (parameters.forwardedIP != null) {						
						urlConnection.setRequestProperty("X-Forwarded-For", parameters.forwardedIP);
					}
					
					if (parameters.refURLFromWebView != null) {					
						urlConnection.setRequestProperty("Referer", parameters.refURLFromWebView);
					}

					Log.d(TAG, "RefURL : " + parameters.refURLFromWebView);

					// This is a static setting, so it applies to every HttpURLConnection in the
					// process, not only this one.
					HttpURLConnection.setFollowRedirects(true);

					OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
					// Every value in the body is URL-encoded or numeric, so the bytes are ASCII
					// whatever the default charset is.
					out.write(content.getBytes());
					out.flush();
					out.close();

					InputStream is = urlConnection.getInputStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					StringBuffer responseBuffer = new StringBuffer();
					String line;
					// readLine strips line endings, and each line is followed by '\r'. For
					// example, a body of "a\nb" becomes "a\rb\r".
					while ((line = rd.readLine()) != null) {
						responseBuffer.append(line);
						responseBuffer.append('\r');
					}
					rd.close();

					// This branch runs after the body has already been read. The view gets an
					// empty result and the status code, and the entry is removed here because the
					// return skips the removal at the end of run; the finally block still
					// disconnects.
					if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						if (parameters.sender != null) {
							parameters.sender.setResult("",
									"Response code = " + urlConnection.getResponseCode());
						}
						synchronized (ContentManager.this) {
							stopLoadContent(parameters.sender);
						}
						return;
					}

					String responseValue = "";
					// When canceled, the view gets an empty body along with the "canceled"
					// message.
					if (isCanceled == false) {
						responseValue = responseBuffer.toString();
					}

					if (parameters.sender != null) {
						parameters.sender.setResult(responseValue, (isCanceled ? "canceled" : null));
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d(TAG, " ERROR :: MalformedURLException");
				if (parameters.sender != null) {
					// Both failure paths pass a null result and the exception text; the method
					// then goes on to remove the entry below.
					parameters.sender.setResult(null, e.toString() + ": " + e.getMessage());
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, " ERROR :: IOException" + urlConnection);
				if (parameters.sender != null) {
					parameters.sender.setResult(null, e.toString() + ": " + e.getMessage());
				}
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
					urlConnection = null;
				}
			}
			// Reached after success and after either caught exception. If the load was canceled,
			// sender is null here and the lookup finds nothing. sender is read under the lock that
			// startLoadContent and stopLoadContent hold, so a newer entry is never removed.
			synchronized (ContentManager.this) {
				stopLoadContent(parameters.sender);
			}
			
		}

		/**
		 * Only marks the thread. Nothing is interrupted.
		 */
		public void cancel() {
			isCanceled = true;
		}        
    }

    /**
     * Builds an application/x-www-form-urlencoded body that starts with '&'. For example, siteId
     * "abc", no adUnit, testMode true and no campaignId begin with
     * "&pazid=abc&test=true&reqType=app&sdk=…". URLEncoder.encode throws on null, so a null
     * siteId, adtype or intsType ends the building early; the catch logs it, and the fields
     * appended up to that point are returned.
     */
    private String getPostData(ContentParameters params)
    {
	    
	StringBuffer postData = new StringBuffer();
	RenviZoUserProfile userProfile = params.userProfile;

	try
        {
             postData.append("&pazid="       + URLEncoder.encode(params.siteId,"UTF-8"));
             if( null != params.adUnit)
                 postData.append("&adunit="  + URLEncoder.encode(params.adUnit,"UTF-8"));
             if( true == params.testMode)
                 postData.append("&test=true");
             if(  null != params.campaignId )
                 postData.append("&cid=" + URLEncoder.encode(params.campaignId,"UTF-8"));

             postData.append("&reqType=app"
                             + "&sdk="       + URLEncoder.encode("AdqAndroid2.3.2","UTF-8"));
                 postData.append("&ua="          + URLEncoder.encode(mUserAgent,"UTF-8"))
                         .append("&hwid:md5="    + URLEncoder.encode(mDeviceID_md5,"UTF-8"))
                         .append("&hwid:sha1="    + URLEncoder.encode(mDeviceID_sha1,"UTF-8"))
                         .append("&devModel="    + URLEncoder.encode(mDevModel,"UTF-8"))
                         .append("&devBrand="    + URLEncoder.encode(mDevBrand,"UTF-8"))
                         .append("&devPhoneType="+ URLEncoder.encode(mDevPhoneType,"UTF-8"))
                         .append("&devCarrier="  + URLEncoder.encode(mDevCarrier,"UTF-8"))
                         .append("&devCarrierMCC="   + URLEncoder.encode(mDevCarrierMCC,"UTF-8"));
             // Roaming is sent only when init found the device roaming; otherwise the key is left
             // out.
             if(mDevCarrierRoam.equals("true"))
             {
                    postData.append("&devCarrierRoam="   + URLEncoder.encode(mDevCarrierRoam,"UTF-8"));
             }
                 postData.append("&devCarrierMNC="   + URLEncoder.encode(mDevCarrierMNC,"UTF-8"))
                         .append("&devVer="    + URLEncoder.encode(mDevAndroidRelVer,"UTF-8"))
                         .append("&devManu="    + URLEncoder.encode(mDevManu,"UTF-8"))
                         .append("&devProd="    + URLEncoder.encode(mDevProduct,"UTF-8"));
                postData.append("&devSize="     + URLEncoder.encode(mDevScreenSize,"UTF-8"));
             // mDevConType and mLocCoord are null when init could not read them, and then their
             // keys are left out.
             if( null != mDevConType)
                 postData.append("&devConType="  + URLEncoder.encode(mDevConType,"UTF-8"));
                 postData.append("&appPackage="  + URLEncoder.encode(mAppPackage,"UTF-8"))
                         .append("&appName="     + URLEncoder.encode(mAppName,"UTF-8"))
                         .append("&appVer="      + URLEncoder.encode(mAppVersion,"UTF-8"))
                         .append("&locale="      + URLEncoder.encode(mLocale,"UTF-8"))
                         .append("&sdktype="      + URLEncoder.encode(String.valueOf(params.sdkUse),"UTF-8"))
                         .append("&adtype="      + URLEncoder.encode(params.adtype,"UTF-8"));
               
                if(null != params.kind)
                {
                	postData.append("&kind="      + URLEncoder.encode(params.kind,"UTF-8"));
                }
                // strict_adunit goes out only when kind is "app", in any letter case; kind itself
                // is sent whenever it is non-null.
                if(null != params.kind && params.kind.equalsIgnoreCase("app"))
                {
                	postData.append("&strict_adunit="      + URLEncoder.encode(String.valueOf(params.strictAdUnit),"UTF-8"));
                }
                postData.append("&intstype="      + URLEncoder.encode(params.intsType,"UTF-8"));
				   
             if( null != mLocCoord)
                 postData.append("&loc="      + URLEncoder.encode(mLocCoord,"UTF-8"));
             if( null != userProfile)
             {
                 // Age and income are sent only when positive and are appended without encoding
                 // because they are numbers. Each text field of the profile is sent only when
                 // non-null.
                 if( userProfile.age() > 0)
                     postData.append("&age="    + userProfile.age());
                 if( null != userProfile.state())
                     postData.append("&state="    + URLEncoder.encode(userProfile.state(),"UTF-8"));
                 if( null != userProfile.city())
                     postData.append("&city="    + URLEncoder.encode(userProfile.city(),"UTF-8"));
                 if( null != userProfile.dateOfBirth())
                     postData.append("&dob="    + URLEncoder.encode(userProfile.dateOfBirth(),"UTF-8"));
                 if( userProfile.income() > 0)
                     postData.append("&income="    + userProfile.income());
                 if( null != userProfile.gender())
                     postData.append("&gender="    + URLEncoder.encode(userProfile.gender(),"UTF-8"));
                 if( null != userProfile.interests())
                     postData.append("&interests="    + URLEncoder.encode(userProfile.interests(),"UTF-8"));
                 if( null != userProfile.keywords())
                     postData.append("&tags="    + URLEncoder.encode(userProfile.keywords(),"UTF-8"));
                 if( null != userProfile.postalCode())
                     postData.append("&zip="     + URLEncoder.encode(userProfile.postalCode(),"UTF-8"));
             }
         }catch(Exception E)
         {
             E.printStackTrace();
             Log.d(TAG,"Error in Post Data"+E.toString());
         }

         return postData.toString();
    }

    private void init()
    {
 	   // Runs once, from the constructor. Each group of lookups below has its own fallback, so one
 	   // failure leaves only that group's fields at their defaults.
 	   autoDetectParameters = "blah";
 	   mTestMode = false;
 	   mUserAgent = userAgent;


	   DeviceUuidFactory mDevice = new DeviceUuidFactory(context);
	   
	   HashMap<String, String> mDeviceID = mDevice.getDeviceUuid();

 	   // Takes the "md5" and "sha1" entries of the map that DeviceUuidFactory returns.
 	   mDeviceID_md5 = mDeviceID.get("md5");
	   mDeviceID_sha1 = mDeviceID.get("sha1");
        
 	   mDevModel = android.os.Build.MODEL;
 	   mDevBrand = android.os.Build.BRAND;
        mDevManu = android.os.Build.MANUFACTURER;
        mDevProduct = android.os.Build.PRODUCT;
        mDevAndroidRelVer = android.os.Build.VERSION.RELEASE;
        mAppPackage = context.getPackageName();
        try
        {
        	 TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        	 // This is set before anything else in the block can throw, so a later failure does
        	 // not affect it.
        	 isSimAvailable = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        	 String networkOperatorCode = tm.getNetworkOperator();
        	 if( null!= networkOperatorCode)
        	 {
        		 // The first three characters are the MCC and the rest are the MNC. For example,
        		 // "310260" gives MCC "310" and MNC "260". An operator string shorter than three
        		 // characters, such as an empty one, throws here, and the catch then leaves
        		 // carrier, roaming and phone type at "-".
        		 mDevCarrierMCC = networkOperatorCode.substring(0, 3);
        		 mDevCarrierMNC = networkOperatorCode.substring(3);
        	 }
        	 mDevCarrier = tm.getNetworkOperatorName();
        	 if( mDevCarrier == null || mDevCarrier.equals(""))
        	 {
        		 mDevCarrier = "-";
        	 }
        	 else
        	 {
        		 // The carrier name is lowercased; an empty or null name becomes "-".
        		 mDevCarrier =mDevCarrier.toLowerCase();
        	 }
        	// fetch data roaming
        	 boolean isRoam = tm.isNetworkRoaming();
        	 if(isRoam)
        		 mDevCarrierRoam ="true";
        	 int phonetype = tm.getPhoneType();
        	 if( phonetype == TelephonyManager.PHONE_TYPE_GSM)
    	 		mDevPhoneType = "gsm";
        	 else if(phonetype == TelephonyManager.PHONE_TYPE_CDMA)
     	 		mDevPhoneType = "cdma";
        	 else
        		 mDevPhoneType = "other";
        }
        catch(Exception E)
        {
        	// Ignore the exception
        }
       
        mDevConType = getDataConnectionType();
        
        try
        {
            PackageManager pm = context.getPackageManager();
            if (pm != null)
            {
                PackageInfo pinfo = pm.getPackageInfo(mAppPackage, 0);
                mAppVersion = pinfo.versionName;  

                // A missing package ends this block through NameNotFoundException and leaves both
                // the version and the name at "-".
                final ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);            		
                if (info != null) 
                {
	                CharSequence label = pm.getApplicationLabel(info);
	                if (label != null)
	                {
	                	mAppName = label.toString();
	                }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) 
         {
        }
        mLocale = context.getResources().getConfiguration().locale.toString();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width by height in pixels, for example "1080x1920".
        mDevScreenSize = metrics.widthPixels + "x" + metrics.heightPixels;
        mLocCoord = getLocCoordinates();
    }

    private String getLocCoordinates()
    {
        String loc = null;
        try
        {
            //Get the Location Service
            LocationManager lm =(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // Only enabled providers are considered. With none, or without location permission,
            // the lookup below throws, and the catch returns null.
            String locProvider = lm.getBestProvider(criteria, true);
            Location lastLocation = lm.getLastKnownLocation(locProvider);
            
            if(lastLocation==null)
            {
            	// Null means no fix is cached; no new location update is requested.
            	return null;
            }

            String lat = String.valueOf(lastLocation.getLatitude());
            String lon = String.valueOf(lastLocation.getLongitude());
    		// Formatted as "lat,lon", for example "37.42,-122.08".
    		loc = lat+","+lon;
        } catch(Exception except){return null;}
        return loc;
    }

    private String getDataConnectionType() 
    {
        String conTypeStr = null;
        try 
        {
            ConnectivityManager mCM = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network this is null; the call on the next line then throws, and the
            // catch returns null.
            NetworkInfo activeNw  = mCM.getActiveNetworkInfo();
            int conType = activeNw.getType();
            int conSubType = activeNw.getSubtype();
            if (conType == ConnectivityManager.TYPE_WIFI) 
            {
                conTypeStr = "wifi";
            }
            else if ( conType == ConnectivityManager.TYPE_MOBILE)
            {
                // A mobile network includes its subtype number; for example, subtype 13 gives
                // "mobile-13". Other types use both numbers, so type 9 with subtype 0 gives "9-0".
                conTypeStr = "mobile-" + conSubType;
            }
            else 
            {
               conTypeStr = "" + conType + "-" + conSubType;
            }  
        }catch (Exception exception) { return null; }
        return conTypeStr;
    }

	private Context context;


	/**
	 * Non-null HTML makes every later load hand back this content instead of calling the server;
	 * null turns that mode off. It applies to the shared instance, so every ad view is affected.
	 */
	public void setAdForTesting(String adHtml) {
		testAdContent = adHtml;
		if(adHtml != null) {
			isMRAIDTesting = true;
		}
		else {
			isMRAIDTesting = false;
		}
		
	}
}
