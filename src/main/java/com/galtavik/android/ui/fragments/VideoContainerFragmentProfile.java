package com.galtavik.android.ui.fragments;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A class that helps the VideoContainerFragment to setup its UI elements from the Activity
 * that loads it. Each activity using the VideoContainerFragment will use a VideoContainerFragmentProfile
 * object to map VideoContainerFragment's elements to existing resources.
 */

public class VideoContainerFragmentProfile implements Parcelable {

    /********************************************************************************************************
     *
     * Static Fields / Members
     *
     * *******************************************************************************************************/
    // The tags that can currently be stored in a VideoContainerFragmentProfile object
    static final String BUTTON_IDS = "buttonIds";
    public static final String DISABLED_BUTTONS = "disabledButtons";
    static final String ENABLED_BUTTONS = "enabledButtons";
    static final String VIDEO_MASK = "videoMask";
    static final String VIDEO_CURTAIN= "videoCurtain";
    static final String VIDEO_CONTAINER = "videoContainer";
    static final String CAPTION = "caption";

    // Needed to create this obj from a parcelable object
    public static final Parcelable.Creator<VideoContainerFragmentProfile> CREATOR = new Parcelable.Creator<VideoContainerFragmentProfile>() {

        // Required by Parcelable so getParcelable can rebuild the profile from the fragment
        // arguments.
        @Override public VideoContainerFragmentProfile createFromParcel(Parcel source) {
            return new VideoContainerFragmentProfile(source);
        }

        @Override public VideoContainerFragmentProfile[] newArray(int size) {
            return new VideoContainerFragmentProfile[size];
        }
    };

    // A complete list of tag names, in the order used for the parcel and the constructor
    private static final String[] INFO_TAGS = {DISABLED_BUTTONS, BUTTON_IDS, ENABLED_BUTTONS, VIDEO_MASK,
        VIDEO_CURTAIN, VIDEO_CONTAINER, CAPTION};


    /********************************************************************************************************
     *
     * Members
     *
     * *******************************************************************************************************/
    // The actual mapping between labels and ids
    private HashMap<String, int[]> mElementIds;

    private VideoContainerFragmentProfile(Parcel source) {
        mElementIds = new HashMap<>();
        for (int i = 0; i < INFO_TAGS.length; ++i) {
            // Reads arrays in the order writeToParcel wrote them; a null array written there comes
            // back as null.
            mElementIds.put(INFO_TAGS[i], source.createIntArray());
        }
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        for (int i = 0; i < INFO_TAGS.length; ++i) {
            dest.writeIntArray(mElementIds.get(INFO_TAGS[i]));
        }
    }

    /**
     * @param buttonIds The ids of all the buttonStatus in the video container
     * @param disabledButtonIds The icons associated with each disabled buttonStatus
     * @param enabledButtonIds The icons associated with each enabled buttonStatus
     * @param videoMaskId The id of the mask view
     */
    public VideoContainerFragmentProfile(int[] buttonIds,
                                         int[] disabledButtonIds,
                                         int[] enabledButtonIds,
                                         int videoMaskId,
                                         int videoCurtainId,
                                         int containerId,
                                         int captionId) {

        // The list is in the same order as INFO_TAGS
        List<int[]> buttons = Arrays.asList(disabledButtonIds, buttonIds, enabledButtonIds, new int[]{videoMaskId},
                new int[]{videoCurtainId}, new int[]{containerId}, new int[]{captionId});
        mElementIds = new HashMap<>();
        for (int i = 0; i < INFO_TAGS.length; ++i) {
            mElementIds.put(INFO_TAGS[i], buttons.get(i));
        }
    }

    /**
     * Returns the stored array itself, so changes to it affect the profile.
     */
    public final int[] getDisabledButtonsIds() {
        return mElementIds.get(DISABLED_BUTTONS);
    }
    public final int[] getButtonIds() { return mElementIds.get(BUTTON_IDS); }
    public final int[] getEnabledButtonsIds() { return mElementIds.get(ENABLED_BUTTONS); }
    public final int getVideoMaskId() {
        // Each single id lives at index 0 of its wrapped array.
        return mElementIds.get(VIDEO_MASK)[0];
    }
    public final int getVideoCurtainId() {
        return mElementIds.get(VIDEO_CURTAIN)[0];
    }
    public final int getVideoContainerId() {
        return mElementIds.get(VIDEO_CONTAINER)[0];
    }
    public final int getCaptionId() {
        return mElementIds.get(CAPTION)[0];
    }

}
