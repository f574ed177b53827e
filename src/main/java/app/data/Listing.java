/*
 * Holds one map listing: its id, position, a loaded flag and string attributes. readFields fills
 * it from JSON, and the parcel methods copy the same fields. createLoader wraps a ListingRequest
 * in a LoadStateBase that reports to a weakly held ListingListener. bindTo attaches a Marker and
 * either shows a fixed icon or downloads the "marker" image, which setBitmap then delivers on the
 * UI thread.
 */
package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;

import com.welrovel.helper.ui.BitmapLoader;
import com.welrovel.helper.ui.BitmapSampler;
import com.welrovel.helper.ui.DownloadBitmapLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import json.JsonReader;
import loading.LoadStateBase;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

public class Listing implements BitmapLoader.LoadTarget,Parcelable {
	Map attributes;
	/**
	 * Shared by all listings and built only once, so its pixel size follows the first activity
	 * that bound an uncached marker.
	 */
	static BitmapLoader.FileBitmapDecoder markerTransformer;
	public long listingId;
	public float posX,posY;
	AppCompatActivity activity;
	public Marker target;
	/**
	 * loaded turns true only after a fetched response parsed; cached picks the fixed resource icon
	 * instead of a download.
	 */
	public boolean loaded,cached;
	public interface ListingListener {
		void onStateChanged(Listing item, LookupRepository.SyncStatus status);
	}
	public int describeContents() {
		return 0;
	}
	public static final Parcelable.Creator<Listing> CREATOR= new Parcelable.Creator<Listing>() {
		public Listing createFromParcel(Parcel in) {
			Listing result= new Listing();
			result.readFromParcel(in);
			return result;
		}
		public Listing[] newArray(int size) {
			return new Listing[size];
		}
	};
	@Override
	public int getTargetWidth() {
		return 128;
	}

	@Override
	public int getTargetHeight() {
		return 128;
	}

