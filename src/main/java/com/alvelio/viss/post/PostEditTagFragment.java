/*
 * Shows a post image and lets the user place tags on it by tapping, either while creating a new
 * post or while editing the tags of an existing one. Once the container has been laid out,
 * onDataReady loads the image from a bitmap argument, a web URL or a local content/file URI;
 * onImageReady and layoutTags then scale it and hand the visible tags to the TagPanelView. A tap
 * stores its position in currentTag and opens SelectTagFragment, whose choice returns through
 * onTagSelect and is appended to tags (new post) or tagsAdded (edit). On submit, edit mode sends
 * tagsAdded and tagsIdDeleted to the server and returns them to the hosting activity. Add mode
 * first asks CaptionActivity for a caption and share options, then hands the post JSON and an
 * image file path to UploadService. The arrays tags, tagsAdded and tagsIdDeleted, plus currentTag,
 * are the state shared by all these paths.
 */
package com.alvelio.viss.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alvelio.viss.CaptionActivity;
import com.alvelio.viss.R;
import com.alvelio.viss.UploadService;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookManager;
import com.alvelio.viss.base.VSImageView;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.TextUtil;
import com.alvelio.viss.commons.UriConverter;
import com.alvelio.viss.commons.Util;
import com.alvelio.viss.commons.bitmap.ImageUtil;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.fragment.SelectTagFragment;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.view.TagPanelView;
import com.alvelio.viss.view.TagView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter of SelectTagFragment, so a tag chosen there comes back through onTagSelect.
 */
public class PostEditTagFragment extends Fragment implements SelectTagFragment.SelectTagViewAdapter {

    /**
     * Mode is read from EXTRA_MODE. Any other value, including the default 0, hides the tag panel
     * and makes the submit button do nothing.
     */
    public final static int MODE_ADD_NEW = 0x01;
    public final static int MODE_EDIT = 0x02;

    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_IMAGE = "image";
    public static final String EXTRA_POST_JSON = "post_json";
    /**
     * Result extra set by UpdateTagPostCallback; it holds a JSON string with "added" and
     * "deleted_id" arrays.
     */
    public static final String EXTRA_TAG_CHANGED = "tag_changed";
    public static final String EXTRA_IMAGE_URI = "image_uri";

    /**
     * Request code for CaptionActivity, matched in onActivityResult.
     */
    private static final int REQUEST_CAPTION = 1;

    private int mode = 0;

    TagPanelView tagViewContainer;
    private RelativeLayout postContainerFl;
    private VSImageView postIv;
    private ImageButton submitIb;

    /**
     * Post JSON parsed from EXTRA_POST_JSON in edit mode; supplies "tags", "images"/"large" and
     * "_id". It stays null in add mode or when parsing fails.
     */
    private JSONObject record;

    /**
     * In add mode this is the full list the user builds and uploads. In edit mode it holds the
     * post's stored tags and is never changed locally; changes go to tagsAdded and tagsIdDeleted
     * instead.
     */
    private JSONArray tags = new JSONArray();
    /**
     * Bitmap at the size it was loaded. layoutTags measures from it, and submitPost compresses it
     * when no file path can be taken from the URI.
     */
    private Bitmap postImageBmp;
    private Uri postImageUri;

    /**
     * Edit-mode changes only: new tag objects and the "_id" strings of stored tags to delete. Both
     * survive recreation through onSaveInstanceState/onCreate and are sent by updateTags.
     */
    private JSONArray tagsAdded = new JSONArray();
    private JSONArray tagsIdDeleted = new JSONArray();

    /**
     * Position of the last accepted tap. It is filled by the touch listener, then completed and
     * cleared by onTagSelect.
     */
    private JSONObject currentTag;
    private ProgressDialog progressDialog;

    UpdateTagPostCallback updateCallback = new UpdateTagPostCallback();

    /**
     * The update request in flight; it is cancelled before a new one is sent and in onDestroy.
     */
    JSONRequest updateRequest;

    /**
     * Created in onAttach, which runs before onCreateView, so the save_gallery_button extra can be
     * added there.
     */
    Intent captionIntent;

    /**
     * Root view cached across onCreateView calls, so listeners, image and tags survive when the
     * fragment's view is recreated.
     */
    View view;

