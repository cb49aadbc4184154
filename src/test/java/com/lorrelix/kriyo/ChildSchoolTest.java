/*
 * Tests the child and school screens that open from the drawer: the child's profile and a
 * program's details, the edit form with a new photo and added or removed parents, the school
 * profile's call, map and share actions, and the attendance QR code with its download. open logs
 * in, triggers a drawer item, checks the type of the fragment in main_container and returns its
 * view; the other helpers fill in dialogs and the photo picker on top of that. settle here runs
 * only the tasks already due and does not move the clock. UnmountedStorage and FullStorage replace
 * the MediaStore provider so that a QR download fails in two different ways, and read decodes a QR
 * bitmap with ZXing.
 */
package com.lorrelix.kriyo;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorrelix.kriyo.activities.CustomGalleryActivity;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.activities.SplashActivity;
import com.lorrelix.kriyo.fragments.ChildQRCodeFragment;
import com.lorrelix.kriyo.fragments.EditChildFragment;
import com.lorrelix.kriyo.fragments.ViewChildFragment;
import com.lorrelix.kriyo.fragments.ViewProgramFragment;
import com.lorrelix.kriyo.fragments.ViewSchoolData;
import com.lorrelix.kriyo.imagecrop.CropImageFragment;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.shardpreferences.Shared;

import device.MediaStoreStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Child and school jobs: P1 the child's profile and a program, P2 edit the child, P3 the school profile, P4 the attendance QR. */
public class ChildSchoolTest extends AppTestBase {

    /**
     * SCHOOL shows up in the QR text and in the uploaded photo's path; AARAV picks the child
     * record in the backend.
     */
    private static final String SCHOOL = "5f3c1a9e2b7d4c0012a1b001", AARAV = "5f3c1a9e2b7d4c0012a1d201";

    private MainActivity main;

