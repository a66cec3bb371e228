/*
 * Shows the saved screenshots in a two-column grid and may show an interstitial ad on leaving. It
 * reads the file names in the app's folder on external storage, where MyService writes its PNGs,
 * wraps each full path in an ImagePath and passes the list to GalleryAdapter. Both the banner and
 * the interstitial are requested only when a network is connected. The toolbar arrow and the
 * system back button both end in onBackPressed.
 */
package com.ixvoro.sukoda.screenshot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;

import unnamed.GalleryAdapter;

public class OpenGallery extends AppCompatActivity
{
    public String[] fileNames;
    ArrayList<ImagePath> imagePaths;
    GalleryAdapter adapter;
    RecyclerView recyclerView ;
    ImageView backArrow;
    /**
     * Created only if a network was connected during onCreate; otherwise it stays null.
     */
    private InterstitialAd interstitialAd;
    AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_gallery_activity);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        backArrow = findViewById(R.id.backarrow);
        backArrow.setOnClickListener(new BackClickListener());
        adView = findViewById(R.id.adView);
        try {
            if (isNetworkAvailable()) {
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("652CEE2BE5D81BCF7F6FF667479B846A").build();
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }



        //Inter ad
        if (isNetworkAvailable()) {
            try {
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("652CEE2BE5D81BCF7F6FF667479B846A").build();
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getResources().getString( R.string.interstitial_ad_id));
                interstitialAd.loadAd(adRequest);

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {

                    }
                });
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        imagePaths = new ArrayList<>();
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/");
        // File.list returns null when the folder is missing or cannot be read, which leaves the
        // grid empty; it does not sort the names it returns.
        fileNames = dir.list();
        Log.d("peda",dir.getAbsolutePath());
        if(fileNames != null) {
            // Walks the array backwards, so the adapter gets the names in the reverse of the order
            // list returned.
            for (int i = fileNames.length - 1; i >= 0; i--) {

                String imagePath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/" + fileNames[i];

                Log.d("all file path" + i, fileNames[i] + fileNames.length);
                Log.d("all file path" + i, imagePath);

                imagePaths.add(new ImagePath(imagePath));
            }
        }

        recyclerView = findViewById(R.id.list);
        // The 2 is the number of grid columns.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 2);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);


        adapter = new GalleryAdapter(this, imagePaths);

        recyclerView.setAdapter(adapter);


    }
    /**
     * Holds one absolute file path for the adapter.
     */
    public class ImagePath
    {
        public String path;
        ImagePath( String path)
        {
            this.path = path;
        }

    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * When connected and the ad has loaded, shows the interstitial and then finishes anyway. If
     * the network came up after onCreate, interstitialAd is null, and the resulting exception is
     * caught and printed.
     */
    @Override
    public void onBackPressed() {

        if(isNetworkAvailable()) {
            try {
                if (interstitialAd.isLoaded())
                    interstitialAd.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onBackPressed();
        this.finish();

    }

    /**
     * The toolbar back arrow takes the same path as the system back button.
     */
    class BackClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            onBackPressed();

        }
    }

}
