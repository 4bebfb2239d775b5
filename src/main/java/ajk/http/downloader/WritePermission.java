/*
 * Asks for external storage read and write access when request is called, then opens MainActivity
 * if both are granted. It shows a toast otherwise. Every outcome finishes this activity, so it
 * never stays behind MainActivity.
 */
package ajk.http.downloader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

public class WritePermission extends AppCompatActivity {

    /**
     * Requested together under code 250; the result handler expects write at index 0 and read at
     * index 1.
     */
    String[] permissions={Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only code 250 with a non-empty result is handled. Both grants are needed to go on; a
        // denial shows the storage toast. Any other code or an empty result shows the generic
        // error toast.
        if (requestCode==250 && grantResults.length>0 ) {
            if (grantResults[0]==PackageManager.PERMISSION_GRANTED && grantResults[1]== PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this,MainActivity.class));
                finish();
            }else {
                Toast.makeText(this, "Sorry this app cannot function without storage permission", Toast.LENGTH_SHORT).show();
                finish();
            }
        }else {
            Toast.makeText(this, "Some error has occurred", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Takes a View parameter, the form used by click handlers, and triggers the system permission
     * prompt whose answer arrives in onRequestPermissionsResult.
     */
    public void request(View v) {
        ActivityCompat.requestPermissions(this,permissions,250);
    }
}
