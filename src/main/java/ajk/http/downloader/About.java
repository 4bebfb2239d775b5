package ajk.http.downloader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.facebook.ads.a_2;
import com.facebook.ads.f;
import com.facebook.ads.i;

/**
 * Screen that applies the saved theme and offers an interstitial ad, shown from onResume through
 * the shared helper.
 */
public class About extends AppCompatActivity {
    SharedPreferences prefs;
    private f interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is chosen before setContentView so the inflated layout picks up the dark or
        // light styling.
        if (prefs.getBoolean("night_mode", false))
            setTheme(R.style.AppThemeDark);
        else
            setTheme(R.style.AppThemeLight);
        setContentView(R.layout.activity_about);
        interstitialAd = new f(About.this, MainActivity.adPlacementId);
        interstitialAd.a(new i() {
            @Override
            public void a(a_2 ad) {

            }

            @Override
            public void b(a_2 ad) {

            }

            @Override
            public void a(a_2 ad, com.facebook.ads.b adError) {
                // reload after an error while the shared counter allows it
                if (MainActivity.adShownCount-- > 0)
                    try {
                        interstitialAd.a();
                    } catch (Exception e) {
                        //ignore exceptions
                    }
            }

            @Override
            public void c(a_2 ad) {

            }

            @Override
            public void d(a_2 ad) {

            }

            @Override
            public void e(a_2 ad) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the ad check repeats each time the user comes back to this
        // screen.
        MainActivity.showAdIfDue(interstitialAd, prefs);
    }
}
