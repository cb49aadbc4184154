/*
 * Robolectric tests of the Notices tab and its attachment viewers. HomeFrag's ViewPager holds one
 * page per program, each listing that program's notices, and tapping a notice opens
 * NoticeBoardFragment with its photos, files and video. Downloads go through the toolbar action
 * and a Select dialog, then are checked against the files under FILES, the resolver's last
 * recorded insert and lastDownload. Some tests change the backend's notices or children records
 * before login to reach other cases, and one starts MainActivity with a push payload.
 */
package com.lorrelix.kriyo;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.HomeFrag;
import com.lorrelix.kriyo.fragments.ImageExtractFragment;
import com.lorrelix.kriyo.fragments.NoticeBoardFragment;
import com.lorrelix.kriyo.fragments.VideoPlayFragment;

import device.MediaStoreStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notices tab (N1, N2) and the attachment viewers (M1-M3). */
public class NoticesTest extends AppTestBase {

    /**
     * Local copies of the notice attachment files; downloads and viewed files are compared with
     * them byte for byte.
     */
    private static final String FILES = "stubs/backend/data/files/notices/";

    @Test
    public void theNoticesTabShowsEachProgramsNoticesNewestFirst() {
        MainActivity main = login();
        HomeFrag home = openNotices(main);
        // Pages are titled by program, Nursery then Playgroup, and page 0 is on show first.
        assertEquals("Nursery", home.viewPager.getAdapter().getPageTitle(0));
        assertEquals("Playgroup", home.viewPager.getAdapter().getPageTitle(1));
        assertEquals(List.of("Art week"), titles(noticeList(home)));

        home.viewPager.setCurrentItem(1);
        RecyclerView playgroup = noticeList(home);
        // Playgroup's three notices come newest first. Only the first carries a label, so the
        // label view is hidden when a notice has none.
        assertEquals(List.of("Sports day on 20 July", "Parent-teacher meeting", "School closed on friday"), titles(playgroup));
        assertEquals(View.VISIBLE, row(playgroup, 0).findViewById(R.id.label_name).getVisibility());
        assertEquals(View.GONE, row(playgroup, 1).findViewById(R.id.label_name).getVisibility());
    }

    @Test
    public void aNoticeShowsItsDetailsAndAttachments() {
        MainActivity main = login();
        NoticeBoardFragment notice = openSportsDay(main);
        View v = notice.getView();
        assertEquals("Notice Details", main.centerTitle.getText().toString());
        assertEquals("Sports day on 20 July", text(v, R.id.notice_title));
        assertEquals("Important", text(v, R.id.label_name));
        assertEquals("Anita Rao", text(v, R.id.updated_by));
        // Two photos fill the grid, and the PDF and the video go to the other-files list in that
        // order.
        assertEquals(2, ((GridView) v.findViewById(R.id.attach_list_photos)).getAdapter().getCount());
        RecyclerView others = v.findViewById(R.id.attach_list_others);
        assertEquals("sports_day_schedule.pdf", text(row(others, 0), R.id.pdftext));
        assertEquals("sports_day_video.mp4", text(row(others, 1), R.id.pdftext));
    }

