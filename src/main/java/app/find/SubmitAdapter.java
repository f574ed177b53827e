/*
 * Drives a RecyclerView form that edits one Listing: each Item subclass names a FieldType,
 * getItemViewType turns it into an ordinal, and onCreateViewHolder maps that back to a holder that
 * fills its views from the Listing attribute under the item's key and writes edits straight back.
 * Address rows also geocode typed text on a background AsyncTask into the shared posX/posY
 * coordinates and draw them on a small MapView. openMapChooser and pickPhoto start activities with
 * request codes 19201 and 19202. The host must pass their results to onActivityResult, which
 * updates the Listing and rebinds every row. The photoFile field links pickPhoto to the camera
 * branch of onActivityResult, so pickPhoto must run on the same adapter before that result
 * arrives.
 */
package app.find;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Listing;
import app.http.DownloadManager;
import com.welrovel.helper.ui.BitmapLoader;
import com.welrovel.helper.ui.BitmapSampler;
import com.welrovel.helper.ui.DownloadBitmapLoader;
import com.welrovel.tnmap.MapChooserActivity;
import com.welrovel.tnmap.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import json.StorageDirs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SubmitAdapter extends RecyclerView.Adapter<SubmitAdapter.BaseHolder> {

    /**
     * Host callbacks: onItemClick gets the first chance at row taps, and onItemSelected receives
     * taps on a photo row's image and camera button.
     */
    private final ItemListener listener;

    /**
     * Only the application context is kept, so the adapter holds no activity; it serves the
     * content resolver, package manager and storage directories.
     */
    private Context context;
    /**
     * Expected to hold Item objects; null until setItems, and while null the adapter reports zero
     * rows.
     */
    private List items;
    /**
     * Shared record that every holder reads and writes: string attributes by key, plus posX as
     * longitude and posY as latitude, where 0,0 means no position is set.
     */
    private Listing store;

    /**
     * Displays the newly saved local photo file in PhotoHolder.
     */
    BitmapLoader imageLoader;
    /**
     * Loads the existing "photo" attribute from its URL in PhotoHolder; it gets the constructor's
     * context, not the application context kept above.
     */
    DownloadBitmapLoader photoCache;
    /**
     * Temp file handed to camera apps as EXTRA_OUTPUT by pickPhoto; onActivityResult reads and
     * deletes it when the result carries no data URI.
     */
    private File photoFile;

    public SubmitAdapter(Context context, ItemListener listener, Listing listingStore) {
        this.context = context.getApplicationContext();
        this.items = null;
        this.listener = listener;
        this.store = listingStore;
        this.photoCache =
                new DownloadBitmapLoader(context, "UploadedPhotos", DownloadManager.FLAG_EXTERNAL);
        this.photoCache.setDefaultFlags(DownloadManager.FLAG_USE_CACHED);
        this.photoCache.setDecodeFlags(3);
        imageLoader = new BitmapLoader(context);
    }

    /**
     * Implemented by the host; onItemClick returns true to consume a tap or false to let the
     * item's own onClick run.
     */
    public interface ItemListener {
        void onItemSelected(int position, Item item);

        boolean onItemClick(int position, Item item);
    }

    /**
     * Starts the map chooser with request code 19201, sending the current address text; the item
     * must be an AddressItem or the cast throws ClassCastException.
     */
    public void openMapChooser(Activity activity, Item item) {
        KeyedItem ki = (AddressItem) item;
        Intent intent = new Intent(activity, MapChooserActivity.class);
        intent.putExtra("field", ki.key);
        intent.putExtra("addr", store.getAttribute(ki.key));
        // Coordinates are sent only when both are non-zero, so a point with either axis at exactly
        // 0 opens the chooser with no starting position.
        if(store.posX != 0 && store.posY != 0) {
            intent.putExtra("x", store.posX);
            intent.putExtra("y", store.posY);
            Log.v("SubmitRecyclerViewAdp", "Modifying " + store.posX + "," + store.posY);
        }
        activity.startActivityForResult(intent, 19201);
    }

    /**
     * Returns null when no list is set; otherwise the position must be a valid index into the
     * list.
     */
    public Item getItem(int position) {
        return items != null ? (Item) items.get(position) : null;
    }

    /**
     * Creates an empty, uniquely named cam_*.jpg file in the storage directory from StorageDirs,
     * or in the cache directory when that is null; returns null if creation fails.
     */
    protected File createPhotoFile() {
        File dir = StorageDirs.getFilesDir(context);
        if (dir == null)
            dir = context.getCacheDir();
        File image = null;
        try {
            image = File.createTempFile("cam_", ".jpg", dir);
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
        }
        return image;
    }


    /**
     * Handles only the two request codes this adapter starts and returns false for any other, so
     * the caller can route it elsewhere. 19201 counts as handled even when cancelled; 19202
     * returns true only when a new photo was stored.
     */
    public boolean onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        if (requestCode == 19201) {
            if (resultCode == Activity.RESULT_OK) {
                // The chooser returns float extras "x" (longitude) and "y" (latitude); a missing
                // extra becomes 0, which the rest of the adapter reads as no position.
                store.posX = data.getFloatExtra("x", 0);
                store.posY = data.getFloatExtra("y", 0);
                Log.v("SubmitRecyclerViewAdp", "Modified " + store.posX + "," + store.posY);
                // Rebinds every row so AddressHolder moves its marker to the returned point.
                notifyDataSetChanged();
            }
            return true;
        }
        else if(requestCode == 19202) {
            boolean result = false;
            if(resultCode == Activity.RESULT_OK) {
                // A URI in data means the picker returned a content URI. Otherwise a camera app
                // wrote to photoFile, which was passed as EXTRA_OUTPUT in pickPhoto.
                if (data != null && data.getData() != null) {
                    //Chooser
                    Uri uri = data.getData();
                    InputStream stream;
                    try {
                        stream = context.getContentResolver().openInputStream(uri);
                        // The picked image is decoded here and re-saved as a local JPEG by
                        // setPhotoBitmap, so the Listing stores a file path, not the content URI.
                        // A FileNotFoundException leaves result false.
                        Bitmap bitmap = BitmapSampler.decodeStream(stream,
                                1280,
                                1280,
                                10
                        );
                        setPhotoBitmap(bitmap);
                        result = true;
                    } catch (FileNotFoundException e) {
                    }
                } else if (photoFile.exists()) {
                    //Camera
                    Bitmap bitmap = BitmapSampler.decodeFile(photoFile.getAbsolutePath(),
                            1280,
                            1280,
                            10
                    );
                    // The camera's file is deleted after setPhotoBitmap has copied its bitmap into
                    // a new temp file, so only the re-encoded copy remains.
                    setPhotoBitmap(bitmap);
                    photoFile.delete();
                    result = true;
                }
            }
            return result;
        }
        else {
            return false;
        }
    }

    /**
     * Row kinds; getItemViewType uses the ordinal, so the declaration order fixes the view type
     * numbers, from IconText as 0 to Memo as 6.
     */
    public enum FieldType {
        IconText,
        Category,
        Phone,
        Address,
        URL,
        Photo,
        Memo
    }

    public void bindItem(BaseHolder holder, int position) {
        Item item = getItem(position);
        holder.bind(item);
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is an ordinal from getItemViewType; for example a MemoItem yields 6, which maps
        // back to Memo and a MemoHolder. Category has no case, so it reaches default and gets
        // null.
        FieldType ft = FieldType.values()[viewType];
        switch (ft) {
            case IconText:
            case Phone:
            case URL:
                // Text, phone and URL rows share one layout and differ only in the label, hint and
                // input type their item supplies.
                return new TextFieldHolder(parent, inflater);
            case Address:
                return new AddressHolder(parent, inflater);
            case Photo:
                return new PhotoHolder(parent, inflater);
            case Memo:
                return new MemoHolder(parent, inflater);
            default:
                return null;
        }
    }

    /**
     * Keeps the given list by reference and rebinds all rows.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return items != null ? getItem(position).getType().ordinal() : 0;
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * A non-null bitmap is saved as a JPEG at quality 90 in a new temp file, and its path goes to
     * "photoNew"; if the file cannot be written, it is deleted and nothing changes. Null deletes
     * the previous "photoNew" file and stores an empty path. In both cases "hasPhotoNew" becomes
     * "1", so PhotoHolder shows no photo instead of falling back to "photo".
     */
    private void setPhotoBitmap(Bitmap bitmap) {
        if(bitmap != null) {
            File photoFile = createPhotoFile();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                photoFile.createNewFile();

                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                byte[] b = stream.toByteArray();
                System.out.println("pic:" + b.toString());

            } catch (Exception e) {
                e.printStackTrace();
                photoFile.delete();
                return;
            }
            photoFile.deleteOnExit();

            store.setAttribute("hasPhotoNew", "1");
            store.setAttribute("photoNew", photoFile.getAbsolutePath());
        } else {
            String oldPhotoFile = store.getAttribute("photoNew");
            if(!oldPhotoFile.isEmpty()) {
                File file = new File(oldPhotoFile);
                file.delete();
            }
            store.setAttribute("hasPhotoNew", "1");
            store.setAttribute("photoNew", "");
        }
        notifyDataSetChanged();
    }

    /**
     * Offers a chooser with image content pickers plus one explicit capture intent for each
     * activity that handles ACTION_IMAGE_CAPTURE, started with request code 19202.
     */
    public void pickPhoto(final Activity activity) {
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<Intent> cameraIntents = new ArrayList<Intent>();
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // All capture intents share this one file, so whichever camera app is picked writes to the
        // path onActivityResult later reads.
        photoFile = createPhotoFile();
        for (final ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            // Each camera activity is targeted explicitly so it appears as its own entry in the
            // chooser.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(".nomedia", ".nomedia");
            createPhotoFile();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            cameraIntents.add(intent);
        }

        final Intent pickerIntent = new Intent();
        pickerIntent.setType("image/*");
        pickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        final Intent chooserIntent = Intent.createChooser(pickerIntent,
                activity.getString(R.string.title_activity_photo_chooser));

        // EXTRA_INITIAL_INTENTS adds the camera entries to the chooser next to the apps that
        // answer the ACTION_GET_CONTENT picker.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[]{})
        );
        activity.startActivityForResult(chooserIntent, 19202);
    }

    /**
     * Base for all rows. bind stores the item and attaches or clears the row click listener, which
     * matters because a recycled view keeps the listener set for its earlier item.
     */
    public abstract class BaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Item item;

        BaseHolder(View view) {
            super(view);
        }

        public BaseHolder(ViewGroup parent, LayoutInflater inflater, int layoutId) {
            this(inflater.inflate(layoutId, parent, false));
        }

        public void bind(Item item) {
            this.item = item;
            itemView.setOnClickListener(
                    (item.isClickable()
                            ? this
                            : null
                    )
            );
        }

        @Override
        public void onClick(View v) {
            // Passes 0 as the position; only when the host returns false does the item's onClick
            // run, which is a no-op in Item.
            if(!listener.onItemClick(0, item)) {
                item.onClick(v);
            }
        }
    }

    /**
     * Single-line editor for a TextItem: caption and hint come from resource ids, and each edit is
     * written to the Listing under the item's key.
     */
    public class TextFieldHolder extends BaseHolder implements TextWatcher {
        final TextView caption;
        final EditText input;
        /**
         * Hides BaseHolder.item; bind sets both, this one typed as TextItem.
         */
        TextItem item;

        public TextFieldHolder(ViewGroup parent, LayoutInflater inflater, int layoutId) {
            super(parent, inflater, layoutId);
            caption = itemView.findViewById(R.id.cap);
            input = itemView.findViewById(R.id.content);
        }

        public TextFieldHolder(ViewGroup parent, LayoutInflater inflater) {
            this(parent, inflater, R.layout.submit_field_singleedit);
        }

        @Override
        public void bind(Item item) {
            super.bind(item);
            this.item = (TextItem) item;
            caption.setText(this.item.label);
            input.setHint(this.item.hint);
            // Removing the watcher before setText keeps the programmatic fill from writing the
            // value back and, in AddressHolder, from starting a geocode; it is re-added before the
            // user can type.
            input.removeTextChangedListener(this);
            input.setText(store.getAttribute(this.item.key));
            input.addTextChangedListener(this);
            input.setInputType(this.item.getInputType());
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Stores the whole current text on every edit, so the Listing follows the field
            // keystroke by keystroke.
            store.setAttribute(item.key, s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Address row: a text field whose edits are geocoded, plus a map preview with gestures off
     * that shows posX/posY; taps on the map act as taps on the row.
     */
    public class AddressHolder extends TextFieldHolder
            implements OnMapReadyCallback, GoogleMap.OnMapClickListener
    {
        MapView mapView;
        /**
         * Null until onMapReady, and updateMap does nothing before then.
         */
        GoogleMap map;
        /**
         * A third item field, after BaseHolder's and TextFieldHolder's; it is null until the first
         * bind, which afterTextChanged uses to ignore edits before binding.
         */
        AddressItem item;
        /**
         * Device location read once in onMapReady and used to centre the map when no position is
         * set; it stays null without location permission or a fix.
         */
        Location lastLocation;
        Marker marker;

        public AddressHolder(ViewGroup parent, LayoutInflater inflater) {
            super(parent, inflater, R.layout.submit_field_chooseaddr);
            mapView = itemView.findViewById(R.id.map);
            // getMapAsync answers asynchronously, so onMapReady may come before or after the first
            // bind; both paths call updateMap, and whichever runs second draws the position.
            mapView.onCreate(null);
            mapView.getMapAsync(this);
        }

        @Override
        public void bind(Item item) {
            Log.v("SubmitRecyclerViewAdp", "binding row " + store.posX + "," + store.posY);
            input.removeTextChangedListener(this); //Don't geocode the text set while binding
            super.bind(item);
            input.addTextChangedListener(this);
            this.item = (AddressItem) item;
            mapView.onResume();
            updateMap();
        }

        /**
         * Moves the camera to zoom 15. With 0,0 it removes any marker and centres on lastLocation
         * when known; otherwise it moves the one marker, adding it the first time.
         */
        void updateMap() {
            if (map == null) return;
            if (item == null) return;
            Log.v("SubmitRecyclerViewAdp", "Showing " + store.posX + "," + store.posY);
            if (store.posX == 0 && store.posY == 0) {
                if (marker != null) {
                    marker.remove();
                    marker = null;
                }
                if (lastLocation != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(
                                    lastLocation.getLatitude(),
                                    lastLocation.getLongitude()
                            ), 15
                    ));
                }
                return;
            }
            // LatLng takes latitude first, so posY goes first: posX 2.35 and posY 48.85 place the
            // marker at latitude 48.85, longitude 2.35.
            LatLng point = new LatLng(store.posY, store.posX);

            if(marker != null) {
                marker.setPosition(point);
            } else {
                marker = map.addMarker(new MarkerOptions().position(point));
            }

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            if(item == null) return;
            final String text = editable.toString();
            // Text equal to the stored value is skipped, so refilling the field on rebind starts
            // no geocode; the text is stored before the task starts, so an unchanged value is not
            // geocoded again.
            if(text.equals(store.getAttribute(item.key))) return;
            Log.v("SubmitRecyclerViewAdp", "text changed for " + store.posX + "," + store.posY);
            final Geocoder coder = new Geocoder(mapView.getContext());
            super.afterTextChanged(editable); //Set attr
            // The lookup runs in doInBackground off the main thread, and onPostExecute applies it
            // on the main thread, where changing store and the map is allowed. Each change of the
            // text starts its own task.
            AsyncTask<String, Object, Address> task =
                    new AsyncTask<String, Object, Address>() {
                        protected Address geocode(String... params) {
                            Address address = null;
                            List<Address> list = null;
                            try {
                                // Asks for at most one match; an exception or an empty list yields
                                // null, and a null result leaves the position unchanged.
                                list = coder.getFromLocationName(text, 1);
                            } catch (Exception e) {
                            }
                            if (list == null || !(list.size() > 0)) {
                                address = null;
                            } else {
                                address = list.get(0);
                            }
                            return address;
                        }

                        protected void applyAddress(Address address) {
                            if (address != null) {
                                // Longitude goes to posX and latitude to posY, narrowed from
                                // double to float.
                                store.posX = (float) address.getLongitude();
                                store.posY = (float) address.getLatitude();
                                updateMap();
                            }
                        }

                        @Override
                        protected Address doInBackground(String... params) {
                            return geocode(params);
                        }

                        @Override
                        protected void onPostExecute(Address address) {
                            applyAddress(address);
                        }
                    };
            task.execute(editable.toString());
        }

        /**
         * Sets the map up as a still preview: all gestures and on-map controls are off, and map
         * clicks go to onMapClick.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            Log.v("SubmitRecyclerViewAdp", "MapReady");
            map = googleMap;
            map.setOnMapClickListener(this);
            MapsInitializer.initialize(mapView.getContext());
            UiSettings settings = map.getUiSettings();
            settings.setAllGesturesEnabled(false);
            settings.setMyLocationButtonEnabled(false);
            settings.setZoomControlsEnabled(false);
            settings.setMapToolbarEnabled(false);
            // Enabling the location layer throws SecurityException without location permission; it
            // is caught and lastLocation stays null. getMyLocation may also return null when no
            // fix is known.
            try {
                map.setMyLocationEnabled(true);
                lastLocation = map.getMyLocation();
            } catch(SecurityException e) {}
            updateMap();
        }

        /**
         * With gestures off, a map tap would otherwise do nothing, so it goes through
         * BaseHolder.onClick like a row tap.
         */
        @Override
        public void onMapClick(LatLng point) {
            super.onClick(mapView);
        }
    }

    /**
     * Multi-line memo field plus a checkbox whose state is stored as "1" or "0" under the item's
     * contactKey.
     */
    public class MemoHolder extends BaseHolder implements TextWatcher,
            CompoundButton.OnCheckedChangeListener {
        final EditText memoInput;
        final CheckBox contactCheck;
        MemoItem item;

        public MemoHolder(ViewGroup parent, LayoutInflater inflater) {
            super(parent, inflater, R.layout.submit_field_memo);
            memoInput = itemView.findViewById(R.id.content);
            contactCheck = itemView.findViewById(R.id.contact_me);
        }

        @Override
        public void bind(Item _item) {
            super.bind(_item);
            item = (MemoItem) _item;
            memoInput.removeTextChangedListener(this);
            memoInput.setText(store.getAttribute(item.key));
            memoInput.addTextChangedListener(this);
            // Any value other than "1" shows unchecked. A recycled row still has its earlier
            // listener here, but item already points at the new MemoItem and the value matches the
            // store, so nothing is written.
            contactCheck.setChecked(store.getAttribute(item.contactKey).equals("1"));
            contactCheck.setOnCheckedChangeListener(this);
            memoInput.setInputType(item.getInputType());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            store.setAttribute(item.key, s.toString());
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Writes only when the box differs from the stored value, so a setChecked during bind
            // leaves the Listing untouched.
            boolean currentlyChecked = store.getAttribute(item.contactKey).equals("1");
            if(currentlyChecked != isChecked) {
                store.setAttribute(item.contactKey, isChecked ? "1" : "0");
            }
        }
    }

    /**
     * Photo row: shows the new local photo when "hasPhotoNew" is "1", otherwise the existing
     * "photo" URL, and switches the camera and clear buttons to match.
     */
    public class PhotoHolder extends BaseHolder {
        final ImageView photoView;
        final ImageButton cameraButton;
        final ImageButton clearButton;
        PhotoItem item;

        public PhotoHolder(ViewGroup parent, LayoutInflater inflater) {
            super(parent, inflater, R.layout.submit_field_photo);
            photoView = itemView.findViewById(R.id.content);
            cameraButton = itemView.findViewById(R.id.btn_camera);
            clearButton = itemView.findViewById(R.id.btn_clear);
            // The image and camera button only report onItemSelected to the host; they do not
            // start the picker themselves.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubmitAdapter.this.listener.onItemSelected(0, item);
                }
            };
            photoView.setOnClickListener(listener);
            cameraButton.setOnClickListener(listener);
            // Clearing stores an empty new photo, which also hides an existing "photo" URL because
            // hasPhotoNew becomes "1".
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubmitAdapter.this.setPhotoBitmap(null);
                }
            });
        }

        @Override
        public void bind(Item _item) {
            super.bind(_item);
            item = (PhotoItem) _item;

            final String path;
            boolean changed = false;
            // Once hasPhotoNew is "1" the "photo" URL is not consulted, even when photoNew is
            // empty.
            if(store.getAttribute("hasPhotoNew").equals("1")) {
                path = store.getAttribute("photoNew");
                if (!path.isEmpty()) {
                    // The load is posted to the view's queue, so it runs after bind returns and
                    // after the visibility below is set; the loader gets the path and a file name
                    // guessed from it.
                    photoView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageLoader.display(photoView,
                                    URLUtil.guessFileName(path, null, null),
                                    new File(path),
                                    null, null
                            );
                        }
                    });
                    changed = true;
                }
            } else {
                path = store.getAttribute("photo");
                if (!path.isEmpty()) {
                    photoView.post(new Runnable() {
                        @Override
                        public void run() {
                            photoCache.loadUrlIntoView(photoView,
                                    URLUtil.guessFileName(path, null, null),
                                    path,
                                    null, null
                            );
                        }
                    });
                    changed = true;
                }
            }

            // Set proper visibility based on whether photo is set
            if (changed) {
                photoView.setVisibility(View.VISIBLE);
                // Photo is set: Show the clear/remove button
                clearButton.setVisibility(View.VISIBLE);
                // Hide the Camera button
                cameraButton.setVisibility(View.GONE);
            } else {
                photoView.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the clear button's space in the layout.
                clearButton.setVisibility(View.INVISIBLE);
                cameraButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Base row model: getType picks the holder. Items are not clickable and ignore clicks unless a
     * subclass overrides these, and none in this adapter do.
     */
    public static abstract class Item implements View.OnClickListener {
        public abstract FieldType getType();

        boolean isClickable() {
            return false;
        }

        @Override
        public void onClick(View view) {}
    }

    /**
     * Item tied to one Listing attribute by key, with a plain text keyboard unless a subclass
     * overrides getInputType.
     */
    public static abstract class KeyedItem extends Item {
        public String key;

        public KeyedItem(String key) {
            this.key = key;
        }

        public int getInputType() {
            return android.text.InputType.TYPE_CLASS_TEXT;
        }
    }

    /**
     * Address field with a fixed address caption; only the hint comes from the caller.
     */
    public static class AddressItem extends TextItem {
        public AddressItem(int hint, String key) {
            super(R.string.cap_addr, hint, key);
        }

        @Override
        public FieldType getType() {
            return FieldType.Address;
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
        }
    }

    /**
     * label and hint are string resource ids that TextFieldHolder.bind applies to the caption and
     * input.
     */
    public static class TextItem extends KeyedItem {
        int label, hint;

        public TextItem(int caption, int hint, String key) {
            super(key);
            label = caption;
            this.hint = hint;
        }

        @Override
        public FieldType getType() {
            return FieldType.IconText;
        }
    }

    public static class PhoneItem extends TextItem {
        public PhoneItem(int hint, String key) {
            // The label is fixed. Only the hint comes from the caller.
            super(R.string.cap_phone, hint, key);
        }

        @Override
        public FieldType getType() {
            return FieldType.Phone;
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_PHONE;
        }
    }

    /**
     * URL field with a fixed web caption and a URI keyboard.
     */
    public static class UrlItem extends TextItem {
        public UrlItem(int hint, String key) {
            super(R.string.cap_web, hint, key);
        }

        @Override
        public FieldType getType() {
            return FieldType.URL;
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_URI;
        }
    }

    /**
     * PhotoHolder and setPhotoBitmap use the fixed attributes "photo", "photoNew" and
     * "hasPhotoNew", not this item's key.
     */
    public static class PhotoItem extends KeyedItem {
        public PhotoItem(int hint, String key) {
            super(key);
        }

        @Override
        public FieldType getType() {
            return FieldType.Photo;
        }
    }

    public static class MemoItem extends KeyedItem {
        String contactKey;

        public MemoItem(String key, String contactKey) {
            super(key);
            this.contactKey = contactKey;
        }

        @Override
        public FieldType getType() {
            return FieldType.Memo;
        }

        /**
         * Multi-line keyboard flags for long free text, set on the memo field in MemoHolder.bind.
         */
        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
        }
    }
}
