package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.almaroma.R;
import com.syvoria.common.DepthPageTransformer;
import com.syvoria.common.DisableViewPager;
import com.syvoria.common.TouchImageView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

//Fragment responsible for managing photos: it includes a Viewpager with several (base64-encoded) images alternated to a progress view when downloading them
public class PhotoFragment extends android.support.v4.app.Fragment {

    private DisableViewPager viewPager;
    private PhotoListener listener;
    private ImageView fullScreenView;
    private TouchImageView photoView;
    private TextView titleView, progressText;
    
    private String imagePath;

    private boolean imageCached;

    private int currentPosition;

    private boolean ignorePageChange;
    private boolean decodeFailed;
    private boolean zoomVisible;
    
    //Set the path where the photo will be found and whether it is among the cached ones
    private void updateImagePath(int i) {
    	// The cached flag is cleared first so a stale true from an earlier page never survives
    	// when the file for page i is absent.
    	imageCached = false;
    	// With an event index the file is per page and per event, e.g. page 3 of event 7 gives
    	// "3_7_base64.bin"; otherwise one file per photo id is shared by every page.
    	imagePath = ConnectionTaskFragment.panelId >= 0 ? ConnectionTaskFragment.filesDirPath + i + "_" + ConnectionTaskFragment.panelId + "_base64.bin" : ConnectionTaskFragment.filesDirPath + ConnectionTaskFragment.panelIndex + "_base64.bin";
		if(fileExists(imagePath)) imageCached = true; 
    }
    
    //verify if a file exists
    private boolean fileExists(String fname) {
	    return (new File(fname)).exists();
    }
    
    //get the content of a text file in a string
    public static String readFileText(final String path) throws IOException {
        // Line breaks are dropped while joining, so a base64 body wrapped over lines decodes as
        // one string; an empty file yields an empty string.
        BufferedReader file = new BufferedReader(new FileReader(path));
        String output = "";
        String line;
        while ((line = file.readLine()) != null) {
            output += line;
        }
        file.close();
        return output;
    }
    
    //Decode an image saved in base64 format and display it, it returns false on failure
    private boolean decodeImageFile(String fname) {
        try {
            // A malformed base64 body makes Base64.decode throw IllegalArgumentException, which
            // fails the same way as an unreadable file.
            byte[] decodedString = Base64.decode(readFileText(fname), Base64.DEFAULT);
            if(decodedString == null) throw new IOException("error Base64.decode");
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            // BitmapFactory returns null rather than throwing when the bytes are not an image, so
            // null is turned into the same failure path.
            if(decodedByte == null) throw new IOException("error BitmapFactory.decodeByteArray");
            photoView.setImageBitmap(decodedByte);
            return true;
        }
        catch (final IOException | IllegalArgumentException e) {
        	return false;
        }
    }
	
	//Toggle between displaying the photo view and the progress view
	private void setLoadingState(View v, boolean loading) {
		// Views are looked up inside the given page, not the current one, so the adapter can
		// prepare a page before it becomes current.
		TouchImageView photoView = (TouchImageView) v.findViewById(R.id.idPhotoToDisplay);
		LinearLayout progressView = (LinearLayout) v.findViewById(R.id.llPhotoProgress);
		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.pbPhotoProgress);
		if(!loading) {
			photoView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		} else {
			photoView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	//Display a waiting message
	private void showWaitingText() {
        if(progressText != null) progressText.setText(getString(R.string.waitingCapturing));
	}

	private void updateTitle() {
        String title = getString(R.string.barPhoto) + " - " + ConnectionTaskFragment.statusText;
        titleView.setText(title);
	}

	//Decode the image file and display it
	private void loadPageImage(View v) {
	    // The photo view is shown before decoding; on failure showDecodeError hides it again.
	    setLoadingState(v, false);
	    photoView = (TouchImageView) v.findViewById(R.id.idPhotoToDisplay);
	    if(!decodeImageFile(imagePath)) {
	        // An undecodable file is removed so the next visit is not treated as cached and
	        // requests the image again.
	        if(!(new File(imagePath)).delete()) Toast.makeText(getActivity().getApplicationContext(), "Error: cannot delete image file", Toast.LENGTH_SHORT).show(); //the file is not valid so it is deleted
            showDecodeError(null);
            // Paging was disabled while the download was pending, so it must be re-enabled here or
            // the user is stuck on this page.
            viewPager.setPagingEnabled(true); //enable sliding again
	    } else decodeFailed = false;
	}

    @Override
    public void onViewCreated(View view, Bundle bundle){
		super.onViewCreated(view, bundle);    	
    }
		
	//Return a reference to the view pager
	public DisableViewPager getViewPager() {
		return viewPager;
	}
	
	//Reset the pager to display the first photo
	public void resetPager() {
		listener.onPhotoReset();
        // Set before setCurrentItem so the page-change callback it triggers does not request an
        // image.
        ignorePageChange = true; //Avoid downloading when changing page programmatically
        ConnectionTaskFragment.currentPhotoPage = -1;
		viewPager.setCurrentItem(0);
	}

	//Show message when image decoding fails
	public void showDecodeError(View v) {
	    decodeFailed = true;
	    // Clearing the pending page lets refreshCurrentPage show the full-screen button and lets
	    // the adapter load cached pages.
	    ConnectionTaskFragment.connection.pendingPhotos = 0;
        if(v == null) {
			// Pages are tagged with their 1-based number, so the current page is found by
			// ConnectionTaskFragment.currentPhotoPage.
			v = viewPager.findViewWithTag(ConnectionTaskFragment.currentPhotoPage);
			if(v == null) return;
		}
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.pbPhotoProgress);
        progressText = (TextView) v.findViewById(R.id.pbPhotoProgressPercentage);
        TouchImageView photoView = (TouchImageView) v.findViewById(R.id.idPhotoToDisplay);
        LinearLayout progressView = (LinearLayout) v.findViewById(R.id.llPhotoProgress);
        photoView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(getString(R.string.decodingImageError));
	}

