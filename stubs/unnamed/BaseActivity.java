// Stand-in for the Flutter embedding's FlutterActivity, which no registry serves here: a plain
// Activity, nothing more. The engine that would draw the app's screens is not rebuilt.
package unnamed;

import android.app.Activity;

public class BaseActivity extends Activity {
}
