package com.dorrito.reverb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One radio channel, opened from PlaylistChannels with the playlist's name, author, author name
 * and art. It lists the playlist's tracks from the server, and a tap plays that track and the
 * ones after it as streams in PlayerActivity, counting one listen of the playlist.
 */
public class PlaylistChannel extends ReverbActivities.ReverbActivity {
    private static final String LOG_TAG = "PlaylistChannel";
    private String playlistName;
    private String playlistAuthor;
    private String playlistArt;
    private byte[] realArt;
    private ArrayList<String> tracks;
    private RelativeLayout footerLoader;
    private boolean loadingTrack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_channel);
        Intent intent = getIntent();
        playlistName = intent.getStringExtra("playlistName");
        playlistAuthor = intent.getStringExtra("playlistAuthor");
        playlistArt = intent.getStringExtra("playlistArt");
        realArt = intent.getByteArrayExtra("realArt");
        ((TextView) findViewById(R.id.playlist_channel_name)).setText(playlistName);
        ((TextView) findViewById(R.id.playlist_channel_author)).setText(intent.getStringExtra("playlistAuthorName"));
        setArt();
        footerLoader = findViewById(R.id.footer_loader);
        ListView trackList = findViewById(R.id.playlist_channel_tracks);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playFrom(position);
            }
        });
        loadTracks();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), PublicClass.RegisteredName != null && (PublicClass.RegisteredName.length() > 0) ? PublicClass.RegisteredName : PublicClass.appId, LOG_TAG, null, "Started", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), PublicClass.RegisteredName != null && (PublicClass.RegisteredName.length() > 0) ? PublicClass.RegisteredName : PublicClass.appId, LOG_TAG, null, "Stopped", null);
    }

    /** Shows the art PlaylistChannels already fetched; the layout's default art stays otherwise. */
    private void setArt() {
        Bitmap art = realArt != null ? BitmapFactory.decodeByteArray(realArt, 0, realArt.length) : null;
        if (art != null) {
            ((ImageView) findViewById(R.id.playlist_channel_art)).setImageBitmap(art);
        }
    }

    /**
     * Shows a spinner and fetches the track names (one file name per reply line) on a worker.
     * Art PlaylistChannels had not fetched yet is fetched here the same way: the playlist's own
     * art, or the author's picture when it has none. A failed connection shows the reload button.
     */
    private void loadTracks() {
        footerLoader.removeAllViews();
        getLayoutInflater().inflate(R.layout.progress_layout, footerLoader, true);
        new Thread(new Runnable() {
            public void run() {
                while (ServerHandler.connectionTest() & tracks == null) {
                    if (realArt == null) {
                        realArt = playlistArt != null && playlistArt.length() > 0 ?
                                ServerHandler.getResizedImage(playlistArt, 100, playlistAuthor) :
                                ServerHandler.getMemberImage(100, playlistAuthor);
                    }
                    tracks = ServerHandler.getPlaylistContent(playlistName, playlistAuthor);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        footerLoader.removeAllViews();
                        setArt();
                        if (tracks != null) {
                            ((ListView) findViewById(R.id.playlist_channel_tracks)).setAdapter(trackAdapter());
                        } else {
                            getLayoutInflater().inflate(R.layout.reload_online, footerLoader, true);
                            ((Button) footerLoader.findViewById(R.id.reload_online)).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    loadTracks();
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    private SimpleAdapter trackAdapter() {
        ArrayList<HashMap<String, ?>> data = new ArrayList<>();
        for (String track : tracks) {
            HashMap<String, String> row = new HashMap<>();
            row.put("Media", track);
            data.add(row);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.single_text,
                new String[]{"Media", "Media"}, new int[]{R.id.playlist_image, R.id.playlist_text});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object value, String text) {
                if (view.getId() == R.id.playlist_image) {
                    ((ImageView) view).setImageResource(R.drawable.media_image);
                    return true;
                }
                return false;
            }
        });
        return adapter;
    }

    /**
     * Builds PlayerActivity's "Online" bundle from the tapped track and every track after it, one
     * metadata entry each, with the tapped track's stream as the Uri, and counts one listen of the
     * playlist. Later tracks whose metadata cannot be fetched are left out; if the tapped one
     * fails, nothing plays.
     */
    private void playFrom(final int position) {
        if (loadingTrack) return;
        loadingTrack = true;
        new Thread(new Runnable() {
            public void run() {
                ArrayList<String> content = new ArrayList<>();
                String uri = null;
                if (ServerHandler.connectionTest()) {
                    for (int i = position; i < tracks.size(); i++) {
                        ArrayList<String> metaData = ServerHandler.getMetaData(tracks.get(i), playlistAuthor);
                        if (metaData != null && !metaData.isEmpty()) {
                            content.add(PublicClass.contentToString(metaData));
                        } else if (i == position) {
                            break;
                        }
                    }
                    uri = ServerHandler.getClientDataUri(playlistAuthor, tracks.get(position));
                }
                if (!content.isEmpty() & uri != null) {
                    Bundle songData = new Bundle();
                    songData.putStringArrayList("Content", content);
                    songData.putInt("Count", content.size());
                    songData.putString("Uri", uri);
                    songData.putString("AuthorList", playlistAuthor);
                    songData.putInt("SongId", 0);
                    ServerHandler.updateAllPlaylist("Listeners", playlistAuthor, playlistName, PublicClass.RegisteredName);
                    Intent openPlayer = new Intent(PlaylistChannel.this, PlayerActivity.class);
                    openPlayer.putExtra("Online", songData);
                    startActivity(openPlayer);
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(PlaylistChannel.this, getString(R.string.no_server_connect), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                loadingTrack = false;
            }
        }).start();
    }
}
