/*
 * Extends MapView to take over multi-finger zooming once attachMap supplies the GoogleMap.
 * dispatchTouchEvent counts pointers. With two or more down, it switches the map's own gestures
 * off and routes events to a ScaleGestureDetector, whose onScale turns span changes into throttled
 * zoomBy animations. Gestures come back 50 ms after all fingers lift, and a double tap zooms one
 * level in. Before attachMap runs, dispatchTouchEvent returns false.
 */
package library.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.GoogleMap;

public class CustomMapView extends MapView {
    private GoogleMap map;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private int pointerCount = 0; // number of pointers currently down
    private long lastScaleTime = 0L;
    /**
     * -1 means no baseline span yet, so onScale only records the span on its first call.
     */
    private float lastSpan = -1;
    private Handler handler = new Handler();
    Boolean pinching = false;

    public CustomMapView(Context context) {
        super(context);
    }

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomMapView(Context context, GoogleMapOptions googleMapOptions) {
        super(context, googleMapOptions);
    }
    
    /**
     * Converts a span ratio to zoom levels with log base 1.55. For example, spans of 200 then 310
     * give a ratio of 1.55 and zoomBy(1), while a shrinking span gives a negative step.
     */
    private float logScale(float currentSpan, float lastSpan) {
    	return (float)(Math.log(currentSpan / lastSpan) / Math.log(1.55));
    }
    
    /**
     * Clears the pinching flag and animates the camera one level out over 400 ms.
     */
    private void zoomIn() {
    	pinching = false;
    	map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomOut(), 400, null);
    }
  
    private void enableGestures(){
        if(map != null && !map.getUiSettings().isScrollGesturesEnabled()){
            // The delay leaves a short window in which disableGestures can cancel the re-enable if
            // a finger lands again.
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    map.getUiSettings().setAllGesturesEnabled(true);
                }
            }, 50);
        }
    }

    private void disableGestures(){
        handler.removeCallbacksAndMessages(null);
        if(map != null && map.getUiSettings().isScrollGesturesEnabled()){
            map.getUiSettings().setAllGesturesEnabled(false);
        }
    }

    public void attachMap (GoogleMap map) {
        this.map = map;
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				pinching = false;
				if(lastSpan != -1){
					// Skipped events leave lastSpan untouched, so the next accepted step measures
					// against the last applied span and no movement is lost.
					if(detector.getEventTime() - lastScaleTime < 50) return false;
					else lastScaleTime = detector.getEventTime();
					if(CustomMapView.this.map != null) CustomMapView.this.map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomBy(logScale(detector.getCurrentSpan(), lastSpan)), 50, null);
				}
				lastSpan = detector.getCurrentSpan();
				return false;
			}
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				lastSpan = -1;
				return true;
			}
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				lastSpan = -1;
			}
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Map gestures stay off until the final ACTION_UP calls enableGestures.
                disableGestures();
                CustomMapView.this.map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomIn(), 400, null);
                return true;
            }
        });
        this.map = map;
    }

    /**
     * This method gives us control of the input of the map overlay.
     * This method intercepts events and uses the ScaleGestureDetector class to detect pinch gestures.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if(gestureDetector != null) {
	        gestureDetector.onTouchEvent(ev);
	
	        // ACTION_MASK strips the pointer index so secondary pointer events match their cases.
	        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
	            case MotionEvent.ACTION_DOWN: pointerCount = 1; break;
	            case MotionEvent.ACTION_POINTER_DOWN: pointerCount++; break;
	            case MotionEvent.ACTION_POINTER_UP: pointerCount--; break;
	            case MotionEvent.ACTION_UP: pointerCount = 0; if(pinching) zoomIn(); break;
	            default: break;
	        }
	
	        // If true then we have more that one finger on the screen, turn gestures off.
	        if(pointerCount > 1) disableGestures();
	        else if(pointerCount < 1) enableGestures();
	
	        // pinching is set on each multi-pointer event and cleared by any onScale call. At
	        // ACTION_UP it is therefore still true only if the last such event produced no scale
	        // step, and that case triggers a zoom out.
	        if (pointerCount >= 2) pinching = true;
	        // Multi-pointer events go only to the scale detector and never reach the map.
	        if(pointerCount > 1) { return scaleDetector.onTouchEvent(ev); }
	        return super.dispatchTouchEvent(ev);
	    }
        return false;
    }
}