    @Test
    public void photosOpenFullScreenAndTheShownOneDownloads() throws Exception {
        MainActivity main = login();
        View notice = openSportsDay(main).getView();
        GridView photos = notice.findViewById(R.id.attach_list_photos);
        // The first photo opens the full-screen viewer with a thumbnail strip of both photos.
        // Tapping thumbnail 1 moves the pager there, so only that shown photo is downloaded.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        settle();
        ImageExtractFragment viewer = (ImageExtractFragment) top(main);
        RecyclerView thumbs = viewer.getView().findViewById(R.id.date_list);
        assertEquals(2, thumbs.getAdapter().getItemCount());
        row(thumbs, 1).performClick();
        settle();
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) viewer.getView().findViewById(R.id.pager)).getCurrentItem());

        chooseInMenu(main, "Download");
        waitUntil(() -> "Image(s) downloaded to Download/LittleBees".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(Paths.get(FILES + "sports_day_prizes.png")), lastDownload());
        String name = lastInsert(main).getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // The source is a PNG, yet the saved name is the base name, an underscore, a suffix and
        // .jpg.
        assertTrue(name, name.startsWith("sports_day_prizes_") && name.endsWith(".jpg"));
        assertEquals("Download/LittleBees/LittleBeesImages", lastInsert(main).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void aPhotoNamedWithNoExtensionDownloadsAndAMissingOneSaysSo() throws Exception {
        // The track photo is kept under a key with no extension; the prizes photo is gone.
        upload("notices/sports_day_track", Files.readAllBytes(Paths.get(FILES + "sports_day_track.png")));
        // Attachment 0 now names the uploaded key, which has no extension. Attachment 2 names a
        // key nothing was uploaded under.
        JsonArray attachments = notice("6a1b2c3d4e5f600012a1e302").getAsJsonArray("attachments");
        attachments.get(0).getAsJsonObject().addProperty("path", "https://lssplprod.s3.example/notices/sports_day_track");
        attachments.get(2).getAsJsonObject().addProperty("path", "https://lssplprod.s3.example/notices/sports_day_prizes_2023.png");
        MainActivity main = login();
        GridView photos = openSportsDay(main).getView().findViewById(R.id.attach_list_photos);
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        settle();

        chooseInMenu(main, "Download");
        waitUntil(() -> "Image(s) downloaded to Download/LittleBees".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(Paths.get(FILES + "sports_day_track.png")), lastDownload());
        String name = lastInsert(main).getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // Without an extension, the name is still the base name, an underscore, digits and .jpg,
        // for example sports_day_track_12345.jpg.
        assertTrue(name, name.matches("sports_day_track_\\d+\\.jpg"));

        ((ViewPager) top(main).getView().findViewById(R.id.pager)).setCurrentItem(1);
        chooseInMenu(main, "Download");
        waitUntil(() -> "Sorry, some problem was occurred while downloading these file(s)".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aVideoPlaysAndDownloads() throws Exception {
        MainActivity main = login();
        WebView web = openVideo(main).getView().findViewById(R.id.webview);
        // The WebView loads the video's stored URL exactly as the notice gives it.
        assertEquals(backend.baseUrl() + "/notices/sports_day_video.mp4", shadowOf(web).getLastLoadedUrl());
        assertEquals("Attachments", main.centerTitle.getText().toString());

        // Installed before the download, which saves the video through a MediaStore insert.
        MediaStoreStandIn.install();
        chooseInMenu(main, "Download");
        waitUntil(() -> "Video downloaded to Download/LittleBees".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(Paths.get(FILES + "sports_day_video.mp4")), lastDownload());
        assertEquals("Download/LittleBees/LittleBeesVideos", lastInsert(main).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void anAttachedFileDownloadsAndOpens() throws Exception {
        MainActivity main = login();
        RecyclerView others = openSportsDay(main).getView().findViewById(R.id.attach_list_others);
        // Tapping the PDF row downloads it and then starts an ACTION_VIEW typed application/pdf.
        // The bytes saved must equal the source file.
        row(others, 0).performClick();
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(Files.readAllBytes(Paths.get(FILES + "sports_day_schedule.pdf")), lastDownload());
    }

    @Test
    public void aProgramWithNoNoticesSaysSo() {
        // Removing this notice leaves the page on show at first with none, so its default card
        // appears with the school's empty message.
        backend.list("notices").remove(notice("6a1b2c3d4e5f600012a1e305"));
        MainActivity main = login();
        View page = page(openNotices(main)).getView();
        waitUntil(() -> page.findViewById(R.id.default_card).getVisibility() == View.VISIBLE);
        assertEquals("Notices are yet to be added by the school!", text(page, R.id.text_2));
    }

    @Test
    public void aSchoolThatBarsVideoDownloadsSaysSo() {
        // Setting shareDownloadVideo to "1" on every child, whichever is selected, makes the
        // school bar video downloads.
        backend.list("children").forEach(c -> c.getAsJsonObject().addProperty("shareDownloadVideo", "1"));
        MainActivity main = login();
        openVideo(main);
        main.toolbar.getMenu().findItem(R.id.menu_download).getActionView().performClick();
        assertEquals("School has barred download/share option for this video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPushNamingAProgramOpensItsNoticesTab() {
        login();
        // The push extra carries the child, school and program as JSON. Because it names
        // Playgroup, the Notices tab must open on page 1.
        Intent push = new Intent().putExtra("jsonResult", "{\"childid\":\"5f3c1a9e2b7d4c0012a1d201\",\"schoolid\":\"5f3c1a9e2b7d4c0012a1b001\",\"programname\":\"Playgroup\"}");
        MainActivity main = launch(MainActivity.class, push);
        assertEquals(1, openNotices(main).viewPager.getCurrentItem());
    }

    // ---- helpers ----

    /** Runs the main looper, frames included, for a moment of its clock. */

    private HomeFrag openNotices(MainActivity main) {
        main.bnve.setSelectedItemId(R.id.tab_notices);
        settle();
        return (HomeFrag) top(main);
    }

    /** The program page on show in the Notices tab. */
    private Fragment page(HomeFrag home) {
        // The pager index does not name a fragment, so the page is found by matching the current
        // tab title with each child's section_title argument. It fails when none matches.
        String title = home.viewPager.getAdapter().getPageTitle(home.viewPager.getCurrentItem()).toString();
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (title.equals(f.getArguments().getString("section_title"))) return f;
        }
        throw new AssertionError("no page " + title);
    }

    /** The notice list of the page on show, once the stand-in's answer is drawn. */
    private RecyclerView noticeList(HomeFrag home) {
        // settle runs both before and after the wait, so the page exists before the wait and the
        // filled rows are laid out after it.
        settle();
        RecyclerView list = page(home).getView().findViewById(R.id.programs_listView);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        settle();
        return list;
    }

    private NoticeBoardFragment openSportsDay(MainActivity main) {
        HomeFrag home = openNotices(main);
        // Page 1 is Playgroup, whose newest notice, in row 0, is the sports-day one.
        home.viewPager.setCurrentItem(1);
        row(noticeList(home), 0).performClick();
        settle();
        return (NoticeBoardFragment) top(main);
    }

    /** Opens the player as the feed's video tiles do, with the video of the sports-day notice. */
    private VideoPlayFragment openVideo(MainActivity main) {
        Bundle args = new Bundle();
        // Attachment 3 of the sports-day notice is its video, passed under the key video to the
        // player.
        args.putString("video", notice("6a1b2c3d4e5f600012a1e302").getAsJsonArray("attachments").get(3).getAsJsonObject().get("path").getAsString());
        VideoPlayFragment player = new VideoPlayFragment();
        player.setArguments(args);
        main.replaceFragment(player);
        settle();
        return player;
    }

    private JsonObject notice(String id) {
        // Looks up a notice in the backend's live list by _id, so changes made to it reach what
        // the app later loads. An unknown id fails the test.
        for (JsonElement e : backend.list("notices")) {
            if (e.getAsJsonObject().get("_id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new AssertionError(id);
    }

    private List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(text(row(list, i), R.id.notice_title));
        return titles;
    }

    private ContentValues lastInsert(MainActivity main) {
        // Takes the most recent insert the shadow resolver recorded. It throws when nothing was
        // inserted.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(main.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    /** Taps the screen's download action, then the option with this label in the "Select" dialog. */
    private void chooseInMenu(MainActivity main, String option) {
        // The dialog must be titled Select. Its rows are scanned for the label, the first match is
        // tapped, and the test fails when no row carries it.
        main.toolbar.getMenu().findItem(R.id.menu_download).getActionView().performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Select", text(dialog.getWindow().getDecorView(), R.id.select_age_group));
        RecyclerView options = dialog.findViewById(R.id.fee_tag);
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            View item = row(options, i);
            if (option.equals(text(item, R.id.tag_text))) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }
}
