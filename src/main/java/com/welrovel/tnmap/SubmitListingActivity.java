/*
 * Form screen for sending a listing: a recycler view of field items edits a Listing taken from
 * saved state, from the launching intent, or newly created with id 0. A click on an address item
 * opens a map chooser through the adapter, and a selection of any item calls the adapter's photo
 * picker. Results of both come back through onActivityResult to the adapter. The ok menu item
 * starts an UploadingView whose task posts the listing and then reports state 5 on success or 4 on
 * failure; state 5 finishes the screen. The listing is parcelled into saved state so edits survive
 * recreation.
 */
package com.welrovel.tnmap;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.data.ApiConfig;
import app.data.Listing;
import app.find.SubmitAdapter;
import app.http.Http;
import app.http.RequestBuilder;
import app.ui.UploadingView;

import json.JsonReader;

import loading.LoadStateBase;

public class SubmitListingActivity extends ToolbarActivity implements SubmitAdapter.ItemListener
{
    SubmitAdapter adapter;
    Listing listing;
    /**
     * True while the upload controller reports a non-idle state; onCreateOptionsMenu reads it to
     * disable ok.
     */
    boolean submitting = false;
    UploadingView submitController;

    /**
     * Task body the UploadingView runs when started; it hands back submitListing's return value.
     */
    private int runSubmit(LoadStateBase state) {
        return submitListing();
    }
    // state 5 means the upload is done, 0 means idle
    private void handleSubmitResult(LoadStateBase state, int status, int code, Exception ex) {
        // Any status other than done or idle, including 4 for a failure, counts as submitting and
        // keeps ok disabled.
        if (status == 5) {
            finish();
        } else {
            setSubmitting(status != 0);
        }
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar();
    }

    @Override
    public boolean onItemClick(int position, SubmitAdapter.Item item) {
        // Only address items are handled here; returning false reports every other click as not
        // handled.
        if (item.getType() == SubmitAdapter.FieldType.Address) {
            adapter.openMapChooser(this, item);
            return true;
        }
        return false;
    }

    @Override
    public void onItemSelected(int position, SubmitAdapter.Item item) {
        adapter.pickPhoto(this);
    }

    void setSubmitting(boolean submitting) {
        // invalidateOptionsMenu() runs only when the flag actually flips. onCreateOptionsMenu reads submitting to
        // disable ok.
        if (submitting != this.submitting) {
            this.submitting = submitting;
            invalidateOptionsMenu();
        }
    }

    /**
     * Sends the coordinates, the id (0 for a listing created in onCreate) and one parameter per
     * listing attribute, using request method 2; the reply is parsed off the UI thread by the
     * listener below.
     */
    int submitListing() {
        RequestBuilder req = new RequestBuilder(ApiConfig.getInstance(this).newRequest())
                .addPath("listing/submit.aspx")
                .setMethod(2)
                .addParam("x", Float.toString(listing.posX))
                .addParam("y", Float.toString(listing.posY))
                .addParam("id", Long.toString(listing.listingId))
                .addParam("name", listing.getAttribute("name"))
                .addParam("addr", listing.getAttribute("addr"))
                .addParam("web", listing.getAttribute("web"))
                .addParam("phone", listing.getAttribute("phone"))
                .addParam("district", listing.getAttribute("district"))
                .addParam("org", listing.getAttribute("org"))
                .addParam("unit", listing.getAttribute("unit"))
                .addParam("kind", listing.getAttribute("kind"))
                .addParam("emailMe", listing.getAttribute("emailMe"))
                .addParam("contactMe", listing.getAttribute("contactMe"))
                .addParam("memo", listing.getAttribute("memo"))
                .addParam("content", listing.getAttribute("content"))
                ;
        // When hasPhotoNew is "1", an empty photoNew path sends "delPhoto", otherwise the file is
        // attached under "photo" with its own name; with any other value no photo parameter is
        // sent.
        if (listing.getAttribute("hasPhotoNew").equals("1")) {
            String path = listing.getAttribute("photoNew");
            if (path.isEmpty()) {
                req.addParam("delPhoto", "1");
            } else {
                File pictFile = new File(path);
                req.addFile("photo", pictFile.getName(), pictFile);
            }
        }
        Http.execute(req, new Http.Listener() {
            // Stays -1 when the reply has no "r" field, which onSuccess then treats as a failure.
            int r = -1;
            @Override public int runInBackground(Object tag, JsonReader jr) throws IOException {
                r = -1;
                // Scanning stops at the first nonzero "r"; an r of 0 keeps scanning, so a later
                // nonzero r still wins.
                for (String name : jr.objectNames()) {
                    if (name.equals("r")) {
                        r = jr.nextInt();
                        Log.v("SubmitListingActivity", "onSubmit r=" + r);
                        if (r != 0) break;
                    }
                }
                return r;
            }
            @Override public void onStart(Object tag) { }

            @Override
            public void onSuccess(Object tag, int rs) {
                // 5: done, 4: failed
                int rCode = 5;
                // Any nonzero result, including -1 for a missing "r", becomes failure state 4.
                if (rs != 0) {
                    rCode = 4;
                }
                submitController.setState(rCode);
            }

            @Override
            public void onFailure(Object tag, Exception e) {
                submitController.setState(4);
            }
        });
        return 2;
    }

