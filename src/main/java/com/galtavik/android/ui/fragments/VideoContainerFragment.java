package com.galtavik.android.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtavik.android.otsdkwrapper.utils.MediaType;
import com.galtavik.android.otsdkwrapper.utils.StreamStatus;
import com.galtavik.android.ui.layouts.AdaptableUI;

/**
 * A fragment that contains a video stream; it handles activating/inactivating buttons based on the current stream status
 */
public class VideoContainerFragment extends Fragment implements AdaptableUI {

    /********************************************************************************************************
     *
     * Static Fields / Members
     *
     * *******************************************************************************************************
     */
    // A global list of the media types, indexed like the button ids
    private static final MediaType MEDIA_TYPES[] = {MediaType.VIDEO, MediaType.AUDIO};

    // Argument names to pass to the fragment to the 'newInstance' factory method
    static final String ARG_FRAGMENT_LAYOUT = "fragmentLayout";

    private static final String ARG_VIDEO_ID = "videoId";
    private static final String ARG_SHOW_CONTROLS = "showControls";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_LAYOUT_IDS = "layoutIds";

    private static final String LOG_TAG = VideoContainerFragment.class.getSimpleName();

    // Animation duration
    private static final int FADE_ANIMATION_DURATION = 300;



    /********************************************************************************************************
     *
     * Members
     *
     * *******************************************************************************************************/

    private int mLayout;
    private String mStreamId;
    private boolean mShowControls;
    private String mCaption;

    // The mapping, for this fragment, between button/UI elements and the associated IDs; such
    // mapping is given by the VideoContainerFragmentProfile object
    private VideoContainerFragmentProfile mLayoutIds;
    private int mCaptionId;

    // The root fragment internal IDs
    private int mVideoMaskId;
    private int mVideoCurtainId;
    private int mVideoContainerId;

    // The IDs of the fragment's buttons and background images
    private int mButtonIds[];
    private int mEnabledButtonsIds[];
    private int mDisabledButtonsIds[];

    // Keeps track of what media is subscribed
    private StreamStatus mStreamStatus;

    // The view mask to be set visible/not visible
    private View mMaskView;
    // The view containing the video feed
    private View mVideoFeed;
    // The curtain view shown/hidden together with the buttons
    private View mCurtainView;
    // A TextView used to display the caption
    private TextView mCaptionView;

    /**
     * The host, set on attach and cleared on detach. Every callback checks it for null, so a click
     * that arrives while detached does nothing.
     */
    private VideoProvider mParentContext;

    // The callback interface that must be implemented by the parent for the fragment callbacks
    public interface VideoProvider {
        StreamStatus getStreamStatus(String streamId);

        void onFragmentInteraction(VideoContainerFragment fragment, MediaType mediaType);

        /**
         * Called only when the stream status was found. The fragment is added without a container,
         * so this is how the host receives the inflated root.
         */
        void onVideoContainerViewCreated(VideoContainerFragment fragment, View view);
    }

    private ImageView[] mControls;

    /**
     * True per button while its enabled icon is set. It only becomes true when controls are shown,
     * so the toggles never read a null entry of mControls.
     */
    private boolean mButtonStatus[];
    /**
     * The fragment itself, for the anonymous click listener, where this refers to the listener.
     */
    private final VideoContainerFragment SELF = this;


    /********************************************************************************************************
     *
     * Methods
     *
     * *******************************************************************************************************/

    /**
     * Return the index in mButtonIds of the given button id
     * @param buttonId the id of the button that has been clicked
     * @return the index of the array of mButtonIds that contains the passed buttonId, or -1 if it is not found
     */
    private int getMediaTypeIndexForId(int buttonId) {
        for (int i = 0; i < mButtonIds.length; ++i) {
            if (mButtonIds[i] == buttonId)
                return i;
        }
        // -1 for the root view or any id that is not a button.
        return -1;

    }

    // Returns the existing fragment for the 'streamId'; if there is none and 'create' is set,
    // a new fragment is instantiated and added
    public static VideoContainerFragment getVideoContainerFragment(Activity activity,
                                                                   int fragmentLayout,
                                                                   String streamId,
                                                                   boolean create,
                                                                   boolean showControls,
                                                                   String caption,
                                                                   VideoContainerFragmentProfile vcfp) {
        VideoContainerFragment vcf;
        FragmentManager fm = activity.getFragmentManager();
        String tag = getFragmentTag(streamId);
        vcf = (VideoContainerFragment) fm.findFragmentByTag(tag);

        // With create false and no fragment under the tag, null is returned.
        if (create && vcf == null) {
            vcf = newInstance(fragmentLayout, streamId, showControls, caption, vcfp);
            // add(fragment, tag) places no view in the activity. commit() runs later, so a lookup
            // right after this can still miss the new fragment.
            fm.beginTransaction().add(vcf, tag).commit();
        }
        return vcf;
    }

