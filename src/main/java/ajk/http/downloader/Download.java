/*
 * Shows and controls one HTTP download that DownloadService runs, reading the request from the
 * intent's "data" bundle or, failing that, from JSON saved in preferences under "data". When the
 * intent carries fresh data and did not come from the notification, it restarts the service with
 * that bundle. It then polls the service's static fields every 500 ms from a background thread and
 * posts each refresh to the main thread through a Handler. These fields include downloading,
 * downloadedBytes, completed, logEntries, statusMessage and the failure flags. loadDownloadData
 * must run before initViews, because the views divide by fileSize and use offset, limit and
 * fileName.
 */
package ajk.http.downloader;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Download extends AppCompatActivity {

	/**
	 * Last orientation handled by onConfigurationChanged; the layout is rebuilt only when a new
	 * configuration reports a different value.
	 */
	int orientation = 3;
	ProgressBar progressBar, thisProgressBar;
	ListView logList;
	ArrayAdapter<HtmlText> logAdapter;
	/**
	 * Set true in onStart and false in onStop; it is static, so it can be read without an instance
	 * of this activity.
	 */
	static boolean visible;
	InterstitialAd ad;
	/**
	 * Timestamp in milliseconds of the previous updateProgress call, paired with lastBytes to
	 * compute the speed shown.
	 */
	long lastUpdateTime;
	File folder;
	SharedPreferences prefs;
	boolean nightMode;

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

		setContentView(R.layout.activity_download);

		folder = new File(prefs.getString("default folder", ""));
		// The preferred folder is used if it exists or one mkdir creates it; otherwise the
		// HTTPDownloader folder under external storage is the fallback.
		if(!folder.isDirectory() && !folder.mkdir())
			folder = new File(Environment.getExternalStorageDirectory(), "HTTPDownloader");
		// If the fallback path holds a plain file, it is deleted and the folder is recreated; the
		// snackbar appears only when every attempt fails.
		if(!folder.isDirectory() && !folder.mkdir() && (!folder.delete() || !folder.mkdir()))
				showSnackbar("Can't make folder: "+folder);

		// Asks the media scanner to index the folder so it shows up in media-aware apps.
		MediaScannerConnection.scanFile(this, new String[]{folder.toString()},
				null, null);

		ad = new InterstitialAd(this, MainActivity.adPlacementId);
		ad.setAdListener(new InterstitialAdListener() {

			@Override
			public void onAdLoaded(Ad source) {
			}

			@Override
			public void onError(Ad source, AdError error) {
				// Retry loading while attempts remain
				if (MainActivity.adLoadRetries-- > 0) {
					// The counter is a static on MainActivity and is post-decremented, so a value
					// of 2 allows two more loads (2 and 1 pass, 0 fails and leaves -1); errors
					// from loadAd are ignored.
					try {
						ad.loadAd();
					} catch (Exception e) {
					}
				}

			}

			@Override
			public void onAdClicked(Ad source) {
			}

			@Override
			public void onLoggingImpression(Ad source) {
			}

			@Override
			public void onInterstitialDisplayed(Ad source) {
			}

			@Override
			public void onInterstitialDismissed(Ad source) {
			}
		});

		// Reuses recycled rows; each row shows the entry's spanned text and its title in the
		// date_time view.
		logAdapter = new ArrayAdapter<HtmlText>(this, R.layout.list_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.list_item, null);
				((TextView) convertView.findViewById(R.id.text)).setText(getItem(position).getSpanned());
				((TextView) convertView.findViewById(R.id.date_time)).setText(getItem(position).getTitle());
				return convertView;
			}
		};

		// Order matters: initViews reads fileSize, offset, limit and fileName, which
		// loadDownloadData sets.
		loadDownloadData();
		initViews();

		// An intent marked "from notification" never restarts the service; the activity only reads
		// the shared DownloadService state.
		if (!getIntent().hasExtra("from notification")
				&& getIntent().hasExtra("data")) {
			startDownloadService();
		}
		// Seeds the speed calculation so the first sample measures from activity creation.
		lastUpdateTime = new Date().getTime();
		startProgressUpdates();
	}

	/**
	 * Resets downloadedBytes and sets downloading before startService, so the polling loop started
	 * later in onCreate sees an active download and does not exit at once.
	 */
	void startDownloadService() {

		// Ends any running instance first so it stops before the service receives the new bundle.
		stopService(new Intent(this, DownloadService.class));
		Intent i = new Intent(this, DownloadService.class);
		i.putExtra("data", data);
		DownloadService.downloadedBytes = 0;
		DownloadService.downloading = true;
		// Every log entry added by the service is also echoed to stdout
		DownloadService.logEntries = new LinkedList<HtmlText>() {
			@Override public boolean add(HtmlText s) {
				System.out.println("HTTP Downloader log: "+s.getSpanned().toString());
				return super.add(s);
			}
		};
		startService(i);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// initViews rebinds every view field after the new layout is set, and updateProgress
		// repaints the current byte count; if the download already finished, the completion
		// snackbar is shown again.
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
			setContentView(R.layout.activity_download);
			initViews();
			updateProgress(DownloadService.downloadedBytes);
		}
		super.onConfigurationChanged(newConfig);
	}

	public void startFileJoiner(View view) {
		startActivity(new Intent(this, FileJoiner.class));
	}

	long fileSize;
	String link, fileName, cookies, headers;
	/**
	 * Defaults: partSize -1 means a single output file, and a null uri means the file is written
	 * into folder.
	 */
	Bundle data = null;
	long offset = 0, limit = -1;
	long partSize = -1;
	String uri = null;

	/**
	 * Both sources follow the same rules: a fileSize of 0 or less ends the process, a missing
	 * limit becomes fileSize, part_size counts only when no uri is given, and content-length mode
	 * resets the range to the whole file.
	 */
	void loadDownloadData() {

		if (getIntent().hasExtra("data")) {
			data = getIntent().getBundleExtra("data");
		}

		if (data != null) {

			// Every key below is optional except the basic fields.
			link = data.getString("link");
			fileName = data.getString("file_name");
			cookies = data.getString("cookies");
			headers = data.getString("headers");
			fileSize = data.getLong("fileSize");

			if (fileSize <= 0) {
				Toast.makeText(this, "File size could not be fetched",
						Toast.LENGTH_SHORT).show();
				finish();
				System.exit(1);
			}

			if (data.containsKey("uri"))
				uri = data.getString("uri");

			if (data.containsKey("offset"))
				offset = data.getLong("offset");
			if (data.containsKey("limit"))
				limit = data.getLong("limit");
			else
				limit = fileSize;

			// part_size is read as an int even though partSize is a long.
			if (data.containsKey("part_size") && uri == null)
				partSize = data.getInt("part_size");
			else
				partSize = -1;

			// The flag comes from an intent extra and is copied into the bundle, so the service
			// receives it through the "data" extra in startDownloadService.
			if (getIntent().getBooleanExtra("isContentLengthMode", false)) {
				offset = 0;
				limit = fileSize;
				data.putBoolean("isContentLengthMode", true);
			}

		} else {
			try {
				// In this branch data stays null; a missing required key throws JSONException,
				// which shows a toast and exits.
				JSONObject o = new JSONObject(prefs.getString("data", ""));
				link = o.getString("link");
				fileName = o.getString("file_name");
				cookies = o.getString("cookies");
				headers = o.getString("headers");
				fileSize = o.getLong("fileSize");

				if (fileSize <= 0) {
					Toast.makeText(this, "File size could not be fetched",
							Toast.LENGTH_SHORT).show();
					finish();
					System.exit(1);
				}

				if(o.has("uri"))
					uri = o.getString("uri");

				if (o.has("offset"))
					offset = o.getLong("offset");
				if (o.has("limit"))
					limit = o.getLong("limit");
				else
					limit = fileSize;

				if (o.has("part_size") && uri == null)
					partSize = o.getInt("part_size");
				else
					partSize = -1;

				if (o.has("isContentLengthMode")
						&& o.getBoolean("isContentLengthMode")) {
					offset = 0;
					limit = fileSize;
				}

			} catch (JSONException e) {
				Toast.makeText(this, "Some error occurred", Toast.LENGTH_SHORT)
						.show();
				System.exit(1);
			}
		}
	}

	Snackbar snackbar;

	long retryStartTime = 0;

	/**
	 * Runs from onCreate and after each orientation change, so every step must tolerate repeating;
	 * a long press on a log row copies its text.
	 */
	void initViews() {
		progressBar = (ProgressBar) findViewById(R.id.progress);
		thisProgressBar = (ProgressBar) findViewById(R.id.this_progress);
		logList = (ListView) findViewById(R.id.logs);
		logList.setAdapter(logAdapter);
		logList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
			                               int position, long id) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("HTTP Downloader",
						logAdapter.getItem(position).getSpanned());
				if (clipboard != null) {
					clipboard.setPrimaryClip(clip);
				}
				showSnackbar("Copied to clipboard");
				return true;
			}
		});
		setProgressColor("#4090ff");
		// Guards the divisions below, although loadDownloadData already exits when fileSize is 0
		// or less.
		if (fileSize == 0) {
			Toast.makeText(this, "File size could not be fetched",
					Toast.LENGTH_SHORT).show();
			finish();
			System.exit(1);
		}
		// Worked example: fileSize 1000, offset 250 and limit 800 give weights of 25 before the
		// bar and 20 after it, which leaves 55 for the bar itself.
		setProgressWeights((int) (offset * 100 / fileSize),
				(int) ((fileSize - limit) * 100 / fileSize));
		setTextView(formatSizeWithPercent(offset), R.id.offset_text);
		setTextView(formatSizeWithPercent(limit), R.id.limit_text);
		// Names longer than 30 characters are cut to 30 and followed by "...".
		setTextView("Downloading "
						+ (fileName.length() > 30 ? (fileName.substring(0, 30) + "...")
				: fileName), R.id.title);

		// When the range covers the whole file, the section for this range is collapsed to zero
		// height because it would match the overall bar.
		if(offset == 0 && limit == fileSize) {
			View view = findViewById(R.id.this_download_layout);
			view.getLayoutParams().height = 0;
			view.setLayoutParams(view.getLayoutParams());
		}

		if (DownloadService.completed) {
			// The message depends on the output: a full path for a single file in folder, a plain
			// notice for a uri, or a hint to use the file joiner for parts.
			if (partSize == -1) {
				if(uri == null)
					showSnackbar("Download completed\nLocation: "+new File(folder, fileName));
				else
					showSnackbar("Download completed");
			} else {
				showSnackbar("Download completed as parts. Use file joiner to join them");
			}

			thisProgressBar.setProgress(100);
			progressBar.setProgress(100);
			setTextView("100%", R.id.this_percentage);
			setTextView(
					formatBytes(limit) + " out of " +
							formatBytes(fileSize) +
							" (100%)", R.id.progress_text);
			setTextView("...", R.id.download_speed);
			TextView title = (TextView) findViewById(R.id.title);
			title.setText("Download completed");
			title.setTextColor(Color.parseColor("#4090ff"));
		}
	}

	void setTextView(String text, int id) {
		((TextView) findViewById(id)).setText(text);
	}

	/**
	 * Trace: 1536 scales to 1.5 KB, giving "1.5"; 500 stays in bytes as "500.0", is cut to "500."
	 * and trimmed to "500"; 2048 gives "2.0", trimmed to "2". The 4-character cut truncates rather
	 * than rounds, and the percentage is value*100/fileSize in integer math.
	 */
	private String formatSizeWithPercent(double value) {
		String units[] = new String[]{" bytes", " KB", " MB", " GB"};
		double scaled = value / 1024;
		int index = 0;
		while (scaled >= 1 && index < units.length - 1) {
			index++;
			scaled /= 1024;
		}
		String valueString = (scaled * 1024) + "";
		if (valueString.length() > 4)
			valueString = valueString.substring(0, 4);
		if (valueString.endsWith("."))
			valueString = valueString.substring(0, valueString.length() - 1);
		else if (valueString.endsWith(".0"))
			valueString = valueString.substring(0, valueString.length() - 2);
		return valueString + units[index] + " (" + (long) value * 100 / fileSize + "%)";
	}

	/**
	 * Weights are out of 100, and the progress bar takes whatever start and stop leave over.
	 */
	void setProgressWeights(int start, int stop) {
		View offsetView = findViewById(R.id.offset_view);
		View limitView = findViewById(R.id.limit_view);
		((LinearLayout.LayoutParams) offsetView.getLayoutParams()).weight = start;
		((LinearLayout.LayoutParams) limitView.getLayoutParams()).weight = stop;
		((LinearLayout.LayoutParams) progressBar.getLayoutParams()).weight = 100 - start - stop;
		offsetView.setLayoutParams(offsetView.getLayoutParams());
		limitView.setLayoutParams(limitView.getLayoutParams());
		progressBar.setLayoutParams(progressBar.getLayoutParams());

	}

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread.
	 */
	Handler handler = new Handler();
	boolean stopped = false;

	/**
	 * The loop ends when the service clears downloading or stopped is set, which happens in
	 * onDestroy, on restartRequired or on sizeLimitReached; one last refresh is then posted.
	 */
	private void startProgressUpdates() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (DownloadService.downloading && !stopped) {
					handler.post(new Runnable() {
						@SuppressLint("SetTextI18n")
						@Override
						public void run() {
							if (DownloadService.statusMessage != null)
								showSnackbar(DownloadService.statusMessage);
							updateProgress(DownloadService.downloadedBytes);
							// Only entries past the adapter's count are copied, since the adapter
							// holds exactly the entries copied so far and the list is read by
							// index.
							for (int i = logAdapter.getCount(); i < DownloadService.logEntries.size(); i++) {
								logAdapter.add(DownloadService.logEntries.get(i));
							}
							logList.post(new Runnable() {
								@Override
								public void run() {
									// Auto-scrolls only when the user is near the end: with 20
									// rows and row 18 visible, 18 > 17, so the list jumps to row
									// 19; reading older rows is not interrupted.
									if(logList.getLastVisiblePosition() > logList.getCount() - 3)
										logList.setSelection(logList.getCount() - 1);
								}
							});
							TextView title = (TextView) findViewById(R.id.title);
							if (DownloadService.completed) {
								// Only a single file saved into folder is scanned; parts and uri
								// targets are skipped.
								if (partSize == -1 && uri == null)
									MediaScannerConnection.scanFile(Download.this,
											new String[]{new File(folder, fileName).toString()},
											null, null);
								title.setText("Download completed");
								title.setTextColor(Color.parseColor("#4090ff"));
							} else if (DownloadService.restartRequired) {
								title.setText("Failed to connect to server\nPlease restart app to continue download");
								title.setTextColor(Color.parseColor("#f85151"));
								stopped = true;
							} else if (DownloadService.sizeLimitReached) {
								title.setText("4GB reached; Download stopped\nDownload remaining as a new part");
								title.setTextColor(Color.parseColor("#f85151"));
								stopped = true;
							} else if (DownloadService.connectionLost) {
								// Countdown of a 10 second retry window, restarted once it runs out
								if (retryStartTime == 0)
									retryStartTime = new Date().getTime();
								// Example: 3 s after the loss the title reads "Retrying after 7
								// seconds"; at 11 s the remaining time clamps to 0 and the window
								// starts again.
								long timeElapsed = (new Date().getTime()
										- retryStartTime) / 1000;
								long timeRemaining = 10 - timeElapsed;
								if (timeRemaining < 0) {
									timeRemaining = 0;
									retryStartTime = new Date().getTime();
								}
								title.setText("Retrying after "
										+ timeRemaining
										+ " seconds");
								title.setTextColor(Color.parseColor("#f85151"));
							} else {
								// Clearing the start time lets the next connection loss begin a
								// fresh 10-second countdown.
								retryStartTime = 0;
								title.setText("Downloading "
										+ fileName);
								title.setTextColor(Color.parseColor("#757575"));
							}
						}
					});
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (DownloadService.statusMessage != null)
							showSnackbar(DownloadService.statusMessage);
						if (DownloadService.completed) {
							// Draws the full range (limit - offset), so the bars show 100% even if
							// the last sampled byte count was lower.
							updateProgress(limit - offset);
						}
						if (DownloadService.logEntries != null) {
							for (int i = logAdapter.getCount(); i < DownloadService.logEntries.size(); i++) {
								logAdapter.add(DownloadService.logEntries.get(i));
							}
						}
					}
				});
			}
		});
		thread.start();
	}

	@Override
	protected void onStop() {
		visible = false;
		super.onStop();
	}

	@Override
	protected void onStart() {
		visible = true;
		super.onStart();
	}

	long lastBytes = 0;

	/**
	 * bytes counts from offset: with offset 200, limit 700, fileSize 1000 and bytes 250, this
	 * range shows 50% and the whole file 45%. Speed is the byte delta times 1000 over elapsed
	 * milliseconds, so 512000 bytes in 500 ms is 1024000 bytes/s.
	 */
	private void updateProgress(long bytes) {
		int progress = (int) (bytes * 100 / (limit - offset));
		thisProgressBar.setProgress(progress);
		progressBar.setProgress(progress);
		setTextView(progress + "%", R.id.this_percentage);
		setTextView(
				formatBytes(bytes) + " out of " +
						formatBytes(fileSize) +
						" (" + ((offset + bytes) * 100 / fileSize) + "%)", R.id.progress_text);
		double speed = (double) (bytes - lastBytes) * 1000
				/ (new Date().getTime() - lastUpdateTime);
		lastBytes = bytes;
		lastUpdateTime = new Date().getTime();
		// Speed is left unchanged once the service says a restart is required.
		if (!DownloadService.restartRequired)
			setTextView(formatBytes(speed) + "/s", R.id.download_speed);
	}

	@Override
	protected void onResume() {
		MainActivity.showAdIfDue(ad, prefs);
		super.onResume();
	}

	/**
	 * Scales by 1024 up to GB, then keeps the integer part for bytes and at most two truncated
	 * decimals otherwise: 1536 gives "1.5 KB", and 1049600 gives 1.0009765625 MB, whose leading
	 * "00" becomes "1.0 MB".
	 */
	static String formatBytes(double value) {
		try {
			String units[] = new String[]{" bytes", " KB", " MB", " GB"};
			int index = 0;
			value /= 1024;
			while (value >= 1 && index < units.length - 1) {
				index++;
				value /= 1024;
			}
			String[] valueNumberArray = ((value * 1024) + "").split("\\.");
			if (valueNumberArray.length == 1 || index == 0)
				return valueNumberArray[0] + units[index];
			else {
				if (valueNumberArray[1].length() <= 2)
					return valueNumberArray[0] + "." + valueNumberArray[1] + units[index];
				else if (valueNumberArray[1].substring(0, 2).equals("00"))
					return valueNumberArray[0] + ".0" + units[index];
				else
					return valueNumberArray[0] + "."
							+ valueNumberArray[1].substring(0, 2)
							+ units[index];
			}
		} catch (Exception e) {
			return value + "";
		}
	}

	void showSnackbar(String text) {

		// Stays until OK is pressed; the field holds the newest snackbar, and that is the one OK
		// dismisses.
		snackbar = Snackbar.make(findViewById(R.id.parent), text,
				Snackbar.LENGTH_INDEFINITE);

		View view = snackbar.getView();
		TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
		// Up to six lines, so multi-line messages such as the completion path are not cut off.
		tv.setMaxLines(6);
		snackbar.setAction("OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(snackbar!= null)
					snackbar.dismiss();
				snackbar = null;
			}
		});
		snackbar.show();
	}

	public void settings(View view) {
		Intent i = new Intent(this, Settings.class);
		i.putExtra("fromDownload", true);
		startActivity(i);
	}

	public void showLogs(View view) {

		TextView showLogsText = (TextView) findViewById(R.id.show_logs);

		// The current label decides the state; expanding gives the list full height, scrolls to
		// the newest entry and shows the copy button.
		if(showLogsText.getText().toString().equals("Show logs")) {
			showLogsText.setText(R.string.hide_logs);
			findViewById(R.id.down_arrow).setRotation(180);
			logList.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
			logList.setLayoutParams(logList.getLayoutParams());
			logList.setSelection(logList.getCount() - 1);
			findViewById(R.id.copy_logs).setVisibility(View.VISIBLE);
		} else {
			showLogsText.setText(R.string.show_logs);
			findViewById(R.id.down_arrow).setRotation(0);
			logList.getLayoutParams().height = 0;
			logList.setLayoutParams(logList.getLayoutParams());
			findViewById(R.id.copy_logs).setVisibility(View.INVISIBLE);
		}
	}

	void setProgressColor(String color) {
		// mutate gives each bar its own drawable state, so the color filter does not leak into
		// other views sharing the same drawable.
		Drawable drawable = progressBar.getProgressDrawable().mutate();
		drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
		progressBar.setProgressDrawable(drawable);

		drawable = thisProgressBar.getProgressDrawable().mutate();
		drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
		thisProgressBar.setProgressDrawable(drawable);
	}

	public void copyLogs(View view) {
		// Joins every entry's plain text with a newline after each, including the last.
		StringBuilder sb = new StringBuilder();
		int count = logAdapter.getCount();
		for(int i = 0; i < count; i++) {
			sb.append(logAdapter.getItem(i).getSpanned().toString());
			sb.append("\n");
		}
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("HTTP Downloader", sb);
		if (clipboard != null) {
			clipboard.setPrimaryClip(clip);
		}
		showSnackbar("Copied to clipboard");
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	public void exit(View view) {
		confirmExit();
	}

	@Override
	protected void onDestroy() {
		// Lets the polling thread leave its loop after at most one more 500 ms sleep.
		stopped = true;
		if (ad != null)
			ad.destroy();
		super.onDestroy();
	}

	/**
	 * Clears the shared service state so a later screen in this process does not show stale
	 * progress; it does not stop the service itself.
	 */
	void resetService() {

		if(DownloadService.logEntries != null)
			DownloadService.logEntries.clear();

		DownloadService.downloading = false;
		DownloadService.downloadedBytes = 0;
		DownloadService.statusMessage = null;
		DownloadService.completed = false;
	}

	void confirmExit() {

		// When RemoteController.banned is set, the state is reset and the process ends without
		// asking.
		if (RemoteController.banned) {

			resetService();
			finish();
			visible = false;
			System.exit(1);
			return;
		}

		// Yes closes only this activity and leaves the service running; No resets the shared state
		// and ends the process; Cancel keeps everything as it is.
		if (!DownloadService.completed && DownloadService.downloading) {

			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("Run in background?")
					.setMessage("Do you want to continue download in the background even after app is closed?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
							visible = false;
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							resetService();
							finish();
							visible = false;
							System.exit(1);
						}
					})
					.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setCancelable(true).show();

			MainActivity.styleDialog(alertDialog, nightMode, this);
			return;
		}
		// A finished or idle download reaches this point; state is cleared only when the service
		// is no longer downloading, then the process ends.
		if(!DownloadService.downloading)
			resetService();
		finish();
		System.exit(1);
		visible = false;
	}

	/**
	 * Opens the in-app Browser, tagging the request as coming from the tutorial button.
	 */
	public void tutorials(View view) {
		Intent intent = new Intent(this, Browser.class);
		intent.putExtra("link", "https://tutorials.example");
		intent.putExtra("from", "tutorial");
		startActivity(intent);
	}
}