    public PostEditTagFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, or without the key, mode keeps its default 0.
        if(getArguments() != null) {
            mode = getArguments().getInt(EXTRA_MODE, mode);
        }

        if(savedInstanceState != null) {
            // If the first array parses and the second does not, tagsAdded is restored while
            // tagsIdDeleted stays empty.
            try {
                this.tagsAdded = new JSONArray(savedInstanceState.getString("tag_added"));
                this.tagsIdDeleted = new JSONArray(savedInstanceState.getString("tag_id_deleted"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate and wire everything only the first time. Later calls reuse the cached view, and
        // the else branch detaches it from its old parent, because a view already inside a parent
        // cannot be added to another.
        if(view == null) {
            view = inflater.inflate(R.layout.post_edit_tag_fragment, null);

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.loading_message));
            // Not cancelable, so the user cannot dismiss it while an update runs; the update
            // callback or onDestroy closes it.
            progressDialog.setCancelable(false);

            submitIb = (ImageButton) view.findViewById(R.id.imageButtonSubmit);
            submitIb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(mode == MODE_EDIT) {
                        updateTags();
                    } else if(mode == MODE_ADD_NEW) {
                        showCaptionInput();
                    }
                }
            });


            postIv = (VSImageView) view.findViewById(R.id.imagePostImageview);

            postContainerFl = (RelativeLayout) view.findViewById(R.id.RelativeLayoutPostContainer);

            // Touch Listener
            tagViewContainer = (TagPanelView) view.findViewById(R.id.TagPanelView);
            tagViewContainer.setOnTouchListener(new OnTagContainerTouchListener());
            tagViewContainer.setOnTagViewClickListener(new OnTagViewClickListener());

