/*
 * Registers an app install with a push server and keeps the push service running, with helpers
 * built on the default SharedPreferences. PSStart copies its arguments into static fields and
 * settles on a device id. A worker thread then saves the values and sends a signed registration
 * GET when the id is new or changed. After that it starts PSService if no matching service runs.
 * GetPSUrl caches the server base URL and re-fetches it at most once per updateurltime seconds.
 * PSSendClick uses the saved UID, PropertyID and ClientID to report a click event, and GetPSNews
 * and PSSetIsNews read and clear the stored news fields.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PSInit extends Application {
    static final String LOG_TAG = "psvpush_UnityPlugin";
    private static Context Startcontext;
    /**
     * 1 means the caller's id matches the saved UID. 0 makes the worker thread send a registration
     * request.
     */
    private static int isregistered;
    private static String secretKey = "PS_SECRET_KEY_PLACEHOLDER";
    private static String PSURL;
    private static String CheckPSURL = "https://registry.example/PushService/psgeturl.php";
    private static String PSRegistrar = "psregistrarv2.php?";
    private static String Starts_app_icon;
    private static String Startmyapp_blank_title;
    private static String Startlastpsuid;
    private static String StartPropertyID;
    private static String StartClientID;
    /**
     * The value is in seconds because checktimediff compares it with a difference in seconds:
     * 259200 / 3600 = 72 hours between server URL checks.
     */
    private static int updateurltime = 259200;
    private static boolean TurnOnLog = false;

    //----------------------------------------------------
    //       Основной метод - точка входа в библиотеку
    //----------------------------------------------------
    public static String PSStart(Context context, String s_app_icon, String myapp_blank_title, String lastpsuid) {
        // Supplies a placeholder Analytics property id and an empty client id.
        return PSStart(context, s_app_icon, myapp_blank_title, lastpsuid, "UA-00000000-0", "");
    }

    //----------------------------------------------------
    //       Основной метод - точка входа в библиотеку
    //----------------------------------------------------
    @SuppressLint({ "InlinedApi", "NewApi" }) public static String PSStart(Context context, String s_app_icon, final String myapp_blank_title, String lastpsuid, String PropertyID, String ClientID) {
        final SharedPreferences sp;
        // These statics are read later by the worker thread, so a second PSStart before the thread
        // runs makes it use the newer values.
        Startcontext = context;
        Starts_app_icon = s_app_icon;
        Startmyapp_blank_title = myapp_blank_title;
        Startlastpsuid = lastpsuid;
        isregistered = 1;
        StartPropertyID = PropertyID;
        StartClientID = ClientID;

        sp = PreferenceManager.getDefaultSharedPreferences(Startcontext);
        String SavedPSUID = sp.getString("UID","");
        // Ids shorter than 2 characters count as absent. A short argument with a saved UID reuses
        // the saved one and stays registered. Short with nothing saved is a first run. A usable
        // argument that differs from the saved UID forces re-registration under the argument.
        if(Startlastpsuid.length() < 2){
            if(SavedPSUID.length() > 2) {
                Startlastpsuid = SavedPSUID;
            }else{
                isregistered = 0; //Первый запуск
            }
        }else{
            if(!Startlastpsuid.equals(SavedPSUID)){
                isregistered = 0;
            }
        }

        String android_id = "";
        // A new id is made only when neither the caller nor preferences gave one. ANDROID_ID is
        // used if it has at least 2 characters, otherwise a random 128-character string.
        if(isregistered == 0 && Startlastpsuid.length() < 2) {
            android_id = Settings.Secure.getString(Startcontext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(android_id == null || android_id.length() < 2){
                Startlastpsuid = GetPushUID();
            }else{
                Startlastpsuid = android_id;
            }
        }

        //Делаем все в отдельном потоке
        Thread PSStartTask = new Thread(new Runnable(){
            @Override
            public void run() {
        // The work runs off the calling thread because GetPSUrl and PSSendGetRequest may do
        // network I/O.
        try {
            String advid = "";
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("advid", advid);
            // The UID is committed before registration is tried. On an I/O failure,
            // PSSendGetRequest removes it, so the next PSStart with a short id counts as a first
            // run again.
            ed.putString("UID", Startlastpsuid);
            ed.putString("blank_title", Startmyapp_blank_title);
            ed.putString("s_app_icon",  "" + Starts_app_icon);
            // This may block on an HTTP fetch; it returns the cached URL while the last check is
            // under 72 hours old.
            ed.putString("PSURL",  GetPSUrl(Startcontext));
            ed.putString("PropertyID",  StartPropertyID);
            ed.putString("ClientID",  StartClientID);
            ed.commit();

            if(isregistered == 0) {
                PSSendGetRequest(Startcontext, Startcontext.getPackageName(), Startlastpsuid, currentdatetime(Startcontext), timezone(Startcontext), advid);
            }
            PSStartService(Startcontext);
            if(TurnOnLog) Log.d(LOG_TAG, "PSStartTask.ok");

        } catch (Exception e) {
            if(TurnOnLog) Log.d(LOG_TAG, "PSStart.ERROR: " + e);
            }
            }
            });
        PSStartTask.start();

        if(TurnOnLog) Log.d(LOG_TAG, "PSStart.ok");
        // Returns at once with the chosen id; saving, registering and starting the service finish
        // later on the worker thread.
        return Startlastpsuid;
    }

    /**
     * Index order: 0 news flag ("-1" if never stored), 1 title, 2 image URL, 3 description, 4
     * flag, 5 package.
     */
    public static String[] GetPSNews(Context context){
        String[] result = new String[6];
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        result[0] = sp.getString("psisnews","-1");
        //0 - нет новых сообщений
        result[1] = sp.getString("pstitle","");
        result[2] = sp.getString("psimgurl","");
        result[3] = sp.getString("psdescr","");
        result[4] = sp.getString("psflag","0");
        result[5] = sp.getString("pspackage","");
        return result;
    }

    //Отправка статистики клика
    public static void PSSendClick(Context context, String targeturl) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String psaid = sp.getString("UID","");
        String PropertyID = sp.getString("PropertyID", "UA-00000000-0");
        String pslocale = "en";
        try {
            pslocale = Locale.getDefault().getLanguage();
        } catch(Exception locale_err) {}
        String BundleID = context.getPackageName();
        String titleCat = "PSService";
        // Drops the first 20 characters of the URL. For example, a 30-character URL keeps its last
        // 10, and anything up to 20 characters gives an empty suffix. Math.min keeps the start
        // index in range.
        String titleAction = "ClickURL: " + targeturl.substring(Math.min(20, targeturl.length()), targeturl.length());
        String ClientID = sp.getString("ClientID", "");

        //Google Analytics URL
        String sendclickurl = "http://www.google-analytics.com/collect?" +
                "v=1&" +
                "tid=" + PropertyID + "&" +
                "cid=" + ClientID + "&" +
                "t=event&" +
                "ec=" + titleCat + "&" +
                "ea=" + titleAction + "&" +
                "el=" + psaid + "&" +
                "ul=" + pslocale + "&" +
                "an=" + BundleID + "&" +
                "aid=" + BundleID;

        Thread PSSendClickTask = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    URL sendpsurl = new URL(sendclickurl);
                    URI sendpsuri = new URI(sendpsurl.getProtocol(), sendpsurl.getUserInfo(), sendpsurl.getHost(), sendpsurl.getPort(), sendpsurl.getPath(), sendpsurl.getQuery(), sendpsurl.getRef());
                    HttpURLConnection sendconnect = (HttpURLConnection) sendpsuri.toURL().openConnection();
                    sendconnect.setRequestMethod("GET");
                    sendconnect.setConnectTimeout(20000);
                    sendconnect.setReadTimeout(20000);
                    sendconnect.connect();
                    // Reading the response code makes the request go out and waits for the reply;
                    // the code itself is ignored.
                    sendconnect.getResponseCode();
                    sendconnect.disconnect();
                } catch (MalformedURLException e) {
                    if(TurnOnLog) Log.d(LOG_TAG, "PSSendClick.ERROR MalformedURLException: " + e);
                } catch (IOException e) {
                    if(TurnOnLog) Log.d(LOG_TAG, "PSSendClick.ERROR IOException: " + e);
                } catch (URISyntaxException et) {
                    if(TurnOnLog) Log.d(LOG_TAG, "PSSendClick.ERROR URISyntaxException: " + et);
                }
            }
        });
        PSSendClickTask.start();
    }

    //Возвращает url расположения серверной части
    public static String GetPSUrl(Context context){
        String currPSurl = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String lastPSurl = sp.getString("PSURL","");
        String lastPSurlUpdate = sp.getString("PSURLUPD","2000-01-01 00:00:00");
        String currdatestr = currentdatetime(context);

        // checktimediff is true only when the last check is not in the future and at most
        // updateurltime seconds old. The default "2000-01-01 00:00:00" therefore forces a fetch on
        // first use.
        if(!checktimediff(lastPSurlUpdate, currdatestr, updateurltime)){
            try {
                URL geturl_url = new URL(CheckPSURL);
                HttpURLConnection geturl_connect = (HttpURLConnection) geturl_url.openConnection();
                geturl_connect.setRequestMethod("GET");
                geturl_connect.setConnectTimeout(15000);
                geturl_connect.setReadTimeout(20000);
                geturl_connect.connect();
                int status = geturl_connect.getResponseCode();

                if (status==HttpURLConnection.HTTP_OK || status==HttpURLConnection.HTTP_CREATED) {
                    BufferedReader geturl_br = new BufferedReader(new InputStreamReader(geturl_connect.getInputStream(),"UTF-8"));
                    StringBuilder geturl_sb = new StringBuilder();
                    String geturl_line;
                    while ((geturl_line = geturl_br.readLine()) != null) {
                        geturl_sb.append(geturl_line+"\n");
                    }
                    geturl_br.close();
                    String httpanswer = geturl_sb.toString();
                    geturl_connect.disconnect();
                    if(httpanswer.length() > 1){
                        currPSurl = httpanswer.substring(0, httpanswer.length()-1);
                        if(!currPSurl.equals(lastPSurl)){
                            lastPSurl = currPSurl;
                        }
                    }else{
                        // The built-in fallback is used only when no URL is cached; a cached URL
                        // is kept when the reply is empty.
                        if(lastPSurl.length() < 1) lastPSurl = "http://registry.example/PushService/";
                    }
                }
            }catch(Exception err){
                if(lastPSurl.length() < 1) lastPSurl = "http://registry.example/PushService/";
            }

            // The check time is saved whether the fetch worked or not, so the next fetch waits a
            // full interval. The URL itself is not saved here; PSStart stores it under PSURL.
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("PSURLUPD", currdatestr);
            ed.commit();
        }

        return lastPSurl;
    }

    //Сохраняет время последнего запуска
    public static void SetLastRunTime(Context context, String lastruntime){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("LastRunTime", lastruntime);
        ed.commit();
    }

    //Возвращает время последнего запуска
    public static String GetLastRunTime(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The default uses the same "yyyy-MM-dd HH:mm:ss" format that checktimediff parses.
        return sp.getString("LastRunTime","2000-01-01 00:00:00");
    }

    private static String MD5Sum(String strforconvert){
        byte[] digest = new byte[0];
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(strforconvert.getBytes());
            digest = algorithm.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // BigInteger drops leading zero digits, so the loop pads back to the 32 hex characters of
        // a 16-byte digest. For example, a digest starting with byte 0x0a yields 31 digits and
        // gets one "0".
        String hexString = new BigInteger(1, digest).toString(16);
        while (hexString.length() < 32){
            hexString = "0" + hexString;
        }
        return hexString;
    }

    private static void PSSendGetRequest(Context context, String currentpackagename, String psuid, String currentdate, int currenttimezone, String advid){
        // The hash covers the package, id, date, offset and secretKey, in that order and with no
        // separators. It matches the values placed in the query below.
        String hash = MD5Sum(currentpackagename + psuid + currentdate + currenttimezone + secretKey);
        PSURL = GetPSUrl(context);
        final String query_url = PSURL + PSRegistrar + "packagename=" + currentpackagename + "&psuid=" + psuid + "&date=" + currentdate + "&timeoffset=" + currenttimezone + "&advid=" +advid + "&hash=" + hash;
        Thread PSSendTask = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    URL psurl = new URL(query_url);
                    // Rebuilding through URI percent-encodes the space inside the date parameter
                    // before the request is sent.
                    URI psuri = new URI(psurl.getProtocol(), psurl.getUserInfo(), psurl.getHost(), psurl.getPort(), psurl.getPath(), psurl.getQuery(), psurl.getRef());
                    HttpURLConnection connect = (HttpURLConnection) psuri.toURL().openConnection();
                    connect.setRequestMethod("GET");
                    connect.setConnectTimeout(15000);
                    connect.setReadTimeout(20000);
                    connect.connect();
                    int status = connect.getResponseCode();
                    connect.disconnect();
                    // Any status other than 200 or 201 is turned into an IOException so it takes
                    // the same path as a network failure.
                    if (status!=HttpURLConnection.HTTP_OK && status!=HttpURLConnection.HTTP_CREATED) throw new IOException("status " + status);
                } catch (MalformedURLException e) {
                    if(TurnOnLog) Log.d(LOG_TAG, "PSSendGetRequest.ERROR MalformedURLException: " + e);
                } catch (IOException e) {
                    //Not registered: drop the saved UID so that the next start registers again
                    PreferenceManager.getDefaultSharedPreferences(context).edit().remove("UID").commit();
                    if(TurnOnLog) Log.d(LOG_TAG, "PSSendGetRequest.ERROR IOException: " + e);
                } catch (URISyntaxException et) {
                    if(TurnOnLog) Log.d(LOG_TAG, "PSSendGetRequest.ERROR URISyntaxException: " + et);
                }
            }
        });
        PSSendTask.start();
        if(TurnOnLog) Log.d(LOG_TAG, "PSSendGetRequest.ok");
    }

    //Запуск сервиса если его еще нет
    public static void PSStartService(Context context){
        // This is the same check as PSBootReceiver, without the PSRunApp call when the service is
        // found.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runservices = am.getRunningServices(200);
        Iterator<ActivityManager.RunningServiceInfo> psi = runservices.iterator();
        ActivityManager.RunningServiceInfo processinform;
        boolean flag = false;
        while(psi.hasNext()){
            processinform = psi.next();
            if (processinform.process.contains("velvelia.pushservice")) {
                flag = true;
                Log.d(LOG_TAG, "PSStartService.Сервис уже запущен");
            }
        }
        if( !flag) {
            Log.d(LOG_TAG, "PSStartService.Запускаю новый сервис");
            Intent myIntent = new Intent(context, PSService.class);
            context.startService(myIntent);
        }
        Log.d(LOG_TAG, "PSStartService.ok");
    }

    private static String GetPushUID(){
        return RandomString(128, true, true);
    }

    public static String RandomString(int UIDlength, boolean useSpecial, boolean useUpper) {
        String SpecialSymbolsList = "()0123456789_-";
        String UpperCaseList = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String LowerCaseList = "abcdefghijklmnopqrstuvwxyz";
        // A disabled list is replaced by a single space, so a space can then appear in the result.
        // With both lists enabled, the alphabet has 14 + 26 + 26 = 66 characters.
        if(!useSpecial) SpecialSymbolsList = " ";
        if(!useUpper) UpperCaseList = " ";
        String AllSymbols = "";
        // The order of the lists changes only the order of the alphabet, not which characters it
        // holds.
        int randres = (int)(Math.random() * 5);
        switch (randres) {
            case 0:
                AllSymbols = SpecialSymbolsList + UpperCaseList + LowerCaseList;
                break;
            case 1:
                AllSymbols = SpecialSymbolsList + LowerCaseList + UpperCaseList;
                break;
            case 2:
                AllSymbols = UpperCaseList + SpecialSymbolsList + LowerCaseList;
                break;
            case 3:
                AllSymbols = UpperCaseList + LowerCaseList + SpecialSymbolsList;
                break;
            case 4:
                AllSymbols = LowerCaseList + SpecialSymbolsList + UpperCaseList;
                break;
            case 5:
                AllSymbols = LowerCaseList + UpperCaseList + SpecialSymbolsList;
                break;
        }

        String randString = "";
        for(int i = 0; i < UIDlength; i++){
            // Math.random() is below 1, so the index stays within 0 to length - 1. The characters
            // are picked one at a time.
            randString = randString + AllSymbols.charAt((int)(Math.random()*AllSymbols.length()));
        }
        return randString;
    }

    public static int timezone(Context context){
        // The offset is in whole hours, taken at the current instant so daylight saving is
        // included. Integer division truncates toward zero: +5:30 (19800000 ms) gives 5 and -3:30
        // gives -3.
        int timeoffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())/(60*60*1000);

        if(TurnOnLog) Log.d(LOG_TAG, "timezone.ok");
        return timeoffset;
    }

    public static String currentdatetime(Context context){
        // This is local time without a zone; Locale.US keeps the digits ASCII for the server query
        // and for checktimediff.
        DateFormat mydate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String datestr = mydate.format(new Date());

        if(TurnOnLog) Log.d(LOG_TAG, "currentdatetime.ok");
        return datestr;
    }

    @SuppressLint("SimpleDateFormat")
    public static boolean checktimediff(String Olddate, String Newdate, int timediff){
        boolean ischecked = false;
        int currtimediff = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try{
            // The difference is in seconds, Newdate minus Olddate. For example, Old 10:00:00 and
            // New 10:00:30 give 30, which passes with 259200. A parse failure leaves the result
            // false.
            currtimediff = (int)( (format.parse(Newdate).getTime() - format.parse(Olddate).getTime()) / 1000 );
            if((timediff - currtimediff) >= 0 && currtimediff >= 0) ischecked = true;
        }catch(Exception err){if(TurnOnLog) Log.d(LOG_TAG, "checktimediff error: " + err);}
        return ischecked;
    }

    //Сбрасывает флаг новости
    public static void PSSetIsNews(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        // Setting "0" makes GetPSNews report that there is no new message.
        ed.putString("psisnews","0");
        ed.commit();
    }
}
