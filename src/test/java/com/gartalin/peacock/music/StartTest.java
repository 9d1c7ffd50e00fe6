/*
 * Checks how MainGallery starts. With the protection check refused, it finishes at once and still
 * gets through the rest of its lifecycle. With the check passed, it shows its bars, the no-files
 * notice and the progress bar, and asks the database server for its devices and state.
 */
package com.gartalin.peacock.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class StartTest extends GalleryTest {
	@Test
	public void refusedCheckFinishesAndDestroysCleanly() throws Exception {
		setProtectPassed(false);
		// setup runs create through resume; the refused check already marks the activity finishing
		// by then.
		controller = Robolectric.buildActivity(MainGallery.class).setup();
		assertTrue(controller.get().isFinishing());
		// The remaining callbacks must run without failing on an activity that finished during
		// create.
		controller.pause().stop().destroy();
		assertTrue(controller.get().isDestroyed());
	}

	@Test
	public void startShowsTheScreenAndPollsTheService() throws Exception {
		MainGallery g = start();
		assertEquals(View.VISIBLE, g.findViewById(R.id.optionBar).getVisibility());
		assertEquals(View.VISIBLE, g.findViewById(R.id.btnStorage).getVisibility());
		assertEquals(View.VISIBLE, g.findViewById(R.id.btnMultiSelect).getVisibility());
		assertEquals(View.VISIBLE, g.findViewById(R.id.btnOption).getVisibility());
		TextView notice = g.findViewById(R.id.FileNotifyText);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(g.getText(R.string.no_files), notice.getText());
		assertEquals(View.VISIBLE, g.findViewById(R.id.ProgressBar01).getVisibility());
		assertTrue(g.mGrid.isShown());
		// The grid added over the layout must leave the notice uncovered.
		Rect shown = new Rect(), grid = new Rect();
		assertTrue(notice.getGlobalVisibleRect(shown));
		assertTrue(g.mGrid.getGlobalVisibleRect(grid));
		// getGlobalVisibleRect is true when some part is on screen; disjoint rectangles mean the
		// grid covers none of the notice.
		assertFalse(Rect.intersects(shown, grid));
		// Exactly these two commands, in this order: the device query first, then the state query.
		assertEquals(Arrays.asList("wmtdb_get_device", "wmtdb_get_state"), server.getCommands());
	}
}
