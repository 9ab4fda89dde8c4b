/*
 * Checks the video container fragment in Robolectric with a paused main looper, hosted by a bare
 * activity that supplies stream views and receives button taps. Setup builds the fragment from a
 * profile of the caller's ids and drawables, idles the looper, then picks the two action buttons.
 * The tests check the caption, where the stream view is placed, how taps reach the host and how
 * turning a media type off hides the video and swaps the button's drawable.
 */
package com.galtavik.android.ui.fragments;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabezo.nicviewfamily.R;
import com.galtavik.android.otsdkwrapper.utils.MediaType;
import com.galtavik.android.otsdkwrapper.utils.StreamStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoContainerFragmentTest {
    /**
     * Acts as the fragment's video provider: it wraps a new view in a stream status and keeps the
     * latest one for the assertions, records each tap's media type in order, and attaches the
     * fragment's view to its own content frame so lookups on the activity reach it.
     */
    public static class Host extends Activity implements VideoContainerFragment.VideoProvider {
        final List<MediaType> clicks = new ArrayList<>();
        StreamStatus status;

        public StreamStatus getStreamStatus(String streamId) {
            return status = new StreamStatus(new View(this));
        }

        public void onFragmentInteraction(VideoContainerFragment fragment, MediaType mediaType) {
            clicks.add(mediaType);
        }

        public void onVideoContainerViewCreated(VideoContainerFragment fragment, View view) {
            ((FrameLayout) findViewById(android.R.id.content)).addView(view);
        }
    }

    private Host host;
    private VideoContainerFragment fragment;
    private ImageView video, audio;

    /**
     * With the looper paused, posted work runs only when the test advances it; this runs whatever
     * falls due within one second.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Before
    public void showStream() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        // The caller's own layout and ids: two buttons, mask, curtain, the video's container and the caption.
        VideoContainerFragmentProfile profile = new VideoContainerFragmentProfile(
                new int[]{R.id.openChat, R.id.openLog},
                new int[]{R.drawable.chat_privacy, R.drawable.log_privacy},
                new int[]{R.drawable.chat_online, R.drawable.log_online},
                R.id.offline_container, R.id.actions_container, R.id.video_content, R.id.relation);
        // Stream id s1 and caption Bedside are read back by the tests; the idle that follows lets
        // the fragment's posted setup run before its buttons are looked up.
        fragment = VideoContainerFragment.getVideoContainerFragment(host, R.layout.activity_room, "s1", true, true, "Bedside", profile);
        idle();
        // The first button is named video and the second audio because their taps reach the host
        // as VIDEO and AUDIO.
        video = host.findViewById(R.id.openChat);
        audio = host.findViewById(R.id.openLog);
    }

    @Test
    public void showsTheStreamAndItsButtonsReachTheHost() {
        assertEquals("Bedside", ((TextView) host.findViewById(R.id.relation)).getText());
        // The stream view handed out by the host must sit inside the container the profile names
        // as the video's.
        assertEquals(R.id.video_content, ((View) host.status.getView().getParent()).getId());
        // The first tap shows the faded buttons; then each tap reaches the host.
        video.performClick();
        idle();
        assertEquals("[]", host.clicks.toString());
        // No idle is needed between these two taps: once the buttons are shown, each click is
        // forwarded at once, in order.
        video.performClick();
        audio.performClick();
        assertEquals("[VIDEO, AUDIO]", host.clicks.toString());
    }

    @Test
    public void anUnsubscribedMediaShowsItsDisabledButtonWhichActsAtOnce() {
        // Turning video off unsubscribes it, hides the stream view and gives the first button the
        // profile's privacy drawable.
        fragment.setMediaIconStatus(MediaType.VIDEO, false);
        idle();
        assertFalse(host.status.subscribedTo(MediaType.VIDEO));
        assertEquals(View.INVISIBLE, host.status.getView().getVisibility());
        assertEquals(R.drawable.chat_privacy, shadowOf(video.getDrawable()).getCreatedFromResId());
        // The disabled video button reports its very first tap, while the audio button's first tap
        // still only reveals the buttons, leaving just VIDEO.
        video.performClick();
        audio.performClick();
        assertEquals("[VIDEO]", host.clicks.toString());
        // Turning video back on shows the view with no idle, and setVideoStatus(false) hides it
        // again.
        fragment.setMediaIconStatus(MediaType.VIDEO, true);
        assertEquals(View.VISIBLE, host.status.getView().getVisibility());
        fragment.setVideoStatus(false);
        assertEquals(View.INVISIBLE, host.status.getView().getVisibility());
    }
}