    public static String getFragmentTag(String streamId) {
        // For a stream id of abc the tag is vcf:[abc]; a null id gives vcf:[null].
        return "vcf:["+streamId+"]";
    }

    public static VideoContainerFragment newInstance(int fragmentLayout,
                                                     String streamId,
                                                     boolean showControls,
                                                     String caption,
                                                     VideoContainerFragmentProfile vcfp) {
        VideoContainerFragment fragment = new VideoContainerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FRAGMENT_LAYOUT, fragmentLayout);
        args.putString(ARG_VIDEO_ID, streamId);
        args.putBoolean(ARG_SHOW_CONTROLS, showControls);
        args.putString(ARG_CAPTION, caption);
        args.putParcelable(ARG_LAYOUT_IDS, vcfp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            mLayout = b.getInt(ARG_FRAGMENT_LAYOUT);
            mStreamId = b.getString(ARG_VIDEO_ID);
            mShowControls = b.getBoolean(ARG_SHOW_CONTROLS);
            mCaption = b.getString(ARG_CAPTION);
            // The profile is dereferenced below without a check, so it must be present. Without
            // any arguments, every field keeps its default.
            mLayoutIds = b.getParcelable(ARG_LAYOUT_IDS);
            // The icons of the disabled buttons
            mDisabledButtonsIds = mLayoutIds.getDisabledButtonsIds();
            // The ids of the buttons
            mButtonIds = mLayoutIds.getButtonIds();
            // The icons of the enabled buttons
            mEnabledButtonsIds = mLayoutIds.getEnabledButtonsIds();
            // The internal IDs of the video container fragment
            mVideoMaskId = mLayoutIds.getVideoMaskId();
            mVideoCurtainId = mLayoutIds.getVideoCurtainId();
            mVideoContainerId = mLayoutIds.getVideoContainerId();
            mCaptionId = mLayoutIds.getCaptionId();
            // The current icon status
            mButtonStatus = new boolean[mButtonIds.length];
            // The current view icons
            mControls = new ImageView[mButtonIds.length];

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here; the container is null when the fragment was added without one.
        View root =
                inflater.inflate(mLayout, container, false);

        // Mask and video curtain are always present
        mMaskView = root.findViewById(mVideoMaskId);
        mCurtainView = root.findViewById(mVideoCurtainId);

        Log.d(LOG_TAG, "VideoContainerFragment:OnCreateView: "+ mStreamId+", show: "+ mShowControls+", caption: "+mCaption);
        // The caption
        mCaptionView = (TextView) root.findViewById(mCaptionId);
        // The layout must contain the caption id, because setText is called on the lookup result
        // directly.
        mCaptionView.setText(mCaption);

        // Without controls, mControls stays all null and no click listener is set.
        if (mShowControls) {
            for (int i = 0; i < mButtonIds.length; ++i) {
                mControls[i] = (ImageView) root.findViewById(mButtonIds[i]);
                mControls[i].setOnClickListener(mClickListener);
            }

            // Sets up click listener for all layout
            root.setOnClickListener(mClickListener);

        }

        if (null != mParentContext) {
            ViewGroup videoContainer = (ViewGroup) root.findViewById(mVideoContainerId);

            // Depending on the remote's media status, we're going to show a video feed or an avatar
            mStreamStatus = mParentContext.getStreamStatus(mStreamId);
            // A null stream can be returned here; when that happens, the view is not added
            if (null != mStreamStatus) {
                // The feed must be taken before the icon loop, because setMediaIconStatus for
                // VIDEO calls setVideoVisibility, which uses mVideoFeed.
                mVideoFeed = mStreamStatus.getView();

                // Sets specific stream view layout
                videoContainer.addView(mVideoFeed);

                // Runs after mStreamStatus and mControls are filled. Each call also hides the
                // enabled buttons and the curtain again.
                for (MediaType type : MediaType.values()) {
                    setMediaIconStatus(type, mStreamStatus.subscribedTo(type));
                }
                mParentContext.onVideoContainerViewCreated(this, root);
            } else {
                Log.d(LOG_TAG, "OnCreateView: got a null stream! This should not happen");
            }
        } else {
            Log.d(LOG_TAG, "Couldn't get a valid parent context!");
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "OnResume called");
    }

    private void onAttachContext(Context context) {
        if (context instanceof VideoProvider) {
            mParentContext = (VideoProvider) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement VideoProvider");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(LOG_TAG, "On Attach called!");
        // Both attach overloads route here, so whichever one the platform calls sets the parent.
        // The assignment is idempotent, so running it twice is harmless.
        onAttachContext(context);
    }

    @SuppressWarnings("deprecation") @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "On Attach (ACTIVITY) called!");
        onAttachContext(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(LOG_TAG, "OnDetach called");
        // The parent is no longer available
        mParentContext = null;
    }


