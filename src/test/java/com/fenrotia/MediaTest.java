/*
 * Checks pictures, video and music against the local server: the gallery intent and its pages,
 * thumbnails in the list, the video player's URL and headers, and music played through the app's
 * local caching proxy with its controls. RecordingPlayer replaces Robolectric's MediaPlayer shadow
 * and keeps the headers of the last setDataSource call. fetch then makes the request a real player
 * would make with them, so a test can prove the URL and headers handed over really return the
 * file. Each music test sets a media info provider giving every source a 5000 ms duration and
 * idles the main looper so that posted playback callbacks run. The explorer's musicPlayer and
 * localProxy fields are read by reflection.
 */
package com.fenrotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.fenrotia.content.model.FileContent;
import com.fenrotia.stub.CloudServerStub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installs RecordingPlayer for every test in this class.
 */
@Config(shadows = MediaTest.RecordingPlayer.class)
public class MediaTest extends AppTest {

	/** The device's player: keeps the headers the app hands it. */
	@Implements(MediaPlayer.class)
	public static class RecordingPlayer extends ShadowMediaPlayer {
		/**
		 * Static, so it holds the headers of the most recent setDataSource from any player, and
		 * keeps them across tests until the next call overwrites them.
		 */
		static Map<String, String> headers;

		@Implementation
		@Override
		protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
			// Records the headers, then delegates so the shadow still takes the data source as
			// usual.
			RecordingPlayer.headers = headers;
			super.setDataSource(context, uri, headers);
		}
	}

	/** A small real PNG. */
	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new 8x8 RGB image encoded as PNG by ImageIO, so the app decodes a valid picture.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Plays the player's part: fetches the URL with the headers the app gave. */
	static byte[] fetch(String url, Map<String, String> headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Sends every header the app gave, as the player would.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void galleryShowsEveryPictureFromTheTappedOne() throws Exception {
		String a = server.addFile("0", "a.png", png(), 100);
		String b = server.addFile("0", "b.png", png(), 100);
		server.addFile("0", "notes.txt", new byte[1], 100);
		CloudActivity activity = launchSignedIn(3);
		tap(activity, "b.png");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Image URLs are FILES_GET with the file id, for the two pictures only and in list order;
		// notes.txt is left out.
		String get = url() + Configuration.FILES_GET + "?file_id=";
		assertArrayEquals(new String[] { get + a, get + b }, intent.getStringArrayExtra(Configuration.EXTRA_IMAGES));
		// Position 1 because b.png is the second of the pictures.
		assertEquals(1, intent.getIntExtra(Configuration.EXTRA_IMAGE_POSITION, -1));

		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		// Both pages are loaded once the server has served two files/get requests and both
		// ImageViews hold decoded bitmaps.
		waitUntil(() -> server.served("/api/files/get") == 2 && pager.getChildCount() == 2
				&& ((ImageView) pager.getChildAt(0).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable
				&& ((ImageView) pager.getChildAt(1).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);

		// Drawer entry 3 opens every picture in shuffled order, so the URLs are compared as sets.
		drawer(activity, 3);
		Intent shuffled = shadowOf(activity).getNextStartedActivity();
		assertEquals(new HashSet<String>(Arrays.asList(get + a, get + b)),
				new HashSet<String>(Arrays.asList(shuffled.getStringArrayExtra(Configuration.EXTRA_IMAGES))));
	}

	@Test
	public void galleryWithoutPictures() throws Exception {
		CloudActivity activity = launchSignedIn(0);
		drawer(activity, 3);
		// With no picture in the folder, drawer entry 3 only shows a toast.
		assertTrue(toasted(R.string.no_picture));
	}

	@Test
	public void thumbnailsReplaceTheFileIcon() throws Exception {
		server.addFile("0", "a.png", png(), 100);
		CloudActivity activity = launchSignedIn(1);
		FileContent picture = (FileContent) list(activity).getAdapter().getItem(0);
		waitUntil(() -> picture.getPicture() != null);
		assertEquals(1, server.served("/api/files/get_preview"));
		View row = list(activity).getAdapter().getView(0, null, list(activity));
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(R.id.iconContent)).getDrawable();
		// The row's icon wraps the very same Bitmap object the item holds, not a copy.
		assertTrue(icon.getBitmap() == picture.getPicture());
	}

	@Test
	public void videoPlaysTheServerFileWithTheToken() throws Exception {
		byte[] video = "video bytes".getBytes();
		server.addFile("0", "clip.mp4", video, 100);
		CloudActivity activity = launchSignedIn(1);
		tap(activity, "clip.mp4");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Tapping a video starts VideoActivity rather than the gallery.
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());

		VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		VideoView view = (VideoView) player.findViewById(R.id.videoView);
		// Reads VideoView's URI and headers by reflection; fetching with them returns the file's
		// bytes, so these two values alone are enough to reach the server.
		Uri uri = ReflectionHelpers.getField(view, "mUri");
		Map<String, String> headers = ReflectionHelpers.getField(view, "mHeaders");
		assertArrayEquals(video, fetch(uri.toString(), headers));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		MediaPlayer device = new MediaPlayer();
		device.setDataSource(uri.toString());
		device.prepare();
		// Hands a prepared player to the view's listener as the platform would; the loading view
		// must then be hidden.
		shadowOf(view).getOnPreparedListener().onPrepared(device);
		assertEquals(View.GONE, player.findViewById(R.id.loadingVideo).getVisibility());
	}

	static MediaPlayer player(CloudActivity activity) {
		// Reads the explorer's private musicPlayer field.
		return ReflectionHelpers.getField(BrowseTest.explorer(activity), "musicPlayer");
	}

	static String playing() {
		// The REMOTE_ADDR header holds the server URL for the song, which ends with "=" and the
		// file id.
		return RecordingPlayer.headers.get("REMOTE_ADDR");
	}

	@Test
	public void musicStreamsThroughTheCachingProxy() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		byte[] song = "la la la".getBytes();
		String id = server.addFile("0", "song.mp3", song, 100);
		CloudActivity activity = launchSignedIn(1);
		tap(activity, "song.mp3");
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer player = player(activity);
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.blockMusic).getVisibility());
		// The seek bar's maximum follows the 5000 ms duration.
		assertEquals(5000, ((SeekBar) activity.findViewById(R.id.SeekBarMusic)).getMax());
		DataSource source = shadowOf(player).getDataSource();
		// The player's source is the local proxy on its own port, not the server itself.
		String proxy = "http://127.0.0.1:" + ReflectionHelpers.callInstanceMethod(
				ReflectionHelpers.getField(BrowseTest.explorer(activity), "localProxy"), "getPort");
		assertEquals(DataSource.toDataSource(proxy), source);

		assertArrayEquals(song, fetch(proxy, RecordingPlayer.headers));
		// The proxy caches the song under SD_CARD_PATH_MUSIC in external storage, named by the
		// file id followed by "_1"; it is written in the background, hence the wait.
		File cached = new File(external() + Configuration.SD_CARD_PATH_MUSIC + id + "_1");
		waitUntil(cached::exists);
		assertArrayEquals(song, Files.readAllBytes(cached.toPath()));
		assertArrayEquals(song, fetch(proxy, RecordingPlayer.headers));
		// The second fetch returns the same bytes while the server counts a single files/get, so
		// the cached copy served it.
		assertEquals(1, server.served("/api/files/get"));

		// Destroying the activity stops the player and shuts the proxy, so a fetch must now throw.
		activity.onDestroy();
		assertFalse(player.isPlaying());
		try {
			fetch(proxy, RecordingPlayer.headers);
			fail("the proxy still serves after the activity is gone");
		} catch (IOException expected) {
		}
	}

	@Test
	public void signingInAgainStopsTheOldExplorerAndListsTheNewRoot() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		server.addFile(server.addFolder("0", "Docs", 100), "song.mp3", new byte[1], 100);
		CloudActivity activity = launchSignedIn(1);
		tap(activity, "Docs");
		waitUntil(() -> names(activity).equals(Arrays.asList("song.mp3")));
		tap(activity, "song.mp3");
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer player = player(activity);
		assertTrue(player.isPlaying());
		String proxy = "http://127.0.0.1:" + ReflectionHelpers.callInstanceMethod(
				ReflectionHelpers.getField(BrowseTest.explorer(activity), "localProxy"), "getPort");

		server.stop();
		// Port 0 lets the new server take any free port; its url() is then passed to the sign-in
		// below.
		server = new CloudServerStub(0, USER, PASSWORD);
		server.addFile("0", "other.txt", new byte[1], 100);
		server.start();
		// Drawer entry 4 starts the sign-in screen for a result, and signInAgain completes it
		// against the new server.
		drawer(activity, 4);
		SignInTest.signInAgain(activity, shadowOf(activity).getNextStartedActivityForResult(), url(), PASSWORD);
		waitUntil(() -> names(activity).equals(Arrays.asList("other.txt")));
		assertFalse(player.isPlaying());
		// The old explorer's player has stopped and its proxy no longer accepts connections.
		assertThrows(IOException.class, () -> fetch(proxy, RecordingPlayer.headers));
	}

	@Test
	public void musicControls() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		String a = server.addFile("0", "a.mp3", new byte[1], 100);
		String b = server.addFile("0", "b.mp3", new byte[1], 100);
		String c = server.addFile("0", "c.mp3", new byte[1], 100);
		CloudActivity activity = launchSignedIn(3);
		tap(activity, "b.mp3");
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer player = player(activity);
		assertTrue(playing().endsWith("=" + b));

		// The pause button toggles between pausing and resuming.
		activity.findViewById(R.id.btMusicPause).performClick();
		assertFalse(player.isPlaying());
		activity.findViewById(R.id.btMusicPause).performClick();
		assertTrue(player.isPlaying());

		SeekBar bar = (SeekBar) activity.findViewById(R.id.SeekBarMusic);
		SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(bar);
		seek.onProgressChanged(bar, 3000, true);
		seek.onStopTrackingTouch(bar);
		// A seek made before any buffering update is ignored, so progress stays at 0.
		assertEquals(0, bar.getProgress());
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		// With 100 percent buffered, the same seek to 3000 moves the player.
		buffering.onBufferingUpdate(player, 100);
		seek.onStartTrackingTouch(bar);
		seek.onProgressChanged(bar, 3000, true);
		seek.onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3000, player.getCurrentPosition());

		activity.findViewById(R.id.btMusicNext).performClick();
		// From c, the next button wraps round to a, and from a the previous button wraps back to
		// c.
		assertTrue(playing().endsWith("=" + c));
		activity.findViewById(R.id.btMusicNext).performClick();
		assertTrue(playing().endsWith("=" + a));
		activity.findViewById(R.id.btMusicPrevious).performClick();
		assertTrue(playing().endsWith("=" + c));

		activity.findViewById(R.id.btMusicStop).performClick();
		assertFalse(player.isPlaying());
		// Stop hides the music panel and leaves no notification.
		assertEquals(View.GONE, activity.findViewById(R.id.blockMusic).getVisibility());
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		activity.onDestroy();
		// onDestroy releases the player, leaving it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void randomMusicPlaysTheFolderShuffled() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		CloudActivity empty = launchSignedIn(0);
		drawer(empty, 2);
		// An empty folder has no song to shuffle, so only the no_music toast shows.
		assertTrue(toasted(R.string.no_music));

		String a = server.addFile("0", "a.mp3", new byte[1], 100);
		String b = server.addFile("0", "b.mp3", new byte[1], 100);
		CloudActivity activity = launchSignedIn(2);
		drawer(activity, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player(activity).isPlaying());
		List<String> songs = Arrays.asList("=" + a, "=" + b);
		// Songs are shuffled, so either of the two may come first.
		assertTrue(playing().endsWith(songs.get(0)) || playing().endsWith(songs.get(1)));
	}
}
