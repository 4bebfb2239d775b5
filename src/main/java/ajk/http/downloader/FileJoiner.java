/*
 * Builds an ordered list of file parts, each a local path or a document URI, and concatenates them
 * into one output: either a local file named in the text field or a document picked through the
 * system picker. onCreate restores the parts, the checkbox states and the output URI from the
 * launching intent, sorts the parts and appends a blank sentinel item that the adapter draws as
 * the "add files" row, so index loops over real parts stop at getCount()-1. startJoining checks
 * the part count, turns the join button into a cancel control and hands off to joinToUri or
 * joinToFile. Each of those copies the parts on a background thread and posts progress, completion
 * and errors back through the shared handler, while the cancelled flag carries the user's cancel
 * the other way. FileItem serialises to JSON so parts can travel in intent extras.
 */
package ajk.http.downloader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileJoiner extends android.support.v7.app.AppCompatActivity {
    /**
     * Holds the parts followed by the sentinel FileItem(""); new parts are inserted at
     * getCount()-1, which keeps the sentinel last, and getView draws that last position as the add
     * row.
     */
    ArrayAdapter<FileItem> adapter;
    /**
     * Filled only from the "output" extra; sortInputFiles sorts these and appends them to the
     * adapter after the parts from "input".
     */
    List<FileItem> items;
    /**
     * Remaining steps of joinToFile's red blink; set to 10 before each blink, one step per 100 ms.
     */
    int countdown;
    /**
     * Constructed with the activity, so it is bound to the UI thread's looper and runnables posted
     * from the copy threads run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Document chosen as output; null means a local file output. Set from the "uri" extra in
     * onCreate or from the picker result in onActivityResult.
     */
    Uri outputUri;
    /**
     * The snackbar most recently shown by showMessage; its OK action dismisses it and sets this
     * back to null.
     */
    Snackbar snackbar;
    InterstitialAd ad;
    SharedPreferences prefs;
    /**
     * cancelled is set by the cancel dialog on the UI thread and read by the copy thread after
     * every chunk it writes.
     */
    boolean nightMode = false, cancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is applied before setContentView so the inflated views pick it up.
        nightMode = prefs.getBoolean("night_mode", false);
        if (nightMode) setTheme(R.style.AppThemeDark);
        else setTheme(R.style.AppThemeLight);
        setContentView(R.layout.activity_file_joiner);

        ad = new InterstitialAd(this, MainActivity.adPlacementId);
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad source) { }

            @Override
            public void onAdClicked(Ad source) { }

            @Override
            public void onError(Ad source, com.facebook.ads.AdError error) {
                // Post-decrement on a static counter: with a value of 2, errors trigger reloads at
                // 2 and 1, and once the counter reaches 0 no further reload is attempted.
                if (MainActivity.adLoadRetries-- > 0) try {
                    FileJoiner.this.ad.loadAd();
                } catch (Exception ignored) { }
            }

            @Override
            public void onLoggingImpression(Ad source) { }

            @Override
            public void onInterstitialDisplayed(Ad source) { }

            @Override
            public void onInterstitialDismissed(Ad source) { }
        });

        items = new ArrayList<>();
        Intent packet = getIntent();
        ((CheckBox) findViewById(R.id.append)).setChecked(packet.getBooleanExtra("append", false));
        ((CheckBox) findViewById(R.id.delete_files)).setChecked(packet.getBooleanExtra("delete", false));
        // A passed output URI is kept only if the provider returns a row for it; then its display
        // name fills and locks the name field and useSdCard is ticked. An empty cursor or any
        // exception resets outputUri to null, which means local file output.
        if (packet.hasExtra("uri")) try {
            outputUri = Uri.parse(packet.getStringExtra("uri"));

            Cursor cursor = getContentResolver().query(outputUri, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                ((EditText) findViewById(R.id.file_name)).setText(cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
                findViewById(R.id.file_name).setEnabled(false);
                cursor.close();
                ((CheckBox) findViewById(R.id.useSdCard)).setChecked(true);
            } else {
                if (cursor != null) cursor.close();
                outputUri = null;
            }

        } catch (Exception e) {
            outputUri = null;
        }
        // "output" entries are plain paths wrapped as File-backed items, unlike "input" entries,
        // which are FileItem JSON.
        ArrayList<String> output = packet.getStringArrayListExtra("output");
        if (output != null) for (String detail : output) items.add(new FileItem(new File(detail)));

        // Each call inflates a new row and never reuses convertView; the click listeners capture
        // the position the row was bound at, which stays correct because every change to the data
        // rebinds all visible rows.
        adapter = new ArrayAdapter<FileItem>(this, R.layout.file_joiner_add) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The last position is always the sentinel and gets the add row instead of a file
                // row.
                if (position == adapter.getCount() - 1)
                    convertView = getLayoutInflater().inflate(R.layout.file_joiner_add, null);
                else {
                    convertView = getLayoutInflater().inflate(R.layout.file_joiner_file, null);

                    FileItem fileItem = adapter.getItem(position);
                    assert fileItem != null;
                    // Parts already copied by a running join get a grey background, darker in
                    // night mode.
                    if (fileItem.done) {
                        if(nightMode) convertView.findViewById(R.id.list_item_parent).setBackgroundColor(Color.parseColor("#333333"));
                        else convertView.findViewById(R.id.list_item_parent).setBackgroundColor(Color.parseColor("#dddddd"));
                    }
                    ((TextView) convertView.findViewById(R.id.text)).setText(fileItem.name);
                    ((TextView) convertView.findViewById(R.id.file_size)).setText(fileItem.size + " bytes");
                    ((TextView) convertView.findViewById(R.id.sl_no)).setText("Sl. No." + (position + 1));
                    convertView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // FileItem keeps Object's identity equality, so this removes exactly
                            // the item shown in this row, even if two rows show the same path.
                            adapter.remove(adapter.getItem(position));
                        }
                    });
                    convertView.findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            // The first part has nothing above it to swap with.
                            if (position == 0) return;
                            final ListView listView = findViewById(R.id.list);

                            // parent is this row's view and target is the visible row just above
                            // it among the ListView's current children; when either is missing,
                            // for example because the row above has scrolled off, the swap runs at
                            // once without animation.
                            View parent = (View) clicked.getParent(), target = listView.getChildAt(listView.indexOfChild(parent) - 1);
                            if (parent != null && target != null) {
                                Animation parentAnim = AnimationUtils.loadAnimation(FileJoiner.this, R.anim.translate_up);
                                parentAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Swap by moving the item above: for position 3, the item
                                        // at 2 is removed, so this row's item shifts to 2, and
                                        // reinserting at 3 puts the removed item right after it.
                                        // The scroll offset is saved and restored so the rebind
                                        // does not make the list jump.
                                        int x=listView.getScrollX(), y=listView.getScrollY();
                                        FileItem file=adapter.getItem(position-1);
                                        adapter.remove(file);
                                        adapter.insert(file, position);
                                        listView.scrollTo(x, y);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                parent.startAnimation(parentAnim);
                                target.startAnimation(AnimationUtils.loadAnimation(FileJoiner.this, R.anim.translate_down));
                            } else {
                                int x=listView.getScrollX(), y=listView.getScrollY();
                                FileItem file=adapter.getItem(position-1);
                                adapter.remove(file);
                                adapter.insert(file, position);
                                listView.scrollTo(x, y);
                            }
                        }
                    });
                    convertView.findViewById(R.id.down).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            // getCount()-2 is the last real part; moving it down would place it
                            // after the sentinel add row.
                            if (position == adapter.getCount() - 2) return;
                            final ListView listView = findViewById(R.id.list);

                            View parent = (View) clicked.getParent(), target = listView.getChildAt(listView.indexOfChild(parent) + 1);
                            if (parent != null && target != null) {
                                Animation parentAnim = AnimationUtils.loadAnimation(FileJoiner.this, R.anim.translate_down);
                                parentAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        int x=listView.getScrollX(), y=listView.getScrollY();
                                        // Swap by moving this row's own item: for position 3,
                                        // removing it shifts the item at 4 to 3, and inserting at
                                        // 4 puts this item right after it.
                                        FileItem file=adapter.getItem(position);
                                        adapter.remove(file);
                                        adapter.insert(file, position+1);
                                        listView.scrollTo(x, y);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                parent.startAnimation(parentAnim);
                                target.startAnimation(AnimationUtils.loadAnimation(FileJoiner.this, R.anim.translate_up));
                            } else {
                                int x=listView.getScrollX(), y=listView.getScrollY();
                                FileItem file=adapter.getItem(position);
                                adapter.remove(file);
                                adapter.insert(file, position+1);
                                listView.scrollTo(x, y);
                            }
                        }
                    });
                }
                return convertView;
            }
        };
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        List<String> files = packet.getStringArrayListExtra("input");
        // "input" entries are added in their given order and are not sorted, so they come before
        // the parts sorted from "output".
        if (files != null) for (String input : files) adapter.add(new FileItem(input));

        // Must run after the adapter exists, since it appends to it; the sentinel is added
        // afterwards so it ends up last.
        sortInputFiles();
        // The empty string is not valid JSON, so the String constructor swallows the exception and
        // leaves name null, size 0 and both uri and file null.
        adapter.add(new FileItem(""));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the interstitial ad together with the activity.
        if (ad != null) ad.destroy();
    }

    @Override
    protected void onResume() {
        MainActivity.showAdIfDue(ad, prefs);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is intercepted and only acts after the user confirms in a styled dialog.
        MainActivity.styleDialog(new android.support.v7.app.AlertDialog.Builder(this).setTitle("Are you sure to exit?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Because this class overrides onBackPressed, the superclass call is what
                        // performs the default back action and closes the activity.
                        FileJoiner.super.onBackPressed();
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).show(), nightMode, this);
    }

    /**
     * Derives an output name from a part's name and moves the cursor to its end. "movie.mp4.ajk1"
     * splits on ".ajk" into ["movie.mp4", "1"] and yields "movie.mp4"; "video.mp4" yields
     * "video_joined.mp4"; "a.b.c" yields "a.b_joined.c"; a blank input clears the field; a name
     * without a dot, such as "name", yields "name_joined".
     */
    void suggestFileName(String original) {
        EditText editText = findViewById(R.id.file_name);
        if (original.contains(".ajk")) {
            String[] parts = original.split("\\.ajk");
            StringBuilder name = new StringBuilder();

            // Every piece except the last two is rejoined with ".ajk", and the second-to-last
            // piece ends the name, so the final ".ajk" suffix and whatever follows it are dropped.
            for (int i = 0; i < parts.length - 2; ++i) {
                name.append(parts[i]);
                name.append(".ajk");
            }
            editText.setText(name.append(parts[parts.length - 2]).toString());
        } else if (original.contains(".") && original.split("\\.").length > 1) {
            String[] parts = original.split("\\.");
            StringBuilder name = new StringBuilder();

            // Same rejoining with "." for a plain extension; "_joined" is then inserted before the
            // last piece. A name like "name." splits into a single piece and falls through to the
            // "_joined" suffix case.
            for (int i = 0; i < parts.length - 2; ++i) {
                name.append(parts[i]);
                name.append(".");
            }
            editText.setText(name.append(parts[parts.length - 2]).append("_joined.").append(parts[parts.length - 1]).toString());
        } else if (original.trim().equals("")) editText.setText("");
        else editText.setText(original + "_joined");
        editText.setSelection(editText.getText().length());
    }

    /**
     * Sorts only the parts from the "output" extra and appends them to the adapter; parts already
     * in the adapter keep their place.
     */
    void sortInputFiles() {
        FileItem[] items = this.items.toArray(new FileItem[this.items.size()]);

        // order parts by the number following "ajk" in their names
        Arrays.sort(items, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem o1, FileItem o2) {
                return compareObjects(o1, o2);
            }

            // Both names must contain ".ajk"; each is split on "ajk" and the last piece parsed as
            // an integer, so "f.ajk10" gives 10 and "f.ajk2" gives 2, putting the latter first. A
            // non-numeric tail or a name without ".ajk" compares as equal, and since Arrays.sort
            // on objects is stable, such items keep their incoming order.
            public int compareObjects(FileItem object1, FileItem object2) {
                if (object1.name.contains(".ajk") && object2.name.contains(".ajk")) {
                    String[] part1 = object1.name.split("ajk"), part2 = object2.name.split("ajk");
                    int no1, no2;
                    try {
                        no1 = Integer.valueOf(part1[part1.length - 1]);
                        no2 = Integer.valueOf(part2[part2.length - 1]);
                    } catch (Exception ignored) {
                        return 0;
                    }
                    if (no1 == no2) return 0;
                    // Equal numbers were handled just above, so reaching this means no1 < no2.
                    if (no1 <= no2) return -1;
                    return 1;
                } else return 0;
            }
        });
        // A name is suggested from the first sorted part only when no output document is set, so a
        // document's display name is never overwritten.
        if (items.length != 0 && outputUri == null)
            suggestFileName(items[0].name);
        adapter.addAll(items);
    }

    /**
     * The snackbar stays up until OK is tapped; six lines leave room for the exception text that
     * join errors include.
     */
    void showMessage(final String message) {
        snackbar = Snackbar.make(findViewById(R.id.parent), message, Snackbar.LENGTH_INDEFINITE);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(6);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (snackbar != null) snackbar.dismiss();
                snackbar = null;
            }
        });
        snackbar.show();
    }

    public void startJoining(View view) {
        MainActivity.showAdIfDue(ad, prefs);
        // A count of 1 means only the sentinel row is present, and 2 means a single real part.
        if (adapter.getCount() == 1) {
            showMessage("No files added. Click on 'add files' to add some");
            return;
        }
        if (adapter.getCount() == 2) {
            showMessage("Only 1 file selected. No need to join");
            return;
        }

        final TextView textView = findViewById(R.id.join_button);
        // The button's text marks a join in progress. Confirming the cancel sets the flag, which
        // the copy thread sees after its current chunk, and resets the text right away.
        if (textView.getText().toString().equals("Cancel")) {
            MainActivity.styleDialog(new android.support.v7.app.AlertDialog.Builder(this).setTitle("Are you sure to cancel?")
                    .setMessage("Cancelling would make the output file corrupted. Are you sure?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FileJoiner.this.cancelled = true;
                            textView.setText("Join");
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true).show(), nightMode, this);
            return;
        }
        // From here the button text reads "Cancel", so the next tap opens the cancel dialog
        // instead of starting another join.
        textView.setText("Cancel");

        // The flag is cleared before each new join so a cancel from an earlier join does not stop
        // this one.
        cancelled = false;
        // A ticked useSdCard means document output. Otherwise a local file join starts only while
        // no output document is set.
        if (((CheckBox) findViewById(R.id.useSdCard)).isChecked()) joinToUri(textView);
        else if (outputUri == null) joinToFile(textView);
    }

    /**
     * Opens the output document for writing on the UI thread, then copies the parts in order on a
     * new thread. A failure to open is reported through the outer catch, and the descriptor is
     * closed in the thread's finally block.
     */
    private void joinToUri(final TextView joinButton) {
        try {
            final ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(outputUri, "w");
            if (pfd != null) {
                // The parts are taken here, on the UI thread, so rows removed, moved or added
                // during the join change neither what is joined nor its order.
                final List<FileItem> parts = new ArrayList<>();
                for (int i = 0; i < adapter.getCount() - 1; ++i) parts.add(adapter.getItem(i));
                final ListView view = findViewById(R.id.list);
                new Thread(new Runnable() {
                    // Kept as fields of the runnable so each posted progress runnable reads the
                    // running totals when it runs, not when it is posted.
                    long total, written;

                    @Override
                    public void run() {

                        // The delete choice is read once, so toggling the box during the join has
                        // no effect on it.
                        boolean delete = ((CheckBox) findViewById(R.id.delete_files)).isChecked();
                        // The total is the sum of the recorded sizes, which drives the percentage;
                        // a part of unknown size (0) leaves it 0: no percentage and no stop at it.
                        for (int i = 0; i < parts.size(); ++i)
                            total += parts.get(i).size;
                        for (FileItem part : parts) if (part.size == 0) total = 0;

                        try {
                            FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());

                            for (int i = 0; i < parts.size(); ++i) {
                                final FileItem item = parts.get(i);

                                // The reported part number is the zero-based index i.
                                if (item == null) {
                                    final int partNumber = i;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showMessage("There is some error with your file part Number: " + partNumber + ". Operation cancelled");
                                            ((TextView) findViewById(R.id.join_button)).setText("Join");
                                        }
                                    });
                                    out.close();
                                    return;
                                }
                                InputStream in = item.openStream();
                                // A 2 MiB (2,097,152-byte) buffer is allocated for each part.
                                byte chunk[] = new byte[1024 * 1024 * 2];
                                int read = in.read(chunk);

                            copyLoop:
                                while (read != -1) {
                                    // written counts a chunk before it is written, so the progress
                                    // can run one chunk ahead of the bytes actually stored.
                                    written += read;

                                    // retry failed writes up to 10 times, reopening the descriptor each time
                                    for (int retry = 10; true; ) {
                                        try {
                                            out.write(chunk, 0, read);
                                        } catch (IOException ioException) {
                                            if (--retry < 0) throw ioException;
                                            else {
                                                out = new FileOutputStream(pfd.getFileDescriptor());
                                                continue;
                                            }
                                        }
                                        break;
                                    }
                                    // Posted after each chunk: with 3 MiB written of a 12 MiB
                                    // total, both the bar and the text show 300/12 = 25. The long
                                    // multiplication by 100 happens before the integer division.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (total == 0) return;
                                            ((ProgressBar) findViewById(R.id.progress)).setProgress((int) ((written * 100) / total));
                                            ((TextView) findViewById(R.id.progress_text)).setText((written * 100) / total + "%");
                                        }
                                    });

                                    // With recorded sizes that match the data, written reaches
                                    // total exactly at the end of the last part and the loop ends
                                    // without another read. A cancel stops the copy after at most
                                    // one more chunk.
                                    if ((total > 0 && written >= total) || cancelled) break copyLoop;
                                    else read = in.read(chunk);
                                }
                                in.close();
                                // On cancel the remaining files are skipped, the output is left
                                // partly written and no completion is reported.
                                if (cancelled) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showMessage("Operation cancelled");
                                            ((TextView) findViewById(R.id.join_button)).setText("Join");
                                        }
                                    });
                                    out.close();
                                    return;
                                }

                                // done is set on the copy thread, and the posted notify redraws
                                // the rows on the UI thread.
                                item.done = true;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int x = view.getScrollX(), y = view.getScrollY();
                                        // Rebinding every row gives finished files the "done" shading.
                                        adapter.notifyDataSetChanged();
                                        view.scrollTo(x, y);
                                    }
                                });
                                // Only File-backed parts are removed, and only after their bytes
                                // have been written; document parts are never deleted here.
                                if (delete && item.hasFile()) //noinspection ResultOfMethodCallIgnored
                                    item.file.delete();
                            }

                            // The button switches to "Close" and a new click listener replaces its
                            // join handling, so the next tap finishes the activity.
                            out.close();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("Completed. Joined " + parts.size() + " files");
                                    joinButton.setText("Close");
                                    joinButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            FileJoiner.this.finish();
                                        }
                                    });
                                }
                            });
                        } catch (IOException e) {
                            // Any write or read failure, including the eleventh failed write
                            // attempt, ends the join here; the button goes back to "Join" and the
                            // bar to 0.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("Error occurred while joining " + e + "\nOperation cancelled");
                                    ((TextView) findViewById(R.id.join_button)).setText("Join");
                                    ((ProgressBar) findViewById(R.id.progress)).setProgress(0);
                                }
                            });
                        } finally {
                            try {
                                // Runs on every exit from the try, including the early returns for
                                // a null part or a cancel.
                                pfd.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }).start();
            }
        } catch (final Exception e) {
            // Reached when opening the descriptor fails; the message and reset match those of a
            // failure during copying.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showMessage("Error occurred while joining " + e + "\nOperation cancelled");
                    ((TextView) findViewById(R.id.join_button)).setText("Join");
                    ((ProgressBar) findViewById(R.id.progress)).setProgress(0);
                }
            });
        }
    }

    /**
     * Uses the name field as the output path exactly as typed. The path must not exist yet and
     * must be writable, which is tested by creating and deleting an empty file; the copy then runs
     * on a new thread and only renames into the final name after every part has been written.
     */
    void joinToFile(final TextView joinButton) {
        final EditText view = (EditText) findViewById(R.id.file_name);
        final File file = new File(view.getText().toString());
        // The field's normal colour is saved so the blink can restore it.
        final int color = view.getTextColors().getDefaultColor();
        final int rgb = Color.parseColor("#ff0000");
        // blinks the file name field red a few times
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // With countdown set to 10, the colour toggles ten times at 100 ms intervals; the
                // eleventh run takes countdown to -1, restores the normal colour and stops
                // reposting.
                if (--countdown < 0) view.setTextColor(color);
                else {
                    if (view.getTextColors().getDefaultColor() == rgb) view.setTextColor(color);
                    else view.setTextColor(rgb);
                    handler.postDelayed(this, 100);
                }
            }
        };
        countdown = 10;

        // An existing path is refused and never overwritten; the field turns red, blinks, and the
        // button goes back to "Join".
        if (file.exists()) {
            showMessage("The file " + file + " already exists. Please try a different name");
            view.setTextColor(rgb);
            handler.postDelayed(runnable, 100);
            joinButton.setText("Join");
            return;
        } else try {
            // Creating and then deleting an empty file tests whether the path can be written; an
            // IOException here (FileNotFoundException is one) means it cannot.
            new FileOutputStream(file).close();
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        } catch (IOException e) {
            System.out.println("ajkjakajk");
            showMessage("Cannot write to " + file + " Please try a different name");
            view.setTextColor(rgb);
            handler.postDelayed(runnable, 100);
            joinButton.setText("Join");
            return;
        }

        // The parts are taken here, on the UI thread, as in joinToUri.
        final List<FileItem> parts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount() - 1; ++i) parts.add(adapter.getItem(i));
        final ListView listView = findViewById(R.id.list);
        new Thread(new Runnable() {
            long total, written;

            @Override
            public void run() {
                // With append ticked, option is 1: the first part becomes the output, its own
                // bytes are not copied, and both the size total and the copy loop start at index
                // 1.
                int option = 0;
                if (((CheckBox) findViewById(R.id.append)).isChecked()) option = 1;
                boolean delete = ((CheckBox) findViewById(R.id.delete_files)).isChecked();

                // When appending, total leaves out the first part, so the percentage covers only
                // the bytes being added.
                for (int i = option; i < parts.size(); ++i)
                    total += parts.get(i).size;
                for (int i = option; i < parts.size(); ++i) if (parts.get(i).size == 0) total = 0;

                FileOutputStream out = null;
                try {
                    // when appending, the first file is extended in place; otherwise a temp file is written
                    // Writing goes to a ".httpDownloaderTemp" sibling so the target name only
                    // appears after the join completes.
                    if (option != 0) out = new FileOutputStream(parts.get(0).file, true);
                    else out = new FileOutputStream(file + ".httpDownloaderTemp");

                    for (int i = option; i < parts.size(); ++i) {
                        final FileItem item = parts.get(i);

                        if (item == null) {
                            final int partNumber = i;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("There is some error with your file part Number: " + partNumber + ". Operation cancelled");
                                    ((TextView) findViewById(R.id.join_button)).setText("Join");
                                }
                            });
                            out.close();
                            return;
                        }
                        InputStream in = item.openStream();
                        byte chunk[] = new byte[1024 * 1024 * 2];
                        int read = in.read(chunk);

                    copyLoop:
                        while (read != -1) {
                            written += read;
                            // Unlike joinToUri, a failed write is not retried; the exception goes
                            // straight to the catch below.
                            out.write(chunk, 0, read);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (total == 0) return;
                                    ((ProgressBar) findViewById(R.id.progress)).setProgress((int) ((written * 100) / total));
                                    ((TextView) findViewById(R.id.progress_text)).setText((written * 100) / total + "%");
                                }
                            });

                            // Same stop rule as in joinToUri: the summed total or the cancel flag
                            // ends the copy of the current part.
                            if ((total > 0 && written >= total) || cancelled) break copyLoop;
                            else read = in.read(chunk);
                        }
                        in.close();
                        // A cancelled join leaves its partial output under the temp name (or in the
                        // first file when appending) and reports no completion.
                        if (cancelled) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("Operation cancelled");
                                    ((TextView) findViewById(R.id.join_button)).setText("Join");
                                }
                            });
                            out.close();
                            return;
                        }

                        item.done = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                int x = listView.getScrollX(), y = listView.getScrollY();
                                adapter.notifyDataSetChanged();
                                listView.scrollTo(x, y);
                            }
                        });
                        // When appending, the first part is not visited by this loop, so it is
                        // never deleted; it becomes the output.
                        if (delete && item.hasFile()) //noinspection ResultOfMethodCallIgnored
                            item.file.delete();
                    }
                    out.close();

                    // Both renames ignore their boolean result, so a failed rename still reports
                    // completion.
                    if (option != 0) //noinspection ResultOfMethodCallIgnored
                        parts.get(0).file.renameTo(file);
                    else new File(file + ".httpDownloaderTemp").renameTo(file);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The count includes the first part when appending, since parts.size()
                            // covers every part.
                            showMessage("Completed. Joined " + parts.size() + " files to " + file);
                            joinButton.setText("Close");
                            joinButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FileJoiner.this.finish();
                                }
                            });
                        }
                    });
                    // Asks the media scanner to index the new file; this call is made from the
                    // copy thread.
                    MediaScannerConnection.scanFile(FileJoiner.this, new String[]{file.toString()}, null, null);
                } catch (final Exception e) {
                        // The output stream is closed if it was opened, then the error is shown on
                        // the UI thread.
                        if (out != null) try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("Error occurred while joining " + e + "\nOperation cancelled");
                                ((TextView) findViewById(R.id.join_button)).setText("Join");
                                ((ProgressBar) findViewById(R.id.progress)).setProgress(0);
                            }
                        });
                }
            }
        }).start();
    }

    /**
     * A CheckBox has already toggled itself when its click handler runs, so this flips the tapped
     * box back and leaves any real change to selectDelete.
     */
    public void deleteCheck(View view) {
        if (!((CheckBox) view).isChecked()) ((CheckBox) view).setChecked(true);
        else {
            ((CheckBox) view).setChecked(false);
        }
        selectDelete(view);
    }

    /**
     * Same revert as deleteCheck; selectAppend then decides whether append changes.
     */
    public void appendCheck(View view) {
        if (!((CheckBox) view).isChecked()) ((CheckBox) view).setChecked(true);
        else {
            ((CheckBox) view).setChecked(false);
        }
        selectAppend(view);
    }

    /**
     * Delete is refused while any part is a document. allLocal also visits the sentinel, whose uri
     * is null, so the sentinel never blocks it.
     */
    public void selectDelete(View view) {
        if (!allLocal())
            showMessage("Cannot use delete option when you are joining files from External storage");
        else
            ((CheckBox) findViewById(R.id.delete_files)).setChecked(!((CheckBox) findViewById(R.id.delete_files)).isChecked());
    }

    /**
     * Append is refused with document output or a document first part. Item 0 always exists, since
     * the sentinel is present even when the list is otherwise empty.
     */
    public void selectAppend(View view) {
        if (((CheckBox) findViewById(R.id.useSdCard)).isChecked()) {
            showMessage("Cannot use append option when you are using External storage as output folder");
            return;
        }
        if (adapter.getItem(0).hasUri()) {
            showMessage("Cannot use append option when your first file is from External storage");
            return;
        }

        ((CheckBox) findViewById(R.id.append)).setChecked(!((CheckBox) findViewById(R.id.append)).isChecked());
    }

    /**
     * Undoes the tap's own toggle so that useSDCard sees the state from before the tap.
     */
    public void useSDCard_cb(View view) {
        CheckBox cb=(CheckBox)findViewById(R.id.useSdCard);
        cb.setChecked(!cb.isChecked());
        useSDCard(view);
    }

    public void useSDCard(View view) {
        // The box shows its state before the tap (useSDCard_cb toggles it back), so a ticked box
        // here means the user is leaving document output; unticked opens a document picker.
        if (((CheckBox) findViewById(R.id.useSdCard)).isChecked()) {
            outputUri = null;
            // Leaving document output unlocks the name field and suggests a name from the last
            // part.
            setOutputMode(false);
        } else {
            // File mode is locked before the picker opens. If the picker is cancelled,
            // onActivityResult restores file mode only when no earlier output document exists.
            setOutputMode(true);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION).setType("*/*");
            intent.putExtra(Intent.EXTRA_TITLE, "");

            // Request code 100 marks the output picker in onActivityResult; 200 marks an added
            // input part.
            startActivityForResult(intent, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Uri uri;
        // A cancelled or empty result from either picker falls to the final else, which returns to
        // file mode only if no output document is set.
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            uri = resultData.getData();

            // An output document is accepted only if the provider returns a row for it; its
            // display name then fills the locked name field.
            if (requestCode == 100) if (uri != null) {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    ((EditText) findViewById(R.id.file_name)).setText(cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
                    setOutputMode(true);
                    outputUri = uri;
                    cursor.close();
                } else if (cursor != null) cursor.close();
            } else {
                if (outputUri == null) setOutputMode(false);
                showMessage("Could not determine output file. Please try again");
            }
            else if (requestCode == 200) {
                if (uri != null) try {
                    // The new document part goes just before the sentinel. Delete and append are
                    // cleared because a document part cannot be deleted, and as a first part it
                    // cannot be appended to.
                    adapter.insert(new FileItem(uri), adapter.getCount() - 1);
                    ((CheckBox) findViewById(R.id.delete_files)).setChecked(false);
                    ((CheckBox) findViewById(R.id.append)).setChecked(false);
                } catch (FileNotFoundException e) {
                    showMessage("Could not access that file. Please try again");
                }
                else showMessage("Could not access that file. Please try again");
            }
        } else {if (outputUri == null) setOutputMode(false);}
    }

    /**
     * Returns false as soon as any row, the sentinel included, has a document URI; the sentinel's
     * uri is null, so only real parts count.
     */
    boolean allLocal() {
        for (int i = 0; i < adapter.getCount(); ++i) if (adapter.getItem(i).hasUri()) return false;
        return true;
    }

    /**
     * true locks the name field, ticks useSdCard and clears append. false unlocks the field,
     * suggests a name from the last real part at getCount()-2, or blanks it when only the sentinel
     * remains, and unticks useSdCard.
     */
    private void setOutputMode(boolean uri) {
        if (uri) {
            findViewById(R.id.file_name).setEnabled(false);
            ((CheckBox) findViewById(R.id.useSdCard)).setChecked(true);
            ((CheckBox) findViewById(R.id.append)).setChecked(false);
        } else {
            findViewById(R.id.file_name).setEnabled(true);
            if (adapter.getCount() > 1) suggestFileName(adapter.getItem(adapter.getCount()-2).name);
            else suggestFileName("");
            ((CheckBox) findViewById(R.id.useSdCard)).setChecked(false);
        }
    }

    /**
     * Hands the current parts (as FileItem JSON, without the sentinel), the checkbox states and
     * the output URI to FileExplorer, then finishes. onCreate reads these same extra keys when the
     * activity is started again.
     */
    public void selectFromInternal(View view) {
        Intent intent = new Intent(this, FileExplorer.class);
        ArrayList<String> input = new ArrayList<>(adapter.getCount()-1);
        for (int i = 0; i < adapter.getCount()-1; ++i) input.add(adapter.getItem(i).toString());
        intent.putExtra("input", input);
        intent.putExtra("append", ((CheckBox)findViewById(R.id.append)).isChecked());
        intent.putExtra("delete", ((CheckBox)findViewById(R.id.delete_files)).isChecked());
        if (outputUri!=null) intent.putExtra("uri", outputUri.toString());
        startActivity(intent);
        finish();
    }

    /**
     * Opens the system document picker with read permission; the chosen document is added as a
     * part under request code 200.
     */
    public void selectFromExternal(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setType("*/*");
        startActivityForResult(intent, 200);
    }

    /**
     * A real part has exactly one of uri or file set, while the sentinel has neither. A size of 0
     * means unknown, and it turns off both the percentage and the size-based stop in the joins.
     */
    class FileItem {
        Uri uri = null;
        File file = null;
        long size;
        String name;
        boolean done = false;

        /**
         * "file" as type makes a File-backed part, and any other type value makes a URI part. On
         * any JSONException the fields keep their defaults, which is how FileItem("") becomes the
         * sentinel.
         */
        FileItem(String data) {
            try {
                JSONObject json = new JSONObject(data);
                if (json.getString("type").equals("file")) file = new File(json.getString("data"));
                else uri = Uri.parse(json.getString("data"));
                size = json.getLong("size");
                name = json.getString("name");
            } catch (JSONException ignored) {
            }
        }

        /**
         * Reads the size and display name from the document provider. Throwing when no row comes
         * back stops onActivityResult from inserting the part.
         */
        FileItem(Uri uri) throws FileNotFoundException {
            this.uri = uri;
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                size = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));
                name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                cursor.close();
            } else {
                if (cursor != null) cursor.close();
                throw new FileNotFoundException("Could not access uri");
            }
        }

        /**
         * The name is the full path, so a name suggested from this part keeps the same folder:
         * "/x/movie.mp4.ajk1" suggests "/x/movie.mp4".
         */
        FileItem(File file) {
            this.file = file;
            this.size = file.length();
            this.name = file.toString();
        }

        boolean hasFile() {
            return file != null;
        }

        boolean hasUri() {
            return uri != null;
        }

        /**
         * Writes the same type, data, size and name keys that the String constructor reads back;
         * selectFromInternal calls it for each part.
         */
        @Override
        public String toString() {
            try {
                JSONObject json = new JSONObject();
                if (file != null) {
                    json.put("type", "file");
                    json.put("data", file.toString());
                } else {
                    json.put("type", "uri");
                    json.put("data", uri.toString());
                }
                json.put("size", size);
                json.put("name", name);
                return json.toString();
            } catch (JSONException e) {
                return "";
            }
        }

        /**
         * File parts are read from disk directly; document parts go through the content resolver.
         */
        InputStream openStream() throws FileNotFoundException {
            if (file != null) return new FileInputStream(file);
            else return getContentResolver().openInputStream(uri);
        }
    }
}
