/*
 * EditText that, when built with XML attributes, loads a font from the app assets and applies it;
 * the context-only constructor leaves the default typeface.
 */
package library.component;

import com.client.app.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyFontEdittextView extends EditText {

	private Typeface typeface;

	public MyFontEdittextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadFontAttributes(context, attrs);
	}

	public MyFontEdittextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFontAttributes(context, attrs);
	}

	public MyFontEdittextView(Context context) {
		super(context);
	}

	private void loadFontAttributes(final Context context, final AttributeSet attrs) {
		// Index 0 of the styled array is read before recycle returns it to the pool.
		TypedArray custom = context.obtainStyledAttributes(attrs, R.styleable.app);
		applyFont(context, custom.getString(0));
		custom.recycle();
	}

	/**
	 * The font asset is loaded once per view and reused from the field. An exception prints its
	 * trace and returns false without changing the typeface.
	 */
	private boolean applyFont(final Context context, final String assetName) {
		try {
			if (typeface == null)
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		this.setTypeface(typeface);
		return true;
	}
}
