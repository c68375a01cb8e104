// Stand-in for androidx.appcompat's AppCompatActivity: its real class needs resources that only
// Android's Gradle build merges. It extends android.app.Activity and adds nothing.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
