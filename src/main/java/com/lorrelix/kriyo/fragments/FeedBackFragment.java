/*
 * Shows two tappable rows that open a prefilled email, one for general feedback and one for
 * reporting an issue. onViewCreated changes the host MainActivity's chrome and wires the rows to
 * send with type 0 or 1. send reads the current child, user profile, phone number and country code
 * from shared preferences, adds the app version and device details, and hands the message to a
 * single mail app package. onResume logs a screen-view analytics event each time the screen
 * becomes visible.
 */
package com.lorrelix.kriyo.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.shardpreferences.Shared;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FeedBackFragment extends Fragment {

    private RelativeLayout issueLayout,feedbackLayout;

    /**
     * Of these, send fills only version; if the package lookup fails it stays null and the mail
     * shows "null" as the app version.
     */
    String model, version, PhoneModel, AndroidVersion, device;
    Shared sp = new Shared();
    Details currentUser;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feedback_frag, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the fragment is attached to MainActivity; getActivity() is not
        // null-checked here.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity)getActivity()).lockDrawer();
          ((MainActivity)getActivity()).bnve.setVisibility( View.GONE);
        ((MainActivity)getActivity()).childImage.setVisibility( View.VISIBLE);
        ((MainActivity)getActivity()).centerTitle.setVisibility( View.VISIBLE);
        ((MainActivity)getActivity()).childSelLay.setVisibility( View.GONE);
        ((MainActivity)getActivity()).imgNoti.setVisibility( View.GONE);
        ((MainActivity)getActivity()).centerTitle.setText("FeedBack");
        // The rows exist only after inflation, so the views are bound before the listeners are
        // attached.
        initView(view);

        issueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                send(1);
            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                send(0);
            }
        });


    }


    /**
     * mailType selects the subject: 0 for feedback, 1 for an issue. Any other value sends the mail with
     * no subject.
     */
    private void send(int mailType) {
        // Read fresh on each tap, so a change of the selected child shows in the next mail; both
        // results must be non-null, since their getters are called below.
        Details currentChiled = sp.getCurrentChiled(getActivity());
        UserProfile currentprofile = sp.getuserProfile(getActivity());


        String phoneModel = android.os.Build.MODEL;
        String androidVersion = android.os.Build.VERSION.RELEASE;
        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        String formattedDate = df.format(c);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // getMetrics reports the display size in pixels.
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // The diagonal in inches comes from the width and height divided by densityDpi; 1080 by
        // 1920 pixels at 420 dpi gives 2.5714 and 4.5714, squares 6.612 and 20.898, and a square
        // root of about 5.245, printed with up to four decimals.
        double x = Math.pow(displayMetrics.widthPixels / (double) displayMetrics.densityDpi, 2);
        double y = Math.pow(displayMetrics.heightPixels / (double) displayMetrics.densityDpi, 2);
        double screenDiagonal = Math.sqrt(x + y);
        DecimalFormat formatter = new DecimalFormat("###.####");
        String screenDiagonalText = formatter.format(screenDiagonal);

        Shared shared = new Shared();
        String usermobile = shared.getUserMobile(getActivity());
        // The country code and mobile number are joined with no separator to form the ID line in
        // the mail.
        String ccp = shared.getCcp(getActivity());

        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }


        String userInfo = "User Info:\n" +
                "User Name: " + currentprofile.getFirstname() + "\n" +
                "Kriyo ID: " + ccp + usermobile + "\n" +
                "School Name: " + currentChiled.getSchoolname() + "\n" +
                 "App Version: " + version;

        String systemInfo = "System Info:\n" +
                "Device Model: " + phoneModel + "\n" +
                "Android Version: " + androidVersion + "\n" +
                "Current Time: " + formattedDate + "\n" +
                "Device Width (in DP):" + width +"\n"+
                "Device Height (in DP): " + height + "\n" +
                "Screen Height (in Inches):" + screenDiagonalText;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Restricting the intent to one package skips the chooser; if that app is missing,
        // startActivity throws and the catch below shows a toast.
        emailIntent.setPackage("com.google.android.gm");
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        emailIntent.setType("message/rfc822");
        // The body opens with blank lines where the user writes a description, followed by the
        // user and system info blocks.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Description:\n\n\n\n" + userInfo + "\n\n" + systemInfo);
        if (mailType == 0) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FeedBack for LittleBees Parent Android app");
        } else if (mailType == 1) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Issue in LittleBees Parent Android app");
        }

        try {
            startActivity(emailIntent);
        } catch (Exception exception) {
            exception.printStackTrace();
            AppController.getInstance().setToast("No activity found to send mail");
        }
    }



    private void initView(View view) {
        issueLayout = view.findViewById(R.id.issue_layout);
        feedbackLayout = view.findViewById(R.id.feedback_layout);
    }

    /**
     * Only passes the result on; send starts its activity without requesting a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            // The screen name and class go into the standard screen-view event, so analytics
            // reports this screen by that name.
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Send feedback");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "FeedBackFragment");
            FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }
}
