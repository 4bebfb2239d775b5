// Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7), which no
// registry here serves: a plain framework Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
