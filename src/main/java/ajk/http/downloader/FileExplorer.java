/*
 * Lets the user browse folders under external storage and either pick files to hand on to
 * FileJoiner or, in folder mode, pick one folder that is saved as the "default folder" preference.
 * onCreate applies the theme, resolves the download folder, sets up an interstitial ad, the list
 * adapter and the click listeners, then opens a start folder. navigateTo lists and sorts a folder
 * on a worker thread and posts the result back through the Handler to fill the adapter. The
 * selection lives in selectedFiles and selectMode, which the click listeners, getView, selectAll,
 * onBackPressed and select all use. select and exit end the activity and pass this intent's extras
 * on to FileJoiner.
 */
package ajk.http.downloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileExplorer extends AppCompatActivity {
    /**
     * Created with the activity on the main thread, so runnables posted from navigateTo's worker
     * thread run on the UI thread.
     */
    Handler handler = new Handler();
    ArrayAdapter<File> fileAdapter;
    File currentFolder;
    /**
     * Current selection. In folder mode it holds at most one folder; otherwise it holds only
     * files. getView reads it to colour rows.
     */
    ArrayList<File> selectedFiles = new ArrayList<>();
    InterstitialAd interstitialAd;
    Snackbar snackbar;
    boolean selectMode = false, folderMode = false;
    /**
     * Paths from the "input" extra, passed through unchanged to FileJoiner by select and exit.
     */
    ArrayList<String> inputFiles;
    /**
     * Download location: the stored "default folder" path, or a fallback under external storage.
     */
    File folder;
    private boolean nightMode = false;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        nightMode = prefs.getBoolean("night_mode", false);

        if (nightMode) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }

        setContentView(R.layout.activity_file_explorer);

        // onCreate reads the same preference key that select writes in folder mode.
        folder = new File(prefs.getString("default folder", ""));

        // When the stored path is not a directory and cannot be created, the fallback folder is
        // used instead.
        if (!folder.isDirectory() && !folder.mkdir()) {
            // Cannot find/create default folder
            folder = new File(Environment.getExternalStorageDirectory(), "HTTPDownloader");
        }
        // The last alternative covers a plain file sitting at the folder's path: it is deleted and
        // a directory is made in its place. Only if all three fail is the message shown.
        if (!(folder.isDirectory() || folder.mkdir() || (folder.delete() && folder.mkdir()))) {
            showMessage("Can't make folder: " + folder);
        }
        // Passes the folder path to the media scanner.
        MediaScannerConnection.scanFile(this, new String[]{folder.toString()}, null, null);

        interstitialAd = new InterstitialAd(this, MainActivity.adPlacementId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Retries loading only while MainActivity.adLoadRetries is above zero, and each
                // failure uses one up, so a failing ad cannot retry forever.
                if (MainActivity.adLoadRetries-- > 0) {
                    try {
                        interstitialAd.loadAd();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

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

        // Null when the intent carries no "input" extra.
        inputFiles = getIntent().getStringArrayListExtra("input");

        fileAdapter = new ArrayAdapter<File>(this, R.layout.item, R.id.name) {
            // Has the same signature as ArrayAdapter's varargs addAll for File, so navigateTo's
            // array call lands here and replaces the list instead of appending. Calls with an
            // ArrayList go to the collection version and do not toggle the empty view.
            public void addAll(File[] files) {
                setFiles(files);
            }

            public void setFiles(File... files) {
                // Clears first, so the new listing replaces the old one; the empty view is shown
                // only for a folder with no entries.
                fileAdapter.clear();
                if (files.length == 0) {
                    findViewById(R.id.empty).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.empty).setVisibility(View.INVISIBLE);
                }
                super.addAll(files);
            }

            @Override
            public View getView(final int pos, View view, ViewGroup parent) {
                // A fresh row is inflated every time instead of reusing the recycled view, so each
                // row starts with the default background and only rows in selectedFiles get
                // coloured.
                view = getLayoutInflater().inflate(R.layout.item, null);
                final File file = getItem(pos);

                if (file == null) {
                    return view;
                }

                if (selectedFiles.contains(file)) {
                    view.setBackgroundColor(getRowColor(true));
                }

                TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(file.getName());

                TextView size = (TextView) view.findViewById(R.id.size);
                // getFileSize returns -1 for anything that is not a regular file, which formatSize
                // shows as "Folder".
                size.setText(formatSize(getFileSize(file)));

                if (file.isFile()) {
                    ((ImageView) view.findViewById(R.id.type)).setImageResource(R.drawable.file);
                } else {
                    ((ImageView) view.findViewById(R.id.type)).setImageResource(R.drawable.folder);
                }

                return view;
            }
        };

        // Only whether the extra is present matters, not its value. Folder mode hides the checkbox
        // and select-all controls, since only one folder can be chosen.
        folderMode = getIntent().hasExtra("folder mode");

        if (folderMode) {
            findViewById(R.id.checkbox).setVisibility(View.INVISIBLE);
            findViewById(R.id.select_all).setVisibility(View.INVISIBLE);
            showMessage("Long press a folder to select");
        }
        ((ListView) findViewById(R.id.lst)).setAdapter(fileAdapter);

        ((ListView) findViewById(R.id.lst)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In folder mode a tap never selects a file. While a folder is chosen, tapping it
                // again clears the choice and leaves select mode; tapping a different folder moves
                // the choice there.
                if (folderMode) {
                    File selected = fileAdapter.getItem(position);
                    // Folder mode
                    if (selectMode) {
                        if (selected == null || selected.isFile()) {
                            // Ignore the click
                            return;
                        }
                        // Reached after a tap cleared the choice while the activity stayed in
                        // select mode, so this tap picks the folder afresh.
                        if (selectedFiles.size() == 0) {
                            view.setBackgroundColor(getRowColor(true));
                            selectedFiles.add(fileAdapter.getItem(position));
                            ((TextView) findViewById(R.id.select)).setText("Select this folder");
                        } else {
                            // Is it the same item?
                            if (selectedFiles.get(0).equals(selected)) {
                                view.setBackgroundColor(getRowColor(false));
                                selectedFiles.clear();
                                ((TextView) findViewById(R.id.select)).setText("....");
                                selectMode = false;
                            } else {
                                // The old row is not recoloured directly. Instead every item is
                                // re-added so getView redraws all rows from selectedFiles, and the
                                // scroll offsets are restored afterwards.
                                selectedFiles.clear();
                                selectedFiles.add(selected);

                                ListView content = (ListView) findViewById(R.id.lst);
                                int x = content.getScrollX();
                                int y = content.getScrollY();
                                ArrayList<File> items = new ArrayList<>();
                                for (int i = 0; i < fileAdapter.getCount(); i++) {
                                    items.add(fileAdapter.getItem(i));
                                }
                                fileAdapter.clear();
                                fileAdapter.addAll(items);
                                content.scrollTo(x, y);
                            }
                        }
                        return;
                    }
                    // Not in select mode: tapping a file shows its size, and tapping a folder
                    // opens it.
                    if (selected.isFile()) {
                        showMessage("File size: " + selected.length() + " bytes\n" +
                                "Long press a folder to select");
                    } else {
                        navigateTo(selected);
                    }

                    return;
                }

                // Tapping a file toggles it in the selection. Removing the last one leaves select
                // mode and resets the select label, checkbox and select-all text.
                if (selectMode) {
                    File file = fileAdapter.getItem(position);
                    if (file.isDirectory()) {
                        // We are not going to select a directory
                        return;
                    }
                    if (selectedFiles.contains(file)) {
                        view.setBackgroundColor(getRowColor(false));
                        selectedFiles.remove(file);
                        if(selectedFiles.size() == 0) {
                            selectMode = false;
                            ((TextView) findViewById(R.id.select)).setText("....");
                            ((CheckBox) findViewById(R.id.checkbox)).setChecked(false);
                            ((TextView) findViewById(R.id.select_all)).setText("Select all");
                        } else {
                            ((TextView) findViewById(R.id.select)).setText("Select: " + selectedFiles.size());
                        }
                    } else {
                        view.setBackgroundColor(getRowColor(true));
                        selectedFiles.add(fileAdapter.getItem(position));
                        ((TextView) findViewById(R.id.select)).setText("Select: " + selectedFiles.size());
                    }
                } else {
                    // Tapping outside select mode only shows a file's size or opens a folder;
                    // selection starts with a long press.
                    File selected = fileAdapter.getItem(position);
                    if (selected == null) {
                        return;
                    }
                    if (selected.isFile()) {
                        showMessage("File size: " + selected.length() + "bytes\n" +
                                "Long press to select");
                    } else {
                        navigateTo(selected);
                    }
                }
            }
        });

        ((ListView) findViewById(R.id.lst)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no click event follows. During a
                // selection a long press does nothing.
                if (selectMode) {
                    return true;
                }
                if (folderMode) {
                    File selected = fileAdapter.getItem(position);
                    if (selected == null) {
                        return true;
                    }
                    if (selected.isFile()) {
                        showMessage("You cannot select a file in this context");
                    } else {
                        // Long-pressing a folder in folder mode starts select mode with that
                        // folder as the only entry.
                        selectMode = true;
                        view.setBackgroundColor(getRowColor(true));
                        selectedFiles.clear();
                        selectedFiles.add(selected);
                        ((TextView) findViewById(R.id.select)).setText("Select this folder");
                    }
                    return true;
                }
                File file = fileAdapter.getItem(position);
                if (file == null) {
                    return true;
                }
                if (file.isDirectory()) {
                    // listFiles returns null when the directory cannot be listed, so the path is
                    // shown instead of a count.
                    File[] files = file.listFiles();
                    if (files != null) {
                        showMessage("Contains " + files.length + (files.length == 1 ? " item" : " items"));
                    } else {
                        showMessage(file.getAbsolutePath());
                    }
                } else {
                    // Long-pressing a file outside folder mode starts select mode and adds it. The
                    // tap handler then toggles further files.
                    selectMode = true;
                    view.setBackgroundColor(getRowColor(true));
                    selectedFiles.add(fileAdapter.getItem(position));
                    ((TextView) findViewById(R.id.select)).setText("Select: " + selectedFiles.size());
                }

                return true;
            }
        });
        // Folder mode starts at the external storage root; file mode starts at the download
        // folder.
        if (folderMode) {
            navigateTo(Environment.getExternalStorageDirectory());
        } else {
            navigateTo(folder);
        }
        selectedFiles.clear();
    }

    /**
     * Returns the row background for the current theme: a lighter grey when selected in night
     * mode, a darker grey when selected in light mode.
     */
    int getRowColor(boolean selected) {
        if (nightMode) {
            return Color.parseColor(selected ? "#333333" : "#111111");
        } else {
            return Color.parseColor(selected ? "#dddddd" : "#ffffff");
        }
    }

    @Override
    protected void onResume() {
        // Passes the ad and preferences to MainActivity.showAdIfDue on every resume, before the
        // superclass call.
        MainActivity.showAdIfDue(interstitialAd, prefs);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad when the activity goes away; the null check covers an activity destroyed
        // before the ad was created.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    void showMessage(String message) {
        // Each call replaces the stored snackbar. It stays on screen until OK is pressed and may
        // wrap to six lines.
        snackbar = Snackbar.make(findViewById(R.id.parent), message, Snackbar.LENGTH_INDEFINITE);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OK action dismisses the snackbar held in the field and then clears the
                // field.
                if (snackbar != null) {
                    snackbar.dismiss();
                }
                snackbar = null;
            }
        });
        snackbar.show();
    }

    /**
     * Only paths that start with the external storage path are opened. currentFolder and the
     * address text change at once, while the listing arrives later through the Handler.
     */
    void navigateTo(final File dir) {
        if (!dir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().toString())) {
            showMessage("Can't go to that location");
            return;
        }
        currentFolder = dir;
        ((TextView) findViewById(R.id.address)).setText(currentFolder.getAbsolutePath());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Listing and sorting happen off the UI thread. files stays null when the folder
                // cannot be read, and the posted runnable reports that.
                final File[] files = dir.listFiles();
                if (files != null) {
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return compareFiles(lhs, rhs);
                        }

                        // Directories sort before files, and each group sorts by name ignoring
                        // case, e.g. "Music", "docs", "a.txt", "B.zip".
                        int compareFiles(File f1, File f2) {
                            if ((f1.isDirectory() && f2.isDirectory()) || (f1.isFile() && f2.isFile())) {
                                return f1.getName().compareToIgnoreCase(f2.getName());
                            } else {
                                if (f1.isDirectory()) {
                                    return -1;
                                } else {
                                    return 1;
                                }
                            }
                        }
                    });
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A listing that ends after the user has gone elsewhere is dropped.
                        if (!dir.equals(currentFolder)) return;
                        if (files == null) {
                            showMessage("Can't open this folder");
                        } else {
                            // The array call goes to the adapter's overriding addAll, which clears
                            // the old entries before adding.
                            fileAdapter.addAll(files);
                            if (files.length == 0) {
                                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // While a selection exists, Back only cancels it. selectedFiles briefly serves as a
        // scratch list of every adapter item, which is re-added so all rows redraw unhighlighted,
        // and is then cleared.
        if (selectMode || selectedFiles.size() != 0) {
            selectedFiles.clear();
            for (int i = 0; i < fileAdapter.getCount(); i++) {
                selectedFiles.add(fileAdapter.getItem(i));
            }
            fileAdapter.clear();
            fileAdapter.addAll(selectedFiles);
            selectedFiles.clear();
            selectMode = false;
            ((TextView) findViewById(R.id.select)).setText("....");
            ((TextView) findViewById(R.id.select_all)).setText("Select all");
            ((CheckBox) findViewById(R.id.checkbox)).setChecked(false);
        } else {
            // Goes up one level while still inside external storage, otherwise asks to exit. If
            // that root were /storage/emulated/0, Back from /storage/emulated/0/Download gives
            // "/storage/emulated/0/" and opens it, while Back from the root gives
            // "/storage/emulated/" and shows the exit dialog.
            String parentPath = getParentPath();
            if (parentPath.startsWith(Environment.getExternalStorageDirectory().toString())) {
                navigateTo(new File(parentPath));
            } else {
                exit(new View(this));
            }
        }
    }

    String getParentPath() {
        // Drops the last path segment and rejoins with a trailing slash: "/a/b/c" splits to "",
        // "a", "b", "c" and becomes "/a/b/".
        String[] parts = currentFolder.getAbsolutePath().split("/");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            builder.append(parts[i]);
            builder.append("/");
        }
        return builder.toString();
    }

    String formatDecimal(float in) {
        // Truncates rather than rounds the fraction to two digits: 1100/1024f prints as 1.0742188
        // and becomes "1.07"; 1.5 stays "1.5".
        String[] parts = ("" + in).split("\\.");
        return parts[0] + "." + (parts[1].length() > 2 ? parts[1].substring(0, 2) : parts[1]);
    }

    /**
     * Thresholds are powers of 1024. 5,000,000 bytes is below 1073741824, so it shows as
     * 5000000/1048576 = 4.768..., which gives "4.76 MB".
     */
    String formatSize(long size) {
        if (size == -1) {
            return "Folder";
        } else if (size < 1024L) {
            return size + " bytes";
        } else if (size < 1048576) {
            return formatDecimal(size / 1024f) + " KB";
        } else if (size < 1073741824) {
            return formatDecimal(size / (1024 * 1024f)) + " MB";
        } else {
            return formatDecimal(size / (1024 * 1024 * 1024f)) + " GB";
        }
    }

    private long getFileSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        return -1;
    }

    public void go(View view) {
        // Uses whatever path is typed in the address field. navigateTo still applies the external
        // storage check, and a path to a file lists as null and reports that the folder can't be
        // opened.
        File go = new File(((EditText) findViewById(R.id.address)).getText().toString());
        if (!go.exists()) {
            showMessage("No such file/folder exists");
            return;
        }
        navigateTo(go);
    }

    public void exit(View view) {
        MainActivity.styleDialog(new AlertDialog.Builder(this)
                .setMessage("Are you sure to exit?")
                .setCancelable(true)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In folder mode, exiting just closes the activity without choosing a
                        // folder. Otherwise FileJoiner opens with the same extras as select but
                        // with no "output" list.
                        if (folderMode) {
                            finish();
                            dialog.dismiss();
                            return;
                        }
                        Intent open = new Intent(FileExplorer.this, FileJoiner.class);
                        open.putExtra("input", inputFiles);
                        open.putExtra("append", getIntent().getBooleanExtra("append", false));
                        open.putExtra("delete", getIntent().getBooleanExtra("delete", false));
                        if(getIntent().hasExtra("uri")) {
                            open.putExtra("uri", getIntent().getStringExtra("uri"));
                        }
                        startActivity(open);
                        finish();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Stay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show(), nightMode, this);
    }

    public void select(View view) {
        MainActivity.showAdIfDue(interstitialAd, prefs);
        // In folder mode the select label still reading "...." means no folder is chosen; any
        // other text means selectedFiles holds exactly one folder, whose path is saved as the
        // download location.
        if (folderMode) {
            if (((TextView) view).getText().toString().contains("...")) {
                showMessage("No folder selected");
                return;
            } else {
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("default folder", selectedFiles.get(0).getAbsolutePath())
                        .apply();
                Toast.makeText(this, "Download location set to: " + selectedFiles.get(0),
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        if (selectedFiles.size() == 0) {
            showMessage("Selection cannot be empty");
            return;
        }
        // Forwards input, append, delete and optional uri from this intent, and adds the selected
        // files' absolute paths as "output".
        Intent open = new Intent(this, FileJoiner.class);
        open.putExtra("input", inputFiles);
        open.putExtra("append", getIntent().getBooleanExtra("append", false));
        open.putExtra("delete", getIntent().getBooleanExtra("delete", false));
        ArrayList<String> output = new ArrayList<>(selectedFiles.size());
        for (File file : selectedFiles) {
            output.add(file.getAbsolutePath());
        }
        open.putExtra("output", output);
        if (getIntent().hasExtra("uri")) {
            open.putExtra("uri", getIntent().getStringExtra("uri"));
        }
        startActivity(open);
        finish();
    }

    public void selectAll(View view) {
        CheckBox cb = (CheckBox) findViewById(R.id.checkbox);
        ListView files = (ListView) findViewById(R.id.lst);
        View root;
        // A tap on the "select all" text toggles the checkbox itself; a tap on the checkbox has
        // already toggled it.
        if (view.getId() != R.id.checkbox) {
            cb.setChecked(!cb.isChecked());
        }
        if (cb.isChecked()) {
            selectMode = true;
            for (int i = 0; i < fileAdapter.getCount(); i++) {
                File file = fileAdapter.getItem(i);
                // Only existing regular files not already chosen are added, so folders are skipped
                // and repeats do not inflate the count.
                if (file != null && file.isFile() && file.exists() && !selectedFiles.contains(file)) {
                    // getChildAt uses positions among the rows on screen, so the first visible
                    // position is taken off. Rows drawn later take their color from selectedFiles
                    // in getView.
                    root = files.getChildAt(i - files.getFirstVisiblePosition());
                    if (root != null) {
                        root.setBackgroundColor(getRowColor(true));
                    }
                    selectedFiles.add(file);
                }
            }
            ((TextView) findViewById(R.id.select)).setText("Select: " + selectedFiles.size());
            ((TextView) findViewById(R.id.select_all)).setText("Select None");
        } else {
            // Unchecking clears the whole selection and resets every row currently on screen to
            // the unselected colour.
            selectMode = false;
            for (int i = 0; i < fileAdapter.getCount(); i++) {
                root = files.getChildAt(i);
                if (root != null) {
                    root.setBackgroundColor(getRowColor(false));
                }
            }
            selectedFiles.clear();
            ((TextView) findViewById(R.id.select)).setText("....");
            ((TextView) findViewById(R.id.select_all)).setText("Select all");
        }
    }
}
