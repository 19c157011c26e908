/*
 * Downloads one image off the main thread. It then passes the image to
 * NotiSender.notifyNotification together with the title, message, notify id, exec parameter and
 * options captured by the constructor. doInBackground fetches and decodes the bitmap, and
 * onPostExecute hands it on from the main thread.
 */
package com.dormedor.devicehelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ImageDownloader extends AsyncTask<URL, Void, Bitmap> {
    private Context _context;

    private String _title;
    private String _message;
    private int _notifyId;
    private String _execParam;
    private String _options;

    public ImageDownloader(Context context, String title, String message, int notifyId, String execParam, String options) {
        this._context = context;
        this._title = title;
        this._message = message;
        this._notifyId = notifyId;
        this._execParam = execParam;
        this._options = options;
    }


    protected void onPreExecute(){}

    protected Bitmap doInBackground(URL... urls) {
        // Only the first URL is used and any further ones are ignored.
        URL url = urls[0];
        URLConnection connection = null;
        Bitmap img = null;
        try {
            connection = url.openConnection();
            try (InputStream in = connection.getInputStream()) {
                img = BitmapFactory.decodeStream(in);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null when the connection or read fails or BitmapFactory can't decode the data, and
        // onPostExecute passes that null on as is.
        return img;
    }

    protected void onPostExecute(Bitmap bmp)
    {
        NotiSender.notifyNotification(_context, this._title, this._message, bmp, this._notifyId, this._execParam, this._options);
    }
}