    @Override
    protected void settle() {
        // idle() runs only the tasks due at the current clock time; later delayed tasks stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment top() {
        // The fragment in main_container is the screen on show; tests check its type after each
        // step.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Logs in and opens the drawer entry; gives the screen's view. */
    private View open(int drawerItem, Class<? extends Fragment> screen) {
        // Stores the activity in main, which top() and the tests read.
        main = login();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        settle();
        // The drawer item must have opened exactly the expected screen type, or the test stops
        // here.
        assertTrue(screen.isInstance(top()));
        return top().getView();
    }

    @Test
    public void theChildsProfileAndAProgramsDetails() {
        View profile = open(R.id.nav_child_profile, ViewChildFragment.class);
        assertEquals("Aarav", main.centerTitle.getText().toString());
        assertEquals("Sharma", text(profile, R.id.child_lname_val));
        assertEquals("12 Mar 2021", text(profile, R.id.bdate_val));
        assertEquals("B+", text(profile, R.id.blood_group_val));
        assertEquals("Peanuts", text(profile, R.id.allergy_val));
        assertEquals("Picked up by grandmother on Fridays.", text(profile, R.id.notes_val));
        RecyclerView parents = profile.findViewById(R.id.parents_view);
        assertEquals(2, parents.getAdapter().getItemCount());
        assertEquals("Priya Sharma", text(row(parents, 0), R.id.parent_name));
        assertEquals("Father", text(row(parents, 1), R.id.parent_relation));
        RecyclerView programs = profile.findViewById(R.id.prg_view);
        assertEquals("Nursery", text(row(programs, 0), R.id.program_name));
        assertEquals("Playgroup", text(row(programs, 1), R.id.program_name));

        // The two-argument touch taps row 1, the Playgroup program, which opens
        // ViewProgramFragment.
        touch(programs, 1);
        assertTrue(top() instanceof ViewProgramFragment);
        View program = top().getView();
        // Program details load after the screen opens; the staff count "(2)" is the sign they are
        // in, with two staff rows below.
        waitUntil(() -> text(program, R.id.sel_staff_count).equals("(2)"));
        assertEquals("Playgroup", main.centerTitle.getText().toString());
        assertEquals("09:00 AM", text(program, R.id.from_time_tx));
        assertEquals("12:00 PM", text(program, R.id.to_time_tx));
        assertEquals("1 yr 6 mos", text(program, R.id.from_year_tx));
        assertEquals("2 yr 6 mos", text(program, R.id.to_year_tx));
        RecyclerView days = program.findViewById(R.id.days_view);
        // One row per weekday, seven in all; row 0 is not selected and row 1 is, as the program's
        // days have it.
        assertEquals(7, days.getAdapter().getItemCount());
        assertFalse(row(days, 0).isSelected());
        assertTrue(row(days, 1).isSelected());
        RecyclerView staff = program.findViewById(R.id.staff_view);
        assertEquals("anita", text(row(staff, 0), R.id.person_name));
        assertEquals("Meera", text(row(staff, 1), R.id.person_name));
    }

    @Test
    public void aProgramTheSchoolNoLongerHasShowsTheServersMessage() {
        View profile = open(R.id.nav_child_profile, ViewChildFragment.class);
        // The program is removed after the profile loaded, so the row is still shown but its
        // details request fails.
        backend.list("programDetails").remove(backend.find("programDetails", "programname", "Playgroup"));
        touch(profile.findViewById(R.id.prg_view), 1);
        waitUntil(() -> "Program not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Playgroup", main.centerTitle.getText().toString());
        // The title is still set from the tapped row, while the fields stay blank because nothing
        // loaded.
        assertEquals("", text(top().getView(), R.id.from_time_tx));
    }

    @Test
    public void aProgramWithoutTimingsOrAgesShowsDashes() {
        JsonObject playgroup = backend.find("programDetails", "programname", "Playgroup");
        // An empty timings array and no age field are both shown as "-----", not as empty text.
        playgroup.add("timings", new JsonArray());
        playgroup.remove("age");
        View profile = open(R.id.nav_child_profile, ViewChildFragment.class);
        touch(profile.findViewById(R.id.prg_view), 1);
        View program = top().getView();
        waitUntil(() -> text(program, R.id.sel_staff_count).equals("(2)"));
        assertEquals("-----", text(program, R.id.from_time_tx));
        assertEquals("-----", text(program, R.id.to_year_tx));
    }

    /** Opens the add-parent dialog below the parents' cards and fills in Kamala, a guardian with no e-mail. */
    private Dialog newGuardian(RecyclerView parents, String lastName) {
        // Row 2 holds the add button, which follows the cards of the two seeded parents.
        row(parents, 2).findViewById(R.id.btn_add_parent).performClick();
        settle();
        Dialog added = ShadowDialog.getLatestDialog();
        ((EditText) added.findViewById(R.id.first_name_et)).setText("Kamala");
        ((EditText) added.findViewById(R.id.last_name_et)).setText(lastName);
        ((EditText) added.findViewById(R.id.phone_number_et)).setText("9000012345");
        // The relation button opens a list dialog, and choose() taps "Guardian" there.
        added.findViewById(R.id.relation_btn).performClick();
        settle();
        choose(ShadowDialog.getLatestDialog(), "Guardian");
        // The dialog is returned without pressing btn_add, so the caller decides when the parent
        // is added; the e-mail field is left empty.
        return added;
    }

    /** Taps the option in a dialog of R.layout.dialog. */
    private void choose(Dialog dialog, String option) {
        // Unlike pick in BillingTest, this searches every adapter position through row(), not only
        // the views that are laid out.
        RecyclerView options = dialog.findViewById(R.id.dialoglist);
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            if (text(row(options, i), R.id.select_item_text).equals(option)) {
                touch(options, i);
                return;
            }
        }
        // Fails the test naming the option when no row matches.
        throw new AssertionError(option);
    }

