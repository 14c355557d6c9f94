/*
 * Base of the app's activities.
 */
package unnamed;

import android.app.Activity;

public class BaseActivity extends Activity {
}
