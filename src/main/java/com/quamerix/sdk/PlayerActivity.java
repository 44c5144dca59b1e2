/*
 * Full-screen landscape player screen that reads its settings from the intent extras, builds a
 * PlayerGLSurfaceView and reacts to events its renderer fires. Buffer show and hide events toggle
 * a transparent progress dialog, while play, pause and end-of-file events swap the play button's
 * drawable. When the button is enabled, a full-screen overlay takes touches: moves are forwarded
 * to the renderer as drags, and a release shows the button and restarts a Handler countdown that
 * hides it again. The button's rotation and screen edge follow both the display rotation and the
 * renderer's orient value.
 */
package com.quamerix.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.quamerix.sdk.events.Event;
import com.quamerix.sdk.events.EventListener;

public class PlayerActivity extends Activity {
	
	private PlayerGLSurfaceView playerGLSurfaceView;
	/**
	 * Last touch point, set on ACTION_DOWN and replaced after each ACTION_MOVE, so each drag call
	 * gets the step since the previous event.
	 */
	private float lastx, lasty;
	private Button playButton;
	private ProgressBar progressBar;
	private ProgressDialog bufferDialog;
	/**
	 * Seconds before the play button hides; multiplied by 1000 for postDelayed, so 5 gives 5000
	 * ms.
	 */
	private int hideButtonAfter = 5;
	LinearLayout ll;
	Handler mHandler;
	Runnable mRunnable;
	
