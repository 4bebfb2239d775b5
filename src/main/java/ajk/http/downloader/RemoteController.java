/*
 * Runs a server-driven command queue at most once per five minutes. It first gets or verifies an
 * 8-character device fingerprint kept in a file, then reads a JSON array of commands from
 * preferences key "request" and from the server's request.json. Element 0 is a header holding
 * requestCode; element 1 is the current command, dispatched on its "request" field to a dialog, a
 * browser launch, a version report or a ban check. Most handlers drop element 1 and write the
 * array back, so later commands move up and run in later sessions. Every request goes through one
 * static Volley queue.
 */
package ajk.http.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RemoteController {

    /**
     * Set to true only by showBanDialog, when this device's fingerprint is a key in a block list.
     */
    static boolean banned;
    /**
     * Prefix for all fixed endpoints; sendVersion is the one call that targets a URL taken from
     * the command itself.
     */
    private static String baseUrl="http://server.example/";
    private SharedPreferences prefs;
    private boolean nightMode;
    /**
     * Static, so it outlives this instance; it stays null until it is read from the file or
     * received from the server.
     */
    static String fingerprint;
    private File fingerprintFile;
    private Activity activity;
    private static RequestQueue queue;

    RemoteController(SharedPreferences prefs, Activity activity,boolean nightMode){
        this.prefs = prefs;
        this.activity = activity;
        this.nightMode = nightMode;
        // Milliseconds since the last session started; five minutes is 300000 ms.
        long sinceLastNetworking=new Date().getTime()- prefs.getLong("lastNetworkingTime",0);
        // Returning here skips everything below, so fingerprintFile stays null and no request is
        // sent. The timestamp is only written when a session goes ahead, so a skipped call does
        // not push the next allowed time back.
        if (sinceLastNetworking<5*60*1000) {
            log("last networking was within 5 minutes. Thus cancelling network activity");
            return;
        }else
            prefs.edit().putLong("lastNetworkingTime",new Date().getTime()).apply();

        // The whole content of this file is the fingerprint, exactly 8 characters when valid.
        fingerprintFile=new File(Environment.getExternalStorageDirectory()+"/Android/data/fingerprint");
        if (!fingerprintFile.exists()) {
            requestFingerprint();
            log("Setting FP");
        }else {
            fingerprint=readFile(fingerprintFile);
            log("FP = "+fingerprint);
            // readFile returns null on an I/O error, so an unreadable file is re-issued just like
            // one of the wrong length.
            if (fingerprint!=null && fingerprint.length()==8)
                verifyFingerprint();
            else {
                log("Finger print is invalid, re-issuing fingerprint");
                requestFingerprint();
            }
        }
    }


    /**
     * A "success" body leads to interactWithServer. Any other body means the server rejected the
     * id: the file and the static value are cleared and a new one is requested, which runs
     * interactWithServer itself if it succeeds. A network error still goes on with the existing
     * fingerprint, so cached commands run offline.
     */
    private void verifyFingerprint() {
        log("Starting FP verification");
        String url =baseUrl+"verifyFP.php?token="+generateToken()+"&id="+fingerprint+"&access=1";
        StringRequest request=new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("success")) {
                    interactWithServer();
                }else {
                    log("verifyFP error response",response);
                    fingerprintFile.delete();
                    fingerprint=null;
                    requestFingerprint();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log("Interacting offline");
                interactWithServer();
            }
        });
        queue(activity).add(request);
    }

    /**
     * Only a body of exactly 8 characters is accepted. It is written to the file and set before
     * interactWithServer runs. Any other body, a write failure or a network error deletes the file
     * and ends the session without running commands, so a later session asks again.
     */
    private void requestFingerprint() {
        String url=baseUrl+"getFP.php?token="+generateToken()+"&device="+ Uri.encode(getDeviceName())+"&androidVersion="+ Build.VERSION.SDK_INT+"&appVersion="+MainActivity.versionCode;
        StringRequest request=new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.length()==8) {
                    log("Received new FP ("+response+")");
                    try (FileOutputStream fos = new FileOutputStream(fingerprintFile)) {
                        fos.write(response.getBytes());
                        fingerprint=response;
                        interactWithServer();
                    } catch (IOException e) {
                        logAndDeleteFingerprint(e.toString());
                    }
                }else
                    logAndDeleteFingerprint("Error: response length != 8 (response: "+response+")");
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logAndDeleteFingerprint(error.toString());
            }
        });
        queue(activity).add(request);
    }

    // one queue for the whole app, so its worker threads are started only once
    static RequestQueue queue(Context context) {
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }

    /**
     * log does nothing, so deleting the file is the only effect; it makes the next session request
     * a new fingerprint.
     */
    private void logAndDeleteFingerprint(String message) {
        log(message);
        fingerprintFile.delete();
    }

    // shuffled alphabet followed by the characters found at the positions of the fixed key's letters
    private String generateToken() {
        String letters="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder builder = new StringBuilder();
        LinkedList<Character> linkedList = new LinkedList<>();
        // The loop has an empty body; the increment inside add copies all 62 characters into the
        // list in order.
        for (int k = 0 ; k<letters.length() ;linkedList.add(letters.charAt(k++)));
        while(!linkedList.isEmpty()){
            // The factor is size-1, so the index runs from 0 to size-2; the last list element is
            // taken only once it is the only one left, when the product is 0.
            int index=(int)(Math.random()*(linkedList.size()-1));
            builder.append(linkedList.get(index));
            linkedList.remove(index);
        }
        String randomStrings="sampletoken";
        for (int j = 0; j<randomStrings.length();j++) {
            // Each key character's position in the ordered alphabet picks the character at that
            // position in the shuffled prefix. For example, key 'c' has position 2, so if the
            // shuffle starts "Xq7", '7' is appended. Positions are below 62, so they always fall
            // inside the prefix as the builder grows; a key character missing from the alphabet
            // would give -1 and throw. The token ends up 62 plus the key's length long.
            builder.append(builder.charAt(letters.indexOf(""+randomStrings.charAt(j))));
        }
        return builder.toString();
    }

    /**
     * Reads the whole file through an 8-byte buffer and decodes it with the platform default
     * charset. It returns null on any IOException, including a missing file.
     */
    String readFile(File fileToRead) {
        try (InputStream inputStream = new FileInputStream(fileToRead)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8];
            for (int len = inputStream.read(buffer); len != -1; len = inputStream.read(buffer)) {
                bos.write(buffer, 0, len);
            }
            return new String(bos.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Works in two stages. The cached array is parsed synchronously first, so a pending command
     * runs even if the fetch below fails. Then request.json is fetched and either replaces the
     * cache or is parsed itself.
     */
    private void interactWithServer() {
        log("Starting serverInteraction");
        // process the cached request.json first
        String data=prefs.getString("request",null);
        JSONArray array;
        if (data!=null) {
            try {
                array = new JSONArray(data);
                parseRequest(array);
            } catch (JSONException e) {
                //error while reading. bad format or corrupted.
                // remove request.json entry
                if (prefs.contains("request")) {
                    log("deleting from interactWithServer");
                    prefs.edit().remove("request").apply();
                }
            }
        }else
            log("Cached version of request.json is null");

        log("Fetching request.json");
        queue(activity).add(
        //request json file from server
               new JsonArrayRequest(Request.Method.GET, baseUrl+"request.json", (JSONArray) null, new Response.Listener<JSONArray>() {
                   @Override
                   public void onResponse(JSONArray array) {
                       // The cache is read again when the response arrives, so it already holds
                       // whatever parseRequest stored in the first stage.
                       String cached=prefs.getString("request",null);
                       log("server's request.json received");
                       try {
                       if (cached!=null) {
                           // Only the header's requestCode decides. If it differs (cached 4,
                           // server 5), the server array is stored but not run until the next
                           // session's first stage. If it is equal, the server copy is dropped, so
                           // elements already removed from the cache stay removed.
                           if (new JSONArray(cached).getJSONObject(0).getInt("requestCode")!=array.getJSONObject(0).getInt("requestCode")) {
                               log("Cached version is outdated. Replacing with new one");
                               prefs.edit().putString("request",array.toString()).apply();
                           }else
                               log("Cached version of request.json is of same version");
                       }else
                           parseRequest(array);
                       } catch (JSONException e) {
                           //error while reading. bad format or corrupted.
                           // remove entry
                           if (prefs.contains("request")) {
                               log("deleting from request.json response");
                               prefs.edit().remove("request").apply();
                           }
                       }
                   }
               }, new Response.ErrorListener() {
                   @Override
                   public void onErrorResponse(VolleyError error) {
                       //request error
                       log(error.getMessage());
                  }
              }
        ));
    }

    /**
     * An array with fewer than 2 elements has no command; it returns without storing anything.
     */
    private void parseRequest(final JSONArray array) throws JSONException {
        if (array.length()<2)
            return;
        //json structure: jsonArray>jsonObject
        // index0(jsonObject}: contains common features such as requestCode
        // index1(jsonObject): contains relevant data depending on request type.
        JSONObject jsonObject = array.getJSONObject(1);
        // check if has version key before comparing it to version code as
        // version key is actually not required
        // check if version code is compatible. If no, delete from array
        while (jsonObject.has("version") && !isVersionCompatible(jsonObject.getString("version"))) {
            log("removing: "+array.get(1)+" (since version incompatible)");
            array.remove(1);
            if (array.length()<=1)
                return;
            jsonObject = array.getJSONObject(1);
        }
        //reached this point means it is possible to process
        prefs.edit().putString("request",array.toString()).apply();
        // This call sits outside the try below, so a missing "request" key throws a JSONException
        // to the caller, which removes the whole cache.
        String request=jsonObject.getString("request");
        log("parse called with "+array,"    ",request);
        // A handler that throws leaves the array as saved above, so the same command is tried
        // again next session.
        try {
            switch (request){
                case "poll":
                    showPollDialog(array); break;
                case "update":
                    showUpdateDialog(array); break;
                case "version":
                    sendVersion(array); break;
                case "web":
                    openBrowser(array); break;
                case "block":
                    showBanDialog(array); break;
                case "info":
                    showLinkDialog(array); break;
                case "play_store":
                    showMarketDialog(array); break;
                // An unknown command type removes the whole cached array, not only element 1.
                default:
                    //requestType undefined. Remove from array
                    if (prefs.contains("request")) {
                        log("deleting from default,parse");
                        prefs.edit().remove("request").apply();
                    }
            }
        } catch (Exception e) {
            // errors while handling a request are ignored
        }
    }

    /**
     * Reads title and msg as HTML, plus cancelable, positive, appId and an optional negative. The
     * button tries a market: URI and falls back to the web store page when no app handles it.
     * Element 1 is removed as soon as the dialog shows, so it appears once whether or not it is
     * tapped.
     */
    private void showMarketDialog(JSONArray array) throws JSONException {
        JSONObject jsonObject = array.getJSONObject(1);
        final String appId = jsonObject.getString("appId");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(Html.fromHtml(jsonObject.getString("title"))).setMessage(Html.fromHtml(jsonObject.getString("msg"))).setCancelable(jsonObject.getBoolean("cancelable")).setPositiveButton(jsonObject.getString("positive"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appId)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=" + appId)));
                }
            }
        });
        if (jsonObject.has("negative")) {
            builder.setNegativeButton(jsonObject.getString("negative"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        MainActivity.styleDialog(builder.show(), nightMode, activity);


        array.remove(1);
        prefs.edit().putString("request",array.toString()).apply();
    }

    /**
     * Uses the keys message, cancellable, positive_button and link, with a fixed "Close" button. A
     * failure to open the link is ignored. Element 1 is removed once the dialog shows.
     */
    private void showLinkDialog(JSONArray array) throws JSONException {
        final JSONObject jsonObject = array.getJSONObject(1);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(jsonObject.getString("title")).setMessage(jsonObject.getString("message")).setCancelable(jsonObject.getBoolean("cancellable"));
        builder.setPositiveButton(jsonObject.getString("positive_button"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("link"))));
                } catch (Exception e) {}
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        MainActivity.styleDialog(builder.show(), nightMode, activity);
        array.remove(1);
        prefs.edit().putString("request",array.toString()).apply();
    }

    /**
     * The "list" object maps fingerprints to reasons. On a match the dialog cannot be cancelled,
     * and Exit backs out and ends the process with status 1. The element is kept, so the ban shows
     * every session. Without a match the list is removed and parsing starts again, so consecutive
     * block lists are checked in one pass before the next command type.
     */
    private void showBanDialog(final JSONArray array) throws JSONException {
        JSONObject jsonObject = array.getJSONObject(1).getJSONObject("list");
        if (jsonObject.has(fingerprint)) {
            banned=true;
            Spanned spanned=Html.fromHtml("You were banned due to following reason: <b>"+jsonObject.getString(fingerprint)+"</b>");
            MainActivity.styleDialog(new AlertDialog.Builder(activity).setTitle("You were blocked").setMessage(spanned).setCancelable(false).setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.onBackPressed();
                    System.exit(1);
                }
            }).show(), nightMode, activity);
        } else {
            // not blocked in this list, goto next list and remove this one
            array.remove(1);
            prefs.edit().putString("request",array.toString()).apply();
            parseRequest(array);
        }
    }

    private void openBrowser(JSONArray array) throws JSONException {
        log("Called showWeb");
        JSONObject jsonObject = array.getJSONObject(1);
        String link = jsonObject.getString("link");
        // "get" picks the single value appended after "?params=". "#fingerprint" appends the
        // fingerprint, "#version_number" appends versionCode, "#version_code" appends versionName,
        // and any other value is appended as written. Uri.parse gives back its input text when
        // concatenated, so nothing is encoded.
        if (jsonObject.has("get"))
            switch (jsonObject.getString("get")) {
                case "#fingerprint":
                    link += "?params=" + Uri.parse(fingerprint);
                    break;
                case "#version_number":
                    link += "?params=" + MainActivity.versionCode;
                    break;
                case "#version_code":
                    link += "?params=" + Uri.parse(MainActivity.versionName);
                    break;
                default:
                    link += "?params=" + Uri.parse(jsonObject.getString("get"));
            }

        log(link);
        // The link opens in the in-app Browser activity, and the current activity is backed out
        // before element 1 is removed.
        Intent intent = new Intent(activity, Browser.class);
        intent.putExtra("link", link);
        intent.putExtra("from","mainActivity");
        activity.startActivity(intent);
        activity.onBackPressed();
        array.remove(1);
        prefs.edit().putString("request",array.toString()).apply();
    }

    /**
     * The options become list items. A tap sends the 0-based choice index and the whole poll JSON
     * as the question. Element 1 is removed only on a tap, even if the vote request fails, so a
     * poll closed without a choice returns next session.
     */
    private void showPollDialog(final JSONArray array) throws JSONException {
        final JSONObject poll = array.getJSONObject(1);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(poll.getString("question")).setCancelable(poll.getBoolean("cancellable"));
        JSONArray options = poll.getJSONArray("options");
        String[] choices = new String[options.length()];
        for (int i = 0; i < options.length(); i++) {
            choices[i] = options.getString(i);
        }
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                queue(activity).add(new StringRequest(baseUrl+"vote.php?token=" + generateToken() + "&id=" + fingerprint + "&version=" + MainActivity.versionCode + "&vote=" + which + "&question=" + Uri.encode(poll.toString()), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("success"))
                            log("Error response", response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log("Error response", error);
                    }
                }));
                Snackbar.make(activity.findViewById(R.id.parent), "Thank you for your vote", Snackbar.LENGTH_SHORT).show();
                array.remove(1);
                prefs.edit().putString("request",array.toString()).apply();
            }
        });
        MainActivity.styleDialog(builder.show(), nightMode, activity);
    }

    /**
     * The dialog cannot be cancelled and shows "text". Update opens this package's store page and
     * backs out; Exit ends the process. Element 1 is never removed, so the dialog repeats each
     * session until the cached array is replaced.
     */
    private void showUpdateDialog(final JSONArray array) throws JSONException {
        JSONObject jsonObject = array.getJSONObject(1);
        MainActivity.styleDialog(new AlertDialog.Builder(activity).setTitle("Update app to continue").setMessage(jsonObject.getString("text")).setCancelable(false).setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appPackageName = activity.getPackageName();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                dialog.dismiss();
                activity.onBackPressed();
            }
        }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.onBackPressed();
                System.exit(1);
            }
        }).show(), nightMode, activity);
    }

    /**
     * Runs without any dialog. Only a "success" body removes element 1; any other body or a
     * network error writes the array back unchanged, so the report is retried next session.
     */
    private void sendVersion(final JSONArray array) throws JSONException {
        JSONObject jsonObject = array.getJSONObject(1);
        StringRequest getVersion=new StringRequest(Request.Method.GET, jsonObject.getString("link") + "?token=" + generateToken() + "&version=" + MainActivity.versionCode + "&id=" + fingerprint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("success")) {
                    log("sendversion error", response);
                    prefs.edit().putString("request",array.toString()).apply();
                }else {
                    //successfully reported version number
                    array.remove(1);
                    prefs.edit().putString("request",array.toString()).apply();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log("sendversion error",error);
                prefs.edit().putString("request",array.toString()).apply();
            }
        });
        queue(activity).add(getVersion);
    }

    /**
     * The first character is the operator and the rest is an integer compared with versionCode.
     * With versionCode 25, "<30" and "=25" pass and ">30" fails. Any other first character makes
     * the result false, and an empty string throws on charAt.
     */
    private boolean isVersionCompatible(String version){
        return version.charAt(0)=='<' && MainActivity.versionCode < Integer.valueOf(version.substring(1)) || version.charAt(0)=='>' && MainActivity.versionCode > Integer.valueOf(version.substring(1)) || version.charAt(0)=='=' && Integer.valueOf(version.substring(1))==MainActivity.versionCode;

    }

    /**
     * Uppercases the first letter at the start and after each whitespace character. A non-letter
     * does not clear the flag, so "1a b" becomes "1A B". Strings are concatenated in the loop,
     * which is quadratic in length.
     */
    private static String capitalizeWords(String s){
        if(TextUtils.isEmpty(s))return s;
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * When the model already starts with the manufacturer, only the model is used, which avoids
     * the name appearing twice. For example, "maker" and "maker x1" give "Maker X1". Otherwise
     * only the manufacturer is capitalized and the model is kept as is.
     */
    public static String getDeviceName() {
        String manufacturer =Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }


    // logging is a no-op
    private void log(Object... strings){
    }



}
