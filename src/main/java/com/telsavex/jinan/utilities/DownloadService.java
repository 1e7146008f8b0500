/*
 * Downloads the file at the url extra into an appfiles folder on external storage, saving it under
 * the name extra, and reports progress to the ResultReceiver extra. As an IntentService it runs
 * onHandleIntent on a worker thread, one intent at a time. Each report uses the result code
 * UPDATE_PROGRESS with an int under progress. Reports sent while reading go up to 99, and 100 is
 * sent only after the streams are closed.
 */
package com.telsavex.jinan.utilities;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {

    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String urlToDownload = intent.getStringExtra("url");
        String name = intent.getStringExtra("name");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlToDownload).openConnection();
            connection.connect();
            int fileLength = connection.getContentLength();

            File dir = new File(Environment.getExternalStorageDirectory(), "appfiles");
            // mkdirs also creates missing parent folders and leaves an existing folder as it is.
            dir.mkdirs();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(new File(dir, name));

            byte[] data = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
                // getContentLength returns -1 when the length is unknown, and then only the final
                // 100 is reported.
                if (fileLength > 0) {
                    Bundle resultData = new Bundle();
                    // For example, 2048 of 4096 bytes gives 50. The cap at 99 means that 100
                    // always marks a finished file.
                    resultData.putInt("progress", (int) Math.min(99, total * 100 / fileLength));
                    receiver.send(UPDATE_PROGRESS, resultData);
                }
            }
            output.flush();
            output.close();
            input.close();
            connection.disconnect();

            Bundle resultData = new Bundle();
            resultData.putInt("progress", 100);
            receiver.send(UPDATE_PROGRESS, resultData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
