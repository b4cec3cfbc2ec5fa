package com.dorrito.reverb;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;

/**Class to run as a service and upload to server and track process based on intent parameter*/
public class UploadToCloud extends Service {

    private static final String LOG_TAG = "UploadToCloud";
    /**
     * The server's reply; empty when there was none, which shows the failure title.
     */
    private String uploadResult = "";
    /**
     * Set true when the upload thread ends, whether or not the upload worked. The watcher polls
     * it every 100 ms.
     */
    private volatile boolean finished = false;
    private boolean close = false;

    /**
     * One thread does the upload and sets finished. A second thread waits for it, swaps the
     * notification for the result, then stops the service.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filename = intent.getStringExtra("File name");
                    // "device" uploads the file at "File path", "internet" asks the server to
                    // fetch "URL". Any other value uploads nothing.
                    switch (intent.getStringExtra("Location")){
                        case "device":
                            File upload = new File(intent.getStringExtra("File path"));
                            uploadContentData(upload,filename);
                            break;
                        case "internet":
                            String url = intent.getStringExtra("URL");
                            uploadOnlineData(url, filename);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(UploadToCloud.this,e).storeException(UploadToCloud.class.getCanonicalName());
            } finally {
                    finished = true;
            }
        }}).start();

        // set notification message
        // get notification manager
        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // set up notification builder
            final String channelID = getNotificationChannel(nm);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID);
            // set notification content
            builder.setContentTitle(getString(R.string.cloud_upload_start))
                    .setContentText(intent.getStringExtra("File name"))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.social))
                    .setSmallIcon(R.drawable.ic_upload)
                    .setProgress(0, 0, true);

            // build notification
            final Notification nt = builder.build();
            // Stops the user clearing the progress notification while the upload runs.
            nt.flags = Notification.FLAG_NO_CLEAR;
            try {
                // show notification
                if (!finished)
                    nm.notify(1313, nt);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (!finished) Thread.sleep(100);
                            // execute notification updater
                            // running on handler ensures execution on UI thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        //redraw notification
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder
                                                (UploadToCloud.this, channelID);
                                        // The first prefix that matches the server's response text
                                        // picks the title. Unknown text falls back to the generic
                                        // failure title, so these strings must track the server's
                                        // messages.
                                        if (uploadResult.contains("Upload successful") |
                                                uploadResult.startsWith("Download complete of")) {
                                            builder.setContentTitle(getString(R.string.cloud_upload_good))
                                                    .setSmallIcon(R.drawable.cloud_good);
                                        } else if (uploadResult.startsWith("Unable to write to cloud storage")) {
                                            builder.setContentTitle(getString(R.string.cloud_upload_bad))
                                                    .setSmallIcon(R.drawable.cloud_bad);
                                        } else if (uploadResult.startsWith("upload must either be audio or image")) {
                                            builder.setContentTitle(getString(R.string.wrong_upload_file))
                                                    .setSmallIcon(R.drawable.cloud_bad);
                                        } else if (uploadResult.startsWith("file is too large")) {
                                            builder.setContentTitle(getString(R.string.cloud_upload_large))
                                                    .setSmallIcon(R.drawable.cloud_bad);
                                        } else if (uploadResult.startsWith("File with the name")) {
                                            builder.setContentTitle(getString(R.string.cloud_file_exists))
                                                    .setSmallIcon(R.drawable.cloud_bad);
                                        } else if (uploadResult.startsWith("Not Connected to Server")) {
                                            builder.setContentTitle(getString(R.string.no_server_connect))
                                                    .setSmallIcon(R.drawable.cloud_bad);
                                        } else {
                                            builder.setContentTitle(getString(R.string.cloud_upload_bad))
                                                    .setSmallIcon(R.drawable.cloud_bad);
                                        }
                                        // Shows the raw server response under the title.
                                        builder.setSubText(uploadResult)
                                                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                                        R.mipmap.social));
                                        // build notification
                                        Notification nt = builder.build();
                                        // Reusing id 1313 replaces the in-progress notification
                                        // instead of adding a second one.
                                        nm.notify(1313, nt);
                                        Toast.makeText(getApplicationContext(), getString(R.string.server_finished),
                                                Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // save exception in db for analysis
                                        new ReverbException(UploadToCloud.this, e).storeException(UploadToCloud.class.getCanonicalName());
                                    }
                                }
                            });
                            // wait 1 sec before stopping service
                            Thread.sleep(1000);
                            if (nt != null) nt.flags = 0;
                            stopSelf();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // end service to prevent potential fiasco
                            stopSelf();
                            // save exception in db for analysis
                            new ReverbException(UploadToCloud.this,e).storeException(UploadToCloud.class.getCanonicalName());
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
                // save exception in db for analysis
                new ReverbException(this,e).storeException(UploadToCloud.class.getCanonicalName());
            }
        } else{
            Log.i(LOG_TAG,"Notification manager was null!!!");
        }
        // Not restarted if killed, so an interrupted upload is not retried.
        return (START_NOT_STICKY);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder with no methods, so binding clients cannot call into the service.
        return(new Binder());
    }

    /**
     * Method to do the actual upload of the user selected file to the cloud server using the named class
     * @param content file selected by user from their device
     * @param name user desired name for the uploaded file
     */
    private void uploadContentData(File content, String name) throws Exception{
        // The result is always "Not Connected to Server" when the test fails, which maps to the
        // no_server_connect title.
        if (ServerHandler.connectionTest()) {
            final String BASE_URL = ServerHandler.server + "Upload_Content.php";
            //interact with server only if connection exists
            //set up Multipart class with the required parameters
            MultipartUtility multipart = new MultipartUtility(BASE_URL, "UTF-8");
            //add form fields and file for upload
            multipart.addFilePart("file", content);
            // Field names must match what the server script reads.
            multipart.addFormField("client", PublicClass.RegisteredName);
            multipart.addFormField("name",name);
            //start upload and get the server response
            ArrayList<String> response = (ArrayList<String>) multipart.finish();
            //log potential (non-successful) problems that were encountered
            if (response != null && !response.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String line : response) {
                    sb.append(line);
                    sb.append("\n");
                }
                Log.i(LOG_TAG, "Upload error: " + sb);
                uploadResult = sb.toString();
            }
        }
        else uploadResult = "Not Connected to Server";
        finished = true;
    }

    private void uploadOnlineData(String url, String fileName) throws Exception {
        if (ServerHandler.connectionTest()) {
            String SERVER_URL = ServerHandler.server + "External_download.php";
            //set up Multipart class with the required parameters
            MultipartUtility multipart = new MultipartUtility(SERVER_URL, ServerHandler.CHARSET);
            //add form fields for upload to server
            multipart.addFormField("owner", PublicClass.RegisteredName);
            multipart.addFormField("url", url);
            multipart.addFormField("fileName",fileName);
            //start upload and get the server response
            ArrayList<String> response = (ArrayList<String>) multipart.finish();
            //log potential (non-successful) problems that were encountered
            if (response != null && !response.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String line : response) {
                    sb.append(line);
                    sb.append("\n");
                }
                Log.i(LOG_TAG, "Upload error: " + sb);
                uploadResult = sb.toString();
            }
        }
        else uploadResult = "Not Connected to Server";
        finished = true;
    }

    /** Method to get and initialise the notification channel using the notification manager
     * @param nm notification manager from the system
     * @return string channel id
     */
    @TargetApi(26)
    private String getNotificationChannel(NotificationManager nm) {
        // Channels are required from API 26. Creating an existing channel with the same values
        // does nothing. Below 26 the channel id is ignored.
        if (Build.VERSION.SDK_INT >= 26) {
            String id = getString(R.string.channel_upload_media);
            NotificationChannel channel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
            return id;
        } else {
            return "NULL CHANNEL";
        }
    }
}
