/*
 * Robolectric tests of the diary list, the note editor, the comment screen and the multimedia
 * capture screen, run against the stub server as the member signed in before each test. No camera,
 * recorder or picker app is run: each test reads the intent an activity asked to start, feeds a
 * result back through receiveResult, and checks the views. A content provider registered under the
 * media store authority answers the call made during photo capture, and snap writes a small PNG
 * where the camera would. The static Diary.needsRefresh flag links the screens: posting a comment
 * sets it, and Diary clears it when it resumes and reloads.
 */
package net.welnebex.android.ui.diary;

import static net.welnebex.android.Screens.find;
import static net.welnebex.android.Screens.press;
import static net.welnebex.android.Screens.pull;
import static net.welnebex.android.Screens.rows;
import static net.welnebex.android.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.service.SubmitNewDiary;
import net.welnebex.android.ui.AudioVideoPlayer;
import net.welnebex.android.ui.VideoCapture;
import net.welnebex.android.ui.out_smart_flu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The diary of demo@welnebex.example (seed note "Tried the new cereal this morning." with one comment). */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Starts the stub server and signs in member 1001, so each test reads that member's seeded
		// diary.
		signIn(1001, "demo@welnebex.example");
	}

	private static EditText dialogInput() {
		// The comment dialog's custom view is its text field; the cast fails if the latest dialog
		// holds some other view.
		return (EditText) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
	}

	/** The device's media store, which the camera intent asks to scan its output file. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever method is called, the reply is the same media Uri under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * The other provider methods return no rows, no type, no insert Uri and zero counts.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The camera writes its photo to the file. */
	static void snap(Uri file) throws Exception {
		// Writes to the Uri's path, so the Uri must be a file Uri; a 4 by 4 ARGB bitmap is enough
		// for the preview to decode.
		FileOutputStream f = new FileOutputStream(file.getPath());
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, f);
		f.close();
	}

	@Test
	public void readsTheDiaryRefreshesOnPullAndOnReturnWhenMarked() throws Exception {
		ActivityController<Diary> c = Robolectric.buildActivity(Diary.class).setup();
		PullToRefreshListView ptr = (PullToRefreshListView) c.get().findViewById(R.id.lstDiaryItems);
		final ListView list = ptr.getRefreshableView();
		// The seeded note appears once the first load has finished.
		assertTrue(Launcher.settle(() -> rows(list).contains("Tried the new cereal this morning.")));
		// (?s) lets .* cross line breaks; the row must show the weekday, day and month, then the
		// note, then a comment count in singular or plural, each on its own line.
		assertTrue(rows(list), rows(list).matches("(?s).*Mon\n04\nMar\nTried the new cereal this morning.\n\\d+ comments?\n.*"));

		// a note written on another device shows after a pull
		final String text = "From the tablet " + System.nanoTime();
		// Posts a note directly as the current user; get() waits for the post, so the pull below
		// can see it.
		new SubmitNewDiary(c.get(), null, null)
				.execute(WelneBexApplication.UM.getCurrentUser(), text).get();
		pull(ptr);
		assertTrue(Launcher.settle(() -> rows(list).contains(text)));

		ListAdapter shown = list.getAdapter();
		// Without the flag, a pause and resume keeps the same adapter, so no reload happened.
		c.pause().resume();
		assertSame(shown, list.getAdapter());
		Diary.needsRefresh = true; // as a new note or comment marks it
		c.pause().resume();
		// With the flag set, the resume installs a new adapter and resets the flag.
		assertTrue(Launcher.settle(() -> list.getAdapter() != shown));
		assertFalse(Diary.needsRefresh);
	}

	@Test
	public void addsANoteDoneOnlyWithText() throws Exception {
		Diary diary = Robolectric.buildActivity(Diary.class).setup().get();
		final ListView list = ((PullToRefreshListView) diary.findViewById(R.id.lstDiaryItems)).getRefreshableView();
		assertTrue(Launcher.settle(() -> list.getAdapter() != null));
		// The add action is found by its class; clicking it starts AddDiaryItem for a result.
		find(diary, Diary.AddDiary.class, null).performClick();
		Intent start = shadowOf(diary).getNextStartedActivityForResult().intent;
		AddDiaryItem add = Robolectric.buildActivity(AddDiaryItem.class, start).setup().get();

		View done = find(add, AddDiaryItem.DoneAction.class, null);
		EditText note = (EditText) add.findViewById(R.id.txtNote);
		// Done follows the note text: disabled while the note is empty, enabled once any character
		// is typed.
		assertFalse(done.isEnabled());
		note.setText("x");
		assertTrue(done.isEnabled());
		note.setText("");
		assertFalse(done.isEnabled());

		String text = "Bought apples " + System.nanoTime();
		note.setText(text);
		done.performClick();
		assertTrue(Launcher.settle(add::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Passing the result to Diary shows the new note without a pull.
		shadowOf(diary).receiveResult(start, Activity.RESULT_OK, null);
		assertTrue(rows(list).contains(text));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the photo file
	public void noteMediaOptionsCaptureOrBrowseAndPreview() throws Exception {
		// Registers the stub provider before the activity is built, so the call made during
		// capture is answered.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		AddDiaryItem add = Robolectric.buildActivity(AddDiaryItem.class).setup().get();
		View image = add.findViewById(R.id.multimedia_imageview);
		View media = add.findViewById(R.id.container_view);

		find(add, null, "Photo").performClick();
		press(DialogInterface.BUTTON_POSITIVE); // Capture
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data, so the photo is written to the activity's own
		// contentUri before the result is delivered.
		snap(add.contentUri);
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null); // the camera returns no intent
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(((ImageView) image).getDrawable());

		find(add, null, "Audio").performClick();
		// Choosing another type hides the earlier photo preview.
		assertEquals(View.GONE, image.getVisibility());
		press(DialogInterface.BUTTON_NEGATIVE); // Browse
		Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		// The picked audio comes back as the result's data Uri, and the media container then shows
		// play and stop controls.
		shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/audio/7")));
		assertEquals(View.VISIBLE, media.getVisibility());
		assertTrue(media.findViewById(R.id.btnPlayAudio) != null && media.findViewById(R.id.btnStopAudio) != null);

		find(add, null, "Video").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		Intent recorder = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(VideoCapture.class.getName(), recorder.getComponent().getClassName());
		// The recorder returns the video's file Uri, and the play button passes it to the player
		// as a string extra.
		shadowOf(add).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/v.mp4")));
		media.findViewById(R.id.btnPlayVideo).performClick();
		Intent player = shadowOf(add).getNextStartedActivity();
		assertEquals(AudioVideoPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals("file:///sdcard/v.mp4", player.getStringExtra(AudioVideoPlayer.EXTRA_RESOURCE_PATH));
	}

	@Test
	public void commentsOnANoteNeedText() throws Exception {
		Diary diary = Robolectric.buildActivity(Diary.class).setup().get();
		final ListView list = ((PullToRefreshListView) diary.findViewById(R.id.lstDiaryItems)).getRefreshableView();
		assertTrue(Launcher.settle(() -> rows(list).contains("Tried the new cereal")));
		ListAdapter adapter = list.getAdapter();
		// The scan has no upper bound and relies on the seeded note, id 501, being in the adapter;
		// rows that are not DiaryItems are passed over.
		int position = 0;
		while (!(adapter.getItem(position) instanceof DiaryItem)
				|| ((DiaryItem) adapter.getItem(position)).getId() != 501)
			position++;
		// Tapping the note starts its comment screen, which is built below from the recorded
		// intent.
		shadowOf(list).performItemClick(position);
		Intent start = shadowOf(diary).getNextStartedActivity();
		final DiaryComments screen = Robolectric.buildActivity(DiaryComments.class, start).setup().get();
		final ListView comments = ((PullToRefreshListView) screen.findViewById(R.id.lstDiaryComments)).getRefreshableView();
		assertEquals("Tried the new cereal this morning.", ((TextView) screen.findViewById(R.id.txtDiaryNote)).getText().toString());
		assertTrue(Launcher.settle(() -> rows(comments).contains("How did it taste?\nby Moderator\n")));

		View add = find(screen, null, screen.getString(R.string.add_comment));
		add.performClick();
		// A comment of only spaces counts as empty; the same validation message goes both to a
		// toast and to the error field.
		dialogInput().setText("   ");
		press(DialogInterface.BUTTON_POSITIVE);
		String message = screen.getString(R.string.validation_enter_comment);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertEquals(message, ((TextView) screen.findViewById(R.id.error_msg_textview)).getText().toString());

		final String text = "Crunchy " + System.nanoTime();
		// Cleared first, so the final assertion shows that posting a comment sets the flag.
		Diary.needsRefresh = false;
		add.performClick();
		dialogInput().setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
		// The new comment is listed with the signed-in member's name after "by".
		assertTrue(Launcher.settle(() -> rows(comments).contains(text + "\nby Dana\n")));
		assertTrue(Diary.needsRefresh);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void multimediaScreenCapturesAndPreviews() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// start builds the screen directly with the type extra, as a caller would.
		DiaryMultimediaActivity photo = start("Image");
		press(DialogInterface.BUTTON_POSITIVE);
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		// As in the note editor, the photo is written to the activity's contentUri before the
		// empty result is delivered.
		snap(photo.contentUri);
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) photo.findViewById(R.id.multimedia_imageview)).getDrawable());

		DiaryMultimediaActivity audio = start("Audio");
		press(DialogInterface.BUTTON_POSITIVE);
		Intent recorder = shadowOf(audio).getNextStartedActivityForResult().intent;
		// For audio, the positive button starts the system sound recorder.
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.getAction());
		shadowOf(audio).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/audio/9")));
		assertEquals(View.VISIBLE, audio.findViewById(R.id.container_view).getVisibility());
		// The Uri returned by the recorder replaces contentUri.
		assertEquals("content://media/audio/9", audio.contentUri.toString());

		DiaryMultimediaActivity video = start("Video");
		press(DialogInterface.BUTTON_POSITIVE);
		recorder = shadowOf(video).getNextStartedActivityForResult().intent;
		assertEquals(VideoCapture.class.getName(), recorder.getComponent().getClassName());
		shadowOf(video).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/v.mp4")));
		video.findViewById(R.id.btnPlayVideo).performClick();
		assertEquals("file:///sdcard/v.mp4",
				shadowOf(video).getNextStartedActivity().getStringExtra(AudioVideoPlayer.EXTRA_RESOURCE_PATH));

		// cancelling the camera closes the screen
		DiaryMultimediaActivity cancelled = start("Image");
		press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		// A cancelled capture finishes the screen.
		assertTrue(cancelled.isFinishing());
	}

	private static DiaryMultimediaActivity start(String type) {
		// The type extra picks which capture the screen offers; the tests use Image, Audio and
		// Video.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DiaryMultimediaActivity.class).putExtra("type", type);
		return Robolectric.buildActivity(DiaryMultimediaActivity.class, i).setup().get();
	}
}
