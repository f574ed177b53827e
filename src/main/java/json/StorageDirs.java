/*
 * Resolves the app's external cache and files directories. On first use it picks an implementation
 * by platform level and keeps it in the static strategy that both getters share. From FROYO up it
 * asks the Context; below that it builds paths under external storage named after the package and
 * creates them.
 */
package json;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import helperlib.LibInitializer;

public abstract class StorageDirs
{
	static DirStrategy strategy;
	
	public static File getCacheDir(final Context context) {
		if (StorageDirs.strategy == null) {
			StorageDirs.strategy = (LibInitializer.isSdkAtLeast(Build.VERSION_CODES.FROYO) ? new ContextStorageDirs() : new LegacyStorageDirs());
		}
		return StorageDirs.strategy.getCacheDir(context);
	}
	
	public static File getFilesDir(final Context context) {
		if (StorageDirs.strategy == null) {
			StorageDirs.strategy = (LibInitializer.isSdkAtLeast(Build.VERSION_CODES.FROYO) ? new ContextStorageDirs() : new LegacyStorageDirs());
		}
		return StorageDirs.strategy.getFilesDir(context);
	}
	
	static class LegacyStorageDirs extends DirStrategy
	{
		@Override
		File getCacheDir(final Context context) {
			final File result = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + LibInitializer.getPackageName() + "/cache/");
			// mkdirs returns false for a directory that already exists, so isDirectory accepts
			// that case. Null means the directory neither existed nor could be made.
			if (result.mkdirs() || result.isDirectory()) {
				return result;
			}
			return null;
		}
		
		@Override
		File getFilesDir(final Context context) {
			final File result = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + LibInitializer.getPackageName() + "/files/");
			if (result.mkdirs() || result.isDirectory()) {
				return result;
			}
			return null;
		}
	}
	
	static class ContextStorageDirs extends DirStrategy
	{
		@Override
		File getCacheDir(final Context context) {
			return context.getExternalCacheDir();
		}
		
		@Override
		File getFilesDir(final Context context) {
			// Passing null asks for the root files directory rather than a typed subdirectory.
			return context.getExternalFilesDir(null);
		}
	}
	
	abstract static class DirStrategy
	{
		abstract File getCacheDir(final Context context);
		
		abstract File getFilesDir(final Context context);
	}
}
