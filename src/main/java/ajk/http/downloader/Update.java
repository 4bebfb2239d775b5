package ajk.http.downloader;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public class Update extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The daily check: MainActivity comes here when "update_time" is over a day old.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("update_time", System.currentTimeMillis()).apply();
        // Finishing right after the jump leaves nothing of this screen on the back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
