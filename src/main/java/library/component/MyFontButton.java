/*
 * Button whose attribute-taking constructors switch its text to a font loaded from the app assets;
 * the context-only constructor keeps the default typeface.
 */
package library.component;

import com.client.app.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MyFontButton extends Button {

	private Typeface typeface;

	public MyFontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadFontAttributes(context, attrs);
	}

	public MyFontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFontAttributes(context, attrs);
	}

	public MyFontButton(Context context) {
		super(context);
	}

	private void loadFontAttributes(Context context, AttributeSet attrs) {
		// The styled array must be recycled after index 0 is read.
		TypedArray custom = context.obtainStyledAttributes(attrs, R.styleable.app);
		applyFont(context, custom.getString(0));
		custom.recycle();
	}

	/**
	 * The Typeface is created at most once per instance and cached in the field. If loading
	 * throws, the trace is printed, false is returned and the default typeface stays.
	 */
	private boolean applyFont(Context context, String assetName) {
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
