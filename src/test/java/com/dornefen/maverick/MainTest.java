/*
 * Starts Main on the root from AppHost.start() and checks its first screen. It expects the map
 * page (the animator's child 0), tiles requested from the test server and written under
 * Maverick/tiles/Mapnik, the drawer opening, and a settings item in the options menu.
 */
package com.dornefen.maverick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
	@Test
	public void startsOnTheMapWithTilesFromTheServerAndOpensDrawerAndMenu() throws Exception {
		File root = AppHost.start();
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		final File tiles = new File(root, "Maverick/tiles/Mapnik");
		assertTrue(AppHost.runUntil(main, () -> AppHost.tiles.getRequestCount() > 0 && tileFiles(tiles) > 0));
		assertEquals(0, ((ViewAnimator) main.findViewById(R.id.ViewAnimator)).getDisplayedChild());

		main.openDrawer(null);
		final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		assertTrue(AppHost.runUntil(main, () -> drawer.isDrawerOpen(main.findViewById(R.id.left_drawer))));

		Menu menu = shadowOf(main).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.cmd_settings));
	}

	static int tileFiles(File dir) {
		int n = 0;
		File[] files = dir.listFiles();
		// Counts *.tile files at any depth. A missing folder lists as null and counts 0, so the
		// count can be polled before the first tile arrives.
		if (files != null) for (File f : files) n += f.isDirectory() ? tileFiles(f) : f.getName().endsWith(".tile") ? 1 : 0;
		return n;
	}
}
