/*
 * Holds a bookmark's url, title and date, and turns a Base64 favicon into a Bitmap, decoding an
 * empty array instead if decoding throws.
 */
package ajk.http.downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BookmarkItem{
    String url,title,date;
    Bitmap favicon;

    public void decode(byte[] bytes) {
        try{
            bytes=Base64.decode(bytes,Base64.DEFAULT);
            favicon=BitmapFactory.decodeByteArray(bytes,0,bytes.length);
        }catch (Exception e) {
            favicon=BitmapFactory.decodeByteArray(new byte[0],0,0);
        }
    }

}
