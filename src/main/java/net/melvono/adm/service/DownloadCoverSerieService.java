/*
 * Downloads a series cover image once, caches it as a file and notifies listeners by broadcast.
 * onHandleIntent reads the cover URL, server name and series from the intent extras, and stops if
 * the device is offline or the cache file already exists. It tries the given URL with
 * downloadBytes first, then falls back to downloadCoverFromServer, which asks the server manager
 * for an indirect cover URL and downloads that the same way. Non-empty bytes are written to the
 * cache file, and a refresh broadcast carrying the series id follows.
 */
package net.melvono.adm.service;

import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.BaseIntentService;
import unnamed.ResizableByteArrayOutputStream;
import unnamed.ServerRegistry;
import unnamed.Utils;

public class DownloadCoverSerieService extends BaseIntentService {

    public DownloadCoverSerieService() {
        super("CacheCoverSerieService");
    }

    /**
     * Returns the response body, or null for any non-200 status or I/O failure, so callers treat
     * both cases as a failed download.
     */
    private static byte[] downloadBytes(String url) {
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            URL urlSession = new URL(url);
            urlConnection = (HttpURLConnection) Utils.getURLConnection(urlSession);

            int responseCode = urlConnection.getResponseCode();
            int contentLenght = urlConnection.getContentLength();
            byte[] b = null;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(urlConnection.getInputStream());

                // Initial capacity is the declared length capped at 100*1024: 30000 gives 30000,
                // 500000 gives 102400, and an unknown length (-1) gives 102400.
                ByteArrayOutputStream bytecode = new ResizableByteArrayOutputStream(contentLenght >=0 ? Math.min(contentLenght, 100*1024) : 100*1024);
                int c;
                byte[] buffer = new byte[4000];
                // Reads in 4000-byte chunks until read returns -1 at end of stream.
                while ((c=in.read(buffer))>0) {
                    bytecode.write(buffer, 0, c);
                }
                b = bytecode.toByteArray();
            }

            return b;

        } catch (IOException e) {
            Log.e("AnimeDLR", "" + e.getMessage(), e);
            return null;

        } finally {
            // Cleanup failures are ignored so they cannot replace the method's result.
            if (urlConnection != null) {
                try { urlConnection.disconnect(); } catch (Exception e) { /* Ignora */ }
            }
            if (in != null) {
                try { in.close(); } catch (Exception e) { /* Ignora */ }
            }
        }
    }

    private static byte[] downloadCoverFromServer(String serverName, String serie) {
        // Used only when no URL was given or the given URL returned nothing.
        String url = ServerRegistry.getServerManager(serverName).getCoverIndirectUrl(serie);
        if (url == null) {
            return null;
        }

        return downloadBytes(url);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!Utils.isOnline(this)) return;

        try {
            // Recupera informações da serie para baixar a imagem de capa
            String url = intent.getStringExtra("DOWNLOAD_COVER_URL");
            String serverName = intent.getStringExtra("DOWNLOAD_COVER_SERVER");
            String serie = intent.getStringExtra("DOWNLOAD_COVER_SERIE");

            // Caso a imagem da serie já exista, não baixa a imagem
            File serieCoverPath = Utils.getSeriesCoverCachePath(this, serverName, serie);
            // An existing cached file is never re-downloaded, so a stale file stays until removed
            // elsewhere; a file whose writing failed is deleted below.
            if (serieCoverPath.exists()) return;

            // Se url da imagem não é conhecida, recupera do servidor
            byte[] b;
            if (url != null) {
                b = downloadBytes(url);

                // Tenta procurar diretamente no servidor o covier, caso esssa tentativa tenha falhado
                if (b == null) {
                    b = downloadCoverFromServer(serverName, serie);
                }
            } else {
                // Sem URL, recupera a capa diretamente do servidor 
                b = downloadCoverFromServer(serverName, serie);
            }

            // With no bytes from either source, no file is written and no broadcast is sent.
            if (b == null) return;

            // Cache conteúdo de cover
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(serieCoverPath));
                out.write(b);
            } catch (Exception e) {
                Log.e("AnimeDLR", "" + e.getMessage(), e);
                // Removing a partial file matters because the exists check above would otherwise
                // skip this series on every later request.
                serieCoverPath.delete();
            } finally {
                if (out != null) {
                    try { out.close();} catch (Exception e) { serieCoverPath.delete(); }
                }
                // The broadcast runs in finally, so it is sent even when writing failed and the
                // file was deleted.
                Intent refreshIntent = new Intent();
                refreshIntent.setAction("BROADCAST_ACTION_REFRESH_COVER");
                refreshIntent.putExtra("BROADCAST_PARAM_SHOW_VIDEO_SERIE_ID", serie);
                getBaseContext().sendBroadcast(refreshIntent);
            }
        } catch (Exception e) {
            // Any other failure, such as from building the cache path, ends handling with only a
            // log entry.
            Log.e("AnimeDLR", Utils.nvl(e.getMessage()), e);
        }
    }

}