	//Set the percentage of file received.
	public void updateDownloadProgress(int downloadProgress) {
	    if(ConnectionTaskFragment.imageTotalSize > 0) {
		    ConnectionTaskFragment.imageReceivedSize += downloadProgress;
		    // Example: 30000 bytes received of 120000 gives 25%. The product is int, so a received
		    // size above about 21 MB overflows.
		    int progress = (ConnectionTaskFragment.imageReceivedSize * 100) / ConnectionTaskFragment.imageTotalSize;
		    String progressText = getString(R.string.downloadImage) + " " + progress + "%";
	        if(this.progressText != null) this.progressText.setText(progressText);
		}
	}

	//Take note of the size of the file to be downloaded...
	public void startDownload(int totalSize) {
        // Assumes the current page view exists; a null lookup here throws.
        View v = viewPager.findViewWithTag(ConnectionTaskFragment.currentPhotoPage);
        this.progressText = (TextView) v.findViewById(R.id.pbPhotoProgressPercentage);
        // A zero size means nothing will arrive, so the error is shown at once instead of a
        // progress that never advances.
        if(totalSize == 0) { //Error: no data received...
        	showDecodeError(null);
        	return;
        }
        decodeFailed = false;
		ConnectionTaskFragment.imageReceivedSize = 0;
        ConnectionTaskFragment.imageTotalSize = totalSize;
	}

	//Refresh the current page
	public void refreshCurrentPage() {
		// Re-enables download requests on page changes after the initial programmatic positioning.
		ignorePageChange = false;
		imageCached = false;
		View v = viewPager.findViewWithTag(ConnectionTaskFragment.currentPhotoPage);
        if(v == null) return;
		updateImagePath(ConnectionTaskFragment.currentPhotoPage);
		loadPageImage(v);
    	// The full-screen button is offered only when no photo is pending, so it never opens a
    	// file still being written.
    	if(ConnectionTaskFragment.connection.pendingPhotos == 0) {
    		fullScreenView.setVisibility(View.VISIBLE);
    		zoomVisible = 	true;	
    	} else { //Show nothing while capturing
    		fullScreenView.setVisibility(View.GONE);
    		zoomVisible = false;
    	}
       	viewPager.setPagingEnabled(true);		
	}
	
	public interface PhotoListener {
		ConnectionState getConnectionState();
		void onPhotoReset();
	}

