/*
 * Shows one program's details for the current child's school: it fetches the program by name over
 * HTTP, parses the first entry of the response's "details" array with Gson into a ProgramsModel,
 * and fills the time, age-range, week-day and staff views. onCreate loads the current child and
 * builds the seven-day list, and onViewCreated encodes the program name, adjusts the host
 * MainActivity's chrome, binds the views through initView and then starts a GET request tagged
 * "402". The reply comes back through the IResult callbacks notifySuccess or notifyError, and both
 * dismiss the progress dialog. setData writes to the views bound by initView and refills the lists
 * handed to the adapters, so initView must run before any response is handled.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.SelectedPersonsAdapter;
import com.lorrelix.kriyo.adapters.WeekAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.ProgramsModel;
import com.lorrelix.kriyo.models.Userdata;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.EqualSpacingItemDecoration;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.Utility;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IResult so VolleyService can hand back each response, or each error, together with
 * the request tag it was started with.
 */
public class ViewProgramFragment extends Fragment implements IResult {

    private TextView txFromTime, txToTime, txFromYear, txToYear, txStaffHeader,
            txNoStaff, txSelStaffCount, txNoWorkDays;
    private String prgName;
    private RecyclerView daysView, staffView;
    private WeekAdapter prgWeekDaysAdapter;
    private SelectedPersonsAdapter mStaffAdapter;
    private ImageView staffArrow, selStaffIcon, childArrow;
    Spinner spinner;
    private TextView txNoChild;
    String pgrNameNoSpace;
    ProgramsModel programsModel;
    int index=0;
    FloatingActionButton fab;
    Shared shared;

    /**
     * Days the program runs on, refilled from the response in setData and passed to WeekAdapter
     * alongside the full week list.
     */
    private ArrayList<String> selWorkDaysList = new ArrayList<>();
    /**
     * initView passes this list object to the staff adapter, and setData clears and refills that
     * same object rather than replacing it.
     */
    private ArrayList<ProgramsModel.Staff> selStaffList = new ArrayList<>();
    /**
     * All seven day names in order, starting with Sunday, built once in onCreate and given to
     * every WeekAdapter created in setData.
     */
    private ArrayList<String> weekDaysList = new ArrayList<>();
    private Details currentChild;
    private Userdata user;
    private Shared sp;

