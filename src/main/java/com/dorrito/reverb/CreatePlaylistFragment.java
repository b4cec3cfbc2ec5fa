/*
 * A four-page screen for putting media in the cloud and building playlists, chosen by the page
 * number argument: page 0 picks one local file or web address and hands it to the UploadToCloud
 * service, page 1 builds a playlist from the user's cloud media and art and posts it, page 2 pages
 * through the user's own online playlists and expands one, and page 3 pages through all online
 * media as the list scrolls. Server rows are cached in StreamDatabase tables named from LOG_TAG
 * plus a suffix, and cursor adapters read from those tables. Missing row images are fetched on a
 * LoopingThread handler or a plain thread, written back into the table, and the adapter is
 * refreshed on the UI thread. Pages share the static activity field and CreatePlaylist's static
 * fields (fragMap, intentData, menu, mPager), and find each other through the pager's fragment
 * tags. Worker threads report to the user by setting errorResult and then posting sendToast, which
 * shows the message and clears it.
 */
package com.dorrito.reverb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CreatePlaylistFragment extends Fragment
{
	/**
	 * Also the prefix of every cache table name: LOG_TAG+"PL" holds the user's own playlists,
	 * LOG_TAG+"CreatePL" the playlist being edited, and LOG_TAG+3 (built as LOG_TAG+mNum on page
	 * 3) all online media.
	 */
	private static final String LOG_TAG = "CreatePlaylistFragment";

	/**
	 * Content type codes passed to BrowseDialog and returned by getOnlineContentType; NONE_MEDIA
	 * is the result for any name whose extension is in neither list, and IFY_MEDIA is only tested
	 * inside BrowseDialog.
	 */
	private static final int IMAGE_CONTENT = 1;
	private static final int MEDIA_CONTENT = 2;
	private static final int IFY_MEDIA = 3;
	private static final int NONE_MEDIA = 0;
	/**
	 * LOAD_AMOUNT is the page size asked for by loadAllMedia; MAX_FILE_SIZE is in bytes, so a
	 * local file of up to 100,000,000 bytes may be uploaded.
	 */
	private static final int LOAD_AMOUNT = 20, MAX_FILE_SIZE = 100000000;

	/**
	 * Static, so every page and every static helper (singleChoiceChecker, loadAdapterImage,
	 * BrowseDialog.addToPlaylist) shares it; each onCreateView overwrites it with its own host
	 * activity.
	 */
	private static FragmentActivity activity;
	/**
	 * Written as a side effect when a BrowseDialog is opened from page 1; the dialog keeps its own
	 * copy of the type.
	 */
	private static int contentType;
	private ArrayList<HashMap<String, Object>> ownList;
	private StreamDatabase ownStreamDatabase;
	private SQLiteOpenHelper musicDbHelper;
	/**
	 * blockLoad keeps endListener from starting a load while loadAllMedia runs, loadEnd records
	 * that the last page came back short, loadedList ends the retry loop in loadAllMedia, and
	 * recreation comes from the "Rec" argument and is cleared once the user picks content.
	 */
	private boolean recreation, blockLoad = true, loadEnd = false, loadedList = false, isVisible = false;

	private Button loadMore;
	private ListView ownPlayLists;
	/**
	 * Name and decoded art of the playlist that playlistClick opened, saved by onSaveInstanceState
	 * on page 2.
	 */
	private String expandName;
	private Bitmap expandImage;

	/**
	 * Saves state while the views still exist, because onSaveInstanceState reads the live
	 * EditTexts, the art drawable and the contentDisplay child, and those are released by
	 * super.onDestroyView.
	 */
	@Override
	public void onDestroyView()
	{
		FragmentManager fManager = getFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putParcelable("state", fManager.saveFragmentInstanceState(this));
		onSaveInstanceState(bundle);

		super.onDestroyView();
	}

	/**
	 * num is the page index tested against 0 to 3 in onCreateView; recreate is stored as "Rec" and
	 * read back into recreation in onCreate.
	 */
	public static CreatePlaylistFragment newInstance(int num, boolean recreate)
	{
		CreatePlaylistFragment fragment = new CreatePlaylistFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("Num", num);
		bundle.putBoolean("Rec", recreate);

		fragment.setArguments(bundle);

		return fragment;
	}

	//---android UI variables---

	private LayoutInflater inflater;
	/**
	 * Kept so returnClick can inflate a fresh owned_playlists layout long after onCreateView has
	 * returned.
	 */
	private ViewGroup container;
	/**
	 * Started in onCreateView; its handler runs the row image loads of pages 2 and 3 one at a time
	 * in posting order.
	 */
	private PublicClass.LoopingThread imageLoaderThread;
	/**
	 * A new one is started in each onStart and is handed to BrowseDialog, which posts its
	 * thumbnail loads to it.
	 */
	private PublicClass.LoopingThread adapterThread;
	/**
	 * Page index from the "Num" argument, or 0 when there are no arguments; it picks the layout,
	 * the restore branch and the name of the page 3 cache table.
	 */
	private int mNum;

	private EditText contentName;
	private EditText address;
	private ImageButton loadAddress;
	private ImageButton loadLocal;
	private ImageButton moveContent;
	private FrameLayout contentDisplay;

	private LinearLayout layout;
	private LinearLayout displayPlaylist;

	private EditText playlistName;
	private Button loadMediaContent;
	private Button loadArtContent;
	private ImageButton uploadPlaylist;
	private TextView playlistArt;
	private ListView playlist;

	private RelativeLayout footAllMedia;
	private ListView mediaList;
	private ListView allMedia;

	//---class variables---

	private String location, contentUri, uploadContent, errorResult;
	/**
	 * Ordered media names of the playlist on page 1. BrowseDialog gets this same list object and
	 * appends to it, arrangePlaylist reorders it in place, and the overflow edit action replaces
	 * it outright.
	 */
	private ArrayList<String> playlistContent = new ArrayList<>();
	/**
	 * Adapter position of the last checked playlist row, or -1 before any click; used to clear
	 * that row's check mark before the new one is drawn.
	 */
	private int rootLast = -1;
	/**
	 * Folder for cached thumbnails that loadAdapterImage writes as <name>.jpg.
	 */
	private File tempFolder;

	//---help layout variables---

	HashMap<View, Integer> helpText = new HashMap<>();

	/**
	 * Reads the arguments, opens the local music database helper, makes sure the thumbnail folder
	 * exists and records this page's fragment id in CreatePlaylist.fragMap under its page number.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mNum = getArguments() != null ? getArguments().getInt("Num") : 0;
		recreation = (getArguments() != null && getArguments().getBoolean("Rec"));

		if(getArguments() != null) Log.i(LOG_TAG, "ViewPager change arg=" + getArguments().getInt("Num"));
		else Log.i(LOG_TAG, "ViewPager change arg was NULL");

		musicDbHelper = MusicDatabase.setDbHelper(getActivity().getApplicationContext());
		Log.i(LOG_TAG, "Id of Fragment = " + getId());
		tempFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/"
				+ getActivity().getPackageName() + "/Temp");

		// The non-short-circuit | evaluates both tests; the folder is made when it is missing or
		// exists as a plain file, and mkdir creates only the last level of the path.
		if (!tempFolder.exists() | !tempFolder.isDirectory()) tempFolder.mkdir();

		CreatePlaylist.fragMap.put(mNum, getId());
	}

	/**
	 * Starts the image loader thread and then builds the page for mNum; any other page number gets
	 * no view. Each page registers its controls in helpText, the view-to-help-string map that
	 * onStart hands to PublicClass.HelpTouch.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         final ViewGroup container,
	                         Bundle savedInstanceState)
	{
		Log.i(LOG_TAG, "Calling onCreateView!!!");

		this.inflater = inflater;
		this.container = container;

		activity = getActivity();

		imageLoaderThread = new PublicClass.LoopingThread();
		imageLoaderThread.start();

		// Waits in 50 ms steps until the looper thread reports launched, because the view binders
		// post straight to its mHandler and would fail if it were not yet set.
		while (!imageLoaderThread.launched)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				Context c = getContext();
				if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
			}
		}

		// True only on a first creation, with no saved state and no layouts from an earlier view,
		// so a fresh start drops the three cache tables and reloads from the server, while a
		// recreated page keeps its rows. The & operators evaluate all four tests.
		if (savedInstanceState == null & layout == null & displayPlaylist == null & StreamDatabase.databaseExists(getContext()))
		{
			Log.i(LOG_TAG, "Executing table destruction!!!");

			if (StreamDatabase.tableExists(getContext(), LOG_TAG + "PL"))
				StreamDatabase.deleteTable(getContext(), LOG_TAG + "PL");

			if (StreamDatabase.tableExists(getContext(), LOG_TAG + "CreatePL"))
				StreamDatabase.deleteTable(getContext(), LOG_TAG + "CreatePL");

			// LOG_TAG + 3 concatenates to the same name that loadAllMedia builds as LOG_TAG + mNum
			// on page 3.
			if (StreamDatabase.tableExists(getContext(), LOG_TAG + 3))
				StreamDatabase.deleteTable(getContext(), LOG_TAG + 3);
		}

		if (mNum == 0)
		{
			layout = (LinearLayout) inflater.inflate(R.layout.online_content_loader, container, false);
			// Last browsed folder kept by PublicClass; ExplorerLayout starts listing from it.
			location = PublicClass.getBrowseLast(getActivity());

			address = layout.findViewById(R.id.content_load_address);
			contentName = layout.findViewById(R.id.content_name);
			loadAddress = layout.findViewById(R.id.content_load);
			loadLocal = layout.findViewById(R.id.content_local_explorer);
			/* shows either the local explorer or the selected content */
			contentDisplay = layout.findViewById(R.id.content_display);

			/*Local file explorer*/
			loadLocal.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i(LOG_TAG, "mNum=" + mNum);

					// contentDisplay holds a single child at a time, and onSaveInstanceState
					// decides what to save by the type of child 0.
					contentDisplay.removeAllViews();
					contentDisplay.addView(new ExplorerLayout(getActivity()));
				}
			});

			/*Image content loader*/
			layout.findViewById(R.id.content_image_viewer).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The image and music buttons both use the system picker, and onActivityResult
					// treats their results the same way.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");

					recreation = false;
					startActivityForResult(intent, CreatePlaylist.IMAGE_RETURN);
				}
			});

			/*Music content loader*/
			layout.findViewById(R.id.content_music_viewer).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("audio/*");

					recreation = false;
					startActivityForResult(intent, CreatePlaylist.MUSIC_RETURN);
				}
			});

			// Uploads whatever the address field holds, whether a picked file, an explorer
			// selection or a typed web address.
			loadAddress.setOnClickListener(loadDataListener);

			// The help map for page 0 covers the explorer, picker and upload buttons and the two
			// text fields.
			helpText.put(loadLocal, R.string.help_media_works_explorer);
			helpText.put(layout.findViewById(R.id.content_image_viewer), R.string.help_media_works_images);
			helpText.put(layout.findViewById(R.id.content_music_viewer), R.string.help_media_works_audios);
			helpText.put(loadAddress, R.string.help_media_works_upload);
			helpText.put(address, R.string.help_media_works_address);
			helpText.put(contentName, R.string.help_media_works_filename);

			// Restoring comes after the fields are bound because onRestoreDataState writes into
			// these views.
			if (savedInstanceState != null) onRestoreDataState(savedInstanceState);

			return layout;
		}
		else if (mNum == 1)
		{
			// Page 1, the playlist editor: a name field, buttons to add cloud media and art, the
			// ordering buttons and the list of chosen media.
			layout = (LinearLayout) inflater.inflate(R.layout.create_playlist, container, false);

			playlistName = layout.findViewById(R.id.create_playlist_name);
			loadMediaContent = layout.findViewById(R.id.create_playlist_loader);
			loadArtContent = layout.findViewById(R.id.create_playlist_art);
			uploadPlaylist = layout.findViewById(R.id.create_playlist_uploader);
			playlistArt = layout.findViewById(R.id.playlist_art);
			playlist = layout.findViewById(R.id.create_playlist_playlist);

			/**
			 * pn_arrange Music order arrangement
			 */
			layout.findViewById(R.id.pn_add).setOnClickListener(arrangePlaylist);
			// All four ordering buttons share one listener, which switches on the view id.
			layout.findViewById(R.id.pn_remove).setOnClickListener(arrangePlaylist);
			layout.findViewById(R.id.pn_move_up).setOnClickListener(arrangePlaylist);
			layout.findViewById(R.id.pn_move_down).setOnClickListener(arrangePlaylist);

			loadMediaContent.setOnClickListener(mediaContentClick);
			//noinspection unchecked
			playlist.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Emulates single choice by hand: the previously checked row's visible check
					// mark is cleared, this row's mark is set from the ListView's own checked
					// state, and that position is remembered.
					if (rootLast >= 0)
						singleChoiceChecker(parent, rootLast, false);

					((CheckedTextView) ((ViewGroup) view).getChildAt(1)).setChecked(playlist.isItemChecked(position));
					rootLast = playlist.getCheckedItemPosition();
				}
			});
			loadArtContent.setOnClickListener(imageContentClick);
			uploadPlaylist.setOnClickListener(uploadClick);

			helpText.put(playlistName, R.string.help_media_works_playlist_name);
			helpText.put(loadMediaContent, R.string.help_media_works_playlist_music);
			helpText.put(loadArtContent, R.string.help_media_works_playlist_image);
			helpText.put(layout.findViewById(R.id.pn_move_up), R.string.help_media_works_playlist_up);
			helpText.put(layout.findViewById(R.id.pn_move_down), R.string.help_media_works_playlist_down);
			helpText.put(layout.findViewById(R.id.pn_add), R.string.help_media_works_playlist_add);
			helpText.put(layout.findViewById(R.id.pn_remove), R.string.help_media_works_playlist_delete);
			helpText.put(playlistArt, R.string.help_media_works_playlist_art);
			helpText.put(uploadPlaylist, R.string.help_media_works_playlist_create);

			if (savedInstanceState != null) onRestoreDataState(savedInstanceState);

			return layout;
		}
		else if (mNum == 2)
		{
			// Page 2: the owned_playlists view is put inside a plain LinearLayout so that
			// playlistClick and returnClick can swap it for a PlaylistExpand view and back through
			// that parent.
			displayPlaylist = (LinearLayout) inflater.inflate(R.layout.owned_playlists, container, false);
			ownPlayLists = displayPlaylist.findViewById(R.id.online_playlist);
			loadMore = displayPlaylist.findViewById(R.id.load_playlist);

			ownPlayLists.setOnItemClickListener(playlistClick);
			loadMore.setOnClickListener(loadMoreClick);

			layout = new LinearLayout(getActivity());
			layout.addView(displayPlaylist);

			if (savedInstanceState != null) onRestoreDataState(savedInstanceState);

			return layout;
		}
		else if (mNum == 3)
		{
			// Page 3 lists all online media with a footer that first shows a reload button, then a
			// progress view while a page loads.
			layout = (LinearLayout) inflater.inflate(R.layout.activity_playlist_channels, container, false);

			footAllMedia = layout.findViewById(R.id.footer_loader);
			allMedia = layout.findViewById(R.id.online_playlist);
			// An adapter is attached only when the restored database still has a helper; otherwise
			// the field is cleared so loadAllMedia opens or creates the table itself.
			if (ownStreamDatabase != null && ownStreamDatabase.getDbHelper() != null)
				allMedia.setAdapter(allMediaAdapter(ownStreamDatabase));
			else ownStreamDatabase = null;
			allMedia.setOnItemClickListener(allMediaDetails);

			RelativeLayout lAllMedia = (RelativeLayout) inflater
					.inflate(R.layout.reload_online, footAllMedia, false);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lAllMedia.getLayoutParams();
			// Footer height is the result of PublicClass.displayParam for 40, the same value used
			// by every footer and progress view in this file.
			params.height = PublicClass.displayParam(activity, 40);
			lAllMedia.setLayoutParams(params);
			footAllMedia.addView(lAllMedia);
			Log.i(LOG_TAG, "Setting reload layout");
			((Button) layout.findViewById(R.id.reload_online)).setOnClickListener(new View.OnClickListener()
			{
				// The scroll listener is attached only here, so scroll paging starts after the
				// user's first reload press.
				@Override
				public void onClick(View v)
				{
					allMedia.setOnScrollListener(endListener);
					loadAllMedia();
				}
			});

			return layout;
		}

		return null;
	}

	/**
	 * The field tracks visibility for this page; the image loaders call the Fragment's own
	 * isVisible() method instead.
	 */
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		isVisible = !hidden & isResumed() & isAdded() & isVisible();
	}

	/**
	 * Starts a fresh adapter thread, fills page 0 from data the activity received in
	 * CreatePlaylist.intentData, and installs the help touch handler once the activity menu
	 * exists.
	 */
	@Override
	public void onStart()
	{
		adapterThread = new PublicClass.LoopingThread();
		adapterThread.start();

		isVisible = true;
		// & binds tighter than &&, so this reads intentData != null && (extras != null & mNum ==
		// 0); only page 0 takes shared data.
		if (CreatePlaylist.intentData != null && CreatePlaylist.intentData.getExtras() != null & mNum == 0)
		{
			Bundle bundle = CreatePlaylist.intentData.getExtras();
			Uri uri = null;

			// Every extra that is a Uri or a String is turned into a usable Uri; uri is
			// overwritten on each match, so the last such key visited wins.
			for (String key : bundle.keySet())
			{
				if (bundle.get(key) != null)
				{
					Log.i(LOG_TAG, "intent bundle key:" + key + "; data:\n" + bundle.get(key));
					try
					{
						if (bundle.get(key) instanceof Uri)
						{
							uri = (Uri) bundle.get(key);
							Log.i(LOG_TAG, "uri to path=" + uri.getPath());

							if (PublicClass.validFilePath(uri)) uri = Uri.fromFile(new File(uri.getPath()));
							else
							{
								uri = PublicClass.getUsableUri(getContext(), uri);
								Log.i(LOG_TAG, "intent key=" + key + "; value=" + uri);
							}
						}
						else if (bundle.get(key) instanceof String)
						{
							uri = Uri.parse((String) bundle.get(key));
							Log.i(LOG_TAG, "String extra uri = " + uri);

							uri = PublicClass.getUsableUri(getContext(), uri);
							Log.i(LOG_TAG, "Refined string uri = " + uri);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Context c = getContext();
						if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
					}
				}
			}

			if (uri != null)
			{
				address.setText(uri.toString());

				boolean scheme;

				if(uri.getScheme() != null & uri.getPath() != null)
				{
					scheme = uri.getScheme().equals("file") & uri.getPath() != null;

					if (scheme)
					{
						File file = new File(uri.getPath());
						contentName.setText(file.getName());
						contentDisplay.removeAllViews();
						contentDisplay.addView(new ContentDisplay(getContext(), contentUri = uri.toString()));
					}
				}

				// For http, https, ftp or sftp addresses the file name is looked up in the
				// background through DownloadManager.
				if(onlineData(uri.toString())) getFileName(uri);
			}
		}

		if (recreation) Log.i(LOG_TAG,"---------------------calling restore data state-------------------");

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Polls every 100 ms until the activity has built its options menu and this page
				// has a layout, because HelpTouch needs the action_helper menu item.
				while (CreatePlaylist.menu == null | layout == null)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						Context c = getContext();
						if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
					}
				}
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						layout.setOnTouchListener(new PublicClass.HelpTouch(
								layout, activity, helpText,
								CreatePlaylist.menu.findItem(R.id.action_helper)));
						Log.i(LOG_TAG, "Help Activating!!!");
					}
				});
			}
		}).start();

		super.onStart();
	}

	/**
	 * Both picker request codes are handled alike, and only on RESULT_OK; a result that cannot be
	 * resolved to a file path shows invalid_uri instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(LOG_TAG, "-------------------onActivityResult--------------------");
		//noinspection PointlessBooleanExpression,ConstantConditions
		if (((requestCode == CreatePlaylist.MUSIC_RETURN) | (requestCode == CreatePlaylist.IMAGE_RETURN)) & (resultCode == Activity.RESULT_OK))
		{
			String path = PublicClass.UriRetriever.getPath(getContext(), data.getData());
			if (path != null)
			{
				// Get the Uri of the selected file
				contentDisplay.removeAllViews();
				Uri uri = Uri.fromFile(new File(path));

				Log.i(LOG_TAG, "Activity result calling; uri=" + uri.toString());
				Log.i(LOG_TAG, "Actual path:" + path);
				Log.i(LOG_TAG, "file name=" + uri.getLastPathSegment());

				contentDisplay.addView(new ContentDisplay(getContext(), uri.toString()));
				// uploadContent is the value read back when saving state, contentUri the one
				// ContentDisplay is rebuilt from; a pick sets both to the same file Uri.
				uploadContent = uri.toString();
				contentUri = uri.toString();

				address.setText(uploadContent);
				contentName.setText(uri.getLastPathSegment());

				recreation = false;
			}
			else if(getContext() != null)
				Toast.makeText(getContext(), R.string.invalid_uri, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes every field this instance has, whatever its page, under keys that onRestoreDataState
	 * reads back for the matching page.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		/*general*/
		outState.putStringArrayList("playlist content", playlistContent);
		// "location" is the explorer folder, "content uri" the shown local file, "upload content"
		// the last upload address, "blockLoad" the page 3 paging gate.
		outState.putString("location", location);
		outState.putString("content uri", contentUri);
		outState.putString("upload content", uploadContent);
		outState.putBoolean("blockLoad", blockLoad);

		/*mNum-0DataState*/
		if (contentName != null) outState.putString("content name", contentName.getText().toString());

		/*mNum-1DataState*/
		if (playlistName != null) outState.putString("playlist name", playlistName.getText().toString());
		if (playlistArt != null)
		{
			outState.putString("playlist art", playlistArt.getText().toString());

			// Slot 0 of the compound drawables is the left one, where the art bitmap is set, so
			// its bitmap is saved.
			BitmapDrawable drawable = (BitmapDrawable) playlistArt.getCompoundDrawables()[0];

			if (drawable != null)
			{
				outState.putParcelable("playlist art image", drawable.getBitmap());
				Log.i(LOG_TAG, "bitmap status: " + drawable.getBitmap());
			}
			else Log.i(LOG_TAG, "playlist art drawable is null");
		}

		if (address != null) outState.putString("address", address.getText().toString());

		if (contentDisplay != null && contentDisplay.getChildAt(0) instanceof ExplorerLayout)
			outState.putString("content Display", ExplorerLayout.class.getSimpleName());
		else if (contentDisplay != null && contentDisplay.getChildAt(0) instanceof ContentDisplay)
			outState.putString("content Display", ContentDisplay.class.getSimpleName());
		else if (contentDisplay != null && contentDisplay.getChildAt(0) instanceof OnlineContentDisplay)
		{
			// The display kind is saved so the same child can be rebuilt, and an online display
			// also saves what it loaded.
			outState.putString("content Display", OnlineContentDisplay.class.getSimpleName());
			if (contentDisplay.getChildAt(0) != null)
			{
				// getStoreContent gives "file name" as a String, "result list" as an ArrayList and
				// "image" as a Bitmap, and each is saved under that key.
				HashMap<String, Object> data2Store = ((OnlineContentDisplay) contentDisplay.getChildAt(0)).getStoreContent();
				for (String key : data2Store.keySet())
				{
					Object o = data2Store.get(key);

					if (o instanceof String) outState.putString(key, (String) o);
					else if (o instanceof ArrayList) outState.putStringArrayList(key, (ArrayList<String>) o);
					else if (o instanceof Bitmap) outState.putParcelable(key, (Bitmap) o);
				}
			}
		}

		/*mNum-2DataState*/
		if (displayPlaylist != null)
		{
			// The cache object is saved as a Serializable; page 2 re-attaches a database helper
			// after restore.
			if (ownStreamDatabase != null)
				outState.putSerializable("own list", ownStreamDatabase);
			outState.putString("expand name", expandName);
			outState.putParcelable("expand image", expandImage);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Restores the fields of the page given by mNum from the keys written in onSaveInstanceState;
	 * views are rebuilt, not only filled.
	 */
	private void onRestoreDataState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// contentUri and blockLoad are restored on every page; the rest depends on mNum.
			contentUri = savedInstanceState.getString("content uri");
			blockLoad = savedInstanceState.getBoolean("blockLoad");

			if (mNum == 0)
			{
				if (contentName != null) contentName.setText(savedInstanceState.getString("content name"));
				if (address != null) address.setText(savedInstanceState.getString("address"));

				location = savedInstanceState.getString("location");
				uploadContent = savedInstanceState.getString("upload content");

				String display = savedInstanceState.getString("content Display");
				if (display != null)
				{
					if (display.equals(ExplorerLayout.class.getSimpleName()))
					{
						contentDisplay.removeAllViews();
						contentDisplay.addView(new ExplorerLayout(activity));
					}
					else if (display.equals(ContentDisplay.class.getSimpleName()))
					{
						contentDisplay.removeAllViews();
						contentDisplay.addView(new ContentDisplay(activity, contentUri));
					}
					else if (display.equals(OnlineContentDisplay.class.getSimpleName()))
					{
						contentDisplay.removeAllViews();
						contentDisplay.addView(new OnlineContentDisplay(activity,
								savedInstanceState.getString("file name"), savedInstanceState.getStringArrayList("result list"),
								(Bitmap) savedInstanceState.getParcelable("image")));
					}
				}
			}
			else if (mNum == 1)
			{
				playlistContent = savedInstanceState.getStringArrayList("playlist content");
				if (playlistName != null)
					playlistName.setText(savedInstanceState.getString("playlist name"));
				if (playlistArt != null)
				{
					playlistArt.setText(savedInstanceState.getString("playlist art"));
					BitmapDrawable drawable =
							new BitmapDrawable(getContext().getResources(), (Bitmap) savedInstanceState.getParcelable("playlist art image"));
					playlistArt.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				}

				if (playlistContent != null)
				{
					playlist.setAdapter(playlistAdapter(playlistContent, activity, playlist, false));
					playlist.invalidate();
				}
			}
			else if (mNum == 2)
			{
				// Page 2 re-attaches a helper only when the database and the PL table still exist;
				// if no helper results, or nothing was saved, the cached table is dropped or the
				// field cleared so the next load starts fresh.
				ownStreamDatabase = (StreamDatabase) savedInstanceState.getSerializable("own list");
				if (ownStreamDatabase != null)
				{
					if (StreamDatabase.databaseExists(getContext()) &
							ownStreamDatabase.getDbHelper() == null &
							StreamDatabase.tableExists(getContext(), LOG_TAG + "PL"))
						ownStreamDatabase.setDbHelper(StreamDatabase.getDbHelper(getContext()));

					if (ownStreamDatabase.getDbHelper() != null)
						ownPlayLists.setAdapter(getPlaylistAdapter(ownStreamDatabase));
					else ownStreamDatabase = null;
				}
				else StreamDatabase.deleteTable(getContext(), LOG_TAG + "PL");
			}
		}
	}

	private View.OnClickListener loadDataListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// The fields are read from the worker thread; they are only read here, never
					// changed.
					uploadContent = address.getText().toString();
					String cName = contentName.getText().toString();

					try
					{
						// Throws IllegalArgumentException on a malformed address, which the outer
						// catch turns into invalid_address.
						URI.create(uploadContent);

						if (onlineData(uploadContent))
						{
							try
							{
								uploadOnlineData(uploadContent, cName);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								Context c = getContext();
								if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
							}
						}
						else
						{
							// File(URI) also throws IllegalArgumentException when the URI has no
							// file scheme or is not absolute, so such addresses end in the same
							// invalid_address message.
							File file = new File(URI.create(uploadContent));

							if (cName.isEmpty()) cName = uploadContent.substring(uploadContent.lastIndexOf("/"));

							// File.length() gives 0 for a file that does not exist, so such a file
							// passes this size test.
							if (file.length() <= MAX_FILE_SIZE)
							{
								try
								{
									uploadContentData(file, cName);
								}
								catch (Exception e)
								{
									e.printStackTrace();
									Context c = getContext();
									if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
								}
							}
							else errorResult = getString(R.string.cloud_upload_large);
						}
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
						Context c = getContext();
						if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
						errorResult = getString(R.string.invalid_address);
					}

					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							sendToast();
						}
					});
				}
			}).start();
		}
	};

	/**
	 * Tests the server connection off the UI thread, then opens BrowseDialog on the UI thread for
	 * cloud media; with no connection nothing happens.
	 */
	private View.OnClickListener mediaContentClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					if (ServerHandler.connectionTest())
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// The dialog gets this page's own list and views, so its Add
									// button writes straight into playlistContent, playlist and
									// playlistArt.
									BrowseDialog browseDialog =
											BrowseDialog.instantiate(getContext(), CreatePlaylistFragment.contentType = MEDIA_CONTENT,
													tempFolder, playlistContent, adapterThread, playlist, playlistArt);
									browseDialog.show(activity.getSupportFragmentManager(), null);
								}
								catch (Exception e)
								{
									e.printStackTrace();
									Context c = getContext();
									if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
								}
							}
						});
					}
				}
			}).start();
		}
	};

	/**
	 * Same flow as mediaContentClick, but the dialog lists the user's cloud images in single
	 * choice and Add sets the playlist art.
	 */
	private View.OnClickListener imageContentClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					if (ServerHandler.connectionTest())
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									BrowseDialog browseDialog =
											BrowseDialog.instantiate(getContext(), CreatePlaylistFragment.contentType = IMAGE_CONTENT,
													tempFolder, playlistContent, adapterThread, playlist, playlistArt);
									browseDialog.show(activity.getSupportFragmentManager(), null);
								}
								catch (Exception e)
								{
									e.printStackTrace();
									Context c = getContext();
									if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
								}
							}
						});
					}
				}
			}).start();
		}
	};

	/**
	 * Edits playlistContent at the checked position and then rebuilds the adapter with init set,
	 * which rewrites the CreatePL table from the list; nothing happens when no row is checked
	 * (-1).
	 */
	private View.OnClickListener arrangePlaylist = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int checkedItem = playlist.getCheckedItemPosition();
			if (checkedItem >= 0)
			{
				switch (view.getId())
				{
					case R.id.pn_add:
						// Duplicates the checked item in place: [a, b, c] with 1 checked becomes
						// [a, b, b, c].
						playlistContent.add(checkedItem, playlistContent.get(checkedItem));
						break;
					case R.id.pn_remove:
						playlistContent.remove(checkedItem);
						break;
					case R.id.pn_move_up:
						// Moving up swaps with the previous item: [a, b, c] with 2 checked becomes
						// [a, c, b]; row 0 cannot move up.
						if (checkedItem > 0)
						{
							String mItem = playlistContent.get(checkedItem);
							playlistContent.remove(checkedItem);
							playlistContent.add(checkedItem - 1, mItem);
						}
						break;
					case R.id.pn_move_down:
						// The pre-increment tests that a next item exists, the decrement goes back
						// to the checked item, and the final increment inserts it one place later:
						// [a, b, c] with 0 checked becomes [b, a, c].
						if (++checkedItem < playlistContent.size())
						{
							String mItem = playlistContent.get(--checkedItem);
							playlistContent.remove(checkedItem);
							playlistContent.add(++checkedItem, mItem);
						}
						break;
				}

				//noinspection unchecked
				playlist.setAdapter(playlistAdapter(playlistContent, activity, playlist, true));
				// The ListView keeps its checked position across the new adapter, so after a move
				// the checked row is the item now at that index.
				playlist.invalidate();
			}
		}
	};

	/*playlistClick opens the content of the selected playlist*/
	private AdapterView.OnItemClickListener playlistClick = new AdapterView.OnItemClickListener()
	{
		// Swaps the playlist list for a PlaylistExpand of the tapped row, using the shared parent,
		// and keeps name and art in expandName and expandImage for saving.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			try
			{
				ViewGroup vg = (ViewGroup) displayPlaylist.getParent();
				vg.removeAllViews();

				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				// RealArt holds art bytes the image loader stored; with no bytes the expanded view
				// shows no bitmap.
				byte[] resize = cursor.getBlob(cursor.getColumnIndex("RealArt"));
				// displayPlaylist now points at the expanded view, so returnClick finds the same
				// parent through it.
				displayPlaylist =
						new PlaylistExpand(activity,
								expandName = cursor.getString(cursor.getColumnIndex("PlaylistName")),
								expandImage = (resize != null) ? BitmapFactory.decodeByteArray(resize, 0, resize.length) : null);
				vg.addView(displayPlaylist);
				displayPlaylist.invalidate();
			}
			catch (Exception | Error e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Empties the playlist; with init set, playlistAdapter drops the CreatePL table and, since the
	 * list is empty, creates the table again with no rows.
	 */
	private View.OnClickListener clearClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			playlistContent.clear();
			//noinspection unchecked
			playlist.setAdapter(playlistAdapter(playlistContent, activity, playlist, true));
			playlist.invalidate();
		}
	};

	/**
	 * On a worker thread: a playlist name is required, then a server connection; the reply of
	 * uploadOnlinePlaylist chooses the message, and sendToast is posted in every case.
	 */
	private View.OnClickListener uploadClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					String pName = playlistName.getText().toString();
					try
					{
						if (pName != null && pName.length() > 0)
						{
							if (ServerHandler.connectionTest())
								uploadOnlinePlaylist(pName, playlistContent, playlistArt.getText().toString());
							else errorResult = getString(R.string.no_server_connect);
						}
						else errorResult = getString(R.string.playlist_name);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Context c = getContext();
						if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
					}

					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							sendToast();
						}
					});
				}
			}).start();
		}
	};

	//----------search online music playlist-----------------

	private View.OnClickListener loadMoreClick = new View.OnClickListener()
	{
		// Puts a progress view where the load button was, then on a worker thread fetches the next
		// 10 of the user's playlists, using the count of cached rows as the offset, and restores
		// the button afterwards.
		@Override
		public void onClick(View v)
		{
			View mLayout = inflater.inflate(R.layout.progress_layout, displayPlaylist, false);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLayout.getLayoutParams();
			params.height = PublicClass.displayParam(getContext(), 40);

			mLayout.setLayoutParams(params);

			// The index is captured for the posted runnables, which remove the progress view at
			// this slot and put loadMore back.
			final int index = displayPlaylist.indexOfChild(loadMore);

			displayPlaylist.removeViewAt(index);
			displayPlaylist.addView(mLayout, index);

			Log.i(LOG_TAG, "Calling loadMoreClick " + "displayPlaylist child at " +
					index + " : " + displayPlaylist.getChildAt(index));

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (ServerHandler.connectionTest())
						{
							// Single quotes are doubled so the name stays one quoted literal:
							// O'Neil becomes Owner='O''Neil'.
							String limits = "Owner='" + String.valueOf(PublicClass.RegisteredName).replace("'", "''") + "'";

							long count = 0;
							if (StreamDatabase.databaseExists(getContext()) &&
									StreamDatabase.tableExists(getContext(), LOG_TAG + "PL"))
							{
								// Re-opens the cached table on each press when it exists, so the
								// offset counts every row stored so far.
								ownStreamDatabase = new StreamDatabase(getContext());
								ownStreamDatabase.setTable(LOG_TAG + "PL");
							}

							if (ownStreamDatabase != null && ownStreamDatabase.getDbHelper() != null)
								count = ownStreamDatabase.getCount();

							// Passes the offset and the page size as strings; on the first press
							// with no table the offset is 0.
							final ArrayList<HashMap<String, Object>> data = ServerHandler.getOnlinePlaylist(limits,
									String.valueOf(count),
									String.valueOf(10));

							// A new database built from a non-empty first page creates the table;
							// later pages are not stored here and go to the adapter's updateData
							// instead.
							if ((ownStreamDatabase == null || ownStreamDatabase.getDbHelper() == null) & !data.isEmpty())
								ownStreamDatabase = new StreamDatabase(getContext(), data, LOG_TAG + "PL");

							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									displayPlaylist.removeViewAt(index);
									displayPlaylist.addView(loadMore, index);

									Log.i(LOG_TAG, "Calling loadMoreClick " +
											"displayPlaylist child at " +
											index + " : " + displayPlaylist.getChildAt(index));

									Log.i(LOG_TAG, "Checking streamDatabase: " + ((ownStreamDatabase != null) ?
											ownStreamDatabase.getCount() : "null"));
									// An empty first page leaves no database, so no adapter is
									// set.
									if (ownStreamDatabase != null)
									{
										if (ownPlayLists.getAdapter() == null)
											ownPlayLists.setAdapter(getPlaylistAdapter(ownStreamDatabase));
										else
										{
											((PublicClass.ReverbSimpleAdapter) ownPlayLists.getAdapter()).updateData(data);
											ownPlayLists.invalidate();
										}
									}
								}
							});
						}
						else
						{
							PublicClass.sendToast(getContext(), "No Connection");
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									displayPlaylist.removeViewAt(index);
									displayPlaylist.addView(loadMore, index);
								}
							});
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Context c = getContext();
						if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
					}
				}
			}).start();
		}
	};

	//----------Load all online media----------------

	private AdapterView.OnItemClickListener allMediaDetails = new AdapterView.OnItemClickListener()
	{
		// Switches the pager to page 0 and shows the tapped media there as an
		// OnlineContentDisplay.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			CreatePlaylist.mPager.setCurrentItem(0, true);

			// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
			// pages; page 0's fragment must already be in the manager under it.
			String tag = "android:switcher:" + CreatePlaylist.mPager.getId() + ":0";
			CreatePlaylistFragment cPFrag = (CreatePlaylistFragment) getFragmentManager().findFragmentByTag(tag);

			cPFrag.contentDisplay.removeAllViews();

			Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
			cPFrag.contentDisplay.addView(new OnlineContentDisplay(activity,
					cursor.getString(cursor.getColumnIndex("Media"))));
		}
	};

	//----------Display Online Playlist----------------

	private AbsListView.OnScrollListener endListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		// Called very often while scrolling; blockLoad, which loadAllMedia sets at its start and
		// clears at its end, keeps a load from starting while one runs.
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			if (!blockLoad)
			{
				// After a short page the listener detaches itself and the footer is cleared, so
				// scrolling loads nothing more.
				if (loadEnd)
				{
					view.setOnScrollListener(null);
					footAllMedia.removeAllViews();
					Log.i(LOG_TAG, "Cleaning!");
				}
				else if (firstVisibleItem + visibleItemCount >= totalItemCount)
				{
					// Loads when the last row is visible: first visible 10 plus 8 visible reaches
					// a total of 18. loadedList is reset so loadAllMedia's loop runs again.
					loadedList = false;
					loadAllMedia();

					Log.i(LOG_TAG, "Loading!");
				}
				else
				{
					footAllMedia.removeAllViews();
					Log.i(LOG_TAG, "nothing!");
				}
			}
			Log.i(LOG_TAG, "Scrolling somehow!");
		}
	};

	//----helper functions----

	private static void singleChoiceChecker(AdapterView list, int position, boolean stat)
	{
		// Updates a row's check mark only when the row is on screen; off-screen rows get the right
		// state when the view binder runs again and reads isItemChecked.
		try
		{
			//noinspection PointlessBooleanExpression,ConstantConditions
			if ((position >= list.getFirstVisiblePosition()) & (position <= list.getLastVisiblePosition()))
			{
				// Adapter position is mapped to child index by subtracting the first visible
				// position: position 7 with row 5 first on screen is child 2. Child 1 of the row
				// is the CheckedTextView.
				ViewGroup viewGroup = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());

				((CheckedTextView) viewGroup.getChildAt(1)).setChecked(stat);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Context c = list.getContext();
			if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
		}
	}

	/**
	 * Copies each row map into a Bundle; only String and Bitmap values are kept, values of any
	 * other type are dropped.
	 */
	private ArrayList<Bundle> arrayMapToBundle(ArrayList<HashMap<String, Object>> data)
	{
		ArrayList<Bundle> mData = new ArrayList<>();

		for (HashMap<String, Object> map : data)
		{
			Bundle bundle = new Bundle();

			for (String key : map.keySet())
			{
				Object object = map.get(key);

				if (object instanceof String) bundle.putString(key, (String) object);
				else if (object instanceof Bitmap) bundle.putParcelable(key, (Bitmap) object);
			}

			mData.add(bundle);
		}

		return mData;
	}

	/**
	 * Inverse of arrayMapToBundle: every Bundle key and value becomes a map entry, keeping the
	 * list order.
	 */
	private ArrayList<HashMap<String, Object>> arrayBundleToMap(ArrayList<Bundle> data)
	{
		ArrayList<HashMap<String, Object>> mData = new ArrayList<>();

		for (Bundle bundle : data)
		{
			HashMap<String, Object> map = new HashMap<>();

			for (String key : bundle.keySet())
				map.put(key, bundle.get(key));

			mData.add(map);
		}

		return mData;
	}

	//---miscellaneous helper functions----

	private void getFileName(final Uri uri)
	{
		// On a worker thread and only with an internet connection: enqueues a download of the Uri
		// so DownloadManager assigns a title, finds that download among pending and running ones
		// by its URI, removes it again and puts the title into the name field.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (PublicClass.InternetConnection(activity))
					{
						DownloadManager.Request request = new DownloadManager.Request(uri);
						DownloadManager.Query query = new DownloadManager.Query()
								.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
						//noinspection ResourceType
						DownloadManager dM =
								(DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
						if (dM != null)
						{
							String name = null;
							long id = 0;
							dM.enqueue(request);
							Cursor c = dM.query(query);

							// Stops at the first row whose URI matches, because name becomes
							// non-null there; a match with no title is set to "" for that reason.
							while (c.moveToNext() && name == null)
							{
								Log.i(LOG_TAG, "Get online filename from url; going through cursors!!!");

								if (c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)).equals(uri.toString()))
								{
									name = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
									id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
									Log.i(LOG_TAG, "Get filename:- name=" + name + "; id=" + id);
									if (name == null) name = "";
								}
							}

							// If no row matched, id stays 0 and name stays null, so the name field
							// is set to null text.
							dM.remove(id);
							final String fName = name;

							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									contentName.setText(fName);
								}
							});
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Context c = getContext();
					if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
					Log.i(LOG_TAG, "Internet intent file name:\n" + e.getMessage());
				}
			}
		}).start();
	}

	private SimpleAdapter getBrowserLayout(String location)
	{
		// Lists the entries of a folder, in the order listFiles gives them. A null location gives
		// an empty list; a folder that cannot be listed makes listFiles return null and building
		// the list then throws, which the callers catch.
		ArrayList<File> list = (location != null) ? new ArrayList<>(Arrays.asList(new File(location).listFiles())) : null;
		ArrayList<HashMap<String, ?>> data = new ArrayList<>();

		if (list != null && !list.isEmpty())
			for (File file : list)
			{
				HashMap<String, Object> item = new HashMap<>();
				item.put("File", file);
				data.add(item);
			}

		// Each row carries the File itself under "File"; the binder below draws it, as
		// SimpleAdapter's default binding cannot.
		SimpleAdapter adapter = new SimpleAdapter(activity, data, R.layout.browse_layout,
				new String[]{"File"}, new int[]{R.id.browser_item});

		adapter.setViewBinder(new SimpleAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation)
			{

				if (data instanceof File)
				{
					LinearLayout mLayout = (LinearLayout) view;
					TextView tView = (TextView) mLayout.getChildAt(1);
					File file = (File) data;
					tView.setText(file.getName());

					// The icon is chosen by the MIME type prefix of the file URI, a folder icon
					// for folders, and the unknown-file icon when the type is missing or not
					// listed.
					String mimeType = PublicClass.getMimeType(file.toURI().toString());

					if (file.isDirectory())
						((ImageView) mLayout.getChildAt(0)).setImageResource(R.drawable.folder_image);
					else if (mimeType != null && mimeType.startsWith("image/"))
						((ImageView) mLayout.getChildAt(0)).setImageResource(R.drawable.image_ic);
					else if (mimeType != null && mimeType.startsWith("text/"))
						((ImageView) mLayout.getChildAt(0)).setImageResource(R.drawable.ic_text_file);
					else if (mimeType != null && mimeType.startsWith("video/"))
						((ImageView) mLayout.getChildAt(0)).setImageResource(R.drawable.ic_video);
					else if (mimeType != null && mimeType.startsWith("audio/"))
						((ImageView) mLayout.getChildAt(0)).setImageResource(R.drawable.media_image);
					else ((ImageView) mLayout.getChildAt(0)).setImageResource(R.drawable.ic_unknown_file);

					return true;
				}
				else Log.i(LOG_TAG, "data was not an instance of File");

				return false;
			}
		});

		return adapter;
	}

	/**
	 * Starts the UploadToCloud service for a local file; the extra keys "File path", "File name"
	 * and "Location" = "device" are what the service reads.
	 */
	private void uploadContentData(File file, String filename)
	{
		Intent intent = new Intent(getContext(), UploadToCloud.class);
		intent.putExtra("File path", file.getPath());
		intent.putExtra("File name", filename);
		intent.putExtra("Location", "device");

		activity.startService(intent);
	}

	/**
	 * Same service with "URL" and "Location" = "internet", for an address the service fetches
	 * itself.
	 */
	private void uploadOnlineData(String url, String filename)
	{
		Intent intent = new Intent(getContext(), UploadToCloud.class);
		intent.putExtra("URL", url);
		intent.putExtra("File name", filename);
		intent.putExtra("Location", "internet");

		activity.startService(intent);
	}

	private boolean onlineData(String s)
	{
		boolean http = s.startsWith("http://");
		boolean ftp = s.startsWith("ftp://");
		boolean https = s.startsWith("https://");
		boolean sftp = s.startsWith("sftp://");

		return http | ftp | https | sftp;
	}

	/**
	 * Must run on the UI thread; workers set errorResult and post this. Clearing it means each
	 * message is shown once.
	 */
	private void sendToast()
	{
		if (errorResult != null) Toast.makeText(activity, errorResult, Toast.LENGTH_SHORT).show();
		errorResult = null;
	}

	/*----adapters----*/

	private static SimpleCursorAdapter playlistAdapter(ArrayList<String> data,
	                                                   Activity activ, ListView playlist,
	                                                   boolean init)
	{/*----------Columns-art:data------------------*/
		// Builds the adapter for page 1's playlist from the list of names. Each name becomes a row
		// with Media, a null MediaArt and Tries 0; with init the CreatePL table is dropped and
		// rewritten from these rows, and otherwise the existing table is read. The binder draws
		// the check mark from the ListView and fetches missing art in the background.
		ArrayList<HashMap<String, Object>> mData = new ArrayList<>();

		for (String media : data)
		{
			HashMap<String, Object> map = new HashMap<>();

			map.put("Media", media);
			map.put("MediaArt", null);
			map.put("Tries", 0);

			mData.add(map);
		}

		// to holds two ids, so SimpleCursorAdapter pairs MediaArt with checkable_image and Media
		// with checkable_text; Tries is queried but bound to no view.
		String[] from = new String[]{"MediaArt", "Media", "Tries"};
		SimpleCursorAdapter adapter;
		String table = LOG_TAG + "CreatePL";

		if (init) StreamDatabase.deleteTable(activ, table);

		/*----get data----*/
		Log.i(LOG_TAG, "Going through playlist adapter!!!");

		// A non-empty list with init set makes a new table from the rows; otherwise the default
		// database is opened and the table is found or made below.
		StreamDatabase sD = (init & !mData.isEmpty()) ?
				new StreamDatabase(activ, mData, table) : new StreamDatabase(activ);/*
		* if init is true and there are values, load them into a new table
		* or else load from previous database table
		*/

		if (init & !mData.isEmpty()) Log.i(LOG_TAG, "playlistAdapter 1");
		else
		{
			Log.i(LOG_TAG, "playlistAdapter 2");
			//noinspection PointlessBooleanExpression,ConstantConditions
			if (StreamDatabase.databaseExists(activ) & !StreamDatabase.tableExists(activ, table))
			{
				Log.i(LOG_TAG, "playlistAdapter 3");
				// A missing table is created empty with the three columns, so the query for the
				// adapter still has the columns it expects.
				sD.tableCreation(new ArrayList<String>(Arrays.asList(from)), table);
			}
			else sD.setTable(table);
		}

		adapter = new SimpleCursorAdapter(activ, R.layout.checkable_list,
				sD.getContent(from), from, new int[]{R.id.checkable_image, R.id.checkable_text}, 0);

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				if (view.getId() == R.id.checkable_text)
				{
					CheckedTextView text = (CheckedTextView) view;
					text.setText(cursor.getString(columnIndex));

					// The check mark is taken from the ListView on every bind, so a recycled row
					// view never keeps another row's mark.
					text.setChecked(playlist.isItemChecked(cursor.getPosition()));

					return true;
				}
				else if (view.getId() == R.id.checkable_image)
				{
					Bitmap bit = null;
					byte[] resize = cursor.getBlob(cursor.getColumnIndex("MediaArt"));

					if (resize != null) bit = BitmapFactory.decodeByteArray(resize, 0, resize.length);
					if (bit != null) ((ImageView) view).setImageBitmap(bit);

					if (bit == null)
					{
						((ImageView) view).setImageResource(R.drawable.media_image);

						// Values are read now because the cursor moves on to other rows before the
						// thread runs.
						final String name = cursor.getString(cursor.getColumnIndex("Media"));
						final int tries = cursor.getInt(cursor.getColumnIndex("Tries"));

						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// Tries lives in the table, so at most two fetches are made per
								// name over all binds: Tries 0 fails and is stored as 1,
								// changeCursor rebinds the row, Tries 1 fails and becomes 2, and
								// the next bind fetches nothing.
								if (tries < 2)
								{
									byte[] array = ServerHandler.getEmbeddedImage(50, name, PublicClass.RegisteredName);

									// The count is stored before the result is checked, so a
									// failed fetch still uses up one try.
									sD.updateColumn(tries + 1, "Tries", "Media", name);

									if (array != null && BitmapFactory.decodeByteArray(array, 0, array.length) != null)
									{
										sD.updateColumn(array, "MediaArt", "Media", name);

										activ.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												adapter.notifyDataSetChanged();
											}
										});
									}

									activ.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											// Re-queries the table so the new Tries and any stored
											// art are seen; this rebind is also what starts the
											// next try when the art is still missing.
											adapter.changeCursor(sD.getContent(from));
										}
									});
								}
							}
						}).start();
					}

					return true;
				}

				return false;
			}
		});

		return adapter;
	}

	/**
	 * Returns a thumbnail for a cloud item: first from the <name>.jpg cache file, otherwise, if
	 * the server answers, from the server at size 50 with the type's default icon as fallback.
	 * Whatever results is written back to the cache as JPEG, so a default icon is cached too and
	 * later calls read it without asking the server again. With no cache and no connection it
	 * returns null.
	 */
	private static Bitmap loadAdapterImage(String name, int ContentType, File tempFolder, Resources resources)
	{
		boolean exists;
		Bitmap bit = null;
		File temp = new File(tempFolder, name + ".jpg");

		Log.i(LOG_TAG, "file name: " + name + "!!!");

		// The assignment records whether a cache file was there, so it can be deleted before the
		// new image is written.
		if (exists = (temp.exists() & temp.isFile())) bit = BitmapFactory.decodeFile(temp.getPath());
		if (bit == null && ServerHandler.connectionTest())
		{
			if (ContentType == MEDIA_CONTENT)
				bit = ServerHandler.getEmbeddedImage(name, PublicClass.RegisteredName, 50);
			else if (ContentType == IMAGE_CONTENT)
				bit = ServerHandler.getResizedImage(PublicClass.RegisteredName, name, 50);

			Log.i(LOG_TAG, "Is image loaded for adapter valid? " + (bit == null));
			if ((bit == null) & (ContentType == MEDIA_CONTENT))
				bit = BitmapFactory.decodeResource(resources, R.drawable.media_image);
			else if ((bit == null) & (ContentType == IMAGE_CONTENT))
				bit = BitmapFactory.decodeResource(resources, R.drawable.image_ic);

			/*Caches the image as a JPEG in the temp folder*/
			try
			{
				// The old file is deleted only on this path, where the cached file could not be
				// decoded.
				if (exists) //noinspection ResultOfMethodCallIgnored
					temp.delete();

				if (bit != null)
				{
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
					bit.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if(activity != null) new ReverbException(activity, e).storeException(activity.getClass().getCanonicalName());
			}
		}

		return bit;
	}

	/**
	 * Posts the playlist as a multipart form to Create_playlist.php: owner, name and art name as
	 * single fields, and each media name as a repeated "content[]" field in list order. A reply
	 * that is null or empty leaves errorResult unset, so no message is shown.
	 */
	private void uploadOnlinePlaylist(String name, List<String> content, String playlistArtName) throws Exception
	{
		String requestURL = ServerHandler.server + "Create_playlist.php";

		MultipartUtility multipart = new MultipartUtility(requestURL, ServerHandler.CHARSET);

		multipart.addFormField("owner", PublicClass.RegisteredName);
		multipart.addFormField("playlistName", name);        //playlistName
		multipart.addFormField("art", playlistArtName);    //playlistArt

		for (String mContent : content)
			multipart.addFormField("content[]", mContent);//content

		ArrayList<String> results = (ArrayList<String>) multipart.finish();// response from server.

		if (results != null && !results.isEmpty())
		{
			String res = "";

			// Joins the reply lines so the success phrase is found in whichever line it is.
			for (String msg : results) res += msg + "\n";
			Log.i(LOG_TAG, "Upload error: " + res);

			// Success is matched as text: for a playlist named Mix a reply containing "3
			// element(s) into Mix" gives playlist_create_good, and any other reply gives
			// playlist_create_bad.
			if (res.contains("element(s) into " + name)) errorResult = getString(R.string.playlist_create_good);
			else errorResult = getString(R.string.playlist_create_bad);
		}
	}

	/**
	 * Adapter for the user's own playlists, reading from the given StreamDatabase through
	 * ReverbSimpleAdapter. Rows with decodable RealArt bytes show them; other rows show default
	 * art while their image is fetched on the image loader thread.
	 */
	private PublicClass.ReverbSimpleAdapter getPlaylistAdapter(final StreamDatabase streamDatabase)
	{
		int[] to = new int[]{R.id.online_playlist_image, R.id.online_playlist_title
				, R.id.online_playlist_author};
		// to has three ids, so PlaylistArt, PlaylistName and PlaylistAuthorName are paired with
		// image, title and author; PlaylistAuthor, RealArt and Tries are queried for the binder
		// and loader but drawn by no view.
		String[] from = new String[]{"PlaylistArt", "PlaylistName", "PlaylistAuthorName",
				"PlaylistAuthor", "RealArt", "Tries"};

		//----------setup ViewBinder-------------------------------------------------------------------------------

		final PublicClass.ReverbSimpleAdapter adapter = new PublicClass.ReverbSimpleAdapter(getContext(), streamDatabase,
				R.layout.second_online_playlist_item, from, to, null, 0);

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				if (view.getId() == R.id.overflow)
				{
					view.setVisibility(View.GONE);

					return true;
				}
				else if (view.getId() == R.id.online_playlist_image)
				{
					byte[] resize = cursor.getBlob(cursor.getColumnIndex("RealArt"));
					Bitmap bit = null;

					if (resize != null)
					{
						bit = BitmapFactory.decodeByteArray(resize, 0, resize.length);
						if (bit != null) ((ImageView) view).setImageBitmap(bit);
					}

					if (bit == null)
					{
						((ImageView) view).setImageResource(R.drawable.default_album_art);

						// A separate one-row cursor for this playlist is queried, because the
						// adapter's cursor moves on to other rows; the loader owns it and closes
						// it.
						final Cursor mCursor = streamDatabase.getContent(cursor.getColumnNames(), "PlaylistName",
								cursor.getString(cursor.getColumnIndex("PlaylistName")));

						imageLoaderThread.mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									imageLoaderPlaylist(mCursor, streamDatabase, adapter);
								}
								catch (Exception e)
								{
									e.printStackTrace();
									Context c = getContext();
									if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
								}
							}
						});
					}

					return true;
				}

				return false;
			}
		});

		return adapter;
	}

	/**
	 * Fetches art for one playlist on the loader thread. The loop runs while the page is visible,
	 * the server answers, no image has decoded and the stored try count is below 3; a playlist
	 * already at 3 is not fetched again. synchronized on the fragment, so it never runs alongside
	 * imageLoader.
	 */
	private synchronized void imageLoaderPlaylist(Cursor cursor, final StreamDatabase streamDatabase,
	                                              final PublicClass.ReverbSimpleAdapter adapter)
	{
		Bitmap bit = null;

		cursor.moveToFirst();
		// Starting from the stored count spreads the three tries over binds: a stored 1 allows two
		// more attempts here.
		int tries = cursor.getInt(cursor.getColumnIndex("Tries"));

		while (isVisible() && ServerHandler.connectionTest() & bit == null & tries < 3)
		{
			String name = cursor.getString(cursor.getColumnIndex("PlaylistName")), art = cursor.getString(cursor.getColumnIndex("PlaylistArt"));

			byte[] store;

			// A playlist with an art name gets that image at size 100; one without gets the
			// author's member image instead.
			if (art.length() > 0)
				store = ServerHandler.getResizedImage(art, 100, cursor.getString(cursor.getColumnIndex("PlaylistAuthor")));
			else
				store = ServerHandler.getMemberImage(100, cursor.getString(cursor.getColumnIndex("PlaylistAuthor")));

			// Each attempt is stored before its result is checked, so failures count toward the
			// limit.
			streamDatabase.updateColumn(++tries, "Tries", "PlaylistName", name);

			if (store != null) bit = BitmapFactory.decodeByteArray(store, 0, store.length);
			if (bit != null)
			{
				streamDatabase.updateColumn(store, "RealArt", "PlaylistName", name);

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							adapter.notifyDataSetChanged();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		}

		// On success the adapter gets a fresh full cursor so the stored RealArt is drawn; until
		// then the default art stays.
		if (bit != null)
		{
			final String[] columns = cursor.getColumnNames();
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						adapter.changeCursor(streamDatabase.getContent(columns));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}

		cursor.close();
	}

	/**
	 * Opens PlayerActivity with the Uri as its intent data.
	 */
	private void toMediaPlayer(Uri parse)
	{
		//for cloud media player to use for play
		Intent intent = new Intent(activity, PlayerActivity.class);
		intent.setData(parse);
		startActivity(intent);
	}

	/**
	 * Fetches the next page of all online media. The UI part blocks scroll loading and shows a
	 * progress footer; the worker uses the cached row count as the offset, repeats the request
	 * while the server answers and no reply has come, adds rows to the adapter, and on no
	 * connection shows a reload button.
	 */
	private void loadAllMedia()
	{
		blockLoad = true;
		footAllMedia.removeAllViews();

		RelativeLayout progress = (RelativeLayout) inflater.inflate(R.layout.progress_layout, footAllMedia, false);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progress.getLayoutParams();
		params.height = PublicClass.displayParam(activity, 40);
		progress.setLayoutParams(params);
		footAllMedia.addView(progress);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Re-opens the page's table when it exists, so the offset counts rows cached
					// by earlier pages and earlier views.
					if (StreamDatabase.databaseExists(activity) &&
							StreamDatabase.tableExists(getContext(), LOG_TAG + mNum))
					{
						ownStreamDatabase = new StreamDatabase(getContext());
						ownStreamDatabase.setTable(LOG_TAG + mNum);
					}

					// A null reply repeats the request at once; the loop ends on any non-null
					// reply, including an empty one, or when the connection test fails.
					while (ServerHandler.connectionTest() & !loadedList)
					{
						long count = 0;
						if (ownStreamDatabase != null && ownStreamDatabase.getDbHelper() != null)
							count = ownStreamDatabase.getCount();

						final ArrayList data = ServerHandler.getAllOnlineList(String.valueOf(count),
								String.valueOf(LOAD_AMOUNT));

						// A reply of fewer than 18 rows sets loadEnd: 15 rows ends paging, while
						// 19 rows does not, even though 20 were asked for.
						if (data != null)
						{
							// a short page means there is nothing more to load
							loadEnd = data.size() < 18;
							Log.i(LOG_TAG + mNum, "data size= " + data.size() + "; and loadEnd is " + loadEnd);

							if (!data.isEmpty())
							{
								// The first non-empty page creates the table with its rows; later
								// pages go to updateData on the adapter.
								if (ownStreamDatabase == null)
									ownStreamDatabase = new StreamDatabase(activity, data, LOG_TAG + mNum);

								if (ownStreamDatabase.getDbHelper() != null)
								{
									activity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											// The first load sets the adapter; later ones add rows
											// through ReverbSimpleAdapter.updateData and notify.
											if (allMedia.getAdapter() != null)
												((PublicClass.ReverbSimpleAdapter) allMedia.getAdapter()).updateData(data);
											else allMedia.setAdapter(allMediaAdapter(ownStreamDatabase));

											((BaseAdapter) allMedia.getAdapter()).notifyDataSetChanged();
											footAllMedia.removeAllViews();
											Log.i(LOG_TAG + mNum, "streamDatabase size= " + ownStreamDatabase.getCount());
										}
									});
								}
							}
							else
							{
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										footAllMedia.removeAllViews();
									}
								});
							}

							loadedList = true;
						}
					}

					// Reached with no list when the connection failed; the reload button is
					// rebuilt because the footer's earlier one was removed.
					if (!loadedList)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								footAllMedia.removeAllViews();

								RelativeLayout reload = (RelativeLayout) inflater
										.inflate(R.layout.reload_online, footAllMedia, false);
								RelativeLayout.LayoutParams reloadParams = (RelativeLayout.LayoutParams) reload.getLayoutParams();
								reloadParams.height = PublicClass.displayParam(activity, 40);
								reload.setLayoutParams(reloadParams);
								footAllMedia.addView(reload);
								Log.i(LOG_TAG, "Setting reload layout");

								((Button) layout.findViewById(R.id.reload_online)).setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										loadAllMedia();
									}
								});
							}
						});
					}

					// Clears the gate that endListener checks; an exception in the worker skips
					// this line, and blockLoad stays true.
					blockLoad = false;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Adapter for all online media: Image is paired with chat_list_image and Media with
	 * chat_list_name, while Image_Tries is queried for the loader. The row icon depends on the
	 * file type, and missing images are queued for imageLoader.
	 */
	private PublicClass.ReverbSimpleAdapter allMediaAdapter(final StreamDatabase streamDatabase)
	{
		int[] to = new int[]{R.id.chat_list_image, R.id.chat_list_name};
		String[] from = new String[]{"Image", "Media", "Image_Tries"};

		final PublicClass.ReverbSimpleAdapter adapter = new PublicClass.ReverbSimpleAdapter(activity, streamDatabase,
				R.layout.chat_sessions_list, from, to, null, 0);

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				if (view.getId() == R.id.chat_list_image)
				{
					Bitmap bit = null;
					byte[] resize = cursor.getBlob(cursor.getColumnIndex("Image"));

					if (resize != null)
					{
						bit = BitmapFactory.decodeByteArray(resize, 0, resize.length);
						if (bit != null) ((ImageView) view).setImageBitmap(bit);
					}

					String media = cursor.getString(cursor.getColumnIndex("Media"));

					// A name of unknown type always gets the unknown-file icon, even when stored
					// image bytes decoded above, and no fetch is queued for it.
					if (getOnlineContentType(media) == NONE_MEDIA)
						((ImageView) view).setImageResource(R.drawable.ic_unknown_file);
					else if (bit == null)
					{
						if (getOnlineContentType(media) == IMAGE_CONTENT)
							((ImageView) view).setImageResource(R.drawable.image_ic);
						else if (getOnlineContentType(media) == MEDIA_CONTENT)
							((ImageView) view).setImageResource(R.drawable.media_image);

						// One-row cursor for this media name, owned and closed by imageLoader.
						final Cursor mCursor = streamDatabase.getContent(cursor.getColumnNames(), "Media", media);

						imageLoaderThread.mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									imageLoader(mCursor, streamDatabase, adapter);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						});
					}

					return true;
				}

				return false;
			}
		});

		return adapter;
	}

	/**
	 * Same retry scheme as imageLoaderPlaylist, but with the Image_Tries and Image columns, size
	 * 75, and an image file fetched resized while an audio file's embedded art is fetched.
	 * Synchronized on the fragment, so only one loader runs at a time.
	 */
	private synchronized void imageLoader(Cursor cursor, final StreamDatabase streamDatabase,
	                                      final PublicClass.ReverbSimpleAdapter adapter)
	{
		cursor.moveToFirst();
		int tries = cursor.getInt(cursor.getColumnIndex("Image_Tries"));
		Log.i(LOG_TAG, "thread cursor position= " + cursor.getPosition() + "!!!");
		Bitmap bit = null;

		while (isVisible() && ServerHandler.connectionTest() & bit == null & tries < 3)
		{
			String media = cursor.getString(cursor.getColumnIndex("Media"));

			byte[] store;

			// A type that is neither image nor audio gives no bytes, but the attempt is still
			// counted.
			switch (getOnlineContentType(media))
			{
				case IMAGE_CONTENT:
					store = ServerHandler.getResizedImage(media, 75, PublicClass.RegisteredName);
					break;
				case MEDIA_CONTENT:
					store = ServerHandler.getEmbeddedImage(75, media, PublicClass.RegisteredName);
					break;
				default:
					store = null;
					break;
			}

			streamDatabase.updateColumn(++tries, "Image_Tries", "Media", media);

			if (store != null) bit = BitmapFactory.decodeByteArray(store, 0, store.length);
			if (bit != null)
			{
				streamDatabase.updateColumn(store, "Image", "Media", media);

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							adapter.notifyDataSetChanged();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		}

		if (bit != null)
		{
			final String[] columns = cursor.getColumnNames();
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						adapter.changeCursor(streamDatabase.getContent(columns));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}

		cursor.close();
	}

	/*Classifies an online file name by its extension*/
	private int getOnlineContentType(String name)
	{
		// Extensions are compared with their leading dot and case-sensitively, so "song.MP3" is
		// NONE_MEDIA. ".mkv" is in the audio list and so counts as MEDIA_CONTENT.
		String[] images = new String[]{".jpg", ".jpeg", ".gif", ".png", ".bmp"};
		String[] audios = new String[]{".3pg", ".aa", ".aac", ".aax", ".act", ".aiff", ".amr", ".m4a", ".mkv", ".au",
				".dss", ".flac", ".gsm", ".m4b", ".mp3", ".ogg", ".opus", ".wav", ".wma", ".raw"};

		//noinspection PointlessBooleanExpression,ConstantConditions
		if ((name.lastIndexOf(".") > 0) & (name.lastIndexOf(".") < name.length()))
		{
			// Only the last dot counts: "a.tar.mp3" gives ".mp3". A name whose only dot is its
			// first character fails the > 0 test and is NONE_MEDIA.
			String extension = name.substring(name.lastIndexOf("."));

			for (String image : images)
				if (extension.equals(image)) return IMAGE_CONTENT;

			for (String audio : audios)
				if (extension.equals(audio)) return MEDIA_CONTENT;
		}

		return NONE_MEDIA;
	}

	/**
	 * Local file browser shown in page 0's contentDisplay: a row with a back button and the
	 * current path above a list of the folder's entries. It reads and writes the fragment's
	 * location field, so the folder survives in saved state; choosing a file fills the upload
	 * fields and replaces this browser with a ContentDisplay.
	 */
	private class ExplorerLayout extends LinearLayout
	{
		//Explorer View at contentDisplay view

		public ExplorerLayout(Context context)
		{
			super(context);
			this.setOrientation(VERTICAL);

			LinearLayout mLayout = new LinearLayout(context);
			mLayout.setOrientation(HORIZONTAL);

			final TextView headText = new TextView(context); //location
			headText.setText(location);
			ImageView backView = new ImageView(activity);
			final ListView listView = new ListView(activity);

			backView.setImageResource(R.drawable.navi_back);
			backView.setLayoutParams(new ViewGroup.LayoutParams(PublicClass.displayParam(activity, 70),
					PublicClass.displayParam(activity, 40)));
			backView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//Connect to top layout back
					String parent = new File(location).getParent();

					// A null parent means the top of the tree, and the back button then does
					// nothing.
					if (parent != null)
					{
						try
						{
							// The | lets either test suffice; the folder is listed when it exists
							// or is readable.
							if (new File(parent).exists() | new File(parent).canRead())
							{
								listView.setAdapter(getBrowserLayout(parent));
								headText.setText(location = parent);
							}

						}
						catch (Exception e)
						{
							e.printStackTrace();
							Context c = getContext();
							if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
						}
					}
				}
			});
			try
			{
				listView.setAdapter(getBrowserLayout(location));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if(context != null) new ReverbException(context, e).storeException(activity.getClass().getCanonicalName());
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					try
					{
						//noinspection ConstantConditions
						File file = (File) ((HashMap<String, ?>) listView.getAdapter().getItem(position)).get("File");

						// Tapping a folder descends into it; location is updated with the listing,
						// so the header and saved state follow.
						if (file.isDirectory())
						{
							listView.setAdapter(getBrowserLayout(location = file.getPath()));
							headText.setText(location);
							listView.invalidate();
						}
						else if (file.isFile())
						{
							uploadContent = Uri.fromFile(file).toString();
							address.setText(uploadContent);
							contentName.setText(file.getName());
							contentDisplay.removeAllViews();
							contentDisplay.addView(new ContentDisplay(context, contentUri = file.toURI().toString()));
							// The folder is remembered as the next start only when a file is
							// chosen, not on each navigation.
							PublicClass.setBrowseLast(context, location);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Context c = getContext();
						if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
					}
				}
			});

			mLayout.addView(backView);
			mLayout.addView(headText);
			this.addView(mLayout);
			this.addView(listView);
		}
	}

	/**
	 * Shows a local file chosen on page 0: icon or art, name and size, chosen by the MIME type of
	 * its file URI. Audio gets extra rows and a play button; any exception drops back to the
	 * unknown-file view, which still shows name and size.
	 */
	public class ContentDisplay extends LinearLayout
	{
		private ImageView fileImage;
		private TextView fileTitle;
		private TextView fileSize;
		private LinearLayout additionalInfo;
		private Context context;

		/**
		 * Used when the view is built from XML; it binds no child views and shows nothing.
		 */
		public ContentDisplay(Context arg0, AttributeSet arg1)
		{
			super(arg0, arg1);
		}

		//Default view at contentDisplay view
		public ContentDisplay(Context arg0, String contentUri)
		{
			super(arg0);
			this.context = arg0;
			View view = inflate(arg0, R.layout.content_display, this);

			fileImage = view.findViewById(R.id.content_display_art);
			fileTitle = view.findViewById(R.id.content_display_title);
			fileSize = view.findViewById(R.id.content_display_size);
			additionalInfo = view.findViewById(R.id.content_display_add);

			Log.i(LOG_TAG, "ContentDisplay contentUri:" + contentUri);
			Log.i(LOG_TAG, "contentUri to path:" + URI.create(contentUri).getPath());

			// contentUri must be a file URI, since every branch builds new File(URI) from it.
			setContent(contentUri);
		}

		private void setContent(String contentUri)
		{
			String mimeType = PublicClass.getMimeType(contentUri);

			try
			{
				if (mimeType != null && mimeType.startsWith("text/"))
				{
					File file = new File(URI.create(contentUri));

					fileImage.setImageResource(R.drawable.ic_text_file);
					fileTitle.setText(file.getName());
					fileSize.setText(getString(R.string.size, PublicClass.showFileSize(file.length())));
				}
				else if (mimeType != null && mimeType.startsWith("image/"))
				{
					File file = new File(URI.create(contentUri));

					fileImage.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
					fileTitle.setText(file.getName());
					fileSize.setText(getString(R.string.size, PublicClass.showFileSize(file.length())));
				}
				else if (mimeType != null && mimeType.startsWith("audio/"))
				{
					File file = new File(URI.create(contentUri));

					fileImage.setImageBitmap(PublicClass.getAlbumArt(file.getPath(),
							MusicDatabase.getAlbumId(musicDbHelper, file.getPath()), getResources()));

					// A song id of 0 or more means the file is in the local music database, whose
					// stored values are used; otherwise the tags are read from the file itself.
					int songId = MusicDatabase.getSongId(musicDbHelper, file.getPath());
					fileSize.setText(getString(R.string.size, PublicClass.showFileSize(file.length())));

					TextView[] views = new TextView[5];
					for (int i = 0; i < views.length; i++) views[i] = new TextView(context);

					views[0].setText(getString(R.string.file_name2, file.getName()));

					String artist, album;
					int fYear;
					int fDura;

					if (songId >= 0)
					{
						fileTitle.setText((String) MusicDatabase.getValue(musicDbHelper, songId, "SONG_TITLE"));
						artist = (String) MusicDatabase.getValue(musicDbHelper, songId, "ARTIST");
						album = (String) MusicDatabase.getValue(musicDbHelper, songId, "ALBUM_TITLE");
						fYear = (int) MusicDatabase.getValue(musicDbHelper, songId, "RELEASE_YEAR");
						fDura = (int) MusicDatabase.getValue(musicDbHelper, songId, "DURATION");
					}
					else
					{
						MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
						metaRetriever.setDataSource(file.getPath());

						fileTitle.setText(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
						artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
						album = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
						// A missing year or duration tag reads as 0, as the catalogue stores it.
						String year = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
						String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						// Integer.valueOf throws on a tag such as "2001-05", and the catch below
						// then shows the file as unknown.
						fYear = year != null ? Integer.valueOf(year) : 0;
						fDura = duration != null ? Integer.valueOf(duration) : 0;
					}

					views[1].setText(getString(R.string.artist, artist));
					views[2].setText(getString(R.string.album, album));
					// A duration is no date: read in UTC, no zone offset shifts its minutes.
					SimpleDateFormat minutes = new SimpleDateFormat("mm:ss", Locale.getDefault());
					minutes.setTimeZone(TimeZone.getTimeZone("UTC"));
					// Only minutes within the hour are shown: 185,000 ms prints "03:05", while
					// 3,900,000 ms prints "05:00".
					views[3].setText(getString(R.string.duration2, minutes.format(new Date(fDura))));
					views[4].setText(getString(R.string.year_rel, String.valueOf(fYear)));

					ImageButton button = new ImageButton(context);
					LinearLayout.LayoutParams param =
							new LinearLayout.LayoutParams(PublicClass.displayParam(context, 50),
									PublicClass.displayParam(context, 50));

					param.gravity = Gravity.CENTER_HORIZONTAL;
					param.weight = 1;

					button.setLayoutParams(param);
					button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					button.setPadding(0, 0, 0, 0);
					button.setImageResource(R.drawable.play_button);
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Plays the same file URI the display was built from.
							toMediaPlayer(Uri.parse(contentUri));
						}
					});

					for (TextView view : views)
						additionalInfo.addView(view);
					//make play button for audios
					additionalInfo.addView(button);

					helpText.put(button, R.string.help_media_works_play);
				}
				else if (mimeType != null && mimeType.startsWith("video/"))
				{
					File file = new File(URI.create(contentUri));

					// The image is a frame taken from the video by
					// MediaMetadataRetriever.getFrameAtTime.
					MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
					metaRetriever.setDataSource(file.getPath());

					fileImage.setImageBitmap(metaRetriever.getFrameAtTime());
					fileTitle.setText(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
					fileSize.setText(getString(R.string.size, PublicClass.showFileSize(file.length())));
				}
				else
				{
					File file = new File(URI.create(contentUri));

					fileImage.setImageResource(R.drawable.ic_unknown_file);
					fileTitle.setText(file.getName());
					fileSize.setText(getString(R.string.size, PublicClass.showFileSize(file.length())));
				}
			}
			catch (Exception e)
			{
				// The same fallback as the last branch; this catch builds a File from the URI
				// again and so needs a file URI as well.
				e.printStackTrace();
				Context c = getContext();
				if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
				File file = new File(URI.create(contentUri));

				fileImage.setImageResource(R.drawable.ic_unknown_file);
				fileTitle.setText(file.getName());
				fileSize.setText(getString(R.string.size, PublicClass.showFileSize(file.length())));
			}
		}
	}

	/**
	 * Shows a file stored on the server. Built from a file name it shows a progress view, fetches
	 * the metadata list and a 500 px image on a worker thread and then draws; built from saved
	 * state it draws at once. getStoreContent returns the name, list and image so
	 * onSaveInstanceState can save them.
	 */
	public class OnlineContentDisplay extends LinearLayout
	{
		private LinearLayout additionalInfo;
		private ImageView fileImage;
		private TextView fileTitle, fileSize;
		private Context context;

		/**
		 * image and resultList hold the last fetch, so a redraw or a save needs no new request.
		 */
		private Bitmap image;
		private String fileName;
		private ArrayList<String> resultList = new ArrayList<>();

		public OnlineContentDisplay(Context arg0, AttributeSet arg1)
		{
			super(arg0, arg1);
		}

		//Default view at contentDisplay view
		public OnlineContentDisplay(Context arg0, String content)
		{
			// Starts with a progress view; setContent replaces it with the content_display layout
			// once the fetch ends.
			super(arg0);
			this.context = arg0;
			inflate(arg0, R.layout.progress_layout, this);

			fileName = content;

			setContent(fileName);
		}

		/**
		 * Rebuilds from saved values without any request; a null list shows only the icon.
		 */
		public OnlineContentDisplay(Context arg0, String content, ArrayList<String> list,
		                       Bitmap img)
		{
			super(arg0);
			this.context = arg0;
			View view = inflate(arg0, R.layout.content_display, this);

			fileImage = view.findViewById(R.id.content_display_art);
			fileTitle = view.findViewById(R.id.content_display_title);
			fileSize = view.findViewById(R.id.content_display_size);
			additionalInfo = view.findViewById(R.id.content_display_add);

			fileName = content;
			resultList = list;
			image = img;

			drawContent(fileName, resultList, image);
		}

		private void setContent(final String content)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Bitmap img = null;

					// With no connection the fetch is skipped and the view draws with an empty
					// list and no image, so only the default icon shows.
					if (ServerHandler.connectionTest())
					{
						ArrayList<String> list = ServerHandler.getMetaData(content, PublicClass.RegisteredName);
						Log.i(LOG_TAG, "Meta retrieved");

						switch (getOnlineContentType(fileName))
						{
							case IMAGE_CONTENT:
								img = ServerHandler.getResizedImage(PublicClass.RegisteredName, content, 500);
								break;
							case MEDIA_CONTENT:
								img = ServerHandler.getEmbeddedImage(content, PublicClass.RegisteredName, 500);
								break;
						}
						Log.i(LOG_TAG, "Meta Image retrieved");

						resultList = list;
						image = img;
					}

					// The layout is inflated and bound again here because the constructor inflated
					// only the progress view.
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							removeAllViews();
							View view = inflate(context, R.layout.content_display, OnlineContentDisplay.this);

							fileImage = view.findViewById(R.id.content_display_art);
							fileTitle = view.findViewById(R.id.content_display_title);
							fileSize = view.findViewById(R.id.content_display_size);
							additionalInfo = view.findViewById(R.id.content_display_add);

							Log.i(LOG_TAG, "filling content!!!");
							drawContent(fileName, resultList, image);
						}
					});
				}
			}).start();
		}

		/**
		 * Each metadata entry holds its value between the first "[" and the first "]", so
		 * "Title[My Song]" gives "My Song". For audio the entries are read as 0 name, 1 title, 2
		 * artist, 3 album, 4 genre, 5 size, 6 duration, 7 year, so at least eight are needed.
		 */
		private void drawContent(String content, ArrayList<String> list,
		                         Bitmap img)
		{
			if (img != null) fileImage.setImageBitmap(img);
			else
			{
				switch (getOnlineContentType(content))
				{
					case MEDIA_CONTENT:
						fileImage.setImageResource(R.mipmap.dark_album_art);
						break;
					case IMAGE_CONTENT:
						fileImage.setImageResource(R.drawable.image_ic);
						break;
					case NONE_MEDIA:
						fileImage.setImageResource(R.drawable.ic_unknown_file);
						break;
				}
			}

			// & binds tighter than &&, so this reads list != null && (!list.isEmpty() & type is
			// audio).
			if (list != null && !list.isEmpty() & getOnlineContentType(content) == MEDIA_CONTENT)
			{
				String rawData = list.get(1);
				String data = rawData.substring(rawData.indexOf("[") + 1, rawData.indexOf("]"));
				fileTitle.setText(data);

				rawData = list.get(5);
				data = rawData.substring(rawData.indexOf("[") + 1, rawData.indexOf("]"));
				try
				{
					fileSize.setText(getString(R.string.size,
							PublicClass.showFileSize(Long.valueOf(data))));
				}
				catch (NumberFormatException e)
				{
					fileSize.setText(R.string.size_unknown);
					Context c = getContext();
					if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
				}

				// The rows are added in array order: name, artist, album, genre, duration, year,
				// which is why genre goes into slot 3 and duration into slot 4.
				TextView[] views = new TextView[6];
				for (int i = 0; i < views.length; i++) views[i] = new TextView(context);

				rawData = list.get(0);
				data = rawData.substring(rawData.indexOf("[") + 1, rawData.indexOf("]"));
				views[0].setText(getString(R.string.file_name2, data));

				rawData = list.get(2);
				data = rawData.substring(rawData.indexOf("[") + 1, rawData.indexOf("]"));
				views[1].setText(getString(R.string.artist, data));

				rawData = list.get(3);
				data = rawData.substring(rawData.indexOf("[") + 1, rawData.indexOf("]"));
				views[2].setText(getString(R.string.album, data));

				rawData = list.get(6);
				data = rawData.substring(rawData.indexOf("[") + 1, rawData.indexOf("]"));
				views[4].setText(getString(R.string.duration2, data));

				rawData = list.get(4);
				data = rawData.substring(rawData.indexOf("[") + 1, rawData.indexOf("]"));
				views[3].setText(getString(R.string.genre, data));

				rawData = list.get(7);
				data = rawData.substring(rawData.indexOf("[") + 1, rawData.indexOf("]"));
				views[5].setText(getString(R.string.year_rel, data));

				ImageButton button = new ImageButton(context);
				LinearLayout.LayoutParams param =
						new LinearLayout.LayoutParams(PublicClass.displayParam(context, 50),
								PublicClass.displayParam(context, 50));

				param.gravity = Gravity.CENTER_HORIZONTAL;
				param.weight = 1;

				button.setLayoutParams(param);
				button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				button.setPadding(0, 0, 0, 0);
				button.setImageResource(R.drawable.play_button);

				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// Plays from the server address given for this user and file name.
							toMediaPlayer(Uri.parse(
									ServerHandler.getClientDataUri(PublicClass.RegisteredName, fileName)));
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Context c = getContext();
							if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
						}
					}
				});

				for (TextView view : views)
					additionalInfo.addView(view);

				additionalInfo.addView(button);
			}
			else if (list != null)
			{
				//this will clearly not contain null error as the null check was made above
				if (!list.isEmpty() & getOnlineContentType(content) != MEDIA_CONTENT)
				{
					String rawData = list.get(0);
					String data = rawData.substring(rawData.indexOf("[") + 1, rawData.indexOf("]"));
					fileTitle.setText(data);

					rawData = list.get(5);
					data = rawData.substring(rawData.indexOf("[") + 1, rawData.indexOf("]"));
					try
					{
						fileSize.setText(getString(R.string.size,
								PublicClass.showFileSize(Long.valueOf(data))));
					}
					catch (NumberFormatException e)
					{
						fileSize.setText(R.string.size_unknown);
						Context c = getContext();
						if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
					}
				}
			}
		}

		/**
		 * The keys match those onRestoreDataState reads to rebuild the display.
		 */
		public HashMap<String, Object> getStoreContent()
		{
			HashMap<String, Object> data = new HashMap<>();

			data.put("file name", fileName);
			data.put("result list", resultList);
			data.put("image", image);

			return data;
		}
	}

	/**
	 * Dialog listing the user's cloud media or images, with checks, opened from page 1. Its
	 * context, the playlist list and the page's views are set by instantiate instead of arguments,
	 * so a copy rebuilt by the system has none and closes itself. onStart fetches the list into a
	 * MatrixCursor, shows it and pre-checks what the playlist holds; Add merges the checked rows
	 * back into page 1.
	 */
	public static class BrowseDialog extends DialogFragment
	{
		private RelativeLayout layout;
		private ListView listView, playlist;
		private Context context;
		private int type;
		private ArrayList<String> playlistContent;
		private ArrayList<HashMap<String, ?>> data;
		private MatrixCursor cursor;
		private File tempFolder;
		private PublicClass.LoopingThread adapterThread;
		private TextView playlistArt;

		private boolean loadedList = false;
		private int last = -1;

		/**
		 * The list and views are kept by reference, so changes made by addToPlaylist show on page
		 * 1 at once.
		 */
		public static BrowseDialog instantiate(Context context, int type, File tempFolder,
		                                       ArrayList<String> playlistContent,
		                                       PublicClass.LoopingThread adapterThread, ListView playlist, TextView playlistArt)
		{
			BrowseDialog dialog = new BrowseDialog();

			dialog.context = context;
			dialog.type = type;
			dialog.playlistContent = playlistContent;
			dialog.tempFolder = tempFolder;
			dialog.adapterThread = adapterThread;
			dialog.playlist = playlist;
			dialog.playlistArt = playlistArt;

			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle bundle)
		{
			// Recreated by the system, the dialog no longer has the page it fills, so it closes.
			if (context == null)
			{
				dismissAllowingStateLoss();
				// onCreateDialog must still return a dialog even while the fragment is being
				// dismissed.
				return super.onCreateDialog(bundle);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			layout = new RelativeLayout(context);
			View.inflate(context, R.layout.progress_layout, layout);

			builder.setTitle("Reverb Cloud")
					.setView(layout)
					.setIcon(R.mipmap.ic_launcher)
					.setNegativeButton("Cancel", null)
					.setPositiveButton("Add", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Pressing Add before the list has loaded does nothing.
							if (listView == null || listView.getAdapter() == null) return;

							addToPlaylist();
						}
					});

			return builder.create();
		}

		@Override
		public void onActivityCreated(Bundle bundle)
		{
			try
			{
				super.onActivityCreated(bundle);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onStart()
		{
			super.onStart();
			if (context == null) return;

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Repeats the request while the server answers and no non-null list has come;
					// with no connection the loop never runs and the progress view stays.
					while (ServerHandler.connectionTest() & !loadedList)
					{
						if (type == MEDIA_CONTENT | type == IFY_MEDIA)
							data = ServerHandler.getOnlineMediaList(PublicClass.RegisteredName);
						else if (type == IMAGE_CONTENT)
							data = ServerHandler.getOnlineImageList(PublicClass.RegisteredName);

						if (data != null)
						{
							if (!data.isEmpty())
							{
								int rowId = 0;

								// The array has one slot more than there are keys, so toArray
								// fills the first ones and "_id", which CursorAdapter requires,
								// takes the last: keys {Media} give columns [Media, _id].
								String[] column = data.get(0).keySet().toArray(new String[data.get(0).keySet().size() + 1]);
								column[column.length - 1] = "_id";

								// Each row adds values in its own map's key order, so all rows
								// must have the same keys in the same iteration order as row 0; an
								// empty list leaves cursor null.
								cursor = new MatrixCursor(column);

								for (HashMap<String, ?> dRow : data)
								{
									MatrixCursor.RowBuilder row = cursor.newRow();
									Log.i(LOG_TAG, "BrowserDialog new row");

									for (String key : dRow.keySet())
									{
										Log.i(LOG_TAG, "column name=" + key + "; value=" + dRow.get(key));

										row.add(dRow.get(key));
									}

									// Row ids run 0, 1, 2 in list order.
									row.add(rowId++);
								}

								Log.i(LOG_TAG, "BrowserDialog column count=" + cursor.getColumnCount());
							}

							((Activity) context).runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									layout.removeAllViews();
									View view = View.inflate(context, R.layout.grouplist_layout, layout);

									//----------------------------------

									listView = view.findViewById(R.id.group_list);

									// Media allows many checks; images allow one, matching single
									// art per playlist.
									if (type == MEDIA_CONTENT | type == IFY_MEDIA)
										listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
									else if (type == IMAGE_CONTENT)
										listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

									//---setting adapters-----

									listView.setAdapter(getBrowserAdapter(type, cursor));

									//checking items from playlistContent here
									checkFromContent();

									listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
									{
										@Override
										public void onItemClick(AdapterView<?> parent, View view, int position, long id)
										{
											// Image mode clears the previous row's visible check
											// before marking this one, as on page 1; media mode
											// only mirrors the ListView state.
											if (type == IMAGE_CONTENT & last >= 0)
												singleChoiceChecker(parent, last, false);

											((CheckedTextView) ((ViewGroup) view).getChildAt(1)).setChecked(listView.isItemChecked(position));
											if (type == IMAGE_CONTENT)
											{
												last = listView.getCheckedItemPosition();
												Log.i(LOG_TAG, "BrowserDialog, image mode last checked position=" + last);
											}
										}
									});
								}
							});

							loadedList = true;
						}
					}
				}
			}).start();
		}

		/**
		 * For every playlist name, scans all rows and checks each one whose Media matches; rows on
		 * screen also get their mark set directly.
		 */
		private void checkFromContent()
		{
			for (String content : playlistContent)
				for (int i = 0; i < cursor.getCount(); i++)
					if (cursor.moveToPosition(i) && cursor.getString(cursor.getColumnIndex("Media")).equals(content))
					{
						listView.setItemChecked(i, true);
						//noinspection PointlessBooleanExpression,ConstantConditions
						if ((i >= listView.getFirstVisiblePosition()) & (i <= listView.getLastVisiblePosition()))
							((CheckedTextView) ((ViewGroup) listView.getChildAt(i - listView.getFirstVisiblePosition()))
									.getChildAt(1)).setChecked(true);
					}
		}

		/**
		 * Both from entries are "Media", so the image view and the text view are each bound with
		 * the media name. The image is loaded on the adapter thread and applied only if the view
		 * still shows the same row.
		 */
		private SimpleCursorAdapter getBrowserAdapter(final int type, Cursor cursor)
		{
			String[] from = new String[]{"Media", "Media"};
			final PublicClass.PositioningSimpleCursorAdapter adapter = new PublicClass.PositioningSimpleCursorAdapter(context,
					R.layout.checkable_list, cursor, from, new int[]{R.id.checkable_image, R.id.checkable_text});
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex)
				{
					if (view.getId() == R.id.checkable_text)
					{
						CheckedTextView textView = (CheckedTextView) view;
						textView.setText(cursor.getString(columnIndex));
						textView.setChecked(listView.isItemChecked(cursor.getPosition()));

						return true;
					}
					else if (view.getId() == R.id.checkable_image)
					{
						// Position and name are read now, because the row view may be reused for
						// another row before the posted load runs.
						final int position = cursor.getPosition();
						final String data = cursor.getString(columnIndex);

						// The handler runs loads one after another on the adapter thread, so
						// thumbnails appear in the order rows were bound.
						adapterThread.mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (type == CreatePlaylistFragment.IMAGE_CONTENT)
								{
									Bitmap bit = loadAdapterImage(data, type, tempFolder, context.getResources());
									uiImageRun(bit, view, R.drawable.image_ic, adapter, position);
								}
								else if (type == CreatePlaylistFragment.MEDIA_CONTENT)
								{
									Bitmap bit = loadAdapterImage(data, type, tempFolder, context.getResources());
									uiImageRun(bit, view, R.drawable.media_image, adapter, position);
								}
								else if (type == IFY_MEDIA)
									uiImageRun(null, view, R.drawable.ify_image, adapter, position);
							}
						});

						return true;
					}

					return false;
				}
			});

			return adapter;
		}

		/**
		 * Applies a loaded thumbnail on the UI thread, falling back to the given default icon when
		 * the bitmap is null.
		 */
		private void uiImageRun(final Bitmap bit, final View view, final int defaultImage,
		                        final PublicClass.PositioningSimpleCursorAdapter adapter,
		                        final int position)
		{
			((Activity) context).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Applied only if PositioningSimpleCursorAdapter still reports the view at the
					// position it was bound for; a recycled view showing another row is left
					// alone.
					if (adapter.getViewPosition(view) == position)
						if (bit != null) ((ImageView) view).setImageBitmap(bit);
						else ((ImageView) view).setImageResource(defaultImage);
				}
			});
		}

		/**
		 * Media mode appends each checked name that the playlist lacks, in list order, then
		 * rebuilds page 1's adapter with init so the CreatePL table matches. Names are never
		 * removed here, so unchecking a name already in the playlist does not take it out.
		 */
		private void addToPlaylist()//add to already existing selections, list should be persistent for fragment creation
		{
			if (this.type == MEDIA_CONTENT)
			{
				Log.i(LOG_TAG, "listViewCount=" + listView.getCheckedItemCount() +
						"; mediaCount2=" + listView.getCheckedItemIds().length);
				if (listView.getCheckedItemCount() > 0)
				{
					SparseBooleanArray positions = listView.getCheckedItemPositions();
					Log.i(LOG_TAG, "positions size=" + positions.size());

					for (int i = 0; i < listView.getCount(); i++)
					{
						if (positions.get(i))
						{
							Cursor cursor = (Cursor) listView.getItemAtPosition(i);
							// contains() keeps duplicates out: checking a name already in the
							// playlist adds nothing.
							if (!playlistContent.contains(cursor.getString(cursor.getColumnIndex("Media"))))
								playlistContent.add(cursor.getString(cursor.getColumnIndex("Media")));
						}
					}

					//noinspection unchecked
					playlist.setAdapter(playlistAdapter(playlistContent, activity, playlist, true));
					playlist.invalidate();
				}
			}
			else if (this.type == IMAGE_CONTENT)
			{
				// Image mode uses the checked row as the playlist art; with none checked the art
				// name and picture are cleared.
				if (listView.getCheckedItemCount() > 0)
				{
					SparseBooleanArray positions = listView.getCheckedItemPositions();

					for (int i = 0; i < listView.getCount(); i++)
					{
						if (positions.get(i))
						{
							Cursor cursor = (Cursor) listView.getItemAtPosition(i);
							String text = cursor.getString(cursor.getColumnIndex("Media"));
							playlistArt.setText(text);

							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									// The art is fetched at size 100 off the UI thread and set
									// through the main looper; a null result gives an empty
									// BitmapDrawable.
									final Bitmap bit = ServerHandler.getResizedImage(PublicClass.RegisteredName, text, 100);

									new Handler(Looper.getMainLooper()).post(new Runnable()
									{
										@Override
										public void run()
										{
											playlistArt.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), bit), null, null, null);
										}
									});
								}
							}).start();
						}
					}
				}
				else
				{
					playlistArt.setText("");
					playlistArt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
			}
		}
	}

	/**
	 * Replaces page 2's list with one playlist: a header with name and art, the playlist's media
	 * loaded on a worker thread, and an overflow menu. Tapping an item shows it on page 0; the
	 * overflow menu edits the playlist on page 1 or deletes it; tapping the header goes back to a
	 * freshly loaded list.
	 */
	private class PlaylistExpand extends LinearLayout
	{
		private ImageView image;
		private ImageView overflow;
		private ListView content;
		private TextView title;
		private Context context;
		private LinearLayout thePlaylist;

		private String playlistName;

		public PlaylistExpand(final Context context, String name, Bitmap image)
		{
			super(context);
			this.context = context;
			this.playlistName = name;

			LinearLayout layout = (LinearLayout) inflate(context, R.layout.playlist_content, this);

			this.image = layout.findViewById(R.id.online_playlist_image);
			this.overflow = layout.findViewById(R.id.overflow);
			this.title = layout.findViewById(R.id.online_playlist_title);
			content = layout.findViewById(R.id.playlist_content);
			thePlaylist = layout.findViewById(R.id.the_playlist);

			// The content list stays hidden under a progress view until the worker has fetched it.
			this.content.setVisibility(GONE);
			final LinearLayout mLayout = layout.findViewById(R.id.layout);

			Log.i(LOG_TAG, "Orientation of inflater: " + mLayout.getOrientation());

			final View progress = getLayoutInflater().inflate(R.layout.progress_layout, mLayout, false);
			mLayout.addView(progress);

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// contentList blocks until the request finishes, which is why it is called
					// from this worker thread.
					final ArrayList<HashMap<String, ?>> data = contentList(PlaylistExpand.this.playlistName);

					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							content.setVisibility(VISIBLE);
							content.setAdapter(contentAdapter(data));

							if (mLayout.indexOfChild(progress) > -1)
							{
								mLayout.removeView(progress);
								Log.i(LOG_TAG, "progress WAS part of inflater!!!");
							}
						}
					});
				}
			}).start();

			overflow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playListOverflow(v);
				}
			});
			content.setOnItemClickListener(contentItemClick);

			//code part for playlist expander
			title.setText(name);
			this.image.setImageBitmap(image);

			thePlaylist.setOnClickListener(returnClick);
		}

		/**
		 * Posts owner and playlist name to Get_Playlist_Content.php, then starts a thread and
		 * joins it, so the caller waits until the reply is parsed. Each reply line becomes a row
		 * with "Media"; on failure the rows gathered so far, maybe none, are returned.
		 */
		private ArrayList<HashMap<String, ?>> contentList(final String playlist)
		{
			final ArrayList<HashMap<String, ?>> list = new ArrayList<>();

			String requestURL = ServerHandler.server + "Get_Playlist_Content.php";

			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						MultipartUtility multipart = new MultipartUtility(requestURL, ServerHandler.CHARSET);

						multipart.addFormField("owner", PublicClass.RegisteredName);
						multipart.addFormField("playlistName", playlist);

						ArrayList<String> data = (ArrayList<String>) multipart.finish();

						for (String media : data)
						{
							HashMap<String, Object> map = new HashMap<>();

							map.put("Media", media);
							list.add(map);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Context c = getContext();
						if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
					}
				}
			});

			try
			{
				thread.start();
				thread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				Context c = getContext();
				if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
			}

			return list;
		}

		/**
		 * Adapter for the playlist's media; from has MediaArt and Media for the image and text
		 * views. A row without a Bitmap gets the default icon and a thread that fetches its
		 * embedded art at size 50.
		 */
		private SimpleAdapter contentAdapter(final ArrayList<HashMap<String, ?>> data)
		{
			Log.i(LOG_TAG, "Content Adapter calling");
			for (HashMap<String, ?> md : data) Log.i(LOG_TAG, (String) md.get("Media"));

			String[] from = new String[]{"MediaArt", "Media"};
			final SimpleAdapter adapter = new SimpleAdapter(activity, data, R.layout.single_text,
					from, new int[]{R.id.playlist_image, R.id.playlist_text});
			adapter.setViewBinder(new SimpleAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(final View view, Object value, String s)
				{
					if (view.getId() == R.id.playlist_image)
					{
						if (value instanceof Bitmap) ((ImageView) view).setImageBitmap((Bitmap) value);
						else
						{
							((ImageView) view).setImageResource(R.drawable.media_image);
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									// The row layout is taken to sit directly inside the ListView,
									// so the image's parent's parent is the list.
									ListView listView = (ListView) view.getParent().getParent();
									Log.i(LOG_TAG, "what is listView? " + listView);

									if (listView != null)
									{
										int position = listView.getPositionForView(view);
										String song = (String) ((HashMap<String, ?>) adapter.getItem(position)).get("Media");
										Log.i(LOG_TAG, "position=" + position + "; songName=" + song + "!!!");

										Bitmap bit = null;
										if (ServerHandler.connectionTest())
											bit = ServerHandler.getEmbeddedImage(song, PublicClass.RegisteredName, 50);
										if (bit == null)
											bit = BitmapFactory.decodeResource(context.getResources(), R.drawable.media_image);

										HashMap<String, Object> map = new HashMap<>();
										map.put("MediaArt", bit);
										map.put("Media", song);
										// The row is replaced by a map holding a Bitmap, the
										// default one when the fetch failed, so the next bind
										// draws it and starts no fetch; each row is fetched about
										// once.
										data.set(position, map);

										activity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												adapter.notifyDataSetChanged();
											}
										});
									}
								}
							}).start();
						}

						return true;
					}

					return false;
				}
			});

			return adapter;
		}

		/**
		 * Switches the pager to page 0 and shows the tapped item there; the file name is read from
		 * the text of the row's child 1.
		 */
		private AdapterView.OnItemClickListener contentItemClick = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				CreatePlaylist.mPager.setCurrentItem(0, true);

				String tag = "android:switcher:" + CreatePlaylist.mPager.getId() + ":0";
				CreatePlaylistFragment cPFrag = (CreatePlaylistFragment) getFragmentManager().findFragmentByTag(tag);

				cPFrag.contentDisplay.removeAllViews();

				String cName = ((TextView) ((ViewGroup) view).getChildAt(1)).getText().toString();
				cPFrag.contentDisplay.addView(new OnlineContentDisplay(PlaylistExpand.this.context, cName));
			}
		};

		/**
		 * Edit moves to page 1 and loads this playlist into it, name first, then its content and
		 * art from the server. Delete asks the server to delete it and maps the reply to one of
		 * three messages.
		 */
		private void playListOverflow(View v)
		{
			PopupMenu popupMenu = new PopupMenu(context, v);
			popupMenu.getMenuInflater().inflate(R.menu.online_playlist_overflow, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					switch (item.getItemId())
					{
						case R.id.edit_overflow:/*load the playlist into the playlist editor page*/
							CreatePlaylist.mPager.setCurrentItem(1, true);

							String tag = "android:switcher:" + CreatePlaylist.mPager.getId() + ":1";

							// Page 1's fragment is looked up by its pager tag and must already be
							// in the manager.
							final CreatePlaylistFragment f = (CreatePlaylistFragment)
									getFragmentManager().findFragmentByTag(tag);

							f.playlistName.setText(playlistName);

							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									// Replaces page 1's list object itself, so a BrowseDialog
									// opened later on that page gets the new list.
									f.playlistContent = ServerHandler.getPlaylistContent(playlistName, PublicClass.RegisteredName);

									activity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											//noinspection unchecked
											f.playlist.setAdapter(
													playlistAdapter(f.playlistContent,
															activity, f.playlist, true));
											f.playlist.invalidate();
										}
									});

									// The filter matches on name and owner with single quotes
									// doubled inside each literal; the first match gives the art
									// name and author.
									ArrayList<HashMap<String, Object>> data = ServerHandler.getOnlinePlaylist("Playlist= '" + playlistName.replace("'", "''") + "' AND Owner= '" +
											String.valueOf(PublicClass.RegisteredName).replace("'", "''") + "'", null, null);

									if (!data.isEmpty())
									{
										byte[] resize = ServerHandler.getResizedImage((String) data.get(0).get("PlaylistArt"),
												100, (String) data.get(0).get("PlaylistAuthor"));
										// With no image bytes the drawable holds a null bitmap, so
										// the art slot shows nothing.
										final BitmapDrawable bmD = new BitmapDrawable(getResources(), resize == null ? null :
												BitmapFactory.decodeByteArray(resize, 0, resize.length));
										final String art = (String) data.get(0).get("PlaylistArt");

										activity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												f.playlistArt.setText(art);
												f.playlistArt.setCompoundDrawablesWithIntrinsicBounds(bmD, null, null, null);
											}
										});
									}
								}
							}).start();

							return true;
						case R.id.delete_overflow:
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									// The reply is trimmed and matched on its ending: "deleted
									// successfully" means a full delete, "content not deleted" a
									// partial one, anything else none.
									errorResult = ServerHandler.deletePlaylist(PublicClass.RegisteredName, playlistName).trim();

									if (errorResult.endsWith("deleted successfully"))
										errorResult = getString(R.string.playlist_delete_full);
									else if (errorResult.endsWith("content not deleted"))
										errorResult = getString(R.string.playlist_delete_semi);
									else errorResult = getString(R.string.playlist_delete_none);

									activity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											sendToast();
										}
									});
								}
							}).start();

							return true;
						default:
							return false;
					}
				}
			});

			popupMenu.show();
		}

		/**
		 * Goes back from the expanded playlist: inflates a fresh owned_playlists view into the
		 * same parent, re-binds its listeners, and shows a progress view where the list goes while
		 * the first 10 playlists are fetched again.
		 */
		private OnClickListener returnClick = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ViewGroup vg = (ViewGroup) displayPlaylist.getParent();
				vg.removeAllViews();

				displayPlaylist = (LinearLayout) inflater.inflate(R.layout.owned_playlists, container, false);

				ownPlayLists = displayPlaylist.findViewById(R.id.online_playlist);
				loadMore = displayPlaylist.findViewById(R.id.load_playlist);

				ownPlayLists.setOnItemClickListener(playlistClick);
				loadMore.setOnClickListener(loadMoreClick);

				final View mLayout = inflater.inflate(R.layout.progress_layout, displayPlaylist, false);

				// The list's slot index is kept so the worker can put the list back in the same
				// place.
				final int index = displayPlaylist.indexOfChild(ownPlayLists);

				displayPlaylist.removeViewAt(index);
				displayPlaylist.addView(mLayout, index);

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if (ServerHandler.connectionTest())
							{
								String limits = "Owner='" + String.valueOf(PublicClass.RegisteredName).replace("'", "''") + "'";

								// The list is fetched afresh from the first row, so a deleted or edited playlist is not kept.
								StreamDatabase.deleteTable(getContext(), LOG_TAG + "PL");

								final ArrayList<HashMap<String, Object>> data = ServerHandler.getOnlinePlaylist(limits,
										"0",
										String.valueOf(10));

								// An empty first page leaves no database, and the list is put back
								// without an adapter.
								ownStreamDatabase = data.isEmpty() ? null : new StreamDatabase(getContext(), data, LOG_TAG + "PL");

								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										displayPlaylist.removeViewAt(index);
										displayPlaylist.addView(ownPlayLists, index);

										Log.i(LOG_TAG, "Calling loadMoreClick " +
												"displayPlaylist child at " +
												index + " : " + displayPlaylist.getChildAt(index));

										if (ownStreamDatabase == null)
											return;
										if (ownPlayLists.getAdapter() == null)
											ownPlayLists.setAdapter(getPlaylistAdapter(ownStreamDatabase));
										else
										{
											((PublicClass.ReverbSimpleAdapter) ownPlayLists.getAdapter()).updateData(data);
											ownPlayLists.invalidate();
										}
									}
								});
							}
							else
							{
								PublicClass.sendToast(getContext(), "No Connection");
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										displayPlaylist.removeViewAt(index);
										displayPlaylist.addView(ownPlayLists, index);
									}
								});
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Context c = getContext();
							if(c!= null) new ReverbException(c, e).storeException(activity.getClass().getCanonicalName());
						}
					}
				}).start();

				// The new view is placed at once while the worker runs; the later runnables change
				// only its children.
				vg.addView(displayPlaylist);

				displayPlaylist.invalidate();
			}
		};
	}
}