	@Override
	public void onAttach(Activity activity) { //onAttach
	    super.onAttach(activity);
	    try {
	        listener = (PhotoListener) activity;
	    } catch (ClassCastException e) {
	        // Rethrown with a message naming the interface the hosting activity must implement.
	        throw new ClassCastException(activity.toString() + " must implement OnPhotoListener");
	    }
	}	
	@Override
	public void onAttach(Context context) {//onAttach
	    super.onAttach(context);
	    if (context instanceof Activity){
		    Activity activity=(Activity) context;
		    try {
		        listener = (PhotoListener) activity;
		    } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement OnPhotoListener");
		    }
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    View v = inflater.inflate(R.layout.photo_fragment, container, false);

	    viewPager = (DisableViewPager) v.findViewById(R.id.view_pager_photo_slide);
	    
        if(savedInstanceState != null) {
			// The saved "avail" key holds decodeFailed, not availability.
			decodeFailed = savedInstanceState.getBoolean("avail", false);
			zoomVisible = savedInstanceState.getBoolean("zoom_vis", false);
            ignorePageChange = false;
            // After recreation sliding is allowed only if connected with nothing pending;
            // otherwise it stays disabled until the download finishes.
            if(listener.getConnectionState() == ConnectionState.isConnected && ConnectionTaskFragment.connection.pendingPhotos == 0) {
    	    	viewPager.setPagingEnabled(true); //Enable sliding again (may have been disabled)
        	} else viewPager.setPagingEnabled(false); //Disable sliding
	    } else {
            decodeFailed = zoomVisible = false;
            // The first page is shown without a user swipe, so page-change requests stay off until
            // refreshCurrentPage.
            ignorePageChange = true; //Avoid downloading when changing page programmatically
	    	viewPager.setPagingEnabled(false);
	    }
        imageCached = false;
	    
	    //set an adapter that handles the creation of slides inside the viewpager
	    PhotoPagerAdapter adapter = new PhotoPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        
		CirclePageIndicator titleIndicator = (CirclePageIndicator) v.findViewById(R.id.titlesphoto);
        titleIndicator.setViewPager(viewPager);
        titleIndicator.setOnPageChangeListener(new PageChangeListener());
        
        float density = getResources().getDisplayMetrics().density;
        titleIndicator.setFillColor(getResources().getColor(R.color.light_blue));
        titleIndicator.setStrokeColor(Color.WHITE);
        titleIndicator.setStrokeWidth(1);
        titleIndicator.setRadius(6 * density);
        // The dot indicator is shown only for event photos, the only case with more than one page
        // file.
        if(ConnectionTaskFragment.panelId >= 0) titleIndicator.setVisibility(View.VISIBLE); //Show only if needed
        else titleIndicator.setVisibility(View.GONE);
        
        titleView = (TextView)v.findViewById(R.id.photoTitle);
        
        fullScreenView = (ImageView)v.findViewById(R.id.idImFullScreen);
    	if(zoomVisible) fullScreenView.setVisibility(View.VISIBLE);
    	else fullScreenView.setVisibility(View.GONE);
        fullScreenView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent zoomIntent = new Intent(getActivity(), FullScreenViewActivity.class);
				String fileCompletePath;
				if(ConnectionTaskFragment.panelId >= 0) {
					// currentPosition is 0-based while page tags and file names are 1-based.
					int i = currentPosition + 1;
					ConnectionTaskFragment.currentPhotoPage = i; //Display fullscreen the same image as on the slide
					updateImagePath(i);
				}
				fileCompletePath = imagePath;
				zoomIntent.putExtra("filePath", fileCompletePath);
		        startActivity(zoomIntent);
			}
        });

		// Reset here because a recreated view starts again from the first page.
		currentPosition = 0;
		updateTitle(); //title also includes the zone/user name
		return v;
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	ConnectionTaskFragment.dataHolder = Screen.PHOTO;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {//Save state
		outState.putBoolean("avail", decodeFailed);
		outState.putBoolean("zoom_vis", zoomVisible);
		super.onSaveInstanceState(outState);
    }    
    
    private class PhotoPagerAdapter extends android.support.v4.view.PagerAdapter {
        @Override
        public int getCount() { //return number of total pages
        	return ConnectionTaskFragment.stateFlag;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public void destroyItem(ViewGroup container, int pos, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) { //Create each slide
        	// Pages are numbered from 1; the tag lets later code find this view by page number.
        	int i = pos + 1;
        	final View page = getActivity().getLayoutInflater().inflate(R.layout.photo_slide_pager, container, false);
        	page.setTag(i);

			updateImagePath(i);

        	// A cached file that is the page being downloaded is still incomplete, so it shows
        	// progress instead of being decoded.
        	if(imageCached && ConnectionTaskFragment.connection.pendingPhotos != i) {
        		loadPageImage(page); //decode files inside the cache
            } else if(decodeFailed) { //Downloading failed
    			showDecodeError(page);
            } else {
                setLoadingState(page, true);
        		if(ConnectionTaskFragment.panelId < 0) { //Show a waiting message
                    progressText = (TextView) page.findViewById(R.id.pbPhotoProgressPercentage);
                    showWaitingText();
                }
        	}
            container.addView(page);
            return page;
        }

		//Set reference to current page's progress text view every time the page changes
        @Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			View v = (View) object;
            // Progress updates always go to the text of the page currently shown.
            progressText = (TextView) v.findViewById(R.id.pbPhotoProgressPercentage);
    	}

    }
    
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
   		@Override
   	    public void onPageSelected(int pos) { //Depending on the position request an image
       		currentPosition = pos;
            // Swipes while ignorePageChange is set only track the position and request nothing.
            if(!ignorePageChange) {
   	    	    int currentPage = pos + 1;
   	    	    ConnectionTaskFragment.currentPhotoPage = currentPage;
   	    	      
   	    	    updateImagePath(currentPage);
                updateTitle();
   	    	    if(!imageCached) {
   	    	    	if(listener.getConnectionState() == ConnectionState.isConnected) {
   	    	    		// Sliding is locked until the download ends so only one image request is
   	    	    		// pending at a time.
   	    	    		viewPager.setPagingEnabled(false);
   	    	    		ConnectionTaskFragment.connection.ReqOrder = Integer.toString(ConnectionTaskFragment.currentPhotoPage);
						ConnectionTaskFragment.connection.ReqValue = "";
						ConnectionTaskFragment.connection.FilePathImage = ConnectionTaskFragment.filesDirPath + ConnectionTaskFragment.currentPhotoPage + "_" + ConnectionTaskFragment.panelId + "_base64.bin";
						ConnectionTaskFragment.connection.historyRequestImageIndex();
		     	        
						// Marks the 1-based page whose file is being written, so the adapter will
						// not decode it.
						ConnectionTaskFragment.connection.pendingPhotos = currentPage;
						//disable full screen
						fullScreenView.setVisibility(View.GONE);
			    		zoomVisible = false;
		     	    } else Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
	    		}
	    	}
   		}

   	}
      
}