	@Override
	public void setBitmap(final Bitmap bitmap) {
		// The loader may call this off the UI thread, so delivery is posted there; with no marker
		// bound nothing happens and the activity stays held.
		if (target!=null)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					deliverBitmap(bitmap);
				}
			});
	}
	private void deliverBitmap(Bitmap bitmap) {
    	// Checked again because bindTo may have run with cached set before the posted task ran;
    	// alpha 1 reveals the marker that bindTo hid.
    	if (target!=null && !cached) {
    		BitmapDescriptor descriptor= BitmapDescriptorFactory.fromBitmap(bitmap);
    		target.setIcon(descriptor);
    		target.setAlpha(1);
    	}
    	activity= null;
	}
	@Override
	public boolean onStateChanged(int state) {
		return true;
	}
	public String getValueFor(Context context,String name) {
		return getAttribute(name);
	}
	public String getIdText() {
		return Long.toString(listingId);
	}
	/**
	 * Never returns null: a missing key gives "", and a phone value under five characters, such as
	 * "1234", also becomes "".
	 */
	public String getAttribute(String key) {
		if (attributes==null)
			attributes= new HashMap();
		String value= (String)attributes.get(key);
		if (value==null)
			return "";
		if (key.equals("phone")) {
			if (value.length()<5)
				value= "";
		}
		return value;
	}
	public boolean hasAttribute(String key) {
		String value= getAttribute(key);
		return value!=null && value.length()>0;
	}
	/**
	 * The listener is held weakly so the loader does not keep it alive. States 2 and 4 map to
	 * Pending and Failed, and 5 maps to UpToDate only if a response parsed. Any other state
	 * notifies nobody.
	 */
	public LoadStateBase createLoader(Context context,ListingListener listener) {
		final WeakReference listenerRef= new WeakReference(listener);
		final LoadStateBase.Loader loader= new ListingRequest(this,context,listenerRef);
		return new LoadStateBase(context,loader,new LoadStateBase.StateListener() {
			public void onStateChanged(LoadStateBase state, int newState, int oldState, Exception failure) {
				final LookupRepository.SyncStatus status;
				switch (newState) {
				case 5:
					status= loaded? LookupRepository.SyncStatus.UpToDate: LookupRepository.SyncStatus.Failed;
					break;
				case 2:
					status= LookupRepository.SyncStatus.Pending;
					break;
				case 4:
					status= LookupRepository.SyncStatus.Failed;
					break;
				default:
					return;
				}
				notifyListener(listenerRef,status);
			}
		}, true);
	}
	/**
	 * Reads in the order writeToParcel writes: a long, two floats, an int flag, then a Bundle of
	 * strings; target, activity and cached are not restored.
	 */
	public void readFromParcel(Parcel in) {
		listingId= in.readLong();
		posX= in.readFloat();
		posY= in.readFloat();
		loaded= in.readInt()==1;
		attributes= new HashMap();
		Bundle bundle= in.readBundle();
		Iterator names= bundle.keySet().iterator();
		while (names.hasNext()) {
			String key= (String)names.next();
			String value= bundle.getString(key);
			attributes.put(key,value);
		}
	}	
	/**
	 * Stops with false once "r" holds a nonzero code, keeping fields already read; keys other than
	 * "m" go to readField.
	 */
	public boolean readFields(JsonReader in) throws IOException {
		Iterator i= in.objectNames().iterator();
		while (i.hasNext()) {
			String name= (String)i.next();
			if (name.equals("r")) {
				int errorCode= in.nextInt();
				if (errorCode!=0)
					return false;
			}
			else if (!name.equals("m"))
				readField(in,name);
		}
		return true;
	}
	boolean readField(JsonReader in,String name) throws IOException {
		if (name.equals("id"))
			listingId= in.nextLong();
		else if (name.equals("x")) {
			try {
				posX= (float)in.nextDouble();
			}
			catch (Exception e) {
				in.skipValue();
				posX= 0;
			}
		}
		else if (name.equals("y")) {
			try {
				posY= (float)in.nextDouble();
			}
			catch (Exception e) {
				in.skipValue();
				posY= 0;
			}
		}
		else {
			if (attributes==null)
				attributes= new HashMap();
			// Only the low 16 bits of the peeked type are compared. Booleans carry 0x1000 too.
			int t= in.peek()&0xFFFF;
			// Tokens with bit 0x1000 set are stored as text, apart from 4104, which falls to the
			// boolean branch and is saved as "1" or "0".
			if ((t&0x1000)==0x1000 && t!=4104)
				attributes.put(name,in.nextString());
			else if (t==4104 || t==69640) {
				boolean x= in.nextBoolean();
				attributes.put(name,x? "1": "0");
			}
			else if (t==9) {
				// a null value removes the attribute
				attributes.remove(name);
				in.nextNull();
			}
			else {
				Log.d("Listing","Unparsable key="+name+" value_type="+t);
				in.skipValue();
			}
		}
		return true;
	}
	public void bindTo(AppCompatActivity activity,DownloadBitmapLoader loader, Marker target, boolean cached) {
		this.target= target;
		this.activity= activity;
		this.cached= cached;
		String url= getAttribute("marker");
		// A cached listing shows the fixed icon at once; otherwise the marker stays invisible
		// until setBitmap supplies the downloaded one.
		if (cached) {
			target.setIcon(BitmapDescriptorFactory.fromResource(2131230981));
			target.setAlpha(1);
		}
		else {
			target.setAlpha(0);
			if (markerTransformer==null) {
				final Bitmap markerBitmap= BitmapFactory.decodeResource(activity.getResources(),2131230980);
				// 20 density-independent pixels, e.g. 40 px at density 2.
				final int size= (int)(activity.getResources().getDisplayMetrics().density*20);
				// Integer halving: a 100-pixel base gives x=50, a clip circle of radius 35 at
				// (50,50) and bounds 15 to 85 around it.
				final float x= markerBitmap.getWidth()/2;
				final Path clip= new Path();
				clip.addCircle(x,x,0.7f*x,Path.Direction.CCW);
				final Rect bounds= new Rect((int)(0.3f*x),(int)(0.3f*x),(int)(1.7f*x),(int)(1.7f*x));
				markerTransformer= new BitmapLoader.FileBitmapDecoder() {
	   				public Bitmap decode(File file) {
	   					// Each decode draws on a fresh mutable copy, leaving the shared base
	   					// bitmap untouched.
	   					Bitmap result= markerBitmap.copy(markerBitmap.getConfig(),true);
	   					Bitmap src= BitmapSampler.decodeFile(file.getAbsolutePath(),size,size,3);
	   					Canvas canvas= new Canvas(result);
	   					canvas.clipPath(clip);
	   					canvas.drawBitmap(src,null,bounds,null);
	   					return result;
				    }
				};
			}
			loader.loadInto(this,URLUtil.guessFileName(url,null,null),url,markerTransformer);
		}
	}
	public void setAttribute(String key, String value) {
		if (value==null)
			value= "";
		if (attributes==null)
			attributes= new HashMap();
		attributes.put(key,value);
	}
 	protected void notifyListener(WeakReference listenerRef, LookupRepository.SyncStatus status) {
		// Once the listener has been collected, the status is dropped.
		ListingListener listener= (ListingListener)listenerRef.get();
		if (listener!=null)
			listener.onStateChanged(this,status);
	}
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(listingId);
		out.writeFloat(posX);
		out.writeFloat(posY);
		out.writeInt(loaded? 1: 0);
		Bundle bundle= new Bundle();
		if (attributes==null)
			attributes= new HashMap();
		Iterator i= attributes.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e= (Map.Entry)i.next();
			bundle.putString((String)e.getKey(),(String)e.getValue());
		}
		out.writeBundle(bundle);
	}
}
