/*
 * Robolectric tests that run ContentManager against the local AdServerStandIn and check what
 * reaches the server and what the WebView shows. setUp fakes carrier, network, location and app
 * version before getInstance is called. Each test starts a load, waits for the named load threads
 * and drains the main looper, then reads the last /mapp request and the view's last
 * loadDataWithBaseURL. Further tests cover stopping a load, the test-ad override, impression
 * sending and the fallback device id.
 */
package com.renvizo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.renvizo.android.stubs.AdServerStandIn;
import com.renvizo.android.utils.DeviceUuidFactory;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(ContentManagerTest.Runner.class)
// The stand-in serves with the JDK's TLS, which fails once Conscrypt is put first among the providers.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContentManagerTest
{
    /**
     * Takes org.apache.http from the Apache client, as an app that bundles it does, and not from
     * the few legacy classes of that package in android-all.
     */
    public static class Runner extends RobolectricTestRunner
    {
        public Runner(Class<?> testClass) throws InitializationError
        {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
        {
            // Starts from the default configuration and only adds the exclusion; the trailing dot
            // limits it to that package and its subpackages.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    /**
     * Static, so every test shares one server, and lastHeaders and lastBody can still hold an
     * earlier test's request.
     */
    private static AdServerStandIn server;
    private BaseAdViewCore view;
    private ContentManager manager;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new AdServerStandIn();
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    /** The device as the first getInstance sees it; ContentManager keeps what it detects then. */
    @Before
    public void setUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Reaches the server as appVer "1.4".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.4";
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // An operator code is the MCC's three digits followed by the MNC, so "310260" is expected
        // back as MCC 310 and MNC 260.
        phone.setNetworkOperator("310260");
        // Expected in the request lowercased, as "t-mobile".
        phone.setNetworkOperatorName("T-Mobile");
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        // A connected Wi-Fi network is expected to be sent as devConType "wifi".
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.5);
        location.setLongitude(77.25);
        // Expected back as loc "12.5,77.25", latitude first.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        view = new BaseAdViewCore(app);
        manager = ContentManager.getInstance(view);
    }

    private void load(String siteId, RenviZoUserProfile profile)
    {
        // The last two arguments reappear as the Referer and X-Forwarded-For headers in
        // loadShowsTheAdAndSendsTheProfile.
        manager.startLoadContent(view, siteId, "banner", profile, false, null, "inline", "html", 1, 2, "app",
                "https://app.example/page", "203.0.113.7");
    }

    /** Waits, bounded, for the load threads, then runs what they posted to the main thread. */
    private void awaitLoads() throws InterruptedException
    {
        // Lists only threads still alive; a load that already finished needs no join, and each
        // join waits at most 10 s.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().equals("[" + ContentManager.TAG + "] LoadContent"))
            {
                thread.join(10000);
            }
        }
        // Runs the Runnable that setResult posted, so the shadow WebView records the load.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownAd()
    {
        // Null when the view was never given any HTML.
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(view).getLastLoadDataWithBaseURL();
        return shown == null ? null : shown.data;
    }

    private static String sent(String name)
    {
        return AdServerStandIn.field(server.lastBody(), name);
    }

    @Test
    public void startDetectsTheDevice() throws Exception
    {
        load("site-start", null);
        awaitLoads();

        assertEquals("310", sent("devCarrierMCC"));
        assertEquals("260", sent("devCarrierMNC"));
        assertEquals("t-mobile", sent("devCarrier"));
        assertEquals("gsm", sent("devPhoneType"));
        // Roaming is never set in setUp, so the field is expected to be absent.
        assertNull(sent("devCarrierRoam"));
        assertEquals("wifi", sent("devConType"));
        assertEquals("12.5,77.25", sent("loc"));
        assertEquals("1.4", sent("appVer"));
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, sent("devSize"));
        assertEquals("2", sent("strict_adunit"));
        assertEquals(view.getSettings().getUserAgentString(), sent("ua"));
        assertTrue(ContentManager.isSimAvailable());
        // The user agent is read from the view's own WebSettings.
        assertEquals(view.getSettings().getUserAgentString(), manager.getUserAgent());
    }

    @Test
    public void loadShowsTheAdAndSendsTheProfile() throws Exception
    {
        RenviZoUserProfile profile = new RenviZoUserProfile();
        // 0 means not given, so age is expected to be missing from the body while income 50000 is
        // sent.
        profile.setAge(0);
        profile.setCity("Austin");
        profile.setGender("f");
        profile.setIncome(50000);
        load("site-load", profile);
        awaitLoads();

        // The server writes \n line ends, and the expected text has \r in their place, so this
        // pins down how content passes through the load path.
        assertEquals("<html><body>\r<p>Ad for site site-load, unit banner</p>\r</body></html>\r", shownAd());
        assertEquals("site-load", server.lastHeaders().getFirst("X-ADQ-pazid"));
        assertEquals("203.0.113.7", server.lastHeaders().getFirst("X-Forwarded-For"));
        assertEquals("https://app.example/page", server.lastHeaders().getFirst("Referer"));
        assertEquals("Austin", sent("city"));
        assertEquals("f", sent("gender"));
        assertEquals("50000", sent("income"));
        assertNull(sent("age"));
    }

    @Test
    public void loadWithoutSiteIdGivesNoAdAndAReason() throws Exception
    {
        // An empty site id makes the server answer 400, and the view logs that reason instead of
        // showing anything.
        load("", null);
        awaitLoads();

        assertNull(shownAd());
        assertTrue(ShadowLog.getLogsForTag(BaseAdViewCore.TAG).get(0).msg.contains("400"));
    }

    @Test
    public void stoppedLoadHandsTheViewNoResult() throws Exception
    {
        load("site-stop", null);
        // Stopping right after starting must leave the view with neither HTML nor a logged reason.
        manager.stopLoadContent(view);
        awaitLoads();

        assertNull(shownAd());
        assertTrue(ShadowLog.getLogsForTag(BaseAdViewCore.TAG).isEmpty());
    }

    @Test
    public void testAdReplacesTheNetworkUntilCleared() throws Exception
    {
        manager.setAdForTesting("<p>test ad</p>");
        load("site-test-ad", null);
        awaitLoads();
        // Cleared before the asserts so the second load below goes to the network.
        manager.setAdForTesting(null);

        assertEquals("<p>test ad</p>", shownAd());
        // The shared server may hold no request yet, or one from an earlier test, so this only
        // checks that this load's site id never reached /mapp.
        assertNotEquals("site-test-ad", server.lastHeaders() == null ? null : server.lastHeaders().getFirst("X-ADQ-pazid"));

        load("site-test-ad", null);
        awaitLoads();
        assertEquals("site-test-ad", server.lastHeaders().getFirst("X-ADQ-pazid"));
    }

    @Test
    public void sendImprIsTrueOnlyOn200()
    {
        int before = server.impressions();
        // GET /imp answers 200 and bumps the count; /missing answers 404, which must give false.
        assertTrue(manager.sendImpr("https://appad.adserver.example/imp?ad=1"));
        assertEquals(before + 1, server.impressions());
        assertFalse(manager.sendImpr("https://appad.adserver.example/missing"));
    }

    @Test
    public void sendImpressionReturnsAtOnceAndLogsAFailure() throws Exception
    {
        // Port 0 picks a free port; the socket accepts connections but never answers, so only a
        // call that does not block can return here.
        try (ServerSocket silent = new ServerSocket(0))
        {
            manager.sendImpression("http://appad.adserver.example:" + silent.getLocalPort() + "/imp", new AdLog());
            // The server has not answered, so a blocking call could not have returned yet.
            assertTrue(ShadowLog.getLogsForTag("AdsSDK").isEmpty());
            // Accepting and closing the connection with no reply makes the background request
            // fail, which should then be logged.
            silent.accept().close();
        }
        // Polls for up to 10 s, because the failure is logged by another thread.
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowLog.getLogsForTag("AdsSDK").isEmpty() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(10);
        }
        assertTrue(ShadowLog.getLogsForTag("AdsSDK").get(0).msg.contains("Impression is not sent"));
    }

    @Test
    public void deviceIdWithoutAndroidIdIsKept()
    {
        Application app = RuntimeEnvironment.getApplication();
        // A null ANDROID_ID forces the SharedPreferences fallback.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String md5 = new DeviceUuidFactory(app).getDeviceUuid().get("md5");

        // 32 hex characters is the length of an MD5 digest; the second factory must read the
        // stored UUID and give the same hash.
        assertEquals(32, md5.length());
        assertEquals(md5, new DeviceUuidFactory(app).getDeviceUuid().get("md5"));
    }
}