    /** Gallery in the photo dialog: picks the device's one photo in the app's picker and hands it back. */
    private void pickPhoto(View form) throws Exception {
        // The image file is registered as the device's photo; the value returned is what the
        // picker must hand back under "selImage".
        String photo = devicePhoto(Files.readAllBytes(Paths.get("stubs/backend/data/files/schools/sunny_meadows_front.png")));
        form.findViewById(R.id.pic_sel_lay).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.attach_gallery_lay).performClick();
        settle();
        // The gallery asks for READ_EXTERNAL_STORAGE first; allow() grants it so the picker intent
        // is started.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        allow(main);
        // The gallery is started for a result, so the intent is taken from the activity's record
        // of started activities.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CustomGalleryActivity.ACTION_PICK, pick.getAction());
        // The picker runs on a copy of the intent, and its chosen result is then read off the
        // picker.
        CustomGalleryActivity picker = launch(CustomGalleryActivity.class, new Intent(pick));
        ((GridView) picker.findViewById(R.id.gallery_grid)).performItemClick(null, 0, 0);
        // Tapping grid item 0 picks the device's one photo and sets it as the result.
        assertEquals(photo, shadowOf(picker).getResultIntent().getStringExtra("selImage"));
        // The picker's result is fed back to main as if the picker had finished, which goes on to
        // the crop screen.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    /**
     * AppController asks Android at launch to start the S3 TransferService, which uploads need;
     * Robolectric only records the request, so the test runs the service it names (as NotesTest).
     */

    @Test
    public void editingTheChildSavesANewPhotoAndAnAddedParent() throws Exception {
        // The app lets a parent set the photo only while the child has none.
        backend.find("children", "_id", AARAV).addProperty("profilepic", "");
        // Each test that opens the edit form sets this same ANDROID_ID first.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e2a9c41d07b3f18");
        open(R.id.nav_child_profile, ViewChildFragment.class).findViewById(R.id.fab).performClick();
        settle();
        assertTrue(top() instanceof EditChildFragment);
        assertEquals("Edit Child", main.centerTitle.getText().toString());
        View form = top().getView();
        EditText firstName = form.findViewById(R.id.first_name_et);
        // A first name of one space counts as empty, so the save stops at the toast.
        firstName.setText(" ");
        form.findViewById(R.id.done_btn).performClick();
        assertEquals("Enter First Name", ShadowToast.getTextOfLatestToast());
        firstName.setText("Aarav");
        ((EditText) form.findViewById(R.id.last_name_et)).setText("sharma Rao");
        ((EditText) form.findViewById(R.id.allergy_et)).setText("Peanuts, dust");
        form.findViewById(R.id.blood_group_btn).performClick();
        settle();
        choose(ShadowDialog.getLatestDialog(), "A+");

        pickPhoto(form);
        // A picked photo goes to CropImageFragment first, and crop_done returns to the form.
        assertTrue(top() instanceof CropImageFragment);
        top().getView().findViewById(R.id.crop_done).performClick();
        settle();
        assertTrue(top() instanceof EditChildFragment);
        // The form view is looked up again after cropping, so the old reference is replaced before
        // fields are read.
        form = top().getView();
        assertEquals("A+", ((TextView) form.findViewById(R.id.blood_group_btn)).getText().toString());

        RecyclerView parents = form.findViewById(R.id.parents_view);
        Dialog added = newGuardian(parents, "Sharma");
        added.findViewById(R.id.btn_add).performClick();
        settle();
        // After btn_add the new guardian shows as row 2 with the typed first name.
        assertEquals(3, parents.getAdapter().getItemCount());
        assertEquals("Kamala", ((EditText) row(parents, 2).findViewById(R.id.first_name_et)).getText().toString());

        // Started before saving, since the save uploads the cropped photo through the S3
        // TransferService.
        runTransferService();
        form.findViewById(R.id.done_btn).performClick();
        settle();
        // Rahul and Kamala have no e-mail address: save without them, while the photo's upload is on its way.
        backend.holdUploads();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_proceed).performClick();
        // Released right after, so the save can finish; the toast below is awaited only once the
        // upload is let through.
        backend.releaseUploads();
        waitUntil(() -> "Child details Updated".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertTrue(top() instanceof ViewChildFragment);

        JsonObject child = backend.find("children", "_id", AARAV);
        // The last name was typed as "sharma Rao" and is saved with its first letter capitalized.
        assertEquals("Sharma Rao", child.get("lastname").getAsString());
        assertEquals("A+", child.get("bloodgroup").getAsString());
        assertEquals("Peanuts, dust", child.get("allergies").getAsString());
        String photo = child.get("profilepic").getAsString();
        // The photo URL sits under the backend's base URL, a "/lssplprod/" folder for SCHOOL and
        // "Students", with a name starting "and_".
        assertTrue(photo, photo.startsWith(backend.baseUrl() + "/lssplprod/" + SCHOOL + "/Students/and_"));
        // Taking off the base URL and its slash leaves the object key, which must exist in
        // storage.
        assertTrue(backend.hasObject(photo.substring(backend.baseUrl().length() + 1)));
        assertEquals(3, child.getAsJsonArray("parentIds").size());
        // The third id in parentIds is the added guardian's record.
        JsonObject kamala = backend.find("parents", "_id", child.getAsJsonArray("parentIds").get(2).getAsString());
        assertEquals("Guardian", kamala.get("relation").getAsString());
        // The new parent is stored with the +91 country code beside the typed mobile number.
        assertEquals("+91", kamala.get("countryCode").getAsString());
        assertEquals("9000012345", kamala.get("mobile").getAsString());
        // The new parent gets one text message, to the full number, ending in the password stored
        // for that parent.
        waitUntil(() -> backend.list("sms").size() == 1);
        JsonObject sms = backend.list("sms").get(0).getAsJsonObject();
        assertEquals("+91 9000012345", sms.get("to").getAsString());
        assertTrue(sms.get("text").getAsString().endsWith(kamala.get("password").getAsString()));

        // The next refresh of the account brings the edited child.
        launch(SplashActivity.class, new Intent());
        // Relaunching SplashActivity refreshes the stored account; the test waits until the stored
        // child has three parents.
        waitUntil(() -> new Shared().getCurrentChiled(main).getParents().size() == 3);
        Details refreshed = new Shared().getCurrentChiled(main);
        assertEquals("Sharma Rao", refreshed.getLastname());
        assertEquals(photo, refreshed.getProfilepic());
    }

