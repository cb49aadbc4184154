/*
 * Every screen is hosted in R.id.main_container, in one of two ways. The five bottom-bar tabs are
 * each added once, kept in the tabs map and switched by hide/show. Drawer items, the notification
 * bell and the child selector replace the container's content on the back stack, and switching
 * tabs pops that whole stack first. The activity also serves its fragments. Permission requests
 * are matched to listeners by request code, and an expired session ends in a logout popup.
 * Razorpay results are passed to the web access screen, and there are keyboard, network and
 * snackbar helpers.
 */
package com.lorrelix.kriyo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.fragments.CCTVFragment;
import com.lorrelix.kriyo.fragments.RouteFragment;
import com.lorrelix.kriyo.fragments.FirstFragment;
import com.lorrelix.kriyo.fragments.ChangePasswordFragment;
import com.lorrelix.kriyo.fragments.ChildQRCodeFragment;
import com.lorrelix.kriyo.fragments.ViewChildFragment;
import com.lorrelix.kriyo.fragments.ViewSchoolData;
import com.lorrelix.kriyo.fragments.FeedBackFragment;
import com.lorrelix.kriyo.fragments.HelpFragment;
import com.lorrelix.kriyo.fragments.BillingAndPaymentFragment;
import com.lorrelix.kriyo.fragments.WebAccessSubscriptionFrag;
import com.lorrelix.kriyo.fragments.AlbumsSummaryFragment;
import com.lorrelix.kriyo.fragments.CalendarMain;
import com.lorrelix.kriyo.fragments.HomeFrag;
import com.lorrelix.kriyo.fragments.NewNoteFragment;
import com.lorrelix.kriyo.fragments.NoteFragment;
import com.lorrelix.kriyo.fragments.MakeFavouriteChildFrag;
import com.lorrelix.kriyo.fragments.ReferAndEarnFragment;
import com.lorrelix.kriyo.fragments.ReleaseDetailsFragment;
import com.lorrelix.kriyo.fragments.ReportsFragment;
import com.lorrelix.kriyo.fragments.SetFavChildFrag;
import com.lorrelix.kriyo.fragments.NotificationsHistoryFragment;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.interfaces.OnFavChildChangeListener;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.PreviousNoteModel;
import com.lorrelix.kriyo.models.NotifyEvent;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.GlobalBus;
import com.lorrelix.kriyo.utils.LogoutUtils;
import com.lorrelix.kriyo.utils.PermissionListener;
import com.lorrelix.kriyo.utils.TextWithSingleButtonPopup;
import com.razorpay.PaymentResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The home screen: toolbar, drawer, the five tabs on the bottom bar, and the container the other screens open in. */
public class MainActivity extends AppCompatActivity implements IResult, OnFavChildChangeListener, PaymentResultListener, NewNoteFragment.newNoteAddedListener {

    /**
     * Public so that hosted fragments can change the toolbar, the bottom bar and the scroll-to-top
     * button directly.
     */
    public Toolbar toolbar;
    public TextView centerTitle;
    public View childSelLay;
    public ImageView childImage;
    public ImageView imgNoti;
    public BottomNavigationView bnve;
    public AppBarLayout appBarLayout;
    public FloatingActionButton gotoUp;
    /**
     * The behavior attached to the bottom bar in onCreate, kept so that screens can call show() on
     * it.
     */
    public BottomBarBehavior byeBurgerBottomBehavior;

    private DrawerLayout drawerLayout;
    private CoordinatorLayout coordinatorLayout;
    private TextView childName;
    private Shared sp;
    private TextWithSingleButtonPopup alertPopup;
    /**
     * Tab fragments keyed by bottom-bar item id; an entry is put only when its fragment is first
     * added.
     */
    private final Map<Integer, Fragment> tabs = new HashMap<>();
    /**
     * Listeners keyed by request code; a second request with the same code replaces the first
     * listener before its result arrives.
     */
    private final Map<Integer, PermissionListener> permissionListeners = new HashMap<>();

    /** The bottom bar hides while content scrolls down; show() brings it back. */
    public static class BottomBarBehavior extends HideBottomViewOnScrollBehavior<View> {
        private View bar;

