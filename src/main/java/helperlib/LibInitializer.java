package helperlib;

import android.content.Context;
import android.os.Build;

/**
 * Holds what the helper library needs to know about its host app. CSHelperLibInitProvider calls
 * init() when the app starts.
 */
public final class LibInitializer
{
	private static Context appContext;

	private LibInitializer()
	{
	}

	public static void init(Context context)
	{
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
	}

	public static boolean isInitialized()
	{
		return appContext != null;
	}

	public static boolean isSdkAtLeast(int sdkInt)
	{
		return Build.VERSION.SDK_INT >= sdkInt;
	}

	public static String getPackageName()
	{
		return appContext.getPackageName();
	}
}
