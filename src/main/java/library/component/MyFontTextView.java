/*
 * TextView that, when created with XML attributes, replaces its typeface with a font loaded from
 * the app assets; the context-only constructor skips this step.
 */
package library.component;

import com.client.app.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyFontTextView extends TextView {

	private Typeface typeface;

	public MyFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		 loadFontAttributes(context, attrs);
	}

	public MyFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 loadFontAttributes(context, attrs);
	}

	public MyFontTextView(Context context) {
		super(context);
	}   
	 
	private void loadFontAttributes(Context context,AttributeSet attrs)  {
	    // loading custom font attributes
	    TypedArray custom = context.obtainStyledAttributes(attrs,R.styleable.app);
	    // Recycling has to come after getString, since the array cannot be read afterwards.
	    applyFont(context, custom.getString(0));
	    custom.recycle();
	}
	
	/**
	 * Creates the Typeface only while the field is null, then applies it. If asset loading throws,
	 * the trace is printed, false is returned and the previous typeface remains.
	 */
	private boolean applyFont(Context context, String assetName){
	    try {
	    	if(typeface == null)
	    		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	    } catch (Exception e) {
			e.printStackTrace();
			return false;
        }
	
	    this.setTypeface(typeface);
	    return true;
	}

}