        @Override
        public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
            // The view is captured at layout, because slideUp needs it; show() before the first
            // layout does nothing.
            bar = child;
            return super.onLayoutChild(parent, child, layoutDirection);
        }

        public void show() {
            if (bar != null) slideUp(bar);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sp = new Shared();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden, and centerTitle inside the toolbar shows the screen name
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        centerTitle = toolbar.findViewById(R.id.center_title);
        childSelLay = findViewById(R.id.childSelLay);
        childName = findViewById(R.id.childName);
        childImage = findViewById(R.id.childImage);
        imgNoti = findViewById(R.id.imgNoti);
        imgNoti.setOnClickListener(v -> replaceFragment(new NotificationsHistoryFragment()));
        bnve = findViewById(R.id.bnve);
        appBarLayout = findViewById(R.id.appBarLayout);
        gotoUp = findViewById(R.id.gotoUp);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        drawerLayout = findViewById(R.id.drawer_layout);
        // The behavior is set in code on the bar's CoordinatorLayout params, so the cast below
        // needs bnve to be a direct child of a CoordinatorLayout.
        byeBurgerBottomBehavior = new BottomBarBehavior();
        ((CoordinatorLayout.LayoutParams) bnve.getLayoutParams()).setBehavior(byeBurgerBottomBehavior);

        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(item -> {
            // The drawer is closed before navigating, so the new screen does not open under it.
            drawerLayout.closeDrawers();
            onDrawerItem(item.getItemId());
            return true;
        });
        // showTab's return value decides whether the tapped item is highlighted; an unknown id
        // returns false and leaves the highlight unchanged.
        bnve.setOnNavigationItemSelectedListener(item -> showTab(item.getItemId()));
        childSelLay.setOnClickListener(v -> replaceFragment(new SetFavChildFrag()));
        showChild();
        // Only on a first creation; after a recreation the fragment manager restores fragments
        // itself, so the home tab is not added by this line.
        if (savedInstanceState == null) {
            showTab(R.id.tab_home);
        }
    }

    /** Shows the current child's name on the toolbar's child selector. */
    public void showChild() {
        Details child = sp.getCurrentChiled(this);
        // With no current child stored, the selector keeps whatever text it had.
        if (child != null) childName.setText(child.getFirstname());
    }

    /**
     * Makes the fragment for a tab id; Notices and Calendar also receive the push's program, and
     * any other id gives null.
     */
    private Fragment newTab(int itemId) {
        switch (itemId) {
            case R.id.tab_home:
                return new FirstFragment();
            case R.id.tab_billing:
                return new BillingAndPaymentFragment();
            case R.id.tab_notices:
                return withProgram(new HomeFrag());
            case R.id.tab_notes:
                return new NoteFragment();
            case R.id.tab_calendar:
                return withProgram(new CalendarMain());
            default:
                return null;
        }
    }