    public ViewProgramFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = new Shared();
        // The school id of this stored child forms part of the request path in onViewCreated, so
        // it must be available before the view is created.
        currentChild = sp.getCurrentChiled(getActivity());
        // Clearing first keeps the list at exactly seven entries if onCreate runs again on the
        // same instance.
        weekDaysList.clear();
        weekDaysList.add("sunday");
        weekDaysList.add("monday");
        weekDaysList.add("tuesday");
        weekDaysList.add("wednesday");
        weekDaysList.add("thursday");
        weekDaysList.add("friday");
        weekDaysList.add("saturday");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.program_view_lay_new, container, false);
    }

    @Override
    public void onViewCreated(View root_view, Bundle savedInstanceState) {
        super.onViewCreated(root_view, savedInstanceState);

        // The program name is encoded to sit in the request path, spaces as %20; the title shows it
        // as given. For example, "Day Care & Play" is sent as "Day%20Care%20%26%20Play".
        prgName = URLEncoder.encode(getArguments().getString("prgname")).replaceAll("\\+", "%20");
        // Reconfigures the host screen: locks the orientation to portrait, locks the drawer, hides
        // the bottom navigation, child image, child selector and notification icon, and titles the
        // screen with the unencoded name. The casts require the host to be a MainActivity.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setText(getArguments().getString("prgname"));
            ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        }
        // Views are bound before the request starts, so they exist by the time the response is
        // delivered.
        initView(root_view);

        try {
            // The dialog shown here is dismissed by notifySuccess, notifyError or onDestroyView,
            // whichever runs first.
            MyProgressDialog.show(getActivity(), R.string.wait_message);
            String token = sp.getUserToken(getContext());
            VolleyService mVolleyService = new VolleyService(this);
            // The path is the school id followed by the encoded program name. notifySuccess acts
            // only on the "402" tag passed here.
            mVolleyService.tokenBase(Request.Method.GET, "https://api-gateway.example/Prod/api/Program_Details/" + currentChild.getSchoolid() + "/" + prgName, null, "402",token);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds the views, gives the days list a horizontal layout whose adapter is set later in
     * setData, and attaches the staff adapter now over a list that is still empty.
     */
    private void initView(View root) {
        txFromTime = root.findViewById(R.id.from_time_tx);
        txToTime = root.findViewById(R.id.to_time_tx);
        daysView = root.findViewById(R.id.days_view);
        txFromYear = root.findViewById(R.id.from_year_tx);
        txToYear = root.findViewById(R.id.to_year_tx);

        staffArrow = root.findViewById(R.id.ic_arrow);
        selStaffIcon = root.findViewById(R.id.staff_icon);
        txStaffHeader = root.findViewById(R.id.staff_header);
        txSelStaffCount = root.findViewById(R.id.sel_staff_count);
        staffView = root.findViewById(R.id.staff_view);
        txNoStaff = root.findViewById(R.id.no_staff_text);
         childArrow = root.findViewById(R.id.ic_arrow2);
        txNoWorkDays = root.findViewById(R.id.no_days_text);

        daysView.setHasFixedSize(true);
        LinearLayoutManager daysLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        daysView.setLayoutManager(daysLayoutManager);

        mStaffAdapter = new SelectedPersonsAdapter(getActivity(), selStaffList);
        // The staff grid uses the column count returned by Utility.calculateNoOfColumns for the
        // current activity, with 20 as the item spacing.
        int mNoOfColumn = Utility.calculateNoOfColumns(getActivity(), 100,70);
        GridLayoutManager staffLayoutManager = new GridLayoutManager(getActivity(), mNoOfColumn);
        staffView.setLayoutManager(staffLayoutManager);
        staffView.addItemDecoration(new EqualSpacingItemDecoration(20));
        staffView.setAdapter(mStaffAdapter);
    }






    /**
     * Acts only when the tag is "402", "status" is true and "details" is non-empty; the first
     * element then goes to setData. In every other case the views keep their layout defaults. A
     * JSONException is only printed.
     */
    @Override
    public void notifySuccess(String requestType, Object response) {
        MyProgressDialog.dismiss();
        if (requestType.equals("402")) {
            JSONArray jsonArray = null;
            try {
                // getBoolean throws JSONException when "status" is absent or not a boolean, which
                // lands in the catch below.
                if (Boolean.valueOf(((JSONObject) response).getBoolean("status"))) {
                    jsonArray = ((JSONObject) response).getJSONArray("details");
                    if (jsonArray.length() > 0) {
                        JSONObject programJson = jsonArray.getJSONObject(0);
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass captures ProgramsModel as the target
                        // type for Gson.
                        Type type = new TypeToken<ProgramsModel>() {
                        }.getType();
                        ProgramsModel programsModel = gson.fromJson(programJson.toString(), type);
                        setData(programsModel);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills every section from the parsed model and replaces the screen title with the program
     * name returned by the server.
     */
    private void setData(ProgramsModel programsModel) {
        // Encoded the same way as prgName, with spaces sent as %20.
        pgrNameNoSpace = URLEncoder.encode(programsModel.getProgramname()).replaceAll("\\+", "%20");
        if (getActivity() != null) {
            ((MainActivity) getActivity()).centerTitle.setText(programsModel.getProgramname());
        }

        // Only the first timing entry and the first age entry are shown; an empty or absent list
        // counts as missing.
        boolean noTimings = programsModel.getTimings() == null || programsModel.getTimings().isEmpty();
        boolean noAge = programsModel.getAge() == null || programsModel.getAge().isEmpty();
        String from_time = noTimings ? null : programsModel.getTimings().get(0).getFrom();
        String to_time = noTimings ? null : programsModel.getTimings().get(0).getTo();
        String from_years = noAge ? null : programsModel.getAge().get(0).getFrom();
        String to_years = noAge ? null : programsModel.getAge().get(0).getTo();

        // "-----" stands in for a time or age that is missing or empty.
        if (from_time == null || from_time.isEmpty()) {
            txFromTime.setText("-----");
        } else {
            txFromTime.setText(from_time);
        }
        if (to_time == null || to_time.isEmpty()) {
            txToTime.setText("-----");
        } else {
            txToTime.setText(to_time);
        }
        // Years

        if (from_years == null || from_years.isEmpty()) {
            txFromYear.setText("-----");
        } else {
            String yrs;
            String mos;
             if (from_years.contains(",")) {
                 String[] s = from_years.split(",");
                 String y = s[0];
                 String m = s[1];
                 yrs = y.split("y")[0].trim();
                 mos = m.split("m")[0].trim();
             } else {
                 if (from_years.contains("y")) {
                     yrs = from_years.split("y")[0].trim();
                     mos = "0";
                 } else {
                     if (from_years.contains("m")) {
                         yrs = "0";
                         mos = from_years.split("m")[0].trim();
                     } else {
                         yrs = "0";
                         mos = "0";
                     }

                 }

             }

             // The checks compare strings, so only the exact text "0" counts as zero. Both zero
             // shows "0 yr 0 mos", both set uses the combined form, and a single part uses the
             // long unit, singular for "1".
             if (yrs.equals("0") && mos.equals("0")) {
                 txFromYear.setText(yrs+" yr "+mos+" mos");
             } else if (!yrs.equals("0") && !mos.equals("0")) {
                 if (mos.equals("1")) {
                     txFromYear.setText(yrs+" yr "+mos+" mo");
                 } else {
                     txFromYear.setText(yrs+" yr "+mos+" mos");
                 }

             } else if (!yrs.equals("0")) {
                 if (yrs.equals("1")) {
                     txFromYear.setText(1+" year");
                 } else {
                     txFromYear.setText(yrs+" years");
                 }
             } else if (!mos.equals("0")) {
                 if (mos.equals("1")) {
                     txFromYear.setText(1+" month");
                 } else {
                     txFromYear.setText(mos+" months");
                 }
             }

        }
        // The upper bound of the age range is parsed and labelled by the same rules as the lower
        // bound above.
        if (to_years == null || to_years.isEmpty()) {
            txToYear.setText("-----");
        } else {
            String yrs1;
            String mos1;

             if (to_years.contains(",")) {
                 String[] s = to_years.split(",");
                 String y = s[0];
                 String m = s[1];
                 yrs1 = y.split("y")[0].trim();
                 mos1 = m.split("m")[0].trim();
             } else {
                 if (to_years.contains("y")) {
                     yrs1 = to_years.split("y")[0].trim();
                     mos1 = "0";
                 } else {
                     if (to_years.contains("m")) {
                         yrs1 = "0";
                         mos1 = to_years.split("m")[0].trim();
                     } else {
                         yrs1 = "0";
                         mos1 = "0";
                     }

                 }

             }

             if (yrs1.equals("0") && mos1.equals("0")) {
                 txToYear.setText(yrs1+" yr "+mos1+" mos");
             } else if (!yrs1.equals("0") && !mos1.equals("0")) {
                 if (mos1.equals("1")) {
                     txToYear.setText(yrs1+" yr "+mos1+" mo");
                 } else {
                     txToYear.setText(yrs1+" yr "+mos1+" mos");
                 }

             } else if (!yrs1.equals("0")) {
                 if (yrs1.equals("1")) {
                     txToYear.setText(1+" year");
                 } else {
                     txToYear.setText(yrs1+" years");
                 }
             } else if (!mos1.equals("0")) {
                 if (mos1.equals("1")) {
                     txToYear.setText(1+" month");
                 } else {
                     txToYear.setText(mos1+" months");
                 }
             }

        }

        // Day

        selWorkDaysList.clear();
        if (programsModel.getDays() != null) {
            selWorkDaysList.addAll(programsModel.getDays());
        }
        prgWeekDaysAdapter = new WeekAdapter(getContext(), weekDaysList, selWorkDaysList);
        daysView.setAdapter(prgWeekDaysAdapter);
        prgWeekDaysAdapter.notifyDataSetChanged();
        daysView.setVisibility(View.VISIBLE);
        txNoWorkDays.setVisibility(View.GONE);

        // Staff

        selStaffList.clear();
        if (programsModel.getStaff() != null) {
            selStaffList.addAll(programsModel.getStaff());
        }
        // Sorting based on the name
        Collections.sort(selStaffList, new Comparator<ProgramsModel.Staff>() {
            @Override
            public int compare(ProgramsModel.Staff sp1, ProgramsModel.Staff sp2) {
                String name1 = sp1.getFirstname();
                String name2 = sp2.getFirstname();
                return name1.compareToIgnoreCase(name2);
            }
        });
        // With staff present, the grid is shown, the arrow is rotated to 270, which marks the
        // expanded state, and the count appears as, for example, "(3)". With no staff, the arrow
        // and count are hidden and the no-staff text is shown.
        if (selStaffList.size() > 0) {
            txNoStaff.setVisibility(View.GONE);
            staffView.setVisibility(View.VISIBLE);
            staffArrow.setRotation(270);
            staffArrow.setVisibility(View.VISIBLE);
            txSelStaffCount.setText("(" + selStaffList.size() + ")");
        } else {
            staffArrow.setVisibility(View.INVISIBLE);
            txSelStaffCount.setText("");
            staffView.setVisibility(View.GONE);
            txNoStaff.setVisibility(View.VISIBLE);
            txSelStaffCount.setVisibility(View.GONE);
        }

    }

    /**
     * Toggles the staff grid between shown, with the arrow at 270, and gone, with the arrow at 0.
     * It does nothing while the staff list is empty.
     */
    private void expandOrCollapseStaffView() {
        if (selStaffList.size() > 0) {
            if (staffView.getVisibility() == View.VISIBLE) {
                staffView.setVisibility(View.GONE);
                staffArrow.setRotation(0);
            } else {
                staffView.setVisibility(View.VISIBLE);
                staffArrow.setRotation(270);
            }
        }
    }

    /**
     * A NetworkError shows the host's snackbar. For a ServerError, the body is decoded as UTF-8
     * and its "message" is read: status 498 calls the host's calAPILogout, and any other status
     * toasts the message if one was read. All other error types are ignored.
     */
    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();
        if (error instanceof NetworkError) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            }
        } else if (error instanceof ServerError) {
            String respBody = null;
            JSONObject jsonObject = null;
            String message = null;
            int errorCode = 0;
            try {
                respBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                // The status code is read before the body is parsed, so a body that is not JSON
                // still allows the 498 check, and it only leaves message null, which suppresses
                // the toast.
                errorCode = error.networkResponse.statusCode;
                jsonObject = new JSONObject(respBody);
                message = jsonObject.getString("message");
            } catch (JSONException e) {
            }
            if (getActivity() != null) {
                if (errorCode == 498) {
                    ((MainActivity) getActivity()).calAPILogout(this);
                } else {
                    if (message != null) {
                        AppController.getInstance().setToast(message);
                    }
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Reports the screen as "View Program" to Firebase Analytics, under the host
            // activity's class name.
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
            analytics.setCurrentScreen(getActivity(), "View Program", getActivity().getClass().getSimpleName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Dismissed here as well, so the dialog does not outlive the view when the request is
        // still pending at teardown.
        MyProgressDialog.dismiss();
        super.onDestroyView();
    }
}
