package helperlib;

import com.welrovel.tnmap.R;

/**
 * The styleable arrays and indexes of the helper widgets, from the host app's R
 * (res/values/attrs.xml): HelperSpinner for Spinner, FlickableLayout for FlickableLayout.
 */
public final class SpinnerAttrIds
{
	public static final int[] attrs = R.styleable.HelperSpinner;
	public static final int hintTextAttr = R.styleable.HelperSpinner_hintText;
	public static final int hintColorAttr = R.styleable.HelperSpinner_hintColor;
	public static final int hintViewAttr = R.styleable.HelperSpinner_hintView;
	public static final int firstItemIsNullAttr = R.styleable.HelperSpinner_firstItemIsNull;

	public static final int[] styleable = R.styleable.FlickableLayout;
	public static final int wrapAround = R.styleable.FlickableLayout_wrapAround;
	public static final int autoplay = R.styleable.FlickableLayout_autoplay;
	public static final int autoplayInterval = R.styleable.FlickableLayout_autoplayInterval;
	public static final int allowFlick = R.styleable.FlickableLayout_allowFlick;

	private SpinnerAttrIds()
	{
	}
}
