package com.dorrito.reverb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.palette.graphics.Palette;

import java.io.File;

/**
 Slider Layout
 Custom slide down and slide up menu for merging into the main activity
 */
public class SliderLayout extends LinearLayout {

    /**
     * Constructor
     * @param context context the object is in
     * @param attrs attributes of the layout
     */
    public SliderLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Kept because every click listener below starts its activity through this context.
        this.context = context;
        // inflate the settings layout
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Returning here leaves every view field null, so no lookup, listener or toggleMenu call below
        // may run on this path.
        if (mInflater == null) return; // nothing to set up without an inflater

        // Attaching to this layout makes the inflated views its children, so the findViewById
        // calls below can only find them after this line.
        mInflater.inflate(R.layout.slide_layout_main, this, true);
        // define the different menus and items that go with the menus
        mPlayer = findViewById(R.id.slider_player);
        mSocial = findViewById(R.id.slider_social);
        mProduce = findViewById(R.id.slider_produce);

        // Each header above opens exactly one of these menus through menuFor, so the two
        // groups must stay paired.
        mPlayerL = findViewById(R.id.slider_player_menu);
        mSocialL = findViewById(R.id.slider_social_menu);
        mProduceL = findViewById(R.id.slider_produce_menu);

        mProduceRaw = findViewById(R.id.slider_produce_raw);
        mProduceInst = findViewById(R.id.slider_produce_inst);
        mProduceList = findViewById(R.id.slider_produce_list);

        mSettings = findViewById(R.id.slider_settings);
        mMediaPlayer = findViewById(R.id.slider_media_player);
        mNews = findViewById(R.id.slider_news);
        mDiscover = findViewById(R.id.slider_discover);
        mRadio = findViewById(R.id.slider_radio);
        mChat = findViewById(R.id.slider_chat);
        mShare = findViewById(R.id.slider_share);
        mExit = findViewById(R.id.slider_exit);
        // set the click listeners
        mPlayer.setOnClickListener(menuClick);
        mSocial.setOnClickListener(menuClick);
        mProduce.setOnClickListener(menuClick);

        // The produce items and the plain items share one listener that decides by view identity
        // which activity to start.
        mProduceRaw.setOnClickListener(activitySwitch);
        mProduceInst.setOnClickListener(activitySwitch);
        mProduceList.setOnClickListener(activitySwitch);

