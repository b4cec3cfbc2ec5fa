package com.dorrito.reverb;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Started by ConnectionReceiver when the network is up and the user allowed syncing. It runs
 * syncAll once on a worker thread and stops; JobSyncHabitOnline runs the same syncAll as a job.
 */
public class SyncHabitOnline extends Service {
    public static boolean started = false;
    private static final String LOG_TAG = "SyncHabitOnline";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "Starting habit sync!!!");
        if (!started) {
            started = true;
            new Thread(new Runnable() {
                public void run() {
                    syncAll(SyncHabitOnline.this);
                    SyncHabitOnline.this.stopSelf();
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        started = false;
        Log.i(LOG_TAG, "Ending habit sync!!!");
        super.onDestroy();
    }

    /** One local store as the sync sees it: its row bounds, rows, delete and upload. */
    private interface Store {
        int minRow();
        int maxRow();
        HashMap<String, Object> getRow(int id);
        void deleteRow(int id);
        boolean send(String document);
    }

    /**
     * Only with the user's "Sync Permission State" and a server connection: sends the connection
     * document (whose "Block" answer sets the block state Launcher reads), then the listening
     * habits, the app usage and the stored exceptions, one row per document from the lowest id
     * up, deleting each row once the server took it. A refused row ends that store's turn, so its
     * rows wait in order for the next run. Runs on a worker thread (the sends block).
     */
    static void syncAll(Context context) {
        // The sends store their errors, and sendUserData its answer, through this context.
        if (ServerHandler.context == null) {
            ServerHandler.context = context.getApplicationContext();
        }
        if (!PublicClass.getLocalBoolean(context, "Sync Permission State") || !ServerHandler.connectionTest()) {
            return;
        }
        try {
            HashMap<String, Object> connection = new HashMap<>();
            connection.put("User", PublicClass.getLocalString(context, "email"));
            connection.put("UnregisteredName1", PublicClass.getLocalString(context, "UnregisteredName 1"));
            connection.put("UnregisteredName2", PublicClass.getLocalString(context, "UnregisteredName 2"));
            connection.put("Version", PublicClass.getVersionCode(context));
            connection.put("Time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime()));
            ServerHandler.sendUserData(toDocument("connection", connection));

            final SQLiteOpenHelper habits = ListeningHabitDatabase.setDbHelper(context);
            final SQLiteOpenHelper usage = AppUsageDatabase.setDbHelper(context);
            final SQLiteOpenHelper exceptions = ReverbException.setDbHelper(context);
            Store[] stores = {
                    new Store() {
                        @Override
                        public int minRow() {
                            return ListeningHabitDatabase.getMinRow(habits);
                        }

                        @Override
                        public int maxRow() {
                            return ListeningHabitDatabase.rowCount(habits);
                        }

                        @Override
                        public HashMap<String, Object> getRow(int id) {
                            return ListeningHabitDatabase.getRow(habits, id);
                        }

                        @Override
                        public void deleteRow(int id) {
                            ListeningHabitDatabase.deleteRow(habits, id);
                        }

                        @Override
                        public boolean send(String document) {
                            return ServerHandler.syncHabits(document);
                        }
                    },
                    new Store() {
                        @Override
                        public int minRow() {
                            return AppUsageDatabase.getMinRow(usage);
                        }

                        @Override
                        public int maxRow() {
                            return AppUsageDatabase.rowCount(usage);
                        }

                        @Override
                        public HashMap<String, Object> getRow(int id) {
                            return AppUsageDatabase.getRow(usage, id);
                        }

                        @Override
                        public void deleteRow(int id) {
                            AppUsageDatabase.deleteRow(usage, id);
                        }

                        @Override
                        public boolean send(String document) {
                            return ServerHandler.sendAppUsageData(document);
                        }
                    },
                    new Store() {
                        @Override
                        public int minRow() {
                            return ReverbException.getMinRow(exceptions);
                        }

                        @Override
                        public int maxRow() {
                            return ReverbException.rowCount(exceptions);
                        }

                        @Override
                        public HashMap<String, Object> getRow(int id) {
                            return ReverbException.getRow(exceptions, id);
                        }

                        @Override
                        public void deleteRow(int id) {
                            ReverbException.deleteRow(exceptions, id);
                        }

                        @Override
                        public boolean send(String document) {
                            return ServerHandler.sendException(document);
                        }
                    }
            };
            String[] roots = {"habit", "usage", "exception"};
            for (int s = 0; s < stores.length; s++) {
                // Fixed at the start, so rows stored meanwhile (a failed send stores one) wait.
                int last = stores[s].maxRow();
                // Ids have gaps where rows were deleted; those give empty maps and are skipped.
                for (int id = stores[s].minRow(); id > 0 && id <= last; id++) {
                    HashMap<String, Object> row = stores[s].getRow(id);
                    if (row.isEmpty()) continue;
                    if (!stores[s].send(toDocument(roots[s], row))) break;
                    stores[s].deleteRow(id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(SyncHabitOnline.class.getCanonicalName());
        }
    }

    /**
     * One row as <root><column>value</column>…</root>, the columns named as the database gives
     * them back (e.g. Usage-Done); a null value gives an empty element.
     */
    static String toDocument(String root, HashMap<String, Object> row) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element rootNode = document.createElement(root);
        document.appendChild(rootNode);
        for (String column : row.keySet()) {
            Element node = document.createElement(column);
            if (row.get(column) != null) {
                node.setTextContent(String.valueOf(row.get(column)));
            }
            rootNode.appendChild(node);
        }
        return PublicClass.nodeToString(rootNode);
    }
}
