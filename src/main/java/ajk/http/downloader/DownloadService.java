package ajk.http.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one download on a worker thread. The Download screen sets up the static state, starts this
 * service with the "data" bundle and polls the static fields every 500 ms.
 */
public class DownloadService extends Service {

	/**
	 * Written by the worker thread and read by the Download screen's poll; reset at each start.
	 */
	static boolean downloading, completed, restartRequired, sizeLimitReached, connectionLost;
	/** Bytes of the requested range written so far, resumed bytes included. */
	static long downloadedBytes;
	static LinkedList<HtmlText> logEntries;
	static String statusMessage;

	/** FAT32 cannot hold a file of 4 GiB or more. */
	static final long MAX_FILE_SIZE = 4294967295L;
	static final int NOTIFICATION_ID = 1;
	static final String CHANNEL_ID = "download";
	static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android 7.0; IF9003 Build/NRD90M; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.83 Mobile Safari/537.36";

	SharedPreferences prefs;
	String link, fileName, cookies, headers, uri;
	long fileSize, offset, limit;
	int partSize = -1;
	boolean isContentLengthMode;
	File folder;

	Thread thread;
	/**
	 * Set on the main thread in onDestroy and read by the worker thread.
	 */
	volatile boolean stopped = false;
	HttpURLConnection connection;
	Notification.Builder notification;
	long lastNotifyTime;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without a bundle there is nothing to download, so the service ends at once.
		Bundle data = intent == null ? null : intent.getBundleExtra("data");
		if (data == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Saved so the Download screen can read the details back when it is opened without
		// extras, from the notification or from MainActivity.
		JSONObject o = new JSONObject();
		try {
			for (String key : data.keySet())
				o.put(key, data.get(key));
		} catch (JSONException e) {
		}
		prefs.edit().putString("data", o.toString()).apply();

		link = data.getString("link");
		fileName = data.getString("file_name");
		cookies = data.getString("cookies");
		headers = data.getString("headers");
		fileSize = data.getLong("fileSize");
		uri = data.getString("uri");
		offset = data.getLong("offset", 0);
		// The limit is exclusive; with none given the range runs to the end of the file.
		limit = data.containsKey("limit") ? data.getLong("limit") : fileSize;
		// Splitting only applies to the folder; a chosen document is always written as one file.
		if (data.containsKey("part_size") && uri == null)
			partSize = data.getInt("part_size");
		// A server that ignores ranges always sends the whole file.
		isContentLengthMode = data.getBoolean("isContentLengthMode", false);
		if (isContentLengthMode) {
			offset = 0;
			limit = fileSize;
		}

		// The same folder the Download screen shows.
		folder = new File(prefs.getString("default folder", ""));
		if (!folder.isDirectory() && !folder.mkdir())
			folder = new File(Environment.getExternalStorageDirectory(), "HTTPDownloader");
		if (!folder.isDirectory() && !folder.mkdirs())
			log("Can't make folder: " + folder);

		// Cleared before downloading is set, so a poll never sees the previous run's result.
		completed = restartRequired = sizeLimitReached = connectionLost = false;
		statusMessage = null;
		downloading = true;

		startForeground(NOTIFICATION_ID, buildNotification("Downloading " + fileName, 0));

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				transfer();
			}
		});
		thread.start();
		// Not recreated by the system after being killed; the Download screen starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Ends the transfer at its next read; the static state is left to the Download screen.
		stopped = true;
		if (thread != null)
			thread.interrupt();
		if (connection != null)
			connection.disconnect();
		super.onDestroy();
	}

	/**
	 * Retries until the range is written, the service is stopped or the server gives a reply that
	 * cannot be continued.
	 */
	void transfer() {
		while (!stopped) {
			try {
				download();
				break;
			} catch (IOException e) {
				if (stopped)
					break;
				connectionLost = true;
				log("Connection lost: " + e.getMessage() + "<br>Retrying after 10 seconds");
				try {
					// An interrupt from onDestroy cuts the wait short, and the loop then ends on
					// stopped.
					Thread.sleep(10000);
				} catch (InterruptedException ie) {
				}
			}
		}
		stopForeground(true);
		// The closing notification is only shown when no one is watching and the user did not stop
		// it.
		if (!Download.visible && !stopped) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (manager != null)
				manager.notify(NOTIFICATION_ID, buildNotification(completed ? "Download completed" : "Download stopped", -1));
		}
		stopSelf();
	}

	File partFile(int part) {
		// For example "video.mp4" gives "video.mp4.ajk1", "video.mp4.ajk2" and so on.
		return new File(folder, fileName + ".ajk" + part);
	}

	/**
	 * One attempt over one connection; a broken connection throws, so the caller tries again.
	 */
	void download() throws IOException {
		long position;
		long outputLength;
		int part = 1;
		OutputStream out;
		Uri documentUri = uri == null ? null : Uri.parse(uri);

		// Content-Length mode always starts over, since the server cannot send a part.
		if (isContentLengthMode && documentUri == null)
			for (int i = 1; partFile(i).exists(); i++)
				if (!partFile(i).delete())
					log("Could not delete " + partFile(i));

		if (documentUri != null) {
			// Appends the remaining to the end of the chosen document, sized as MainActivity
			// checks it.
			Cursor query = getContentResolver().query(documentUri, null, null, null, null);
			boolean found = query != null && query.moveToNext();
			// In Content-Length mode the existing length is ignored and "wt" truncates the
			// document.
			outputLength = found && !isContentLengthMode ? query.getLong(query.getColumnIndex(OpenableColumns.SIZE)) : 0;
			if (query != null)
				query.close();
			if (!found) {
				restartRequired = true;
				log("Could not locate output file");
				return;
			}
			// For example offset 1000 and a 500-byte document resume at byte 1500.
			position = offset + outputLength;
			out = position < limit ? getContentResolver().openOutputStream(documentUri,
					isContentLengthMode ? "wt" : "wa") : null;
		} else {
			// Continues after the parts already written, appending to the last one.
			position = offset;
			// With parts 1 to 3 on disk, position is offset plus their sizes and writing continues
			// in part 3.
			while (partFile(part).exists()) {
				position += partFile(part).length();
				if (!partFile(part + 1).exists())
					break;
				part++;
			}
			// With no part on disk this is 0, as File.length gives for a missing file.
			outputLength = partFile(part).length();
			// With nothing left to fetch no stream is opened and the attempt goes straight to
			// completion.
			out = position < limit ? new FileOutputStream(partFile(part), true) : null;
		}
		downloadedBytes = position - offset;

		try {
			if (position < limit) {
				log("Connecting from byte " + position);
				connection = (HttpURLConnection) new URL(link).openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(30000);
				applyRequestHeaders(position);
				connection.connect();
				int responseCode = connection.getResponseCode();
				log("Server replied: " + responseCode + " " + connection.getResponseMessage());
				// Any resumed position needs 206; a 200 there would be the whole file written
				// after existing bytes.
				if (responseCode < 200 || responseCode > 299
						|| (!isContentLengthMode && position > 0 && responseCode != 206)) {
					// A failed reply, or a whole file sent where the rest was asked for, cannot
					// be continued here.
					if (!stopped) {
						restartRequired = true;
						log("Server returned invalid reply (Error code: " + responseCode + ")");
					}
					return;
				}
				connectionLost = false;

				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[64 * 1024];
				int n;
				while (!stopped && position < limit && (n = in.read(buffer)) != -1) {
					// Never writes past the limit; for example limit 1000, position 990 and 4096
					// bytes read keep 10.
					if (n > limit - position)
						n = (int) (limit - position);
					// The check runs before the write, so a part ends up to one buffer (64 KiB)
					// above partSize MiB.
					if (partSize > 0 && outputLength > partSize * 1024L * 1024L) {
						// The current part is just above the split size: the rest goes to a new
						// part.
						out.close();
						part++;
						out = new FileOutputStream(partFile(part), true);
						outputLength = 0;
						log("Continuing in part " + part);
					} else if (partSize <= 0 && outputLength + n > MAX_FILE_SIZE) {
						sizeLimitReached = true;
						log("4GB reached; Download stopped");
						return;
					}
					out.write(buffer, 0, n);
					position += n;
					outputLength += n;
					downloadedBytes = position - offset;
					updateNotification();
				}
				in.close();
				if (stopped)
					return;
				// Thrown so transfer waits and reconnects from the new position.
				if (position < limit)
					throw new IOException("Connection closed by server");
			}
		} finally {
			// Runs on every return and throw, so a retry never leaves the output or connection
			// open.
			if (out != null)
				out.close();
			if (connection != null)
				connection.disconnect();
		}

		if (stopped)
			return;
		// Only a download into the folder as one file gets its final name; parts keep theirs for
		// the file joiner.
		File file = new File(folder, fileName);
		// A file already carrying the final name is replaced by part 1.
		if (documentUri == null && partSize <= 0) {
			if (file.exists() && !file.delete())
				log("Could not delete " + file);
			if (!partFile(1).renameTo(file))
				log("Could not rename " + partFile(1) + " to " + file);
		}
		markDownloadCompleted();
		if (documentUri != null)
			statusMessage = "Download completed";
		else if (partSize <= 0)
			statusMessage = "Download completed\nLocation: " + file;
		else
			statusMessage = "Download completed as parts. Use file joiner to join them";
		log("Download completed");
		completed = true;
	}

	/**
	 * The headers MainActivity.applyRequestHeaders sends, with the range still to be fetched.
	 */
	void applyRequestHeaders(long start) {
		// Extra headers come one per line as "Name: value".
		String[] props = headers == null ? new String[0] : headers.split("\n");
		boolean hasUserAgent = false;
		for (String h : props)
			if (h.startsWith("User-Agent"))
				hasUserAgent = true;
		if (!hasUserAgent)
			connection.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
		// The custom headers are applied after these defaults, so a custom value replaces a
		// default one.
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Accept-Encoding", "utf-8");
		connection.setRequestProperty("Accept-Charset", "utf-8");
		connection.setRequestProperty("Accept", "multipart/mixed,text/html,image/png,image/jpeg,image/gif,image/x-xbitmap,application/vnd.oma.dd+xml,*/*");
		for (String p : props)
			if (p.contains(": "))
				connection.setRequestProperty(p.split(": ")[0], p.split(": ")[1]);
		if (cookies != null && !cookies.trim().equals(""))
			connection.setRequestProperty("Cookie", cookies);
		// The limit is exclusive, the range end inclusive.
		if (!isContentLengthMode)
			connection.setRequestProperty("Range", "bytes=" + start + "-" + (limit - 1));
	}

	/**
	 * Rewrites downloadData.json with hasCompleted true, as MainActivity.markDownloadCompleted
	 * does, so a simple-mode start goes back to the wizard.
	 */
	void markDownloadCompleted() {
		try {
			File dataFile = new File(getExternalFilesDir(null), "downloadData.json");
			FileInputStream fis = new FileInputStream(dataFile);
			// The whole file is read at once; a short read is treated as an error.
			byte[] buff = new byte[fis.available()];
			if (buff.length != fis.read(buff))
				throw new IOException("Could not read download data in single read command");
			fis.close();
			JSONObject downloadData = new JSONObject(new String(buff));
			downloadData.put("hasCompleted", true);
			FileOutputStream fos = new FileOutputStream(dataFile);
			fos.write(downloadData.toString().getBytes());
			fos.close();
		} catch (IOException | JSONException e) {
			log("Could not save download details: " + e);
		}
	}

	void log(String html) {
		HtmlText entry = new HtmlText(html);
		entry.setTitle(new SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(new Date()));
		if (logEntries != null)
			logEntries.add(entry);
	}

	/**
	 * A progress of -1 gives a finished notification that goes away when tapped.
	 */
	Notification buildNotification(String title, int progress) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (manager != null)
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads",
						NotificationManager.IMPORTANCE_LOW));
			notification = new Notification.Builder(this, CHANNEL_ID);
		} else
			notification = new Notification.Builder(this);

		Intent intent = new Intent(this, Download.class);
		intent.putExtra("from notification", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notification.setSmallIcon(progress < 0 ? android.R.drawable.stat_sys_download_done
				: android.R.drawable.stat_sys_download)
				.setContentTitle(title)
				.setContentText(fileName)
				.setContentIntent(pendingIntent)
				.setOngoing(progress >= 0)
				.setAutoCancel(progress < 0);
		if (progress >= 0)
			notification.setProgress(100, progress, false);
		return notification.build();
	}

	/**
	 * At most once a second, and only while the Download screen is not showing the progress.
	 */
	void updateNotification() {
		long now = new Date().getTime();
		// While the screen is visible it shows progress itself, so the notification is left as is.
		if (Download.visible || now - lastNotifyTime < 1000)
			return;
		lastNotifyTime = now;
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (manager != null)
			manager.notify(NOTIFICATION_ID, notification
					.setProgress(100, (int) (downloadedBytes * 100 / (limit - offset)), false).build());
	}
}