    @Test
    public void aParentsCardThatMovesUpShowsThatParentsOwnDetails() {
        // Aarav with his mother alone: she adds two parents, then deletes the first of them.
        backend.find("children", "_id", AARAV).getAsJsonArray("parentIds").remove(1);
        // The second parent id is removed before login, so the child starts with a single parent.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e2a9c41d07b3f18");
        open(R.id.nav_child_profile, ViewChildFragment.class).findViewById(R.id.fab).performClick();
        settle();
        RecyclerView parents = top().getView().findViewById(R.id.parents_view);
        // Two parents are added; the second has an empty last name and e-mail, so blanks can be
        // told apart from the first parent's values.
        for (String[] parent : new String[][]{{"Kamala", "Sharma", "9000012345", "kamala@example.com"}, {"Meena", "", "9000054321", ""}}) {
            // The add button sits on the last row, so its position is taken from the current item
            // count.
            row(parents, parents.getAdapter().getItemCount() - 1).findViewById(R.id.btn_add_parent).performClick();
            settle();
            Dialog added = ShadowDialog.getLatestDialog();
            int[] fields = {R.id.first_name_et, R.id.last_name_et, R.id.phone_number_et, R.id.email_et};
            for (int i = 0; i < 4; i++) ((EditText) added.findViewById(fields[i])).setText(parent[i]);
            added.findViewById(R.id.btn_add).performClick();
            settle();
        }
        // Deleting row 1 removes the first added parent and moves the second one up into row 1.
        row(parents, 1).findViewById(R.id.imgDel).performClick();
        settle();
        // The card now in row 1 must show the second parent's own values, blanks included, not
        // those of the removed parent.
        View meena = row(parents, 1);
        assertEquals("Meena", text(meena, R.id.first_name_et));
        assertEquals("", text(meena, R.id.last_name_et));
        assertEquals("9000054321", text(meena, R.id.phone_number_et));
        assertEquals("", text(meena, R.id.email_et));
    }

