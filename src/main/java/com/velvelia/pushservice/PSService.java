/*
 * Runs a started service whose worker thread wakes every three minutes, records a last-run time
 * through PSInit, and once every fifteen wakeups, only between 17:00 and 19:59 local time, asks a
 * server for notification lines keyed by the device's Android ID, locale and an MD5 hash. Each
 * line is parsed, checked against installed packages (directly or through a group list), given a
 * news title, image and description from a further request, and rebroadcast as an intent whose
 * action names the chosen package. The static PSRunApp arms a wake-up alarm to PSBootReceiver,
 * pings the current app, and sets the shared static PSError flag to end the loop when PSInit
 * reports the last run as too old. PSSendStatistic reports a shown notification as an analytics
 * event on its own thread.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

public class PSService extends Service {
	/**
	 * Set true by each onStartCommand and false by onDestroy; volatile so the worker thread sees
	 * onDestroy's write and leaves its loop.
	 */
	private volatile boolean isRunning = false;
	/**
	 * Static so the static PSRunApp can halt the worker loop of the running instance;
	 * onStartCommand clears it again.
	 */
	private static boolean PSError = false;
	static final String LOG_TAG = "psvpush_UnityPlugin";
	static PowerManager pm; 
	static PowerManager.WakeLock wl;
	/**
	 * Sleep between wakeups of the worker loop, in milliseconds.
	 */
	private static long updateTime = 180 * 1000; // 3 min
	/**
	 * count is static and starts at 14, so the first server check comes after the first 3-minute
	 * sleep, when it reaches 15; it then resets to 0, so later checks come every 15 sleeps, 45
	 * minutes apart. checkservicetime is the 900 that PSRunApp hands to PSInit.checktimediff.
	 */
	private static int checkservicetime = 15*60, count = 14;
	/**
	 * secretKey is appended to every hashed string sent to the server; the other three are path
	 * fragments appended to the base URL from PSInit.GetPSUrl, the last one already carrying the
	 * start of its query.
	 */
	private static String secretKey = "PS_SECRET_KEY_PLACEHOLDER",
						PSGetData = "psgetdata.php?",
						PSGetGroup = "psgetgroup.php?",
						PSGetPMData = "psgetpmdata.php?q=https://play.google.com/store/apps/details?id=";

	/**
	 * Action of the alarm broadcast that PSRunApp aims at PSBootReceiver; the cancel path builds
	 * the same intent so it matches.
	 */
	private static String ACTION_WATCHDOG_OF_SERVICE = "com.velvelia.pushservice.PSBootReceiver";

    /**
     * Every log guarded by this flag stays off; a few unguarded Log.d calls in the loop and in
     * PSRunApp still log.
     */
    private static boolean TurnOnLog = false;
    private static boolean resconnect;
    /**
     * Base server URL, reread from PSInit before each check and passed on to getPSData.
     */
    private String PSURL;

	public PSService() {
    }

	@Override
	public IBinder onBind(Intent intent) {
    	// Returning null means clients cannot bind; the service is only started.
    	return null;
    }
	
	/**
	 * Worker that owns the polling loop; as a Thread field it can run only once per service
	 * instance, which is why onStartCommand checks its state before starting it.
	 */
	Thread PSServiceTask = new Thread(new Runnable(){
		
        @Override
        public void run(){

            Context currContext = getApplicationContext();
            String currdate = PSInit.currentdatetime(currContext);
            // Stored before PSRunApp reads it back, so the comparison there sees this run's start
            // time.
            PSInit.SetLastRunTime(currContext,currdate);

            // Arms the watchdog alarm 2,700,000 ms, that is 45 minutes, ahead; if PSRunApp sets
            // PSError here, the loop below never runs and the service stops at once.
            PSRunApp(getApplicationContext(),true,2700000);
            // Ends when onDestroy clears isRunning or PSRunApp sets PSError; exceptions inside one
            // pass are caught below and do not end it.
            while( isRunning && !PSError ){
            	try {

                    // An interrupt from onDestroy throws here, is caught at the bottom of the
                    // loop, and the loop condition then sees isRunning false.
                    Thread.sleep(updateTime);
                    count = count + 1;

                    currdate = PSInit.currentdatetime(currContext);
                    // Updated on every wakeup, not only on the wakeups that query the server.
                    PSInit.SetLastRunTime(currContext,currdate);

                    Log.d(LOG_TAG, "PSService.run currcount=" + count);
                    if( count >= 15 ){
                    	// Checked again after the sleep, since onDestroy or PSRunApp may have
                    	// changed the flags meanwhile; if so the loop breaks without a request.
                    	if( isRunning && !PSError ){
                    		int currhour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                        	Log.d(LOG_TAG, "PSService.run currhour=" + currhour);
                        	// Reset even outside the hour window, so the next chance comes another
                        	// 15 wakeups later.
                        	count = 0;

                        	// Only hours 17, 18 and 19 pass; at 16:59 currhour is 16 and the check
                        	// is skipped until count reaches 15 again.
                        	if( currhour < 20 & currhour >= 17 ){
                                PSURL = PSInit.GetPSUrl(currContext);

                        		// Stays en if reading the default locale throws.
                        		String pslocale = "en";
                        		try {
                        			pslocale = Locale.getDefault().getLanguage();
                        		} catch( Exception e ) {
                        			//Nothing
                        		}
                    		
                        		// The server gets both the values and this hash of android_id,
                        		// locale and secretKey joined in that order; a different order or
                        		// key gives a different hash.
                        		String hash = MD5Sum(android_id + pslocale + secretKey);
                        		String query_url = PSURL + PSGetData + "psaid=" + android_id + "&pslocale=" + pslocale + "&hash=" + hash;
                        		// Charset for reading the data and group responses; the news
                        		// response is always read as UTF-8.
                        		String psencoding = "UTF-8";
                        		// The boolean result is not used.
                        		getPSData(psencoding, query_url,PSURL,pslocale);
                        	}
                    	}
                    	else { //!isRunning || PSError
                    		break;
                    	}
                    }//count
            	}//try
            	catch(Exception e){
            		// Any exception, including runtime ones escaping getPSData, ends only this
            		// pass of the loop.
            		e.printStackTrace();
            	}//catch
            }//while
            // Stops the service once the loop has ended for either reason.
            stopSelf();
        }
        
    });
	
	/**
	 * Filled in onCreate, which runs before onStartCommand can start the worker that reads it.
	 */
	private String	android_id="";

	@SuppressLint("NewApi")
	@Override
    public void onCreate(){
		super.onCreate();
		// Device identifier from secure settings; it goes into every data and group query and into
		// their hashes.
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if( TurnOnLog ){
			Log.d(LOG_TAG, "android_id=" + android_id);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if( TurnOnLog ){
			Log.d(LOG_TAG, "PSService.onStartCommand.Start ok");
		}
		// Only logs the redelivery and retry flags, and only when logging is on; it changes no
		// state.
		readFlags(flags);
		isRunning = true;
		// PSError is static and may still be true from an earlier PSRunApp call, so it is cleared
		// before the worker starts.
		PSError = false;
		// A Thread can run only once, so later start commands on the same instance only refresh
		// the flags.
		if( PSServiceTask.getState() == Thread.State.NEW ){
			PSServiceTask.start();
		}
		// The system will not restart the service on its own after killing it.
		return Service.START_NOT_STICKY; 
    }

	void readFlags(int flags){
		if( (flags & Service.START_FLAG_REDELIVERY) == Service.START_FLAG_REDELIVERY ){
			if( TurnOnLog ){
	    		Log.d(LOG_TAG,"START_FLAG_REDELIVERY" );
        	}
        }
    	if( (flags & Service.START_FLAG_RETRY) == Service.START_FLAG_RETRY ){
    		if( TurnOnLog ){
    			Log.d(LOG_TAG,"START_FLAG_RETRY" );
    		}
    	}
    }
	
	/**
	 * Static so it works without a service instance: with set true it arms a one-shot wake-up
	 * alarm timeout milliseconds from now, with set false it cancels that alarm; either way it
	 * then pings the app and may stop the service.
	 */
	@SuppressLint({"InlinedApi","Wakelock"})
	public static void PSRunApp(Context context,boolean set,int timeout) {
      Intent i = new Intent();
		i.setAction(ACTION_WATCHDOG_OF_SERVICE);
		i.setClass(context, PSBootReceiver.class);
		// Request code 0 and FLAG_UPDATE_CURRENT yield the same PendingIntent on each call, so a
		// new alarm replaces the previous one and cancel finds it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if( set ) {
			// RTC_WAKEUP counts wall-clock time and wakes the device; with 2700000 the broadcast
			// goes out 45 minutes later.
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, pendingIntent);
		} else {
			mAlarmManager.cancel(pendingIntent);
		}
		
		// Action named after this app's package, the same form getPSData uses for notification
		// intents, here sent with pushid 0 and an empty muid.
		String rerunaction = "PSService." + context.getPackageName();
		Intent rerunintent = new Intent();
		rerunintent.setAction(rerunaction);
		// Also reaches packages in the stopped state, which broadcasts skip by default.
		rerunintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		rerunintent.putExtra("pushid",0);
		rerunintent.putExtra("muid","");
		if( TurnOnLog ){
			Log.d(LOG_TAG, "PSService.PSRunApp.rerun");
		}
		context.sendBroadcast(rerunintent);

        //Proverka vipolnyaet li sluzhba rabotu
        String lastrundate  = PSInit.GetLastRunTime(context);
        String currdate = PSInit.currentdatetime(context);

        // PSInit decides from the stored time, the current time and the 900 limit whether the
        // service still counts as running; on false the service is stopped and PSError ends the
        // worker loop at its next check.
        boolean psrunapp = PSInit.checktimediff(lastrundate, currdate,checkservicetime);
        if( !psrunapp ){
            context.stopService(new Intent(context, PSService.class));
            // Set after stopService so a worker still alive in this process stops at its next
            // condition check.
            PSError = true;
            Log.d(LOG_TAG, "PSService.PSServiceTask.longsleeprerun");
        }
    }
	
	/**
	 * Sends one analytics event per call on a new thread and returns at once; every failure is
	 * swallowed, so the caller gets no result.
	 */
	@SuppressLint({"UseValueOf","InlinedApi","Wakelock"})
	public static void PSSendStatistic(final Context context,final String psuid,final String psdata,final int id,final String PropertyID,final String ClientID){
        Thread PSSendStatisticTask = new Thread(new Runnable(){
    		
            @Override
            public void run(){
                // Same en fallback as the worker loop.
                String pslocale = "en";
        		try {
        			pslocale = Locale.getDefault().getLanguage();
        		} catch( Exception e ) {
        			//Nothing
        		}
                
                try {
                	String BundleID = context.getPackageName();
                	String titleCat = "PSService";
                	String titleAction = "ShowNotification: " + id;
            		// Event hit with category PSService, action ShowNotification plus id, label
            		// psuid, language, and the package as app name and id; values are joined here
            		// without encoding.
            		String sendurl = "http://www.google-analytics.com/collect?v=1&tid=" + PropertyID + "&cid=" + ClientID + "&t=event&ec=" + titleCat + "&ea=" + titleAction + "&el=" + psuid + "&ul=" + pslocale + "&an=" + BundleID + "&aid=" + BundleID + "&qt=2500&z=185";
            		URL sendpsurl = new URL(sendurl);
            		// Rebuilding through the multi-argument URI constructor percent-encodes
            		// characters not allowed in a URI, such as the space in ShowNotification: 7,
            		// which the raw string still contains.
            		URI sendpsuri = new URI(sendpsurl.getProtocol(), sendpsurl.getUserInfo(), sendpsurl.getHost(), sendpsurl.getPort(), sendpsurl.getPath(), sendpsurl.getQuery(), sendpsurl.getRef());
            		HttpURLConnection sendconnect = (HttpURLConnection)sendpsuri.toURL().openConnection();
            		sendconnect.setRequestMethod("GET");
            		int timeoutConnection = 20000;
            		sendconnect.setConnectTimeout(timeoutConnection);
            		sendconnect.setReadTimeout(timeoutConnection);
            		sendconnect.connect();
            		// Reading the response code makes the request complete; the code itself is
            		// ignored.
            		sendconnect.getResponseCode();
                    
                	sendconnect.disconnect();
                	
                } catch(Exception e){
                }
            }
        });
		PSSendStatisticTask.start();
	}

	/**
	 * Fetches the notification list from query_url, handles each line in order and broadcasts an
	 * intent for each line that passes its checks; every path returns false, and failures of the
	 * main request are logged only when logging is on.
	 */
	@SuppressLint({"UseValueOf","InlinedApi"})
	public boolean getPSData(final String encoding, final String query_url,String PSURL,String pslocale) {
		try {
			URL url = new URL(query_url);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			
			// 20 s to connect and 45 s to read, as for the group request; the news request reads
			// with 30 s.
			int timeoutConnection = 20000; int timeoutSocket = 45000;
			conn.setConnectTimeout(timeoutConnection);
			conn.setReadTimeout(timeoutSocket);
			conn.connect();
			
			int status = conn.getResponseCode();
			
			// Only 200 and 201 are read; any other status just disconnects.
			if( status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED ){
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), encoding));
				StringBuilder sb = new StringBuilder();
				String line;
				
				// readLine strips line ends and each line gets a newline back, so the text always
				// ends with one.
				while ((line = br.readLine()) != null) {sb.append(line+"\n");}
				br.close();
				
				String httpanswer = sb.toString();
				if( TurnOnLog ){
                	Log.d(LOG_TAG, "PSService.getPSdata Point01");
                }
                if( TurnOnLog ){
                	Log.d(LOG_TAG, "PSService.getPSdata.httpanswer=" + httpanswer + " \nlength=" + httpanswer.length() );
                }
                
                conn.disconnect();

                if( httpanswer.length()>0 ){
                    // split drops trailing empty strings, so the final newline adds no entry.
                    String[] notifarrayall = httpanswer.split("\n");
                    if(notifarrayall==null)
                        return false;
                    // Parallel arrays indexed by line: entry s of each belongs to line s.
                    int nalength = notifarrayall.length;
                    int[] d_pushid = new int[nalength];
                    String[] d_gamepackage = new String[nalength];
                    String[] d_muid = new String[nalength];
                    String[] d_title = new String[nalength];
                    String[] d_text = new String[nalength];
                    String[] d_url = new String[nalength];
                    String[] d_version= new String[nalength];
                    int[] d_flag = new int[nalength];
                    String[] d_small_icon_name = new String[nalength];
                    String[] d_group= new String[nalength];
                    Intent[] PushIntent = new Intent[nalength];
                    String[] psaction = new String[nalength];
                    String[] d_newstitle =  new String[nalength];
                    String[] d_newsimg= new String[nalength];
                    String[] d_newsdescr= new String[nalength];
                    boolean[] sendpsnotif = new boolean[nalength];
                    String[] newsgamepackage = new String[nalength];
                    
                    int s = 0;
                    for( s=0;(s<nalength);s++ ){
                        // Each line starts as sendable; the installation checks below may turn it
                        // off.
                        sendpsnotif[s]=true;
                        String[] currentnotif;
                        // Each line needs at least ten semicolon-separated fields, the text ones
                        // non-empty; otherwise an index exception, which the IO catches here do
                        // not handle, ends the whole call and reaches the catch in the worker
                        // loop.
                        currentnotif = notifarrayall[s].split(";");
                        try {
                            d_pushid[s]=Integer.parseInt(currentnotif[0]);
                        } catch (Exception e) {
                            // A non-numeric push id becomes 0 rather than dropping the line.
                            d_pushid[s]=0;
                            if( TurnOnLog ){
                                Log.d(LOG_TAG, "PSService.getPSdata.pushid=" + currentnotif[0] + "Error");
                            }
                        }
                        // Text fields 1 to 6, 8 and 9 lose their last character, so a field read
                        // as abcX is kept as abc.
                        d_gamepackage[s] = currentnotif[1].substring(0,currentnotif[1].length()-1);
                        d_muid[s] = currentnotif[2].substring(0,currentnotif[2].length()-1);
                        d_title[s] = currentnotif[3].substring(0,currentnotif[3].length()-1);
                        d_text[s] = currentnotif[4].substring(0,currentnotif[4].length()-1);
                        d_url[s] = currentnotif[5].substring(0,currentnotif[5].length()-1);
                        d_version[s] = currentnotif[6].substring(0,currentnotif[6].length()-1);
                        try{
                        // Field 7 is parsed as it stands, with no character dropped; an unparsable
                        // value becomes 2, which sends the line down the direct branch below.
                        d_flag[s] = Integer.parseInt(currentnotif[7]);
                        }
                        catch(Exception e)
                        {
                            d_flag[s] = 2;
                        }
                        d_small_icon_name[s] = currentnotif[8].substring(0,currentnotif[8].length()-1);
                        d_group[s] = currentnotif[9].substring(0,currentnotif[9].length()-1);
                        psaction[s] = "";
                        newsgamepackage[s]="";

                        // Direct branch unless flag is 1 with a non-empty group: flag 2 with group
                        // g1 is direct, flag 1 with group g1 goes to the group lookup.
                        if(d_flag[s]!=1||d_group[s].length()<=0) {
                            // A line whose package is not installed is still parsed and its news
                            // still fetched, but nothing is broadcast for it.
                            if(!PSReceiver.isPackageInstalled(getApplicationContext(), d_gamepackage[s]))
                            	sendpsnotif[s] = false;
                            // The intent action is PSService followed by the package name.
                            psaction[s] = "PSService." + d_gamepackage[s];
                            newsgamepackage[s] = d_gamepackage[s];

                        }

                        else {
                            if(TurnOnLog)
                                Log.d(LOG_TAG, "PSService. Point02");
                            // News package comes from the url field starting at index 20; Math.min
                            // stops short urls from throwing, so a 15-character url gives an empty
                            // string and a 30-character one its last 10 characters.
                            newsgamepackage[s]=d_url[s].substring(Math.min(20,d_url[s].length()),d_url[s].length());
                            
                            // Group lines stay unsent until a package from the group list is found
                            // installed.
                            sendpsnotif[s] = false;
                            // Same hash scheme as the data query, with the group in place of the
                            // locale.
                            String group_hash = MD5Sum(android_id + d_group[s] + secretKey);
                            String group_query_url = PSURL + PSGetGroup + "psaid=" + android_id + "&psgroup=" + d_group[s] + "&hash=" + group_hash;
                            
                            URL group_url = new URL(group_query_url);
                            HttpURLConnection group_connect = (HttpURLConnection)group_url.openConnection();
                            group_connect.setRequestMethod("GET");
                            int group_timeoutConnection = 20000; int group_timeoutSocket = 45000;
                            group_connect.setConnectTimeout(group_timeoutConnection);
                            group_connect.setReadTimeout(group_timeoutSocket);
                            group_connect.connect();
                            
                            int group_status = group_connect.getResponseCode();
                            
                            if( group_status == HttpURLConnection.HTTP_OK || group_status == HttpURLConnection.HTTP_CREATED ){
                                BufferedReader group_br = new BufferedReader(new InputStreamReader(group_connect.getInputStream(), encoding));
                                StringBuilder group_sb = new StringBuilder();
                                String group_line;
                                
                                while ((group_line = group_br.readLine()) != null) {group_sb.append(group_line+"\n");}
                                group_br.close();
                                
                                String group_httpanswer = group_sb.toString();                    
            	                group_connect.disconnect();
                           
            	                if( group_httpanswer.length() > 0){
            		                // The first character of the response is dropped before
            		                // splitting it into one package name per line.
            		                String[] group_notifarrayall = group_httpanswer.substring(1,group_httpanswer.length()).split("\n");
            		                if( group_notifarrayall.length >= 1){
            		                	String[] group_gamepackage = new String[group_notifarrayall.length];
            		                	int i = 0;
            		                	// pick the first installed package of the group
            		                	while( !sendpsnotif[s] && i<group_notifarrayall.length ){
        		                			group_gamepackage[i] = group_notifarrayall[i];
            		                		if( PSReceiver.isPackageInstalled(getApplicationContext(), group_gamepackage[i]) ){
            		                			psaction[s] = "PSService." + group_gamepackage[i];
    		                					d_gamepackage[s] = group_gamepackage[i];
    		                					sendpsnotif[s] = true;
            		                		}
            		                		i = i + 1;
            		                	}
            		                } else {
            		                	psaction[s] = "PSService." + getApplicationContext().getPackageName();
                		                d_small_icon_name[s] = "small_icon_notify";
                                        if( d_group[s].equals("0") ){
                		                	sendpsnotif[s] = true;
                				        }
            		                }
            	                }
                            }
                        }
                        
                        if( TurnOnLog ){
                        	Log.d(LOG_TAG, "PSService. Point03" );
                        }
                        // News is requested for every line, sent or not, using the package chosen
                        // before any group lookup.
                        String news_url = PSURL + PSGetPMData + newsgamepackage[s] + "&hl=" + pslocale;
                        // For two particular base URLs the news request goes to a fixed host
                        // instead of PSURL.
                        if( PSURL.equals("http://shop.partner.example/PushService/") || PSURL.equals("http://shop.partner.example/PushService/Test/"))
                    		news_url = "http://www.studio.example/Scripts/PushService/" + PSGetPMData + newsgamepackage[s] + "&hl=" + pslocale;
                        // An IOException here leaves the loop and the whole call, so lines after
                        // this one are not handled.
                        URL psnewsurl = new URL(news_url);
                        HttpURLConnection psnewsconnect = (HttpURLConnection)psnewsurl.openConnection();
                        psnewsconnect.setRequestMethod("GET");
                        int news_timeoutConnection = 20000; int news_timeoutSocket = 30000;
                        psnewsconnect.setConnectTimeout(news_timeoutConnection);
                        psnewsconnect.setReadTimeout(news_timeoutSocket);
                        psnewsconnect.connect();
                        
                        int statusnews = psnewsconnect.getResponseCode();
                        
                        // On any other status the news fields stay null and the intent carries
                        // null news extras.
                        if( statusnews == HttpURLConnection.HTTP_OK || statusnews == HttpURLConnection.HTTP_CREATED ){
                            if( TurnOnLog ){
                            	Log.d(LOG_TAG, "PSService. Point04" );
                            }
                            BufferedReader brnews = new BufferedReader(new InputStreamReader(psnewsconnect.getInputStream(), "UTF-8"));
                            StringBuilder sbnews = new StringBuilder();
                            String linenews;
                            
                            while ((linenews = brnews.readLine()) != null) {sbnews.append(linenews+"\n");}
                            brnews.close();
                            
                            String httpanswer_news = sbnews.toString();
                            
                            psnewsconnect.disconnect();
                            
                            if( httpanswer_news.length() > 0 ){
                            	String[] notifarraynews = httpanswer_news.split("\n");
        		                String[] newsdata = new String[notifarraynews.length];
        		                int i;
        		                //htmlreplace
        		                for( i = 0; i < notifarraynews.length; i = i + 1){
        		                	String new_str;
        		                	// Lines of one character or less become empty; longer ones
        		                	// lose their last character, as the data fields do.
        		                	if( notifarraynews[i].length() > 1){
        		                		new_str = notifarraynews[i].substring(0, notifarraynews[i].length()-1);
        		                	} else {
        		                		new_str = "";
        		                	}
        		                	// Paragraph and line-break tags become newlines and closing
        		                	// paragraph tags vanish, so <p>Hi</p><br> turns into newline,
        		                	// Hi, newline.
        		                	newsdata[i] = new_str.replace("<p>", "\n");
        			                new_str = newsdata[i].replace("</p>","");
        			                newsdata[i] = new_str.replace("<br>","\n"); 
        		                }
        		                
        		                // The response needs at least three lines, in order title, image,
        		                // description; fewer throws and ends the call through the worker
        		                // loop's catch.
        		                d_newstitle[s] = newsdata[0].trim();
        		                if( newsdata[1].length()>2 ){
        		                	// Longer than two characters, the image line drops its first
        		                	// two, so ab/img.png becomes /img.png.
        		                	d_newsimg[s] = newsdata[1].substring(2,newsdata[1].length()).trim();
        		                } else {
        		                	d_newsimg[s] = newsdata[1].trim();
        		                }
        		                d_newsdescr[s] = newsdata[2].trim();
                            }
                        }

                        if( TurnOnLog ){
                        	Log.d(LOG_TAG, "PSService. Point05" );
                        }
                        // Only lines still marked sendable are broadcast, each as its own intent.
                        if(sendpsnotif[s]) {
                            if( TurnOnLog ){
                            	Log.d(LOG_TAG, "PSService. Point06" );
                            }
                            PushIntent[s] = new Intent();
                            PushIntent[s].setAction(psaction[s]);
                            PushIntent[s].addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            PushIntent[s].putExtra("pushid", d_pushid[s]);
                            PushIntent[s].putExtra("gamepackage", d_gamepackage[s]);
                            PushIntent[s].putExtra("muid", d_muid[s]);
                            PushIntent[s].putExtra("title", d_title[s]);
                            PushIntent[s].putExtra("text", d_text[s]);
                            PushIntent[s].putExtra("url", d_url[s]);
                            PushIntent[s].putExtra("version", d_version[s]);
                            PushIntent[s].putExtra("flag", d_flag[s]);
                            PushIntent[s].putExtra("s_icon", d_small_icon_name[s]);

                            // Fixed alert choices for every notification: vibrate on, sound and
                            // lights off.
                            PushIntent[s].putExtra("vibrate", true);
                            PushIntent[s].putExtra("sound", false);
                            PushIntent[s].putExtra("lights", false);

                            PushIntent[s].putExtra("newstitle", d_newstitle[s]);
                            PushIntent[s].putExtra("newsimg", d_newsimg[s]);
                            PushIntent[s].putExtra("newsdescr", d_newsdescr[s]);
                            PushIntent[s].putExtra("group",d_group[s]);
                            // Sent from the service context; the flag set above lets it reach
                            // stopped packages too.
                            sendBroadcast(PushIntent[s]);
                        }
                    }// for
                    // After the loop the main connection is closed again and false is returned, as
                    // on every other path.
                    conn.disconnect();
                    return false;
                } else {
                    conn.disconnect();
                }
			} else {
				conn.disconnect();
			}		
		}	catch(MalformedURLException e){
			if( TurnOnLog ){
				Log.d(LOG_TAG, "PSService.ERROR MalformedURLException: " + e);
			}
		}	catch(IOException e){
			if( TurnOnLog ){
				Log.d(LOG_TAG, "PSService.ERROR IOException: " + e);
			}
		}
		// Reached after a status other than 200 or 201, an empty answer, or a caught exception.
		return false;
	}
	
	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
	 * digits; BigInteger drops leading zeros, so a digest starting with byte 0x0a prints 31 digits
	 * and the loop puts one 0 back.
	 */
	private static String MD5Sum(String strforconvert){	
		byte[] digest = new byte[0];
		try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(strforconvert.getBytes());
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        // Signum 1 keeps the value non-negative, so no minus sign appears in the hex.
        BigInteger bigInt = new BigInteger(1, digest);
        String md5Hex = bigInt.toString(16);
        
        while( md5Hex.length() < 32 ) {
            md5Hex = "0" + md5Hex;
        }
        return md5Hex;
	}

	@Override
	public void onDestroy(){
		// The flag is cleared before the interrupt, so the woken worker sees isRunning false and
		// leaves its loop.
		isRunning = false;
		PSServiceTask.interrupt();
		super.onDestroy();
	}
}