            // The save-to-gallery button is offered when the image URI has the file scheme, or
            // when no URI was given (the image then comes as a bitmap argument). This branch
            // expects arguments to be non-null.
            if(mode == MODE_ADD_NEW) {
                if(getArguments().containsKey(EXTRA_IMAGE_URI)) {
                    postImageUri = getArguments().getParcelable(EXTRA_IMAGE_URI);
                    String scheme = postImageUri.getScheme();
                    if(scheme.equals("file")) {
                        captionIntent.putExtra("save_gallery_button", true);
                    }

                } else {
                    captionIntent.putExtra("save_gallery_button", true);
                }

                Analytics.logEvent("Post_Tag_Add");
            }
            else if(mode == MODE_EDIT) {
                // On a parse failure record stays null, and onDataReady then loads nothing in edit
                // mode.
                String post_json_string = getArguments().getString(EXTRA_POST_JSON);

                if(post_json_string != null && post_json_string.length() > 0) {
                    try {
                        record = new JSONObject(post_json_string);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                tagViewContainer.setVisibility(View.GONE);
            }


            // Resize image view
            ViewTreeObserver vto = postIv.getViewTreeObserver();
            // onImageReady and layoutTags size everything from the container's dimensions, so
            // loading waits for the first layout pass that gives the container a nonzero width.
            // hasSet and the listener removal make this run once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean hasSet = false;

                public void onGlobalLayout() {
                    if (hasSet == false && postContainerFl.getWidth() != 0) {
                        hasSet = true;
                        resizeImage();

                        ViewTreeObserver obs = postIv.getViewTreeObserver();
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
         else {
            if(view.getParent()!= null)
                ((ViewGroup) view.getParent()).removeView(view);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        captionIntent = new Intent(getActivity(), CaptionActivity.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CAPTION && resultCode == Activity.RESULT_OK)
        {
            boolean saveToGallery = data.getBooleanExtra("save_gallery", false);
            boolean postToFacebook = data.getBooleanExtra("share_facebook", false);
            boolean postToSina = data.getBooleanExtra("share_sina", false);
            boolean postToTencent = data.getBooleanExtra("share_tencent", false);

            String postCaption = data.getStringExtra("caption");

            submitPost(postCaption, saveToGallery, postToFacebook, postToSina, postToTencent);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("tag_added", this.tagsAdded.toString());
        outState.putString("tag_id_deleted", this.tagsIdDeleted.toString());
    }

    /**
     * Loading starts only while the image view has no drawable, so a reused view that already
     * shows an image is not reloaded.
     */
    public void resizeImage() {
        if (postIv.getDrawable() == null) {
            onDataReady();
        }
    }

    // Shows the tag selection fragment on top of this one
    private void showSelectTagView() {
        // An existing SelectTagFragment is removed and the same instance re-added, keeping its
        // adapter. Otherwise a new one is created and this fragment is set as its adapter.
        Fragment fragment = this.getFragmentManager().findFragmentByTag(SelectTagFragment.class.getSimpleName());
        SelectTagFragment selectTagFragment = null;
        if( fragment instanceof SelectTagFragment) {
            selectTagFragment = (SelectTagFragment) fragment;
            this.getFragmentManager()
                    .beginTransaction()
                    .remove(selectTagFragment)
                    .commit();
        }

        if(selectTagFragment == null) {
            selectTagFragment = new SelectTagFragment();
            selectTagFragment.setAdapter(this);
        }

        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        // Added into this fragment's own container id and put on the back stack, so Back closes
        // the selection screen.
        ft.add(getId(), selectTagFragment, SelectTagFragment.class.getSimpleName());
        ft.addToBackStack(SelectTagFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * Null bitmaps, such as a failed file or web load, are ignored and leave the view empty. Only
     * the displayed copy is scaled; postImageBmp keeps the loaded size.
     */
    private void onImageReady(Bitmap bmp) {

        if (bmp == null) {
            return;
        }

        postImageBmp = bmp;

        int areaW = postContainerFl.getWidth();
        int areaH = postContainerFl.getHeight();
        int bmpW = bmp.getWidth();
        int bmpH = bmp.getHeight();

        // Scale to fill horizontal, vertical, or both.
        float rHa = (float) areaW / bmpW;
        float rVb = (float) areaH / bmpH;

        float rVa = (float) areaH / bmpW;
        float rHb = (float) areaW / bmpH;

        float fitRatio = Math.min(rHa, rVb);
        float rotatedFitRatio = Math.min(rVa, rHb);

        // Uses the larger of the upright fit and the fit the bitmap would get if turned 90
        // degrees. Example: container 1080x1500, bitmap 2000x1000 gives fitRatio min(0.54,
        // 1.5)=0.54 and rotatedFitRatio min(0.75, 1.08)=0.75, so it is scaled by 0.75 to 1500x750.
        float rToLoad = Math.max(fitRatio, rotatedFitRatio);

        bmpW = (int) (bmpW * rToLoad);
        bmpH = (int) (bmpH * rToLoad);

        bmp = Bitmap.createScaledBitmap(bmp, bmpW, bmpH, true);

        postIv.setImageBitmap(bmp);

        layoutTags();

    }

    /**
     * Redraws the panel after the image is shown. It returns early when the fragment is detached
     * or no bitmap has been loaded yet.
     */
    public void layoutTags() {
        if (!isAdded()) {
            return;
        }

        if(postImageBmp == null) {
            return;
        }

        int areaW = postContainerFl.getWidth();
        int areaH = postContainerFl.getHeight();
        int bmpW = postImageBmp.getWidth();
        int bmpH = postImageBmp.getHeight();

        float rHa = (float) areaW / bmpW;
        float rVb = (float) areaH / bmpH;

        float fitRatio = Math.min(rHa, rVb);

        bmpW = (int) (bmpW * fitRatio);
        bmpH = (int) (bmpH * fitRatio);

        // A scaled copy is shown only when the fit enlarges the bitmap. Example: container
        // 1080x1500, bitmap 540x400 gives fitRatio min(2, 3.75)=2 and 1080x800, which has more
        // pixels than 540x400, so the larger copy is set.
        if(bmpW * bmpH > postImageBmp.getHeight() * postImageBmp.getWidth()) {
            Bitmap bmpLargeTemp = Bitmap.createScaledBitmap(postImageBmp, bmpW, bmpH, true);
            postIv.setImageBitmap(bmpLargeTemp);
        }

        // When height limits the fit, the image is narrower than the container and centered. Half
        // the horizontal gap goes to the panel as left and right insets in a Rect. Example:
        // container 1080x1500, bitmap 1000x2000 gives fit 0.75, so the image is 750 wide and
        // (1080-750)/2 is 165. The division is done on ints, so an odd gap loses half a pixel.
        if(rVb < rHa)
        {
            float offset = (areaW - bmpW) / 2;

            tagViewContainer.setImageRect(new Rect((int)offset,0, (int)offset,0));
        }

        loadTags(bmpW, bmpH);
    }


    /**
     * Sources are tried in order: a bitmap argument, then the post JSON in edit mode (which also
     * fills tags), then the URI in add mode. Like onCreateView, this expects arguments to be
     * non-null.
     */
    public void onDataReady() {

        if(getArguments().containsKey(EXTRA_IMAGE)) {
            Bitmap bmp = getArguments().getParcelable(EXTRA_IMAGE);
            onImageReady(bmp);
        }
        else if (mode == MODE_EDIT && record != null) {
            try {
                tags = JPath.parse(record, "tags", new JSONArray());
                JSONObject imgObj = record.getJSONObject("images");
                String url = imgObj.getString("large");

                loadWebImage(url);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if(mode == MODE_ADD_NEW && postImageUri != null) {
            String scheme = postImageUri.getScheme();
            // Check is from local or from web
            if(scheme.equals("content") || scheme.equals("file")) {
                loadLocalImage(postImageUri);
            }
            else {
                loadWebImage(postImageUri.toString());
            }
        }
    }

    /**
     * VSImageView downloads the URL and reports back through vsImageViewAdapter, which forwards to
     * onImageReady.
     */
    private final void loadWebImage(String imageUrl) {
        postIv.loadWithUrl(imageUrl, vsImageViewAdapter);
    }

    /**
     * A content URI is first resolved to a file path through a cursor query, then decoded
     * asynchronously. A null result shows an error, cancels and finishes the hosting activity. A
     * file URI is turned into an absolute path directly; a null bitmap there is dropped by
     * onImageReady. A URISyntaxException is only printed, so nothing loads.
     */
    private final void loadLocalImage(Uri imageUri) {
        String scheme = imageUri.getScheme();
        if(scheme.equals("content")) {

            UriConverter.UriConverterAdapter uriConverterAdapter = new UriConverter.UriConverterAdapter() {
                @Override
                public void onComplete(Cursor cursor) {
                    String path = Util.getPathFromGallery(cursor);

                    ImageUtil.executeGetImageFileAsync(path, new ImageUtil.ImageCallback() {
                        @Override
                        public void onImageReturn(Bitmap bitmap) {

                            if(bitmap == null)
                            {
                                Toast.makeText(getActivity(), R.string.error_cannot_load_image_uri,
                                        Toast.LENGTH_SHORT).show();
                                getActivity().setResult(Activity.RESULT_CANCELED);
                                getActivity().finish();
                            } else {
                                onImageReady(bitmap);
                            }
                        }
                    });

                }
            };
            UriConverter.queryPathFromImageUri(getActivity(), imageUri, uriConverterAdapter);
        }
        else if(scheme.equals("file")) {
            try {
                String filePath = new File(new URI(imageUri.toString())).getAbsolutePath();

                ImageUtil.executeGetImageFileAsync(filePath, new ImageUtil.ImageCallback() {
                    @Override
                    public void onImageReturn(Bitmap bitmap) {
                        onImageReady(bitmap);
                    }
                });

            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        }
    }

    private VSImageView.VSImageViewAdapter vsImageViewAdapter = new VSImageView.VSImageViewAdapter() {
        @Override
        public void onImageDownloaded(Bitmap bmp) {
            onImageReady(bmp);
        }
    };

    /**
     * width and height are not used. The panel is re-initialised with the full visible list, and
     * this is called after every tag added or deleted.
     */
    private void loadTags(int width, int height) {

        tagViewContainer.init(getVisibleTags());
    }

    /**
     * Each of the three buttons ends by running callback. "No" also turns off the pref_post_to_fb
     * preference, "Later" leaves it unchanged, and "OK" first goes through FacebookManager's
     * publish-permission request.
     */
    private void showRequestPermissionAlert(final Runnable callback) {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.request_publish_permission_title)
                .setCancelable(false)
                .setMessage(R.string.request_publish_permission_message)
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putBoolean(getString(R.string.pref_post_to_fb), false);
                                edit.commit();

                                if (callback != null) {
                                    callback.run();
                                }
                            }
                        })

                .setNeutralButton(R.string.Later,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (callback != null) {
                                    callback.run();
                                }
                            }
                        })

                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FacebookManager.getInstance().requestPublishPermission(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.run();
                                        }
                                    }
                                });
                            }
                        }).create();
        alertDialog.show();
    }

    private void submitPost(final String caption, final boolean saveToGallery,
                            boolean isPostToFacebook, final boolean isPostToWeibo,
                            final boolean isPostToTencent) {
        // When Facebook sharing is asked for without publish permission, the dialog runs first.
        // The re-entry passes the current permission state, so if it is still missing Facebook is
        // dropped and the upload goes on; this cannot loop.
        if (isPostToFacebook && !FacebookManager.getInstance().hasPublishPermission()) {
            showRequestPermissionAlert(new Runnable() {
                @Override
                public void run() {
                    submitPost(caption, saveToGallery,
                            FacebookManager.getInstance().hasPublishPermission(), isPostToWeibo, isPostToTencent);
                }
            });
        } else {
            // Builds {"fields": {post_type, tags, optional post_caption, social: [...]}}, then
            // adds imageUri and imagePath at the top level. A JSONException while building is only
            // printed, and the upload proceeds with whatever was already set.
            final JSONObject json = new JSONObject();
            JSONObject params = new JSONObject();

            try {
                params.put("post_type", "regular");
                params.put("tags", tags);

                if (caption != null && caption.length() > 0) {
                    params.put("post_caption", caption);
                }

                JSONArray array = new JSONArray();

                if (isPostToFacebook) {
                    array.put("facebook");
                }

                if (isPostToWeibo) {
                    array.put(AccountManager.getNameOfSocialPlatform(AccountManager.SocialPlatform.SocialPlatformSinaWeibo));
                }

                if (isPostToTencent) {
                    array.put(AccountManager.getNameOfSocialPlatform(AccountManager.SocialPlatform.SocialPlatformTencent));
                }

                params.put("social", array);
                json.put("fields", params);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                boolean isReady = false;

                // A content URI has its path resolved asynchronously and uploads from the
                // callback; a file URI gives its path directly. isReady marks that one of these
                // branches took over, so the bitmap fallback below is skipped.
                if (postImageUri != null) {

                    json.put("imageUri", postImageUri);

                    String scheme = postImageUri.getScheme();
                    if (scheme.equals("content")) {
                        isReady = true;
                        UriConverter.queryPathFromImageUri(getActivity(), postImageUri, new UriConverter.UriConverterAdapter() {
                            @Override
                            public void onComplete(Cursor cursor) {
                                String path = Util.getPathFromGallery(cursor);
                                try {
                                    json.put("imagePath", path);
                                    startUpload(saveToGallery, json);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (scheme.equals("file")) {
                        isReady = true;
                        try {
                            String filePath = new File(new URI(postImageUri.toString())).getAbsolutePath();
                            json.put("imagePath", filePath);
                            startUpload(saveToGallery, json);

                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                    }

                }

                // For a web URI or no URI, the loaded bitmap is written as JPEG at quality 90 to a
                // new file and that path is uploaded. A write failure shows a message, logs an
                // analytics event and does not upload.
                if (!isReady && postImageBmp != null) {
                    try {
                        File file = createImageFile();
                        FileOutputStream stream = new FileOutputStream(file);
                        postImageBmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        stream.flush();
                        stream.close();

                        String filePath = file.getAbsolutePath();
                        json.put("imagePath", filePath);
                        startUpload(saveToGallery, json);

                    } catch (IOException e) {
                        e.printStackTrace();

                        Toast.makeText(getActivity(), R.string.message_cannot_load_image,
                                Toast.LENGTH_LONG).show();
                        Analytics.logEvent("Error_Save_Temp_Image", null, false);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The upload runs in UploadService and the hosting activity finishes right away, so the post
     * completes after this screen is gone.
     */
    private void startUpload(final boolean saveToGallery, JSONObject jsonObject) {
        Intent uploadServiceIntent = new Intent(getActivity(), UploadService.class);
        uploadServiceIntent.putExtra(UploadService.EXTRA_SAVE_GALLERY, saveToGallery);
        uploadServiceIntent.putExtra(UploadService.EXTRA_PARAMETERS, jsonObject.toString());
        getActivity().startService(uploadServiceIntent);

        getActivity().finish();
    }

    void showCaptionInput()
    {
        // The extras of captionIntent were set in onCreateView; the result returns through
        // onActivityResult with REQUEST_CAPTION.
        startActivityForResult(captionIntent, REQUEST_CAPTION);
    }

    /**
     * Reacts only to ACTION_DOWN and always returns false, so it never consumes the event.
     */
    private class OnTagContainerTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                int MAX_TAG = 5;

                // The count is stored tags plus added minus deleted. Example: 3 stored, 2 added, 1
                // deleted gives 4, which is below 5, so the tap is accepted. In add mode both
                // change arrays stay empty, so only tags counts.
                if(tags.length() + tagsAdded.length() - tagsIdDeleted.length() < MAX_TAG) {
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();

                    Rect imageRect = tagViewContainer.getImageRect();

                    if (imageRect != null) {
                        // Coordinates are made relative to the image by removing the left and top
                        // insets; taps left of or above the image are ignored.
                        x = x - tagViewContainer.getImageRect().left;
                        y = y - tagViewContainer.getImageRect().top;
                    }

                    if (x < 0 || y < 0) return false;

                    showSelectTagView();

                    currentTag = new JSONObject();

                    JSONObject position = new JSONObject();

                    try {
                        position.put("pos_x", x);
                        position.put("pos_y", y);
                        // Stores the image view's width and height minus the insets on both sides
                        // alongside the tap position.
                        position.put("rel_image_width", postIv.getWidth() - (imageRect != null ? imageRect.left + imageRect.right : 0));
                        position.put("rel_image_height", postIv.getHeight() - (imageRect != null ? imageRect.top + imageRect.bottom : 0));

                        currentTag.put("position", position);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Toast.makeText(getActivity(), R.string.error_max_number_tag_reached,Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }

    /**
     * Reached only in edit mode, so record is expected to be set; its "_id" identifies the post.
     * The timed analytics event started here is ended in UpdateTagPostCallback.
     */
    private void updateTags() {
        if (progressDialog.isShowing() == false) {
            progressDialog.show();
        }

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("Post_Id", record.optString("_id"));
        Analytics.logEvent("Post_Tag_Edit", parameters, true);

        if (updateRequest != null) {
            updateRequest.cancel();
        }

        // Sends only the edit-mode changes, never the full tags list; the reply goes to
        // updateCallback.
        updateRequest = Post.updateTag(record.optString("_id"), tagsAdded, tagsIdDeleted, updateCallback);

    }

    private String convertJSONString(String jsonString)
    {
        String result = TextUtil.JSONValueEscape(jsonString , false);

        return result;
    }

    /**
     * Encode the tag name to fit in a JSON array.
     *
     * @param tag the JSONObject that holds tag
     */
    private void encodeTagName(JSONObject tag) {
        // The tag object is changed in place, so the caller's object carries the escaped name
        // afterwards.
        String tagName = tag.optString("name");

        try {
            tag.put("name", convertJSONString(tagName));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decode the tag name. Reverse operation of encodeTagName.
     *
     * @param tag the JSONObject that holds tag
     */
    private void decodeTagName(JSONObject tag) {
        // Applied in UpdateTagPostCallback to the added tags before they are handed back to the
        // activity.
        try {
            tag.put("name", TextUtil.JSONValueUnescape(tag.optString("name"), false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Get tag will not include tag marked as deleted
    JSONArray getVisibleTags() {
        JSONArray visibleTags = tags;
        if(mode == MODE_EDIT) {
            visibleTags = new JSONArray();

            for(int i = 0; i < tags.length(); i++) {
                boolean deleted = false;
                JSONObject tag = tags.optJSONObject(i);
                for(int j = 0; j < tagsIdDeleted.length(); j++)
                {
                    if(tagsIdDeleted.optString(j).equals(tag.optString("_id"))) {
                        deleted = true;
                        break;
                    }
                }

                if(!deleted) {
                    visibleTags.put(tag);
                }
            }

            for(int i = 0; i < tagsAdded.length(); i++) {
                visibleTags.put(tagsAdded.optJSONObject(i));
            }
        }

        return visibleTags;
    }

    /**
     * Expects currentTag to have been set by a tap; it is cleared after use. The name is escaped,
     * and the type becomes "user" when the result says so. The stored shape is {"info": {position,
     * tag_type, tag_value}}.
     */
    @Override
    public void onTagSelect(JSONObject data, String type) {

        encodeTagName(data);

        if (data.optString("result_type").equals("user")) {
            type = "user";
        }

        try {
            currentTag.put("tag_type", type);
            currentTag.put("tag_value", data);

            JSONObject tag = new JSONObject();
            tag.put("info", currentTag);

            currentTag = null;

            if (mode == MODE_EDIT) {
                if (tagsAdded == null) {
                    tagsAdded = new JSONArray();
                }

                tagsAdded.put(tag);
            } else {
                tags.put(tag);
            }

            // The drawable must exist here, which holds once an image has been shown. loadTags
            // ignores the size anyway.
            Rect bounds = postIv.getDrawable().getBounds();

            loadTags(bounds.width(), bounds.height());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Type", type);
        Analytics.logEvent("Post_Tag_Type_Select", params, false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the dialog and cancels any pending update when the fragment is destroyed.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if(updateRequest != null) {
            updateRequest.cancel();
        }
    }

    /**
     * One instance serves every tag view. It remembers the tapped tag's JSON in viewTag and
     * confirms with a dialog, built at construction, whose positive button deletes it.
     */
    private class OnTagViewClickListener implements View.OnClickListener, DialogInterface.OnClickListener
    {
        JSONObject viewTag = null;
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_dialog_title)
                .setMessage(R.string.delete_dialog_messag)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, this).create();

        @Override
        public void onClick(View v) {
            TagView tagView = (TagView)v;
            viewTag = tagView.getJSON();
            dialog.show();
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // JSONObject does not override equals, so only the very object held in the array
            // matches viewTag.
            if(mode == MODE_ADD_NEW) {
                JSONArray array = new JSONArray();
                for (int j = 0; j < tags.length(); j++) {
                    JSONObject tag = tags.optJSONObject(j);
                    if (tag != null && !tag.equals(viewTag)) {
                        array.put(tag);
                    }
                }
                tags = array;
            }
            else if (mode == MODE_EDIT) {
                // A tag added in this session is simply dropped from tagsAdded, so it is never
                // sent. Any other tag is stored on the server, so its "_id" is queued for deletion
                // instead.
                JSONArray array = new JSONArray();
                boolean isAddedTag = false;
                for (int j = 0; j < tagsAdded.length(); j++) {
                    JSONObject tag = tagsAdded.optJSONObject(j);
                    if (tag != null && tag.equals(viewTag)) {
                        isAddedTag = true;
                    } else {
                        array.put(tag);
                    }
                }

                if(isAddedTag) {
                    tagsAdded = array;
                } else {
                    // Only tags already stored on the server need a deletion entry
                    tagsIdDeleted.put(viewTag.optString("_id"));
                }
            }

            loadTags(tagViewContainer.getWidth(), tagViewContainer.getHeight());
        }
    }

    /**
     * Does not inspect the result. It closes the dialog, returns the changes with RESULT_OK and
     * finishes the hosting activity.
     */
    private class UpdateTagPostCallback extends Post.PostCallback {

        @Override
        public void onComplete(Post object, JSONResult result, JSONRequest request) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            JSONObject tagChanged = new JSONObject();

            try {
                for (int i = 0; i < tagsAdded.length(); i++) {
                    // The path, for example "[0]/info/tag_value", targets the object whose name
                    // was escaped in onTagSelect, undoing that in place before the changes are
                    // returned.
                    decodeTagName(JPath.parse(tagsAdded, "[" + i + "]/info/tag_value", new JSONObject()));
                }

                tagChanged.put("added", tagsAdded);
                tagChanged.put("deleted_id", tagsIdDeleted);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent data = new Intent();
            data.putExtra(EXTRA_TAG_CHANGED, tagChanged.toString());
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();

            Analytics.endTimedEvent("Post_Tag_Edit");
        }
    }

    /**
     * The file name comes from the current time. The subfolder under the public Pictures directory
     * is created if absent; the file itself is created when FileOutputStream opens it.
     */
    private File createImageFile() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyymmddHHMMss");
        String path = "viss_post_" + dateFormat.format(new Date())+ ".jpg";
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Viss");
        if(!dir.exists()) dir.mkdirs();

        File image = new File(dir, path);
        return image;
    }
}