    @Test
    public void aParentAddedAsTheListCollapsesIsSavedWithoutAnEmail() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e2a9c41d07b3f18");
        open(R.id.nav_child_profile, ViewChildFragment.class).findViewById(R.id.fab).performClick();
        settle();
        View form = top().getView();
        // The guardian gets an empty last name and no e-mail.
        Dialog added = newGuardian(form.findViewById(R.id.parents_view), "");
        // the list is collapsed in the same moment, so it is not laid out again
        added.findViewById(R.id.btn_add).performClick();
        // Collapsing the parents list in the same moment as the add means the add is never laid
        // out; the saved count below must still include it.
        form.findViewById(R.id.parent_header_lay).performClick();
        settle();
        form.findViewById(R.id.done_btn).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_proceed).performClick();
        waitUntil(() -> "Child details Updated".equals(ShadowToast.getTextOfLatestToast()));
        // Three parent ids show the collapsed addition was saved.
        assertEquals(3, backend.find("children", "_id", AARAV).getAsJsonArray("parentIds").size());
    }

    @Test
    public void savingAfterRemovingAParentsPhotoDeletesItOffTheScreensThread() throws Exception {
        // Key of a stored parent photo; it is uploaded before login so that the first parent has a
        // photo to remove.
        String key = "parents/5f3c1a9e2b7d4c0012a1c101.jpg";
        upload(key, new byte[]{1, 2, 3});
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e2a9c41d07b3f18");
        open(R.id.nav_child_profile, ViewChildFragment.class).findViewById(R.id.fab).performClick();
        settle();
        View form = top().getView();
        row(form.findViewById(R.id.parents_view), 0).findViewById(R.id.pic_sel_lay).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.attach_remove_lay).performClick();
        settle();
        // A policy that detects network use and only logs it is set on this thread before the
        // save.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        form.findViewById(R.id.done_btn).performClick();
        settle();
        // Rahul has no e-mail address: save without it
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_proceed).performClick();
        waitUntil(() -> "Child details Updated".equals(ShadowToast.getTextOfLatestToast()));
        // Comparing the string forms shows the thread policy set above is still in place after the
        // save.
        assertEquals(policy.toString(), StrictMode.getThreadPolicy().toString());
        // LAX resets the policy so that later tests are not affected.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        // The removed photo's object is deleted from storage after the save, so the test waits for
        // it to go.
        waitUntil(() -> !backend.hasObject(key));
    }

    @Test
    public void theSchoolProfileCallsGivesDirectionsAndShares() {
        View school = open(R.id.nav_school_profile, ViewSchoolData.class);
        // School data loads after the screen opens; the city is the sign it has arrived.
        waitUntil(() -> text(school, R.id.tx_city_val).equals("Bengaluru"));
        assertEquals("Sunny Meadows Preschool", main.centerTitle.getText().toString());
        assertEquals("Koramangala", text(school, R.id.tx_locality_val));
        // Numbers are shown as country code, " - " and the digits.
        assertEquals("+91 - 8041234567", text(school, R.id.tx_primary_mobile_val));
        assertEquals("+91 - 9845012345", text(school, R.id.tx_secondary_mobile_val));
        assertEquals("Nursery, Playgroup", text(school, R.id.tx_programs_val));
        assertEquals(2, ((ViewPager) school.findViewById(R.id.viewPager)).getAdapter().getCount());
        RecyclerView follow = school.findViewById(R.id.follow_view);
        assertEquals("Instagram", text(row(follow, 1), R.id.follow_name));

        school.findViewById(R.id.lay_pri_contact_val).performClick();
        // The dial intent uses tel: with the country code and digits joined, with no spaces or
        // dash.
        Intent call = nextStarted(main);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+918041234567", call.getDataString());

        school.findViewById(R.id.location_coord_direct_lay).performClick();
        Intent map = nextStarted(main);
        // Directions go to Google Maps by package, with the school's coordinates in daddr.
        assertEquals("http://maps.google.com/maps?daddr=12.9352,77.6245", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        main.toolbar.getMenu().findItem(R.id.share).getActionView().performClick();
        // The share action starts a chooser, and the real send intent sits in its EXTRA_INTENT.
        Intent share = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("School Name: Sunny Meadows Preschool\nPrimary Contact Number: +91 - 8041234567"));
        assertTrue(shared, shared.contains("\nPrograms: Nursery, Playgroup"));
    }

    @Test
    public void theAttendanceQrShowsTheChildAndDownloads() throws Exception {
        View qr = open(R.id.nav_attendance_qr, ChildQRCodeFragment.class);
        assertEquals("Attendance QR", main.centerTitle.getText().toString());
        assertEquals("Scan this QR to mark the check-in/out of Aarav", text(qr, R.id.tx_qr_hint));
        // The QR bitmap decodes to SCHOOL and AARAV joined by a comma.
        assertEquals(SCHOOL + "," + AARAV, read(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_image)).getDrawable()).getBitmap()));

        // The shadow resolver records each insert, so the saved file's columns can be read back.
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        qr.findViewById(R.id.qr_download).performClick();
        waitUntil(() -> "Aarav's QR Code downloaded toLittleBeesQRCodes".equals(ShadowToast.getTextOfLatestToast()));
        // The first insert is the QR image's MediaStore entry.
        ContentValues file = resolver.getInsertStatements().get(0).getContentValues();
        String name = file.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // The file name ends in a timestamp of date and time with dots in the time, then .jpg.
        assertTrue(name, name.matches("Aarav's QR Code \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
        assertEquals("Download/LittleBees/LittleBeesQRCodes", file.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The saved bytes must decode as an image.
        byte[] saved = lastDownload();
        assertNotNull(BitmapFactory.decodeByteArray(saved, 0, saved.length));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download also posts a notification whose title is read from its extras.
        assertEquals("Download Successful", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }

    /** The device's MediaStore with its shared storage not mounted: it makes no entry for a new file. */
    public static class UnmountedStorage extends MediaStoreStandIn {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A null result from insert means MediaStore gave no Uri for the new file.
            return null;
        }
    }

    /** The device's MediaStore on a full storage: no byte can be written into a new file. */
    public static class FullStorage extends MediaStoreStandIn {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Writes to /dev/full fail with a no-space error, so every write into the new file
            // fails.
            return ParcelFileDescriptor.open(new File("/dev/full"), ParcelFileDescriptor.MODE_WRITE_ONLY);
        }
    }

    @Test
    public void aQrCodeTheDeviceCannotSaveSaysSoAndStopsWaiting() throws Exception {
        View qr = open(R.id.nav_attendance_qr, ChildQRCodeFragment.class);
        // A file named LittleBees already sits in Download, where the QR's folder would go.
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        // A file named LittleBees blocks the folder of that name that the QR download would need.
        downloads.mkdirs();
        assertTrue(new File(downloads, "LittleBees").createNewFile());
        qr.findViewById(R.id.qr_download).performClick();
        assertEquals("Failed to save QR Code", ShadowToast.getTextOfLatestToast());
        // On failure the progress dialog is closed, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Clearing the toasts makes the next assertion see only the toast from the next attempt.
        ShadowToast.reset();
        // Registering the subclass under MediaStore.AUTHORITY makes the resolver send MediaStore
        // calls to it from here on.
        Robolectric.buildContentProvider(UnmountedStorage.class).create(MediaStore.AUTHORITY);
        qr.findViewById(R.id.qr_download).performClick();
        assertEquals("Failed to save QR Code", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        // This provider replaces UnmountedStorage, so an entry is made but writing to it fails.
        Robolectric.buildContentProvider(FullStorage.class).create(MediaStore.AUTHORITY);
        qr.findViewById(R.id.qr_download).performClick();
        assertEquals("Failed to save QR Code", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The text of the QR code in the picture. */
    private static String read(Bitmap code) throws Exception {
        // One ARGB int per pixel, width × height in all.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // The stride equals the width, so the rows are packed one after another.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // HybridBinarizer turns the luminance into black and white; decode throws when no QR code
        // is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
    }
}
