/*
 * Checks the album screens inside MainActivity: the drawer opens a grid of albums, an album opens
 * a grid of its photos, and a photo opens a pager with a download menu. Each step swaps a
 * fragment, so after every click the main looper is idled and top() confirms which fragment is
 * showing before its views are searched. The grids fill from backend answers, so waitUntil polls
 * until children appear. The download is checked through the content resolver's recorded insert,
 * the saved bytes and the posted notification.
 */
package com.lorrelix.kriyo;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.AlbumsSummaryFragment;
import com.lorrelix.kriyo.fragments.ShowImageFragment;
import com.lorrelix.kriyo.fragments.SpecificAlbumFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Albums jobs: L1 the albums of the child's programs, L2 an album's photos, one full screen, downloaded. */
public class AlbumsTest extends AppTestBase {

    /** Opens the drawer's Albums entry and waits for the albums grid. */
    private GridView openAlbums(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_albums, 0);
        // The menu action only posts the fragment transaction; idling commits it so that top()
        // finds the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(main) instanceof AlbumsSummaryFragment);
        GridView grid = top(main).getView().findViewById(R.id.galleryGridView);
        // The grid gets child views only after the albums request answers and the adapter's rows
        // are laid out.
        waitUntil(() -> grid.isShown() && grid.getChildCount() > 0);
        return grid;
    }

    private String title(GridView grid, int position) {
        // getChildAt takes the on-screen child index, which equals the adapter position here
        // because the grid is not scrolled.
        return ((TextView) grid.getChildAt(position).findViewById(R.id.albumTitle)).getText().toString();
    }

    @Test
    public void theAlbumsOfTheChildsProgramsShowNewestFirst() {
        MainActivity main = login();
        GridView grid = openAlbums(main);
        // centerTitle is MainActivity's toolbar title and follows the fragment on show.
        assertEquals("Albums", main.centerTitle.getText().toString());
        assertEquals(2, grid.getCount());
        // Newest first puts the Sports Day album ahead of Annual Day.
        assertEquals("Sports Day", title(grid, 0));
        assertEquals("Annual Day", title(grid, 1));
    }

    @Test
    public void anAlbumsPhotoOpensFullScreenAndDownloads() throws Exception {
        MainActivity main = login();
        GridView albums = openAlbums(main);
        // Position 1 is Annual Day, given the newest-first order checked in the previous test.
        albums.performItemClick(albums.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(main) instanceof SpecificAlbumFragment);
        GridView photos = top(main).getView().findViewById(R.id.galleryGridView);
        waitUntil(() -> photos.isShown() && photos.getChildCount() == 2);
        assertEquals("Annual Day", main.centerTitle.getText().toString());
        // The adapter items are thumbnail URLs ending in "_small"; the download below saves the
        // "_medium" file.
        assertTrue(((String) photos.getAdapter().getItem(0)).endsWith("/albums/annual_day_dance_small.png"));
        assertTrue(((String) photos.getAdapter().getItem(1)).endsWith("/albums/annual_day_stage_small.png"));

        photos.performItemClick(photos.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(main) instanceof ShowImageFragment);
        ViewPager pager = top(main).getView().findViewById(R.id.image_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens at the tapped photo, index 1 of 2.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Image", main.centerTitle.getText().toString());

        // The shadow is taken before the download so that its recorded inserts can be read
        // afterwards.
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        // The overflow item uses an action view; clicking it opens a popup list.
        View more = main.toolbar.getMenu().findItem(R.id.three_dots).getActionView();
        assertTrue(more.isShown());
        more.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup content may be the ListView itself or a container holding it under
        // android.R.id.list.
        ListView options = content instanceof ListView ? (ListView) content : content.findViewById(android.R.id.list);
        assertEquals("Download", options.getAdapter().getItem(0).toString());
        // A null view is enough to reach the item listener at position 0, the Download option.
        options.performItemClick(null, 0, 0);
        waitUntil(() -> "Image downloaded to Download/LittleBees".equals(ShadowToast.getTextOfLatestToast()));

        ContentValues file = resolver.getInsertStatements().get(0).getContentValues();
        // The saved name is the medium image's name plus a numeric suffix, with a .jpg extension.
        assertTrue(file.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("annual_day_stage_medium_\\d+\\.jpg"));
        assertEquals("Download/LittleBees/LittleBeesImages", file.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The bytes must match the backend's file on disk, so the image is saved unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/files/albums/annual_day_stage_medium.png")), lastDownload());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's title is read from its extras under "android.title".
        assertEquals("Download Successful", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void anAlbumRemovedAfterListingShowsTheServersMessage() {
        MainActivity main = login();
        GridView albums = openAlbums(main);
        // The album is removed on the backend after the grid loaded, so the next request for it
        // fails.
        backend.list("albums").remove(backend.find("albums", "folderTitle", "Sports Day"));
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        waitUntil(() -> "Album not found".equals(ShadowToast.getTextOfLatestToast()));
        View page = top(main).getView();
        assertTrue(page.findViewById(R.id.msg_text).isShown());
        // Besides the server's toast, the page shows its empty-album message.
        assertEquals("School is yet to added the photos to album", ((TextView) page.findViewById(R.id.msg_text)).getText().toString());
    }
}
