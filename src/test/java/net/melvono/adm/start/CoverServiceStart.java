/*
 * Runs DownloadCoverSerieService once under Robolectric with extras taken from system properties.
 * It then prints the cover cache path, with the size if a file was written, and every broadcast
 * the application sent.
 */
package net.melvono.adm.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;

import net.melvono.adm.service.DownloadCoverSerieService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Utils;

/**
 * Starts the cover service with Robolectric as the host; not a test (see the README). The Intent's
 * extras are the system properties DOWNLOAD_COVER_URL, DOWNLOAD_COVER_SERVER and
 * DOWNLOAD_COVER_SERIE.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverServiceStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DownloadCoverSerieService.class);
        for (String extra : new String[]{"DOWNLOAD_COVER_URL", "DOWNLOAD_COVER_SERVER", "DOWNLOAD_COVER_SERIE"}) {
            // An unset property leaves its extra absent rather than empty, the same as when a
            // caller omits it.
            if (System.getProperty(extra) != null) intent.putExtra(extra, System.getProperty(extra));
        }
        // The IntentService lifecycle runs synchronously here, so the cache file and broadcasts
        // are final once this returns.
        Robolectric.buildIntentService(DownloadCoverSerieService.class, intent).create().handleIntent().destroy();

        // The path is rebuilt from the same extras the service received, so it names the file the
        // service would have written.
        File cover = Utils.getSeriesCoverCachePath(app, intent.getStringExtra("DOWNLOAD_COVER_SERVER"), intent.getStringExtra("DOWNLOAD_COVER_SERIE"));
        System.out.println("cover file: " + cover + (cover.exists() ? " (" + cover.length() + " bytes)" : " (not written)"));
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast:  " + broadcast.getAction() + " " + broadcast.getExtras());
        }
    }
}
