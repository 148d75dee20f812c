/*
 * Shows the current node's document in a WebView and lets the user flip a favorite flag and a
 * fullscreen layout. onCreateView builds the document URL, sends link clicks that carry a file
 * extension through the embedded docs.google.com viewer, and registers the fragment as the
 * WebView's touch listener. A short tap flips isFullScreen, and changeFullscreenMode resizes the
 * WebView and reloads it. onSaveInstanceState stores the flag under "isFullScreen", so a recreated
 * fragment starts in the same mode. Favorite changes go through the current user and are saved
 * with the node DAO.
 */
package dk.daltario.dialognet.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.utils.Utils;

public class MsOfficeDocument extends BaseFragment implements View.OnTouchListener{
 	private static final String TAG = MsOfficeDocument.class.getSimpleName();
 	private WebView webView;
 	/**
 	 * Time of the last ACTION_DOWN on the WebView, which onTouch uses to measure how long a tap
 	 * lasted.
 	 */
 	private long pushDownTime;
 	private String documentUrl;
 	private View favoriteView;
 	private ImageView favoriteImage;
 	/**
 	 * Tracks the current layout mode; onTouch and changeFullscreenMode write it, and it is saved
 	 * with the instance state.
 	 */
 	private boolean isFullScreen = false;
 	
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 		View parent = inflater.inflate(R.layout.ms_office_screen, null);
 		init(getArguments(), inflater);

 		markNoteAsOld(currentNode);
 		
 		// When the source is empty, the additional source is used instead, and the chosen value
 		// goes through Utils.getImageLink to form the URL.
 		documentUrl = Utils.getImageLink(TextUtils.isEmpty(currentNode.getSource()) ? currentNode.getAdditionalSource() : currentNode.getSource());
 		webView = (WebView) parent.findViewById(R.id.document_content);
 		webView.getSettings().setJavaScriptEnabled(true);
 	    webView.loadUrl(documentUrl);
 	    webView.setWebViewClient(new WebViewClient() {
 	    	@Override
 	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
 	    		// Links to files are opened through the Google Docs viewer
 	    		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
 	    		// URLs already on docs.google.com are not wrapped again, and URLs with no
 	    		// extension load normally through the default handling.
 	    		if(!TextUtils.isEmpty(extension) && !url.contains("docs.google.com")){
 	    			String dummyUrl = "http://docs.google.com/gview?embedded=true&url="+url;
 		    	    webView.loadUrl(dummyUrl);
 		    	    // Returning true marks the load as handled here, so the WebView does not also
 		    	    // load the original URL.
 		    	    return true;
 	    		}
 	    	    return super.shouldOverrideUrlLoading(view, url);
 	    	}
 		});

        webView.setWebChromeClient(new WebChromeClient());
        webView.setOnTouchListener(this);
        
        favoriteView = parent.findViewById(R.id.node_favorite_view);
        favoriteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeFavorite();				
			}
		});
        favoriteImage = (ImageView)parent.findViewById(R.id.node_favorite_image);
        
        // Fullscreen is restored only when the saved flag is true; otherwise the layout's normal
        // state stays.
        if(savedInstanceState != null && savedInstanceState.getBoolean("isFullScreen")){
        	isFullScreen = true;
        	changeFullscreenMode(savedInstanceState.getBoolean("isFullScreen"));
        }
        
        // Only the remove icon is set here; for a node that is not a favorite, the image keeps
        // what the layout defines.
        if(User.getCurrent().isFavorite(currentNode)){
        	favoriteImage.setImageResource(R.drawable.ic_favorite_remove);
        }
 		return parent;
 	}
 	
 	/**
 	 * The icon is swapped first, then the user's favorites change, then currentNode is saved
 	 * through updateNode.
 	 */
 	private void changeFavorite() {
		if (User.getCurrent().isFavorite(currentNode)) {
			favoriteImage.setImageResource(R.drawable.ic_favorite_add);
			User.getCurrent().removeFromFavorites(currentNode);
		} else {
			favoriteImage.setImageResource(R.drawable.ic_favorite_remove);
			User.getCurrent().addToFavorites(currentNode);
		}
		getNodeDao().updateNode(currentNode);
	}

	@Override
 	public boolean onTouch(View v, MotionEvent event) {
 		switch (v.getId()) {
 		case R.id.document_content:
 			// Returning false here and at the end lets the WebView still handle the events, so
 			// scrolling and links keep working.
 			if(event.getAction() == MotionEvent.ACTION_DOWN){
 				pushDownTime = System.currentTimeMillis();
 				return false;
 	 		}
 			// A short tap toggles fullscreen mode
 			if(event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - pushDownTime < 100 ){
 				isFullScreen = !isFullScreen ? true : false;
 				changeFullscreenMode(isFullScreen);
 			}
 			break;
 		default:
 			break;
 		}
 		return false;
 	}

 	/**
 	 * Fullscreen hides the favorite bar and fixes the WebView height to the display height; normal
 	 * mode uses height 0 with weight 1, so the WebView fills the LinearLayout's remaining space.
 	 * Both branches reload the page.
 	 */
 	private void changeFullscreenMode(boolean isFullscreenMode){
 		if(isFullscreenMode){
 			isFullScreen = true;
 			favoriteView.setVisibility(View.GONE);
 			showFullscreenMode();
 			Display display = activity.getWindowManager().getDefaultDisplay();
 			webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, display.getHeight()));
 			webView.reload();
 		} else {
 			favoriteView.setVisibility(View.VISIBLE);
 			isFullScreen = false;
 			showNormalMode();
 			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
 			layoutParam.weight = 1;
 			webView.setLayoutParams(layoutParam);
 			webView.reload();
 		}
 	}
 	
 	@Override
 	public void changeState(String state) {
 		super.changeState(state);
 		// Only showNormalMode is called here; isFullScreen and the WebView's size are left as they
 		// are.
 		showNormalMode();
 	}
 	
 	@Override
 	public void onSaveInstanceState(Bundle outState) {
 		super.onSaveInstanceState(outState);
 		outState.putBoolean("isFullScreen", isFullScreen);
 	}
}