    void onSubmitClicked() {
        // Starting the controller runs runSubmit; its states come back through handleSubmitResult.
        submitController.start(true);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes the adapter recognises, from the map chooser or photo picker it opened,
        // stop here; all others go to the superclass.
        if (adapter.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_listing);

        Log.v("SubmitListingActivity", "Loading listing details from parcel");
        // Saved state is checked first, so edits made before a recreation are not replaced by the
        // original intent extra.
        if (savedInstanceState != null)
            listing = savedInstanceState.getParcelable("Listing");
        else
            listing = getIntent().getParcelableExtra("Listing");

        if (listing == null) {
            listing = new Listing();
            listing.listingId = 0;
        }

        setupActionBar();
        adapter = new SubmitAdapter(this, this, listing);
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        recyclerView.setAdapter(adapter);
        ArrayList<SubmitAdapter.Item> items = new ArrayList<>();
        // Each item names the listing attribute it edits, such as "name" or "addr", matching the
        // keys submitListing sends.
        items.add(new SubmitAdapter.TextItem(R.string.cap_title, R.string.hint_title, "name"));
        items.add(new SubmitAdapter.PhoneItem(R.string.hint_phone, "phone"));
        items.add(new SubmitAdapter.AddressItem(R.string.hint_addr, "addr"));
        items.add(new SubmitAdapter.UrlItem(R.string.hint_web, "web"));
        items.add(new SubmitAdapter.TextItem(R.string.cap_content, R.string.hint_content, "content"));
        items.add(new SubmitAdapter.PhotoItem(R.string.hint_photo, "photo"));
        // Edits two attributes, memo and contactMe, both of which submitListing sends.
        items.add(new SubmitAdapter.MemoItem("memo", "contactMe"));
        items.add(new SubmitAdapter.TextItem(R.string.cap_myemail, R.string.cap_myemail, "emailMe"));
        adapter.setItems(items);

        submitController = new UploadingView(this);
        submitController.wrapContent(findViewById(android.R.id.content));
        submitController.setTask(this::runSubmit);
        submitController.setStateListener(this::handleSubmitResult);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_submit_listing, menu);
        // Evaluated again each time setSubmitting invalidates the menu.
        menu.findItem(R.id.ok).setEnabled(!submitting);
        return true;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.ok) {
            onSubmitClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        submitController.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        submitController.resume();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate, ahead of the intent extra.
        outState.putParcelable("Listing", listing);
        Log.v("SubmitListingActivity", "Saving listing details to parcel");
    }
}