    /**
     * Hides or shows specific views by fading their alpha
     * @param view - the view
     * @param visibility - View.INVISIBLE to hide the view, any other value to show it
     */
    private void setVisibility(View view, int visibility){
        if (view == null){
            return;
        }
        // Only alpha changes, so a faded-out view keeps its visibility and still receives clicks.
        float alpha = (visibility == View.INVISIBLE) ? 0f : 1f;
        view.animate().alpha(alpha).setDuration(FADE_ANIMATION_DURATION);
    }

    /**
     * Return true if the argument view is currently visible, false otherwise
     * @param view the view to check
     * @return true if the view is visible, false otherwise
     */
    private boolean isShown(View view){
        // Exact comparison, so a view mid-fade counts as not shown.
        return view.getAlpha() == 1;
    }

    /**
     * Hides/shows the video buttonStatus view controllers; if not completely visible, they're shown.
     * The video curtain is shown/hidden together with the buttons
     */
    private void toggleButtonsVisibility(boolean forceHide) {
        // With forceHide the curtain and enabled buttons end up hidden. Otherwise each one flips,
        // and disabled buttons stay visible either way.
        toggleCurtainVisibility(forceHide);

        // Hide if already shown, show if not
        int flag = forceHide ? View.INVISIBLE : View.VISIBLE;

        for (int i = 0; i < mControls.length; ++i) {
            // Enabled buttons are toggled; disabled buttons are always shown
            if (mButtonStatus[i])
                setVisibility(mControls[i], isShown(mControls[i]) ? View.INVISIBLE : flag);
            else
                setVisibility(mControls[i], View.VISIBLE);
        }
    }

    private void toggleCurtainVisibility(boolean alwaysInvisible) {
        // Show symmetrically the curtain together with the buttons
        setVisibility(mCurtainView, (!alwaysInvisible && !isShown(mCurtainView)) ?
                View.VISIBLE : View.INVISIBLE);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            Log.d(LOG_TAG, "OnClick: "+id);
            if (null != mParentContext) {
                int iconIndex = getMediaTypeIndexForId(view.getId());
                // Faded buttons still get clicks, so a click only counts as a media action when
                // the button is fully shown. Otherwise it just reveals or hides the controls.
                if (iconIndex != -1 && isShown(mControls[iconIndex])) {
                    mParentContext.onFragmentInteraction(SELF, MEDIA_TYPES[iconIndex]);
                } else {
                    // Just show/hide buttons
                    toggleButtonsVisibility(false);
                }
            }
        }
    };

    /**
     * Set the media icon status and, for video, the video visibility.
     * @param type a MediaType.AUDIO/VIDEO object
     * @param status true if the media of associated MediaType is subscribed, false otherwise
     */
    public void setMediaIconStatus(MediaType type, boolean status) {
        // Needs the stream status from onCreateView; calling this before then, or when no status
        // was found, throws.
        mStreamStatus.setContainerStatus(type, status);

        // The media type's value is used as the index into the button arrays, so it must follow
        // the MEDIA_TYPES order.
        int position = type.getValue();

        if (mShowControls) {
            // Set the buttonStatus icon
            int[] toUse = status ? mEnabledButtonsIds : mDisabledButtonsIds;
            mButtonStatus[position] = status;
            mControls[position].setImageResource(toUse[position]);
            // Disabled icons are always shown
            if (status == false)
                mControls[position].setVisibility(View.VISIBLE);
        }

        if (type == MediaType.VIDEO) {
            // Here, we need to show a video or not depending on if we have stream or not
            setVideoVisibility();
        }
        // Hide the enabled buttons and the curtain when the status of a button changes
        toggleButtonsVisibility(true);
    }

    private void setVideoVisibility() {
        Log.d(LOG_TAG, "Showing/hiding avatar: "+mStreamStatus.toString());
        // Only show if we have video; and also remember that this is launched only when we get
        // a change of stream mode, hence it does not strictly control the avatar visibility
        // (say, we hit the media button icon that controls the video)
        boolean status = (mStreamStatus.has(MediaType.VIDEO) && mStreamStatus.subscribedTo(MediaType.VIDEO));
        // It is the avatar if video not available
        mVideoFeed.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
    }

    public void setVideoStatus(boolean hasVideo) {
        // Requires the stream status from onCreateView.
        mStreamStatus.setHas(MediaType.VIDEO, hasVideo);
        // Show an avatar as soon as we lose video
        setVideoVisibility();
    }

    public String getStreamId() {
        return mStreamId;
    }

    // Shows or hides the root mask
    @Override
    public void setRootMaskVisibility(boolean on) {
        // Valid only after onCreateView has found the mask view.
        mMaskView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }
    @Override
    public void setCaptionVisibility(boolean on) {
        mCaptionView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

}