    /** Gives a program-tabbed screen the program named by the push that started the app ("notiPrgm"), if any. */
    private Fragment withProgram(Fragment fragment) {
        String push = getIntent().getStringExtra("jsonResult");
        if (push != null) {
            Bundle args = new Bundle();
            try {
                // A push without "programname" stores null; malformed JSON is logged, and the
                // fragment still gets an empty bundle.
                args.putString("notiPrgm", new JSONObject(push).optString("programname", null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fragment.setArguments(args);
        }
        return fragment;
    }

    /** Adds each tab's fragment once and switches between them by hide/show. */
    private boolean showTab(int itemId) {
        Fragment tab = tabs.get(itemId);
        // A new fragment is made only on a tab's first use; later taps reuse the one in the map.
        if (tab == null) {
            tab = newTab(itemId);
            if (tab == null) return false;
        }
        FragmentManager fm = getSupportFragmentManager();
        // Pops every screen pushed by replaceFragment, immediately, so the hide/show below act on
        // the tabs alone.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : tabs.values()) {
            if (f != tab) ft.hide(f);
        }
        // The map check decides between showing and adding. Example: Home, then Billing, creates
        // and adds Billing while hiding Home. Home again hides Billing and shows the kept Home.
        if (tabs.containsKey(itemId)) {
            ft.show(tab);
        } else {
            tabs.put(itemId, tab);
            ft.add(R.id.main_container, tab);
        }
        // commit() is asynchronous; the switch happens on a later main-thread pass.
        ft.commit();
        return true;
    }

    private void onDrawerItem(int itemId) {
        if (itemId == R.id.nav_logout) {
            logout();
        } else if (itemId == R.id.nav_route_tracker) {
            replaceFragment(new RouteFragment());
        } else if (itemId == R.id.nav_cctv) {
            replaceFragment(new CCTVFragment());
        } else if (itemId == R.id.nav_change_password) {
            replaceFragment(new ChangePasswordFragment());
        } else if (itemId == R.id.nav_fav_child) {
            replaceFragment(new MakeFavouriteChildFrag());
        } else if (itemId == R.id.nav_help) {
            replaceFragment(new HelpFragment());
        } else if (itemId == R.id.nav_release_notes) {
            replaceFragment(new ReleaseDetailsFragment());
        } else if (itemId == R.id.nav_feedback) {
            replaceFragment(new FeedBackFragment());
        } else if (itemId == R.id.nav_reports) {
            replaceFragment(new ReportsFragment());
        } else if (itemId == R.id.nav_web_access) {
            replaceFragment(new WebAccessSubscriptionFrag());
        } else if (itemId == R.id.nav_albums) {
            replaceFragment(new AlbumsSummaryFragment());
        } else if (itemId == R.id.nav_child_profile) {
            replaceFragment(new ViewChildFragment());
        } else if (itemId == R.id.nav_school_profile) {
            replaceFragment(new ViewSchoolData());
        } else if (itemId == R.id.nav_attendance_qr) {
            replaceFragment(new ChildQRCodeFragment());
        } else if (itemId == R.id.nav_rewards) {
            replaceFragment(new ReferAndEarnFragment());
        }
    }

    private void logout() {
        // The invalidation request reads the stored mobile, token and device id, so it is built
        // before LogoutUtils.errorHandle runs.
        postFlagInvalid();
        LogoutUtils.errorHandle(this);
    }

    /** Tells the server that this session's token is no longer to be used. */
    private void postFlagInvalid() {
        JSONObject urlParams = new JSONObject();
        try {
            urlParams.put("mobile", sp.getUserMobile(this));
            urlParams.put("countryCode", sp.getCcp(this));
            // The device id is sent with a fixed prefix before the stored id.
            urlParams.put("deviceid", "SunnyMeadowscrede/" + sp.getDeviceId(this));
            urlParams.put("token", sp.getUserToken(this));
            urlParams.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent only while connected, with no retry; offline, the server is not told. Its reply
        // reaches the empty callbacks under the tag "parentinvalid".
        if (haveNetworkConnection()) {
            new VolleyService(this).tokenBase(Request.Method.POST, "https://api.parentapp.example/Prod/api/Parent_Flag_Invalid", urlParams, "parentinvalid", null);
        }
    }

    /** A screen's request was refused for an expired session (HTTP 498): end it and send the parent to log in again. */
    public void calAPILogout(IResult caller) {
        postFlagInvalid();
        // One popup is built and reused; it cannot be cancelled, so only its button leads to the
        // logout.
        if (alertPopup == null) {
            alertPopup = new TextWithSingleButtonPopup(this, "Your session has expired.\nPlease login again.", () -> LogoutUtils.errorHandle(MainActivity.this));
            alertPopup.setCanceledOnTouchOutside(false);
            alertPopup.setCancelable(false);
        }
        // Several refused requests in a row show a single popup, and none is shown while the
        // activity is finishing.
        if (!isFinishing() && !alertPopup.isShowing()) {
            alertPopup.show();
        }
    }

    /** Opens a screen in the main container in place of the current one, on the back stack; Back rebuilds the one before. */
    public void replaceFragment(Fragment fragment) {
        // replace() removes every fragment in the container, tabs included; popping the back
        // stack, as showTab does, adds them back.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).addToBackStack(null).commit();
    }

    /** Leaves the top screen, when the state allows it. */
    public void safelyPopUpTransact(String label) {
        FragmentManager fm = getSupportFragmentManager();
        // Popping after the state is saved would throw, so it is skipped then; an empty stack has
        // nothing to pop.
        if (!fm.isStateSaved() && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
        if ("Change Child".equals(label)) {
            // Runs the pending pop now, so the tab cycling below acts on the tab that is actually
            // back on screen.
            fm.executePendingTransactions();
            showChild();
            // The "All" event goes to every bus subscriber after the name on the toolbar has been
            // refreshed.
            GlobalBus.getBus().post(new NotifyEvent("All", null));
            // the tabs reload a changed child on their next hide or show: cycle the one on screen
            for (Fragment tab : tabs.values()) {
                if (tab.isAdded() && !tab.isHidden()) {
                    // commitNow on each call makes the hide and the show two finished transactions
                    // instead of one merged one.
                    fm.beginTransaction().hide(tab).commitNow();
                    fm.beginTransaction().show(tab).commitNow();
                }
            }
        }
    }

    /** The favourite is stored already; the start-up and the child list read it from there. */
    @Override
    public void onFavSchChnaged(String favChildId) {
    }

    /**
     * Keeps the drawer shut, even against an edge swipe, until unlockDrawer is called.
     */
    public void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /** Every action is hidden unless the screen on show makes it visible. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The null check covers a menu that lacks one of these five ids.
        for (int id : new int[]{R.id.three_dots, R.id.share, R.id.menu_settings, R.id.menu_rewards, R.id.menu_delete}) {
            MenuItem item = menu.findItem(id);
            if (item != null) item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only otherwise goes back a screen or leaves.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only permissions not yet granted are asked for. If none are missing, onGranted runs at once
     * and no listener is stored.
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (missing.isEmpty()) {
            listener.onGranted(requestCode);
        } else {
            permissionListeners.put(requestCode, listener);
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Removed on arrival, so each listener is called once; a code that was not stored here is
        // ignored.
        PermissionListener listener = permissionListeners.remove(requestCode);
        if (listener == null) return;
        List<String> denied = new ArrayList<>();
        // permissions and grantResults are parallel arrays; every entry not granted is collected
        // for onDenied.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        }
        if (denied.isEmpty()) listener.onGranted(requestCode);
        else listener.onDenied(denied);
    }

    /**
     * Static, so any activity can use it; it returns quietly for a null activity or one with no
     * window.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.getWindow() == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public void showkeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles, so calling this while the keyboard is shown hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public String captilizeFirstLetter(String text) {
        // Null or empty text comes back unchanged; "anna" becomes "Anna", using the default
        // locale's upper case.
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only connected WIFI or MOBILE network types count, so a device online only through
        // another type reports false.
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected()) haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected()) haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    public void showSnack() {
        Snackbar snackBar = Snackbar.make(coordinatorLayout, "No internet connection!", Snackbar.LENGTH_LONG);
        View sbView = snackBar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.not_in));
        // Finds the snackbar's own text view to centre its text and turn it white on the
        // R.color.not_in background.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        snackBar.show();
    }

    /** NewNoteFragment requires its host to take this; nothing calls it (the Notes tab refetches after a post). */
    @Override
    public void onNewNoteAdded(int pos, PreviousNoteModel model) {
    }

    /** Razorpay's checkout reports to this activity; the web access screen on show takes the result. */
    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        // The fragment found is the one currently in the container; if it is not the web access
        // screen, the result is dropped.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (f instanceof WebAccessSubscriptionFrag) ((WebAccessSubscriptionFrag) f).onPaymentSuccess(razorpayPaymentID);
    }

    @Override
    public void onPaymentError(int code, String response) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Only the error code is passed on; the response text is not.
        if (f instanceof WebAccessSubscriptionFrag) ((WebAccessSubscriptionFrag) f).onPaymentError(code);
    }

    /**
     * Requests made here (the token invalidation) need no handling of the reply.
     */
    @Override
    public void notifySuccess(String requestType, Object response) {
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The popup is dismissed with the activity, so its window does not outlive it.
        if (alertPopup != null && alertPopup.isShowing()) alertPopup.dismissDilog();
    }
}
