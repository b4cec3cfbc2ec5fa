/*
 * A chat-style input widget made of a text field, image, audio and emoji buttons, a send button
 * and a file preview strip, all inflated from one layout. The image and audio buttons open
 * BrowseDialog, which loads a server list on a background thread, shows it with thumbnails fetched
 * on their own threads, and on a pick fills the shared dataMap and swaps the editor for the
 * preview strip. toTextEntry undoes that swap and clears dataMap. A global layout listener
 * estimates whether the soft keyboard is up, hides or shows the action bar to match, and notifies
 * an optional listener. The hosting context is cast to FragmentActivity and AppCompatActivity, so
 * the widget must live in such an activity.
 */
package com.dorrito.reverb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;
import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EditTextSpecial extends LinearLayout 
{
	/**
	 * The picked attachment. "Audio" or "Image" holds the media name and "Art" holds its thumbnail
	 * or null. The same map instance is handed to BrowseDialog, which fills it, and toTextEntry
	 * empties it.
	 */
	public HashMap<String,Object> dataMap = new HashMap<String,Object>();
	
	private Context context;
	private LayoutInflater inflater;
	
	private static final String LOGTAG = EditTextSpecial.class.getSimpleName();
	
	public EditTextSpecial(Context context) 
	{
		super(context);
		
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.editing_layout, this, true);
		
		// The view has no parent yet, so getRootView() yields this layout itself, and that becomes
		// the root view given to EmojIconActions.
		viewSetter(getRootView());
	}
	
	public EditTextSpecial(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.editing_layout, this, true);
		
		viewSetter(getRootView());
	}

	/**
	 * Lets the caller choose the root view handed to EmojIconActions instead of this layout.
	 */
	public EditTextSpecial(Context context, View view)
	{
		super(context);
		
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.editing_layout, this, true);
		
		viewSetter(view);
	}
	
	/**
	 * Type codes given to BrowseDialog. They choose the list to load and the thumbnail source.
	 * IFY_MEDIA picks are stored under "Audio" like AUDIO, but get a fixed icon instead of a
	 * fetched one.
	 */
	private static final int
		AUDIO = 1,
		IMAGE = 2,
		IFY_MEDIA = 3;
	
	private static final int
		MAX_FILE_SIZE = 50000000; // 50 MB
	
	public EmojiconEditText editor;
	private ImageButton addImage;
	private ImageButton addMusic;
	private ImageButton addEmoji;
	public ImageButton send;
	private ImageButton fileCancel;
	private TextView fileName;
	private ImageView fileImage;
	private LinearLayout file;
	
	private EmojIconActions emojIconActions;
	
	private List<EmojiconTextView> textViews = new ArrayList<>();
	
	private boolean actionBarHidden = false;
	private OnSoftKeyChangeListener softKeyChangeListener;
	
	/**
	 * Must run after inflation. Children are found on this layout, not on the argument, which is
	 * used only as the emoji popup's root.
	 */
	private void viewSetter(View view)
	{
		editor = findViewById(R.id.editor_edit);
		addImage = findViewById(R.id.editor_sub_button1);
		addMusic = findViewById(R.id.editor_sub_button2);
		addEmoji = findViewById(R.id.editor_sub_button3);
		send = findViewById(R.id.editor_send);
		file = findViewById(R.id.editor_file);
		fileImage = findViewById(R.id.editor_file_image);
		fileName = findViewById(R.id.editor_file_name);
		fileCancel = findViewById(R.id.editor_file_cancel);
        
        fileCancel.setOnClickListener(new OnClickListener()
        {
			public void onClick(View v)
			{
				// toTextEntry restores the editor height and clears dataMap first, then the
				// leftover text is wiped.
				toTextEntry();
				editor.setText("");
			}
		});
        
        // Fires on every global layout of the editor's tree and drives the keyboard detection in
        // editListener.
        editor.getViewTreeObserver().addOnGlobalLayoutListener(editListener);
        
        addImage.setOnClickListener(loadImage);
        addMusic.setOnClickListener(loadAudio);
        
        emojIconActions = new EmojIconActions(context, view, editor, addEmoji);
        // The stored emoji preference is applied before ShowEmojIcon, so the popup opens in that
        // mode.
        setToDefaultEmoji(PublicClass.getEmojiSysDefault(context));
        emojIconActions.ShowEmojIcon();
        
        Log.i(LOGTAG, "Screen orientation:" + context.getResources().getConfiguration().orientation);
	}
	
	/**
	 * Copies the emoji mode currently set on emojIconActions to each registered text view. Call it
	 * after setToDefaultEmoji so the views match the editor.
	 */
	public void syncTextViews()
	{
		for(EmojiconTextView textView:textViews)
			textView.setUseSystemDefault(emojIconActions.getUseSystemEmoji());
	}
	
	public void addTextViews(EmojiconTextView... textViews)
	{
		// Duplicates are kept, and the list only grows.
		Collections.addAll(this.textViews, textViews);
	}
	
	/**
	 * Collapses the editor to zero height and shows the file strip, then fills the strip from
	 * dataMap. "Audio" is checked before "Image". An ".ify" audio name always gets a fixed icon;
	 * other audio uses Art or a generic media icon. If neither key is present, the strip is shown
	 * with whatever it last held.
	 */
	public void toFileEntry()
	{
		ViewGroup.LayoutParams param = editor.getLayoutParams();
    	param.height = 0;
    	editor.setLayoutParams(param);
    	file.setVisibility(View.VISIBLE);
    	
    	final String audioPath;
    	final String imagePath;
    	
		if((audioPath = (String)dataMap.get("Audio")) != null)
		{
			if(audioPath.endsWith(".ify"))
				fileImage.setImageResource(R.drawable.ify_image);
			else
			{
				Bitmap art = (Bitmap)dataMap.get("Art");
				if(art != null)
					fileImage.setImageBitmap(art);
				else
					fileImage.setImageResource(R.drawable.media_image);
			}
			fileName.setText(context.getString(R.string.file_audio, audioPath));
		}
    	else if((imagePath = (String)dataMap.get("Image")) != null)
    	{
    		Bitmap image = (Bitmap)dataMap.get("Art");
        	if(image != null)
        		fileImage.setImageBitmap(image);
        	else
        		fileImage.setImageResource(R.drawable.image_ic);
        	
        	fileName.setText(context.getString(R.string.file_image, imagePath));
    	}
	}
	
	/**
	 * Static form taking the mode as an argument, for text views that were never registered with
	 * an instance.
	 */
	public static void syncTextViews(boolean useSystemDefault, EmojiconTextView... textViews)
	{
		for(EmojiconTextView textView:textViews)
		{
			textView.setUseSystemDefault(useSystemDefault);
		}
	}
	
	/**
	 * Opens an IMAGE BrowseDialog and passes it the shared map and this widget's views, so the
	 * dialog can switch the widget into file mode itself. A failure here is printed and handed to
	 * ReverbException under this class's name, for example a context that is not a
	 * FragmentActivity.
	 */
	private OnClickListener loadImage = new OnClickListener()
    {
		public void onClick(View v)
		{
			try
			{
				BrowseDialog.instantiate(
						context, 
						IMAGE,
						dataMap,
						editor,
						file,
						fileName,
						fileImage
					).show(
						((FragmentActivity)context)
						.getSupportFragmentManager(), 
						null
					);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				new ReverbException(context, e)
				.storeException(EditTextSpecial.class.getCanonicalName());
			}
		}
    };
    
    /**
     * Same flow as loadImage but with AUDIO. Nothing in this widget opens the dialog with
     * IFY_MEDIA.
     */
    private OnClickListener loadAudio = new OnClickListener()
    {
    	public void onClick(View v)
    	{
    		try
    		{
    			BrowseDialog.instantiate(
	    				context, 
	    				AUDIO,
	    				dataMap,
	    				editor,
	    				file,
	    				fileName,
	    				fileImage
	    			).show(
	    				((FragmentActivity)context)
	    				.getSupportFragmentManager(), 
	    				null
	    			);
    		}
    		catch (Exception e)
    		{
				e.printStackTrace();
				new ReverbException(context, e)
				.storeException(EditTextSpecial.class.getCanonicalName());
			}
    	}
    };
    
    /**
     * Reverse of toFileEntry: hides the strip, gives the editor its WRAP_CONTENT height back and
     * clears dataMap, so no earlier pick survives.
     */
    public void toTextEntry()
    {
    	file.setVisibility(View.GONE);
    	ViewGroup.LayoutParams params = editor.getLayoutParams();
    	params.height = LayoutParams.WRAP_CONTENT;
    	editor.setLayoutParams(params);
    	dataMap.clear();
    }
    
    /**
     * Only the image and audio buttons are turned off; emoji and send stay usable.
     */
    public void disableFileSharing()
    {
    	addImage.setEnabled(false);
        addMusic.setEnabled(false);
    }
    
    /**
     * Gets all of its state through instantiate, not through fragment arguments. A fragment built
     * any other way keeps context null, and onCreateDialog then returns null.
     */
    public static class BrowseDialog extends DialogFragment
    {
    	private RelativeLayout layout;
    	
    	private ArrayList<HashMap<String,?>> data;
    	private HashMap<String, Object> dataMap;
    	private Context context;
    	private int type;
    	private EmojiconEditText editor;
    	private LinearLayout file;
    	private TextView fileName;
    	private ImageView fileImage;
    	
    	/**
    	 * Thumbnails fetched so far, keyed by media name. A pick copies its entry into dataMap
    	 * "Art", and then the cache is cleared.
    	 */
    	private HashMap<String,Bitmap> bitmaps = new HashMap<String,Bitmap>();
    	
    	/**
    	 * Written on the worker thread. It ends the polling loop in onStart once a list has
    	 * arrived, and makes a later onStart exit at once.
    	 */
    	private boolean loadedList = false;
    	
    	public static BrowseDialog instantiate
    	(
    			Context context,
    			int type,
    			HashMap<String, Object> dataMap,
    			EmojiconEditText editor,
    			LinearLayout file,
    			TextView fileName,
    			ImageView fileImage
    	)
    	{
    		BrowseDialog dlg = new BrowseDialog();
    		dlg.type = type;
    		dlg.context = context;
    		dlg.dataMap = dataMap;
    		dlg.editor = editor;
    		dlg.file = file;
    		dlg.fileImage = fileImage;
    		dlg.fileName = fileName;
    		
    		return dlg;
    	}
    	
    	/**
    	 * Starts with a progress layout inside a RelativeLayout container. onStart later swaps the
    	 * container's children for the list, so the same dialog goes from spinner to list. The
    	 * Cancel button has no listener and only closes the dialog.
    	 */
    	public Dialog onCreateDialog(Bundle savedInstanceState)
    	{
    		if(context != null)
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
    			layout = new RelativeLayout(context);
    			
    			View.inflate(context, R.layout.progress_layout, layout);
    			
    			builder.setTitle("Reverb Cloud")
    			.setView(layout)
    			.setIcon(R.mipmap.ic_launcher)
    			.setNeutralButton("Cancel", null);
    			
    			return builder.create();
    		}
    		return null;
    	}
    	
    	/**
    	 * Any exception from the superclass call is printed and swallowed.
    	 */
    	public void onActivityCreated(Bundle savedInstanceState)
    	{
    		try
    		{
    			super.onActivityCreated(savedInstanceState);
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	
    	/**
    	 * Each call starts a thread that loops while connectionTest() is true and no list has
    	 * loaded. AUDIO and IFY_MEDIA request the media list and IMAGE requests the image list,
    	 * both for PublicClass.RegisteredName. A null result repeats the request at once. If the
    	 * connection test fails, the loop ends and the spinner stays.
    	 */
    	public void onStart()
    	{
    		super.onStart();
    		
    		new Thread(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				while(ServerHandler.connectionTest() && !loadedList)
    				{
    					if(type == AUDIO || type == IFY_MEDIA)
        					data = ServerHandler.getOnlineMediaList(PublicClass.RegisteredName);
        				else if(type == IMAGE)
        					data = ServerHandler.getOnlineImageList(PublicClass.RegisteredName);
    					
    					if(data != null)
        				{
        					((FragmentActivity)context).runOnUiThread(new Runnable()
        					{
        						public void run()
        						{
        							// Runs on the UI thread, because it replaces the progress view
        							// with the list layout and binds the adapter.
        							layout.removeAllViews();
					    			View.inflate(context, R.layout.grouplist_layout, layout);
					    			
					    			ListView listView = layout.findViewById(R.id.group_list); 
					    			listView.setAdapter(getBrowserAdapter(type,data));
					    			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				    				{
										public void onItemClick(AdapterView<?> parent, View view, int position, long id)
										{
											// The row's "Media" value is the media name. Clearing
											// dataMap first leaves only one kind key set. Art is
											// null if the thumbnail was never fetched or came back
											// null.
											String element = (String) ((HashMap<String,?>)parent.getAdapter().getItem(position)).get("Media");
											
											dataMap.clear();
											
										    if(type == AUDIO || type == IFY_MEDIA)
												dataMap.put("Audio", element);
										    else if(type == IMAGE)
												dataMap.put("Image", element);
										    
										    dataMap.put("Art", bitmaps.get(element));
										    bitmaps.clear();
										    
										    toFileEntry();
										    dismiss();
										}
				    				});
        						}
        					});
        					// Set right after posting, not after the UI work runs. The loop stops
        					// at its next condition check.
        					loadedList = true;
        				}
    				}
    			}
    		}).start();
    	}
    	
    	/**
    	 * Same steps as the widget's toFileEntry, applied to the views passed to instantiate. It
    	 * uses the fragment's getString, so it must run before dismiss().
    	 */
    	private void toFileEntry()
    	{
    		ViewGroup.LayoutParams param = editor.getLayoutParams();
        	param.height = 0;
        	editor.setLayoutParams(param);
        	file.setVisibility(View.VISIBLE);
        	
        	final String audioPath;
        	final String imagePath;
        	
    		if((audioPath = (String)dataMap.get("Audio")) != null)
    		{
    			if(audioPath.endsWith(".ify"))
    				fileImage.setImageResource(R.drawable.ify_image);
    			else
    			{
    				Bitmap art = (Bitmap)dataMap.get("Art");
    				if(art != null)
    					fileImage.setImageBitmap(art);
    				else
    					fileImage.setImageResource(R.drawable.media_image);
    			}
    			fileName.setText(getString(R.string.file_audio,audioPath));
    		}
    		else if((imagePath = (String)dataMap.get("Image")) != null)
    		{
    			Bitmap image = (Bitmap)dataMap.get("Art");
	        	if(image != null)
	        		fileImage.setImageBitmap(image);
	        	else
	        		fileImage.setImageResource(R.drawable.image_ic);
	        	
	        	fileName.setText(getString(R.string.file_image,imagePath));
    		}
    	}
    	
    	/**
    	 * Both from entries read "Media", so each row's single name feeds both the image view and
    	 * the text view. The binder below decides how each one uses it.
    	 */
    	private SimpleAdapter getBrowserAdapter(final int type,ArrayList<HashMap<String,?>> data)
	    {
	    	String[] from = new String[2];
	    	from[0] = "Media";
	    	from[1] = "Media";
	    	
	    	int[] to = new int[2];
	    	to[0] = R.id.browser_layout_image;
	    	to[1] = R.id.browser_layout_text;
	    	
	    	SimpleAdapter adapter = new SimpleAdapter(context,data,R.layout.browse_layout,from,to);
	    	
	    	adapter.setViewBinder(new SimpleAdapter.ViewBinder()
			{
				public boolean setViewValue(final View view, Object data, final String textRepresentation) {
					if (view.getId() == R.id.browser_layout_text)
					{
						// Covers both audio-like types, so IFY_MEDIA rows get the audio caption.
						boolean audio = type == AUDIO | type == IFY_MEDIA;
						if (audio)
							((TextView)view).setText(getString(R.string.file_audio, textRepresentation));
						else if (type == IMAGE)
							((TextView)view).setText(getString(R.string.file_image, textRepresentation));
						// Returning true tells SimpleAdapter the view is handled. The final false
						// leaves any other view to the default binding.
						return true;
					}
					if(view.getId() == R.id.browser_layout_image)
					{
						// Each bind of an image view starts its own thread to fetch the thumbnail.
						// The result comes back through uiImageRun. The tag names the row's
						// current media, for a reused row view.
						view.setTag(textRepresentation);
						new Thread(new Runnable(){
								public void run()
								{
									if(type == IMAGE)
									{
										Bitmap bitmap = ServerHandler.getResizedImage(PublicClass.RegisteredName,textRepresentation,50);
										uiImageRun(bitmap,view,R.drawable.image_ic, textRepresentation);
									}
									else if(type == AUDIO)
									{
										Bitmap bitmap = ServerHandler.getEmbeddedImage(textRepresentation,PublicClass.RegisteredName,50);
										uiImageRun(bitmap,view,R.drawable.media_image, textRepresentation);
									}
									else if(type == IFY_MEDIA)
									{
										// No fetch for this type: a null bitmap makes uiImageRun
										// show the fixed icon.
										uiImageRun(null, view, R.drawable.ify_image, textRepresentation);
									}
								}
							}).start();
						return true;
					}
					return false;
				}
		    });
	    	
	    	return adapter;
	    }
    	
    	/**
    	 * Views must be touched on the UI thread, so the worker threads hand their result here.
    	 * The tag set in setViewValue is the name being compared.
    	 */
    	private void uiImageRun(final Bitmap bitmap, final View view, final int resource, final String mediaName)
    	{
    		((FragmentActivity)context).runOnUiThread(new Runnable()
    		{
    			public void run()
    			{
    				// Only fetched bitmaps are cached. The fallback resource is never stored, so a
    				// pick without a thumbnail carries null Art. A row view reused for other media
    				// is left to that media's own fetch.
    				if(bitmap != null)
    				{
    					if(mediaName.equals(view.getTag()))
    						((ImageView)view).setImageBitmap(bitmap);
    					bitmaps.put(mediaName,bitmap);
    				}
    				else if(mediaName.equals(view.getTag()))
    					((ImageView)view).setImageResource(resource);
    			}
    		});
    	}
    }
    
    public String getEditorText()
    {
    	// The text is logged and then read again for the return value.
    	Log.i(LOGTAG, editor.getText().toString());
    	return editor.getText().toString();
    }
    
    public void setEditorText(CharSequence str)
    {
    	editor.setText(str);
    }
    
    private ViewTreeObserver.OnGlobalLayoutListener editListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
		public void onGlobalLayout()
		{
			View activityRootView = getRootView();
			int screenHeight = activityRootView.getHeight();
			Rect r = new Rect();
			
			//r will be populated with the coordinates of your view that area still visible.
			activityRootView.getWindowVisibleDisplayFrame(r);
			
			// Height of soft keyboard
			int heightDiff = screenHeight - r.height();
			
			// Get height of action bar
			ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
			// Stays 0 without an action bar, so the whole visible frame counts.
			int ABHeight = 0;
			if (actionBar != null)
				ABHeight = actionBar.getHeight();
			
			Log.i(LOGTAG, "Soft-Keyboard height in pix=" + heightDiff + "; in dp=" + PublicClass.displayParam(context,heightDiff));
			
			// Keyboard test: the visible frame minus the action bar, as a share of the root
			// height. With a 1920 px root, a 1000 px visible frame and a 150 px bar, (1000 - 150) /
			// 1920 ≈ 0.44, which is below 2/3, so the keyboard counts as shown. Anything at or
			// above 2/3 counts as hidden.
			double displayFraction = (double)(r.height() - ABHeight)/screenHeight;
			Log.i(LOGTAG, "Display fraction=" + displayFraction);
			Log.i(LOGTAG, "Screen Height=" + screenHeight);

			// Called on every layout pass, even when nothing changed, so the listener can get the
			// same value repeatedly.
			setInputLayout(displayFraction < 2/3d);

			Log.i(LOGTAG, "Height of EditTextSpecial=" + getHeight());
		}
	};
	
	/**
	 * Changes only emojIconActions. Registered text views follow after syncTextViews().
	 */
	public void setToDefaultEmoji(boolean useSystemEmoji)
	{
		emojIconActions.setUseSystemEmoji(useSystemEmoji);
	}
	
	/**
	 * Hides the action bar while the keyboard is shown and records that in actionBarHidden. The
	 * flag stays as it was when there is no action bar. The listener is notified either way.
	 */
	private void setInputLayout(boolean keyboardShown)
	{
		ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
		
		if (actionBar != null) {
			if (keyboardShown) {
				actionBar.hide();
				actionBarHidden = true;
			}
			else {
				actionBar.show();
				actionBarHidden = false;
			}
		}
		
		if(softKeyChangeListener != null)
			softKeyChangeListener.onSoftKeyChange(keyboardShown);
	}
	
	public boolean isActionBarHidden()
	{
		return actionBarHidden;
	}
	
	public void showKeyboard()
	{
		// showSoftInput targets the focused editor, so focus is requested first.
		editor.requestFocus();
		
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void setOnSoftKeyChangeListener(OnSoftKeyChangeListener l)
	{
		softKeyChangeListener = l;
	}
	
	public interface OnSoftKeyChangeListener
	{
		/**
		 * visible is true when the keyboard is judged shown, that is, when the display fraction is
		 * below 2/3.
		 */
		void onSoftKeyChange(boolean visible);
	}
	
	/**
	 * Forwards each constructor to EmojiconEditText unchanged and adds no behavior.
	 */
	public static class MyEditText extends EmojiconEditText
	{
		public MyEditText(Context context)
		{
			super(context);
		}

		public MyEditText(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public MyEditText(Context context, AttributeSet attrs, int defStyleAttr)
		{
			super(context, attrs, defStyleAttr);
		}
	}
}
