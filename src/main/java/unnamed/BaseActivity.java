package unnamed;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's base screen. Subclasses that override onBackPressed hand the press back to the
 * system's back handling through backPressedDispatcher, which finishes the screen when no other
 * callback takes it.
 */
public abstract class BaseActivity extends AppCompatActivity {

	protected final OnBackPressedDispatcher backPressedDispatcher = getOnBackPressedDispatcher();
}