	/**
	 * Resolves a resource id by reflection: loads packageName + ".R", picks the nested class whose
	 * name after '$' equals className (for "pkg.R$drawable" that is "drawable"), then reads its
	 * static int field called name. Returns 0 if the class or field is missing; exceptions are
	 * printed, not thrown.
	 */
	private int getResourceIdByName(String packageName, String className, String name) {
	    int id = 0;
	    try {
	        Class<?> r = Class.forName(packageName + ".R");
	        Class<?>[] classes = r.getClasses();
	        Class<?> desireClass = null;
	        for (int i = 0; i < classes.length; ++i) {
	            if (classes[i].getName().split("\\$")[1].equals(className)) {
	                desireClass = classes[i];
	                break;
	            }
	        }
	        if (desireClass != null) {
	            // The field is static, so the object passed to getInt is ignored.
	            id = desireClass.getField(name).getInt(desireClass);
	        }
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } catch (SecurityException e) {
	        e.printStackTrace();
	    } catch (IllegalAccessException e) {
	        e.printStackTrace();
	    } catch (NoSuchFieldException e) {
	        e.printStackTrace();
	    }
	    return id;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras(); 
		// Without extras nothing is built and the fields stay null, which onDestroy checks for.
		if(extras == null) {
			finish();
		} else {
			// Get the parameters from the intent
			final String url = extras.getString("url");
			final Boolean setPlayButtonVisible = extras.getBoolean("setPlayButtonVisible", true);
			
			// The default drawable id is looked up even when the blindSpotImage extra is given,
			// since it is the fallback argument.
			Bitmap blindSpot = BitmapFactory.decodeResource(getResources(), extras.getInt("blindSpotImage", getResourceIdByName(getPackageName(), "drawable", "blindspot")));
	        
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	         
	        WindowManager mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	        final Display mDisplay = mWindowManager.getDefaultDisplay();
	        
	        Log.d("ORIENTATION_TEST", "getOrientation(): " + mDisplay.getOrientation());
	
	        // Remove window borders/title and keep the screen on
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
	        float initialRotation = extras.getFloat("initialRotation", 0);
	        
	        // -1 is passed through when the extra is absent.
	        float blindSpotHeight = extras.getFloat("blindSpotHeight", -1f);
	        
	        // Init and set the GLSurfaceView
	        playerGLSurfaceView = new PlayerGLSurfaceView(url, blindSpot, initialRotation, blindSpotHeight, this);
	        setContentView(playerGLSurfaceView);
	        
	        // Listen for some events
	        playerGLSurfaceView.renderer.addListener("VideoEvents.VIDEO_BUFFER_SHOW", bufferShowListener);
	        playerGLSurfaceView.renderer.addListener("VideoEvents.VIDEO_BUFFER_HIDE", bufferHideListener);
	        playerGLSurfaceView.renderer.addListener("VideoEvents.VIDEO_PLAY_PRESSED", playPressedListener);
	        playerGLSurfaceView.renderer.addListener("VideoEvents.VIDEO_PAUSE_PRESSED", pausePressedListener);
			playerGLSurfaceView.renderer.addListener("VideoEvents.VIDEO_EOF", eofListener);
			
			// The dialog is shown at once and made non-dimming and non-touch-modal, so the player
			// stays visible and touches outside the spinner still reach the windows behind it;
			// bufferHideListener cancels it and bufferShowListener shows the same instance again.
			if(progressBar == null) {
				progressBar = new ProgressBar(this);
				progressBar.setIndeterminateDrawable(getResources().getDrawable(getResourceIdByName(getPackageName(), "drawable", "progress_indeterminate")));
				bufferDialog = ProgressDialog.show(this, null, null);
				bufferDialog.getWindow().setDimAmount(0.0f);
				bufferDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				bufferDialog.setContentView(progressBar);
			}
			
			// ll, playButton, mHandler and mRunnable are created only in this branch; showButton,
			// setUIOrientation and the touch handler rely on them, and the rotation listener that
			// calls them is registered only here too.
			if(setPlayButtonVisible == true) {
				ll = new LinearLayout(this);
		        playButton = new Button(this);
		        playButton.setBackgroundDrawable(getResources().getDrawable(getResourceIdByName(getPackageName(), "drawable", "pause_button")));
		        playButton.setOnClickListener(new OnClickListener() {
		            @Override
		            public void onClick(View sender) {
		            	playerGLSurfaceView.renderer.togglePlay();
		            }
		        });
		        ll.addView(playButton);
		        ll.setPadding(20, 20, 20, 20);
		               
		        // ll fills the screen, so this listener sees touches anywhere over the player;
		        // returning true consumes all of them.
		        ll.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
					    case MotionEvent.ACTION_DOWN: {
					    	lastx = event.getX(); lasty = event.getY(); 
					    	break;
					    }
					    case MotionEvent.ACTION_POINTER_UP: break;
					    case MotionEvent.ACTION_POINTER_DOWN: break;
					    case MotionEvent.ACTION_UP: {
					    	showButton();
					    	// Removing the pending hide before posting a new one restarts the
					    	// countdown, so the button stays up 5 s after the last release rather
					    	// than after the first.
					    	mHandler.removeCallbacks(mRunnable); 
					    	mHandler.postDelayed(mRunnable, hideButtonAfter*1000); 
					    	break;
					    }
					    case MotionEvent.ACTION_MOVE: {
					    	float x = event.getX();
					    	float y = event.getY();
					    	playerGLSurfaceView.renderer.drag(lastx, lasty, x, y);
					    	lastx = x; lasty = y;
					    	break;
					    }
					    }
						return true;
					}
				});
		        
		        addContentView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		        // The touch handler above uses mHandler and mRunnable; they are assigned here,
		        // still inside onCreate, before any touch can be delivered.
		        mHandler = new Handler();
		        mRunnable = new Runnable() {
		            @Override
		            public void run() {
		            	playButton.setVisibility(View.INVISIBLE);
		            }
		        };
		        mHandler.postDelayed(mRunnable, hideButtonAfter*1000); 
		        
		        playerGLSurfaceView.renderer.addListener("UIEvent.UPDATE_UI_ROTATION", uiChangeListener);
		        showButton();
			}	        
		}
	}
	
	public void showButton() {
		updateUIOrientation();
    	playButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Display rotations 90 and 270 pass false; 0, 180 and any other value pass true.
	 */
	public void updateUIOrientation() {
        final Display mDisplay = getWindowManager().getDefaultDisplay();
        switch(mDisplay.getRotation()) {
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				setUIOrientation(false);
				break;
			default:
				setUIOrientation(true);
	    }
    }
	
	/**
	 * Maps the renderer's orient value 0 to 3 to a button rotation and the edge the button sits
	 * on; the false branch shifts the mapping, e.g. orient 3 with true and orient 0 with false
	 * both give rotation 270 on the right edge. Values outside 0 to 3 leave the layout unchanged.
	 */
	public void setUIOrientation(Boolean defaultLandscape) {
		if(defaultLandscape) {
			if(playerGLSurfaceView.renderer.orient == 3) {
				playButton.setRotation(270);
				ll.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			} else if(playerGLSurfaceView.renderer.orient == 2) {
				playButton.setRotation(90);
				ll.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			} else if(playerGLSurfaceView.renderer.orient == 0) {
				playButton.setRotation(0);
				ll.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
			} else if(playerGLSurfaceView.renderer.orient == 1) {
				playButton.setRotation(180);
				ll.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			}
		} else {
			if(playerGLSurfaceView.renderer.orient == 0) {
				playButton.setRotation(270);
				ll.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			} else if(playerGLSurfaceView.renderer.orient == 1) {
				playButton.setRotation(90);
				ll.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			} else if(playerGLSurfaceView.renderer.orient == 2) {
				playButton.setRotation(0);
				ll.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
			} else if(playerGLSurfaceView.renderer.orient == 3) {
				playButton.setRotation(180);
				ll.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			}
		}
	}
    
	private EventListener uiChangeListener = new EventListener() {
		public void onEvent(Event event) {
			updateUIOrientation();
		}
	};

    private EventListener bufferHideListener = new EventListener() {
		public void onEvent(Event event) {
			bufferDialog.cancel();
		}
	};
	
	 private EventListener bufferShowListener = new EventListener() {
			public void onEvent(Event event) {
				bufferDialog.show();
			}
	 };
	 
	 private EventListener playPressedListener = new EventListener() {
			public void onEvent(Event event) {
				// playButton is null when setPlayButtonVisible was false, so these listeners skip
				// the drawable swap.
				if(playButton != null)
					playButton.setBackgroundDrawable(getResources().getDrawable(getResourceIdByName(getPackageName(), "drawable", "pause_button")));
			}
	 };
	 
	 private EventListener pausePressedListener = new EventListener() {
			public void onEvent(Event event) {
				if(playButton != null)
					playButton.setBackgroundDrawable(getResources().getDrawable(getResourceIdByName(getPackageName(), "drawable", "play_button")));
			}
	 };
	 
	 private EventListener eofListener = new EventListener() {
			public void onEvent(Event event) {
				if(playButton != null)
					playButton.setBackgroundDrawable(getResources().getDrawable(getResourceIdByName(getPackageName(), "drawable", "play_button")));
			}
	 };
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false; 
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // The GL view is resumed and paused along with the activity.
        playerGLSurfaceView.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        playerGLSurfaceView.onPause();
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Parts of the UI are not created without extras or when the play button is hidden
        if (bufferDialog != null)
            bufferDialog.cancel();
        // Releases any drawing cache the overlay holds.
        if (ll != null)
            ll.destroyDrawingCache();
        if (playerGLSurfaceView != null)
            playerGLSurfaceView.onDestroy();
    }
	
}
