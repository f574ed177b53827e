/*
 * Returns the current process name, read from the first line of /proc/<pid>/cmdline and cached in
 * static fields. After a read failure the name stays null and the next call tries again.
 */
package app.util;

import android.os.Process;
import android.os.StrictMode;

import common.Checks;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public abstract class ProcessName {
	private static int cachedPid;
	private static String cachedName;
	public static String getProcessName() {
		if (cachedName==null) {
			int pid= cachedPid;
			if (cachedPid==0) {
				pid= Process.myPid();
				cachedPid= pid;
			}
			if (pid>0) {
				BufferedReader reader= null;
				try {
					String text;
					String path= "/proc/"+pid+"/cmdline";
					// Disk reads are allowed only while the file is opened; the previous policy is
					// restored in finally.
					StrictMode.ThreadPolicy policy= StrictMode.allowThreadDiskReads();
					try {
						reader= new BufferedReader(new FileReader(path));
					}
					finally {
						StrictMode.setThreadPolicy(policy);
					}
					text= reader.readLine();
					Checks.notNull(text);
					cachedName= text.trim();
				}
				catch (IOException e) {
					// the name stays unknown
				}
				finally {
					Streams.closeQuietly(reader);
				}
			}
		}
		return cachedName;
	}
}