        mMediaPlayer.setOnClickListener(activitySwitch);
        mRadio.setOnClickListener(activitySwitch);
        mChat.setOnClickListener(activitySwitch);
        mShare.setOnClickListener(activitySwitch);
        mNews.setOnClickListener(activitySwitch);
        mDiscover.setOnClickListener(activitySwitch);
        // get the artist profile image
        final ImageView profileImage = findViewById(R.id.image_profile);
        final TextView textView = findViewById(R.id.name_profile);
        // Any failure while loading the profile image is only logged; the name text and the
        // remaining listeners are still set up.
        try
        {
            // try to extract the image from the storage directory
            File imageFile = new File(PublicClass.getExternalDir(context, "images"),
                    PublicClass.RegisteredName+".jpg");
            // decodeFile returns null when the file is missing or cannot be decoded, which leads
            // to the blue fallback below.
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            if (!(bitmap == null))
            {// if the image was parsable
                // The palette is generated in the background, so the name keeps its current colour
                // until the listener runs.
                profileImage.setImageBitmap(bitmap);
                // get the color swatch for the "vibrantColor"
                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(@NonNull Palette palette)
                    {
                        // Get the "vibrant" color swatch based on the bitmap
                        Palette.Swatch vSwatch = palette.getVibrantSwatch();
                        // Without a vibrant swatch the name keeps its current colour; the blue
                        // fallback applies only to a missing image.
                        if (vSwatch != null)
                        { // check if the swatch is available
                            // Update the text color of the user's name
                            textView.setTextColor(vSwatch.getRgb());
                        }
                    }
                });
            }else
            {// if the image is not available
                textView.setTextColor(Color.BLUE); // change the color manually
            }
        }catch (Exception e)
        {
            e.printStackTrace(); // print the error
        }
        // check if the username becomes available
        String unString = PublicClass.getLocalString(context, "username");
        // A null or empty stored name keeps whatever text the layout gives the view.
        if (unString != null && !unString.isEmpty())
        {
            textView.setText(unString); // update the name of the user
        }

        // set the onClick() listeners
        mSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // start the settings activity if the settings button is clicked
                context.startActivity(new Intent(context.getApplicationContext() , Settings.class));
            }
        });
        mExit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // start the exit intent if the exit button is clicked
                context.startActivity(OpeningMenu.intentExit());
            }
        });

        // initially hide all the menu layouts
        toggleMenu(mPlayerL);
        // Each call toggles rather than hides: a menu that starts VISIBLE becomes GONE, but one
        // that starts GONE would be opened and close the others.
        toggleMenu(mProduceL);
        toggleMenu(mSocialL);
    }

    /**
     * Constructor
     * @param context == context where the object is in
     */
    public SliderLayout(Context context)
    {
        // This constructor only inflates: no views are looked up, no listeners are attached and
        // context stays null.
        super(context);
        // inflate the settings layout
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) // only inflate when the inflater is available
            mInflater.inflate(R.layout.slide_layout_main, this);
    }

    /**
     * Maps a menu header to the menu it opens; any other view gives null, which menuClick ignores.
     */
    private LinearLayout menuFor(View v)
    {
        if (v == mPlayer)
        {
            return mPlayerL;
        } else if (v == mSocial)
        {
            return mSocialL;
        } else if (v == mProduce)
        {
            return mProduceL;
        }
        return null;
    }

    private View.OnClickListener menuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // slide up or down the selected item
            LinearLayout selector = menuFor(v);
            if (selector != null)
                toggleMenu(selector);
        }
    };

    private View.OnClickListener activitySwitch = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // start the right activity if any of the available options are selected
            if (PublicClass.RegisteredName != null && !PublicClass.RegisteredName.isEmpty())
            {// If the User has been registered
                if (v == mProduceRaw)
                {
                    context.startActivity(new Intent(context.getApplicationContext(), null));
                }else if (v == mProduceInst)
                {
                    context.startActivity(new Intent(context.getApplicationContext(), null));
                }else if (v == mProduceList)
                {
                    context.startActivity(new Intent(context.getApplicationContext(), null));
                }else if (v.equals(mMediaPlayer))
                {
                    // The media player opens the same activity whether or not the user is
                    // registered.
                    context.startActivity(new Intent(context.getApplicationContext(), MainActivity.class));
                }else if (v.equals(mRadio))
                {
                    context.startActivity(new Intent(context.getApplicationContext(), PlaylistChannels.class));
                }else if (v.equals(mChat))
                {
                    context.startActivity(new Intent(context.getApplicationContext(), ChatSessions.class));
                }else if (v.equals(mShare))
                {
                    context.startActivity(new Intent(context.getApplicationContext(), CreatePlaylist.class));
                }else if (v.equals(mNews))
                {
                    context.startActivity(new Intent(context.getApplicationContext(), CreateNews.class));
                }else if (v.equals(mDiscover))
                {
                    context.startActivity(new Intent(context.getApplicationContext(), News_Events.class));
                }
            }else
            {// If the user has not been registered
                if (v == mProduceRaw)
                {
                    context.startActivity(new Intent(context.getApplicationContext(), null));
                }else if (v == mProduceInst)
                {
                    context.startActivity(new Intent(context.getApplicationContext(), null));
                }else if (v == mProduceList)
                {
                    context.startActivity(new Intent(context.getApplicationContext(), null));
                }else if (v.equals(mMediaPlayer))
                {
                    context.startActivity(new Intent(context.getApplicationContext(), MainActivity.class));
                }else if (v.equals(mRadio))
                {
                    // Unregistered users are sent to UnRegisteredUser instead, with the
                    // UNREGISTERED_USER extra naming the feature they tried to open.
                    Intent intent = new Intent(context.getApplicationContext(), UnRegisteredUser.class);
                    intent.putExtra("UNREGISTERED_USER", "Radio");
                    context.startActivity(intent);
                }else if (v.equals(mChat))
                {
                    Intent intent = new Intent(context.getApplicationContext(), UnRegisteredUser.class);
                    intent.putExtra("UNREGISTERED_USER", "Chat");
                    context.startActivity(intent);
                }else if (v.equals(mShare))
                {
                    Intent intent = new Intent(context.getApplicationContext(), UnRegisteredUser.class);
                    intent.putExtra("UNREGISTERED_USER", "Media Works");
                    context.startActivity(intent);
                }else if (v.equals(mNews))
                {
                    Intent intent = new Intent(context.getApplicationContext(), UnRegisteredUser.class);
                    intent.putExtra("UNREGISTERED_USER", "Create News");
                    context.startActivity(intent);
                }else if (v.equals(mDiscover))
                {
                    Intent intent = new Intent(context.getApplicationContext(), UnRegisteredUser.class);
                    intent.putExtra("UNREGISTERED_USER", "Posts");
                    context.startActivity(intent);
                }
            }
        }
    };

    /**
     * Toggles one menu. Opening it closes the other two, so at most one is open; closing leaves
     * the others as they are. INVISIBLE matches neither case and is left unchanged.
     */
    private void toggleMenu(LinearLayout v)
    {
        switch (v.getVisibility())
        {
            case View.GONE:
                // If menu is currently invisible
                v.setVisibility(View.VISIBLE);
                if (!v.equals(mPlayerL)) // hide the player menu
                    mPlayerL.setVisibility(View.GONE);
                if (!v.equals(mSocialL)) // hide the social menu
                    mSocialL.setVisibility(GONE);
                if (!v.equals(mProduceL)) // hide the produce menu
                    mProduceL.setVisibility(View.GONE);
                break;
            case View.VISIBLE:
                // if menu is visible
                v.setVisibility(View.GONE);
                break;
        }
    }
    // Global UI object references for the menus
    private LinearLayout mPlayerL, mSocialL, mProduceL;
    // Global UI object references for the menu items
    private TextView mPlayer, mSocial, mProduce, mProduceRaw, mProduceInst,
            mProduceList, mMediaPlayer, mNews, mDiscover, mRadio, mChat, mShare;

    private ImageButton mSettings, mExit;
    // Global context
    private Context context;
}
