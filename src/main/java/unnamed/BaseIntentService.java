package unnamed;

import android.app.IntentService;

/**
 * The app's base for background services that handle one Intent at a time on a worker thread.
 */
public abstract class BaseIntentService extends IntentService {

	public BaseIntentService(String name) {
		super(name);
	}
}
