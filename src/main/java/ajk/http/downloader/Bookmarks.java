/*
 * Lists saved pages from the urls table of a local SQLite database, filtered by the type extra (2
 * when absent, and only type 2 gets the history wording on the empty indicator), newest first and
 * capped at 1000 rows. Tapping a row opens Browser on its url and closes this screen; a long press
 * asks to delete that url, and clearAll wipes every row of the type after confirmation. The
 * writable database opened in onCreate stays open for those dialog callbacks and is closed in
 * onDestroy. Back and row taps both forward the browser_from extra to Browser as from.
 */
package ajk.http.downloader;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class Bookmarks extends AppCompatActivity {
    /**
     * Opened once in onCreate and used by the delete dialogs until onDestroy closes it.
     */
    SQLiteDatabase database;
    /**
     * Row kind shown and deleted here; every query and delete filters on it.
     */
    int type;
    ArrayAdapter<BookmarkItem> adapter;
    /**
     * Read once in onCreate; chooses the theme and is passed to styleDialog so dialogs match it.
     */
    boolean nightMode;
    SharedPreferences prefs;
    private InterstitialAd interstitialAd;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        nightMode = prefs.getBoolean("night_mode", false);
        if (nightMode)
            setTheme(R.style.AppThemeDark);
        else
            setTheme(R.style.AppThemeLight);
        setContentView(R.layout.activity_bookmarks);
        type = getIntent().getIntExtra("type", 2);
        // Version 2 helper whose onCreate and onUpgrade run the same IF NOT EXISTS statement, so
        // an upgrade keeps an existing table and only creates it when missing.
        final SQLiteOpenHelper databaseHelper = new SQLiteOpenHelper(Bookmarks.this, "HTTPDownloader.db", null, 2) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `urls` ( `id` INTEGER PRIMARY KEY AUTOINCREMENT, `date` DATETIME , `title` TEXT, `url` TEXT , `favico` TEXT , `type` enum(1,2))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `urls` ( `id` INTEGER PRIMARY KEY AUTOINCREMENT, `date` DATETIME , `title` TEXT, `url` TEXT , `favico` TEXT, `type` enum(1,2))");
            }
        };
        // Inflates a fresh row for every call; titles and urls longer than 34 characters are cut
        // to their first 34 plus "...", so a 40-character title shows 34 characters and the dots.
        adapter = new ArrayAdapter<BookmarkItem>(this, R.layout.bookmark_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = getLayoutInflater().inflate(R.layout.bookmark_item, null);
                BookmarkItem item = getItem(position);
                String title = item.title;
                if (title.length() > 34)
                    title = title.substring(0, 34) + "...";
                ((TextView) v.findViewById(R.id.title)).setText(title);
                String url = item.url;
                // A null url is shown as an empty line rather than reaching length().
                if (url == null) url = "";
                if (url.length() > 34)
                    url = url.substring(0, 34) + "...";
                ((TextView) v.findViewById(R.id.url)).setText(url);
                ((TextView) v.findViewById(R.id.date)).setText(item.date);
                ((ImageView) v.findViewById(R.id.ico)).setImageBitmap(item.favicon);
                return v;
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The screen finishes after starting Browser, so it is removed from the back
                // stack.
                Intent intent = new Intent(Bookmarks.this, Browser.class);
                intent.putExtra("link", adapter.getItem(position).url);
                if (getIntent().hasExtra("browser_from"))
                    intent.putExtra("from", getIntent().getStringExtra("browser_from"));
                startActivity(intent);
                finish();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                MainActivity.styleDialog(new android.support.v7.app.AlertDialog.Builder(Bookmarks.this)
                        .setTitle("Remove this item?")
                        .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The row is read at position before the adapter removal below;
                                // the delete matches url and type, so every stored row of this
                                // type with that url goes, while the list drops only this entry.
                                database.execSQL("DELETE FROM urls WHERE url=? AND type=?", new String[]{adapter.getItem(position).url, String.valueOf(type)});
                                adapter.remove(adapter.getItem(position));
                                // Once the list empties the indicator reappears; its text is
                                // changed only for type 2, otherwise the layout's own text stays.
                                if (adapter.getCount() == 0) {
                                    TextView tv = (TextView) findViewById(R.id.nothing_indicator);
                                    tv.setVisibility(View.VISIBLE);
                                    if (type == 2)
                                        tv.setText("You don't have any history to display");
                                }
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).setCancelable(true).show(), nightMode, Bookmarks.this);
                // Returning true consumes the long press so the click listener does not also open
                // the page.
                return true;
            }
        });
        database = databaseHelper.getWritableDatabase();
        // Newest first by the autoincrement id, at most 1000 rows, matching the shown type only.
        Cursor c = database.rawQuery("SELECT favico,title,url,date FROM urls WHERE type=? ORDER BY id DESC LIMIT 1000", new String[]{String.valueOf(type)});
        while (c.moveToNext()) {
            BookmarkItem b = new BookmarkItem();
            b.title = c.getString(c.getColumnIndex("title"));
            b.url = c.getString(c.getColumnIndex("url"));
            b.date = c.getString(c.getColumnIndex("date"));
            // The favicon column is read as a blob and handed to the item to turn into the bitmap
            // getView shows.
            b.decode(c.getBlob(c.getColumnIndex("favico")));
            adapter.add(b);
        }
        c.close();
        // The indicator is hidden only when rows were loaded; with none it keeps its layout state.
        if (adapter.getCount() != 0) {
            findViewById(R.id.nothing_indicator).setVisibility(View.INVISIBLE);
        }
        // Same interstitial setup as the other screens, sharing MainActivity's placement id and
        // retry counter.
        interstitialAd = new InterstitialAd(Bookmarks.this, MainActivity.adPlacementId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // reload after an error while the shared counter allows it
                if (MainActivity.adLoadRetries-- > 0)
                    try {
                        interstitialAd.loadAd();
                    } catch (Exception e) {
                        //ignore exceptions
                    }
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.showAdIfDue(interstitialAd, prefs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }

    @Override
    public void onBackPressed() {
        // Back returns to Browser on the link extra this screen was started with, then lets the
        // default handling finish this screen.
        Intent intent = new Intent(Bookmarks.this, Browser.class);
        intent.putExtra("link", getIntent().getStringExtra("link"));
        if (getIntent().hasExtra("browser_from"))
            intent.putExtra("from", getIntent().getStringExtra("browser_from"));
        startActivity(intent);
        super.onBackPressed();
    }

    public void clearAll(View view) {
        MainActivity.styleDialog(new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("Clear all?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Removes every row of the shown type, then empties the list and shows the
                        // indicator with the same type-2 wording as a single delete.
                        database.execSQL("DELETE FROM `urls` WHERE type="+type);
                        adapter.clear();
                        TextView tv = (TextView) findViewById(R.id.nothing_indicator);
                        tv.setVisibility(View.VISIBLE);
                        if (type == 2)
                            tv.setText("You don't have any history to display");
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setCancelable(true).show(), nightMode, this);
    }
}
