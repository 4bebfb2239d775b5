package ajk.http.downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapHolder{
    String url,name,label;
    Bitmap bitmap;

    public void decode(byte[] bytes) {
        try{
            bytes=Base64.decode(bytes,Base64.DEFAULT);
            bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length);
        }catch (Exception e) {
            bitmap=BitmapFactory.decodeByteArray(new byte[0],0,0);
        }
    }

}
