/*
 * Shows the current child's fee bills and per-program fee cards, and lets the user select paid
 * bills of one program to download a combined PDF receipt. Two authenticated GET requests go out
 * together: one tagged "101" for the bill list and one tagged "102" for fee and discount data.
 * They are sent on first view creation, on swipe refresh, from refresh(), and on the next hide or
 * show after a bus event marks bills as changed. notifySuccess routes each response by its tag
 * into the lists behind the two adapters. The selection lives in selBillsList, which long press
 * and tap toggle and the download icon consumes; the host activity is cast to MainActivity
 * throughout.
 */
package com.lorrelix.kriyo.fragments;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.BillListAdapter;
import com.lorrelix.kriyo.adapters.ChildProgramFeeDetailsAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.BillingAndPayment;
import com.lorrelix.kriyo.models.ChildDiscountModel;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.NotifyEvent;
import com.lorrelix.kriyo.models.Prog;
import com.lorrelix.kriyo.remote.FileOpen;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.GlobalBus;
import com.lorrelix.kriyo.utils.HorizontalMarginItemDecoration;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.RecyclerTouchListener;
import com.lorrelix.kriyo.utils.TextWithSingleButtonPopup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingAndPaymentFragment extends Fragment implements IResult, SwipeRefreshLayout.OnRefreshListener {
    private TextView txSchName;
    private Shared sp;
    private Details student;
    private TextWithSingleButtonPopup textWithSingleButtonPopup;
    private RecyclerView invoicesView;
    /**
     * Bills in display order, refilled in place by the 101 response; the touch listener reads it
     * by adapter position, so its order must match what the list shows.
     */
    private ArrayList<BillingAndPayment> billingAndPayments = new ArrayList<>();
    private BillListAdapter billListAdapter;
    private ViewPager2 prgFeePager;
    private TabLayout tabLayout;
    /**
     * Fee cards for the pager, rebuilt in place by the 102 response.
     */
    private ArrayList<ChildDiscountModel.Fee> feeDetails = new ArrayList<>();
    private ChildProgramFeeDetailsAdapter childProgramFeeDetailsAdapter;
    private LinearLayout emptyContentLay;
    private TextView emptyText2;
    /**
     * Set by a bus event and consumed by onHiddenChanged, which reloads only while it is true.
     */
    private Boolean isEventTrigger = false;
    private ImageView imgDownlaod;
    /**
     * Only zero versus non-zero matters. Fields outlive the fragment's view, so a recreated view
     * reuses the lists already loaded instead of fetching again.
     */
    private int loadCount = 0;
    /**
     * Bills picked for the combined receipt. Every entry is Paid and has the same program name as
     * the first entry, and each id appears at most once because adds happen only when
     * removeFromSelection finds nothing or the list is empty.
     */
    private ArrayList<BillingAndPayment> selBillsList = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Dialog downloadPopup;

    public BillingAndPaymentFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        sp = new Shared();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_billing_and_payment, container, false);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads only when a bus event has flagged bill changes, and does so on either a hide or
        // a show. The flag is cleared first, so one event causes at most one reload.
        if (isEventTrigger) {
            isEventTrigger = false;


            // Re-reads the current child from preferences so the school name and both requests use
            // whichever child is selected now.
            student = sp.getCurrentChiled(getActivity());
            if (student != null && student.getSchoolname() != null && student.getSchoolname().length() != 0) {
                txSchName.setText(student.getSchoolname());
            }


            String token = sp.getUserToken(getContext());


            // Both requests use this fragment as callback, and their responses can arrive in
            // either order. The tags "101" and "102" are how notifySuccess tells them apart.
            if (getActivity() != null && student != null) {
                MyProgressDialog.show(getActivity(), R.string.wait_message);
                IResult iResult = this;
                VolleyService vs = new VolleyService(iResult);
                vs.tokenBase(Request.Method.GET, "https://billing-api.example/Prod/api/Child_Bills/"
                        + student.getSchoolid() + "/" + student.get_id(), null, "101", token);


                VolleyService vs2 = new VolleyService(iResult);
                vs2.tokenBase(Request.Method.GET, "https://billing-api.example/Prod/api/get_Child_Fee_Discounts/"
                        + student.getSchoolid() + "/" + student.get_id(), null, "102", token);
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host is cast to MainActivity to unlock its drawer, show its bottom navigation, child
        // selector and notification icon, and hide its child image and title.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).unlockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.VISIBLE);


            ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);

            ((MainActivity) getActivity()).centerTitle.setText("");


            ((MainActivity) getActivity()).childSelLay.setVisibility(View.VISIBLE);


            ((MainActivity) getActivity()).imgNoti.setVisibility(View.VISIBLE);

            // Loaded here so the school name and the first load below have a child; if none is
            // stored, no request is sent.
            student = sp.getCurrentChiled(getActivity());
        }
        txSchName = view.findViewById(R.id.tx_school_name);
        prgFeePager = view.findViewById(R.id.view_pager);
        tabLayout = view.findViewById(R.id.tab_layout);


        emptyContentLay = view.findViewById(R.id.empty_content_lay);
        emptyText2 = view.findViewById(R.id.text_2);

        String text2 = "No Fee bills added by the school yet!<br />You can view all the Fee details and pay them right here!";
        emptyText2.setText(Html.fromHtml(text2));


        invoicesView = view.findViewById(R.id.invoices_view);
        imgDownlaod = view.findViewById(R.id.img_download);


        if (student != null && student.getSchoolname() != null && student.getSchoolname().length() != 0) {
            txSchName.setText(student.getSchoolname());
        }

        prgFeePager.setOffscreenPageLimit(1);

        // You need to retain one page on each side so that the next and previous items are visible
        float nextItemVisibleDp = getActivity().getResources().getDimension(R.dimen.viewpager_next_item_visible);
        float currentItemHorizontalMarginDp = getActivity().getResources().getDimension(R.dimen.viewpager_current_item_horizontal_margin);
        // Offset applied per unit of pager position: the sum of the peek width and the current
        // item's margin, both read in pixels from dimension resources.
        final float pageTranslationX = nextItemVisibleDp + currentItemHorizontalMarginDp;

        ViewPager2.PageTransformer pageTransformer = new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                // position is 0 for the centred page and -1 or 1 for its neighbours. At position 1
                // a page moves left by pageTranslationX and its height scales to 0.75; halfway
                // through a swipe (0.5) the scale is 0.875.
                page.setTranslationX(-pageTranslationX * position);
                // Next line scales the item's height. You can remove it if you don't want this effect
                page.setScaleY(1 - (0.25f * Math.abs(position)));

            }
        };

        prgFeePager.setPageTransformer(pageTransformer);

        //Optional: Apply recyclerview decorations i.e. margin
        prgFeePager.addItemDecoration(new HorizontalMarginItemDecoration(getActivity(), (int) currentItemHorizontalMarginDp));

        childProgramFeeDetailsAdapter = new ChildProgramFeeDetailsAdapter(getActivity(), feeDetails);
        prgFeePager.setAdapter(childProgramFeeDetailsAdapter);


        // The configure callback is empty, so the tabs get no text; the mediator only keeps one
        // tab per pager page and keeps the two in sync.
        new TabLayoutMediator(tabLayout, prgFeePager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {

            }
        }).attach();


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        invoicesView.setLayoutManager(linearLayoutManager);
        invoicesView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        billListAdapter = new BillListAdapter(getActivity(), billingAndPayments, selBillsList);
        invoicesView.setAdapter(billListAdapter);


        // First view creation fetches both data sets and bumps loadCount. Later recreations take
        // the else branch and redraw from the lists already held.
        if (loadCount == 0 && student != null) {
            String token = sp.getUserToken(getContext());

            MyProgressDialog.show(getActivity(), R.string.wait_message);

            IResult iResult = this;
            VolleyService vs = new VolleyService(iResult);
            vs.tokenBase(Request.Method.GET, "https://billing-api.example/Prod/api/Child_Bills/"
                    + student.getSchoolid() + "/" + student.get_id(), null, "101", token);
            VolleyService vs2 = new VolleyService(iResult);
            vs2.tokenBase(Request.Method.GET, "https://billing-api.example/Prod/api/get_Child_Fee_Discounts/"
                    + student.getSchoolid() + "/" + student.get_id(), null, "102", token);
            loadCount++;
        } else {
            // Restores the empty-state or list layout from the cached bills, because the layout's
            // own default visibility no longer matches the data.
            if (billingAndPayments.size() > 0) {
                billListAdapter.notifyDataSetChanged();
                setVisibleLayout(true);

            } else {
                setVisibleLayout(false);
            }

            if (childProgramFeeDetailsAdapter != null)
                childProgramFeeDetailsAdapter.notifyDataSetChanged();
        }
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);


        invoicesView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), invoicesView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onLongClick(View view, int position) {
                // Long press is the way into selection mode. Only Paid bills are accepted, and a
                // bill from another program than the first selected one is refused with an alert.
                if (position != RecyclerView.NO_POSITION) {

                    BillingAndPayment billingAndPayment = billingAndPayments.get(position);

                    if (billingAndPayment.getPaymentStatus().equals("Paid")) {

                        if (selBillsList.size() > 0) {

                            // Long-pressing a bill that is already selected removes it instead of
                            // adding it again, so long press toggles.
                            if (selBillsList.get(0).getProgramname().equals(billingAndPayment.getProgramname())) {
                                if (!removeFromSelection(billingAndPayment.get_id())) {
                                    selBillsList.add(billingAndPayment);
                                }
                            } else {

                                showAlert("Select invoices of one program at a time");
                            }
                        } else {
                            selBillsList.add(billingAndPayment);
                        }

                    } else {
                        showAlert("Select PAID bills to download a consolidated fee receipt");
                    }
                    // Runs after every attempt, refused ones included, so the adapter always
                    // receives the current selection.
                    billListAdapter.setData(selBillsList);
                }
            }

            @Override
            public void onClick(View view, final int position) {
                if (position != RecyclerView.NO_POSITION) {
                    BillingAndPayment billingAndPayment = billingAndPayments.get(position);

                    // While anything is selected, a tap follows the same toggle rules as long
                    // press. With nothing selected, a tap opens the bill's edit screen instead.
                    if (selBillsList.size() > 0) {
                        if (billingAndPayment.getPaymentStatus().equals("Paid")) {

                            if (selBillsList.size() > 0) {

                                if (selBillsList.get(0).getProgramname().equals(billingAndPayment.getProgramname())) {
                                    if (!removeFromSelection(billingAndPayment.get_id())) {
                                        selBillsList.add(billingAndPayment);
                                    }
                                } else {

                                    showAlert("Select invoices of one program at a time");
                                }
                            } else {
                                selBillsList.add(billingAndPayment);
                            }

                        } else {
                            showAlert("Select PAID bills to download a consolidated fee receipt");
                        }

                        billListAdapter.setData(selBillsList);
                    } else {
                        EditFeeFragment editFeeFragment = new EditFeeFragment();
                        Bundle bundle = new Bundle();
                        // EditFeeFragment must read the bill under the key billDetails.
                        bundle.putParcelable("billDetails", billingAndPayment);
                        editFeeFragment.setArguments(bundle);

                        if (getActivity() != null)
                            ((MainActivity) getActivity()).replaceFragment(editFeeFragment);
                    }

                }

            }
        }));


        imgDownlaod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getActivity() != null) {

                    // Zero selected shows how to select, one selected asks for at least two, and
                    // two or more open the download confirmation.
                    if (selBillsList.size() > 0) {
                        if (selBillsList.size() == 1) {
                            showAlert("Select atleast 2 invoices to download the consolidated receipt");
                        } else {
                            openDownloadAlertPopup();
                        }
                    } else {

                        showAlert("Long press hold on any invoice to select & download the consolidated fee receipt");
                    }


                }

            }
        });


    }

    private void showAlert(String msg) {
        if (getActivity() != null) {
            // Builds a fresh popup on each call. The empty button listener adds no action of its
            // own.
            textWithSingleButtonPopup = new TextWithSingleButtonPopup(getActivity(), msg, new TextWithSingleButtonPopup.btnClickListener() {
                @Override
                public void onClickBtn() {

                }
            });

            // The popup cannot be dismissed by touching outside or by back, only through its
            // button.
            textWithSingleButtonPopup.setCanceledOnTouchOutside(false);

            textWithSingleButtonPopup.setCancelable(false);
            if (!getActivity().isFinishing() && textWithSingleButtonPopup != null && !textWithSingleButtonPopup.isShowing()) {
                textWithSingleButtonPopup.show();
            }
        }


    }

    // Removes the bill from the selection if present; returns whether it was
    private boolean removeFromSelection(String id) {
        // Stops at the first match. Callers add a bill only when this returns false, which makes
        // each call a toggle.
        boolean ret = false;
        for (int i = 0; i < selBillsList.size(); i++) {
            if (selBillsList.get(i).get_id().equals(id)) {
                ret = true;
                selBillsList.remove(i);
                break;
            }
        }

        return ret;
    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        // Bill list response. The swipe spinner and progress dialog are stopped here, and the 102
        // branch does not dismiss the dialog, so it stays until this response or an error arrives.
        if (requestType.equals("101")) {
            mSwipeRefreshLayout.setRefreshing(false);
            JSONObject result = (JSONObject) response;
            MyProgressDialog.dismiss();

            try {

                // A false status changes nothing besides the spinner and dialog.
                if (result.getBoolean("status")) {
                    JSONArray billsJSONArray = result.getJSONArray("details");


                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<BillingAndPayment>>() {
                    }.getType();
                    // Gson maps the details array to a list of BillingAndPayment through the
                    // TypeToken, which keeps the element type that erasure would otherwise lose.
                    ArrayList<BillingAndPayment> lstBills = gson.fromJson(billsJSONArray.toString(), listType);

                    if (lstBills.size() > 0) {
                        billingAndPayments.clear();
                        billingAndPayments.addAll(lstBills);
                        // Replaces the contents in place rather than assigning a new list, then
                        // sorts ascending by due date.
                        Collections.sort(billingAndPayments, new DueDateComparator());


                        // addAll copies references, so the objects in lstBills are the ones now
                        // shown. Sorting their update lists here, newest first, therefore affects
                        // the displayed bills; only Due bills with a non-null update list are
                        // sorted.
                        for (BillingAndPayment billingAndPayment : lstBills) {
                            if (billingAndPayment.getPaymentStatus().equals("Due") && billingAndPayment.getUpdated() != null)
                                Collections.sort(billingAndPayment.getUpdated(), new UpdatedTimeDescComparator());
                        }


                        billListAdapter.notifyDataSetChanged();
                        setVisibleLayout(true);

                    } else {
                        // An empty bill array shows the empty-state layout instead of the list.
                        setVisibleLayout(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestType.equals("102")) {

            JSONObject result = (JSONObject) response;
            try {

                if (result.getBoolean("status")) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ChildDiscountModel>() {
                    }.getType();
                    // The whole response, not just one array, is mapped onto ChildDiscountModel,
                    // which supplies both the fee list and the program list.
                    ChildDiscountModel childDiscountModel = gson.fromJson(result.toString(), listType);


                    feeDetails.clear();
                    feeDetails.addAll(childDiscountModel.getFee());

                    // First pass drops each fee whose program name matches none of the child's
                    // programs. Example: fees for A and C with programs A and B leave only A.
                    for (int j = 0; j < childDiscountModel.getFee().size(); j++) {

                        boolean isAvaliable = false;

                        for (int k = 0; k < childDiscountModel.getPrograms().size(); k++) {
                            if (childDiscountModel.getPrograms().get(k).getProgramname().equals(childDiscountModel.getFee().get(j).getProgramname())) {
                                isAvaliable = true;
                                break;
                            }
                        }

                        if (!isAvaliable) {
                            feeDetails.remove(childDiscountModel.getFee().get(j));
                        }

                    }


                    // Second pass adds a placeholder card for each program that still has no fee.
                    // In the same example B is added, so the pager shows A and then B.
                    for (int j = 0; j < childDiscountModel.getPrograms().size(); j++) {

                        boolean isAvaliable = false;


                        for (int k = 0; k < feeDetails.size(); k++) {
                            if (childDiscountModel.getPrograms().get(j).getProgramname().equals(feeDetails.get(k).getProgramname())) {
                                isAvaliable = true;
                                break;
                            }
                        }

                        if (!isAvaliable) {
                            // The placeholder carries only the program name and id; its other fee
                            // fields stay at their defaults.
                            ChildDiscountModel.Fee fee = new ChildDiscountModel.Fee();
                            fee.setProgramname(childDiscountModel.getPrograms().get(j).getProgramname());
                            fee.setProgramid(childDiscountModel.getPrograms().get(j).getProgramid());
                            feeDetails.add(fee);
                        }
                    }

                    childProgramFeeDetailsAdapter.notifyDataSetChanged();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        // Either request failing stops the spinner, dismisses the dialog and shows the empty-state
        // layout, even if the other request succeeded.
        mSwipeRefreshLayout.setRefreshing(false);
        setVisibleLayout(false);
        MyProgressDialog.dismiss();

        // A NetworkError shows the host's snackbar. A ServerError whose status code is 498 asks
        // the host to log out, passing this fragment.
        if (error instanceof NetworkError) {

            if (getActivity() != null)
                ((MainActivity) getActivity()).showSnack();
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse.statusCode;
            if (getActivity() != null && statusCode == 498) {
                ((MainActivity) getActivity()).calAPILogout(this);
            }
        }

    }

    @Override
    public void onRefresh() {

        // The swipe spinner is the progress indicator here, so no dialog is shown. Every branch
        // that sends no request stops the spinner, or it would keep turning.
        if (getActivity() != null && student != null) {

            String token = sp.getUserToken(getContext());

            // Connectivity is checked before sending; when it fails, the snackbar is shown and
            // nothing is requested.
            if (((MainActivity) getActivity()).haveNetworkConnection()) {

                IResult iResult = this;
                VolleyService vs = new VolleyService(iResult);
                vs.tokenBase(Request.Method.GET, "https://billing-api.example/Prod/api/Child_Bills/"
                        + student.getSchoolid() + "/" + student.get_id(), null, "101", token);


                VolleyService vs2 = new VolleyService(iResult);
                vs2.tokenBase(Request.Method.GET, "https://billing-api.example/Prod/api/get_Child_Fee_Discounts/"
                        + student.getSchoolid() + "/" + student.get_id(), null, "102", token);
            } else {

                ((MainActivity) getActivity()).showSnack();
                mSwipeRefreshLayout.setRefreshing(false);

            }
        } else mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Unlike onRefresh, shows the blocking progress dialog and does not check connectivity first;
     * failures reach notifyError.
     */
    public void refresh() {
        if (getActivity() != null && student != null) {

            String token = sp.getUserToken(getContext());

            MyProgressDialog.show(getActivity(), R.string.wait_message);

            IResult iResult = this;

            VolleyService vs = new VolleyService(iResult);
            vs.tokenBase(Request.Method.GET, "https://billing-api.example/Prod/api/Child_Bills/"
                    + student.getSchoolid() + "/" + student.get_id(), null, "101", token);


            VolleyService vs2 = new VolleyService(iResult);
            vs2.tokenBase(Request.Method.GET, "https://billing-api.example/Prod/api/get_Child_Fee_Discounts/"
                    + student.getSchoolid() + "/" + student.get_id(), null, "102", token);
        }
    }

    /**
     * Exactly one of the empty-state layout and the bill list is visible at a time.
     */
    public void setVisibleLayout(boolean isData) {
        if (isData) {
            emptyContentLay.setVisibility(View.GONE);
            invoicesView.setVisibility(View.VISIBLE);
        } else {
            emptyContentLay.setVisibility(View.VISIBLE);
            invoicesView.setVisibility(View.GONE);
        }
    }

    // sent to analytics
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Billing & Receipts",
                    getActivity().getClass().getSimpleName());
        }

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Dismisses any progress dialog still showing from a pending request, so it does not
        // remain after the view is gone.
        MyProgressDialog.dismiss();
    }

    //bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMesageEvent(final NotifyEvent notifyEvent) {

        // Only the values "All" and "Bills" matter, and the reload is deferred to the next
        // onHiddenChanged call. Runs on the main thread per the annotation, so the flag is written
        // on the UI thread.
        if (notifyEvent.isDataChange.equals("All") || notifyEvent.isDataChange.equals("Bills")) {
            isEventTrigger = true;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so bill-change events are received only
        // while the fragment is started.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    public class DueDateComparator implements Comparator<BillingAndPayment> {
        @Override
        public int compare(BillingAndPayment left, BillingAndPayment right) {
            // Compares the due-date strings case-insensitively rather than parsed dates, so
            // ascending order follows the text of the field.
            return left.getDueDate().compareToIgnoreCase(right.getDueDate());
        }
    }

    private class UpdatedTimeDescComparator implements Comparator<Prog.Updated> {
        @Override
        public int compare(Prog.Updated o1, Prog.Updated o2) {

            //descending
            return o1.getUpdatedTime().compareToIgnoreCase(o2.getUpdatedTime()) * -1;
        }

    }


    //download pdf


    private void openDownloadAlertPopup() {


        // Builds a fresh confirmation dialog on each call from the single-button layout, made
        // transparent, centred and wrap-sized.
        if (getActivity() != null) {
            downloadPopup = new Dialog(getActivity());


            downloadPopup.setContentView(R.layout.text_with_single_button_lay);

            downloadPopup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            downloadPopup.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            downloadPopup.getWindow().setGravity(Gravity.CENTER);
            downloadPopup.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;


            downloadPopup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


            TextView txMsg = downloadPopup.findViewById(R.id.txview);


            txMsg.setText("You can access this fee receipt pdf from 'Downloads' folder on your phone");


            Button btnSubmit = downloadPopup.findViewById(R.id.update);

            btnSubmit.setText("DOWNLOAD");

            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the popup before starting the download; the download runs only if
                    // the fragment is still attached.
                    downloadPopup.dismiss();

                    if (getActivity() != null)
                        goToLoadWeburl();
                }
            });

            // Skipped while the activity is finishing, since showing a dialog then would fail.
            if (getActivity() != null && !getActivity().isFinishing())
                downloadPopup.show();

        }
    }

    private void goToLoadWeburl() {
        if (getActivity() != null) {

            String token = new Shared().getUserToken(getActivity());
            ArrayList<String> ids = new ArrayList<String>();

            // The ids list is appended to the query through ArrayList.toString, so ids x1 and y2
            // become "[x1, y2]". The school and child ids come from the first selected bill.
            for (BillingAndPayment bpayment : selBillsList) {
                ids.add(bpayment.get_id());
            }

            // The token goes in the request's header, never in a URL handed to another app: the
            // receipt is saved to Downloads and opened from there.
            String myUrl = "https://pdf-tools.example/multibillpdf?schoolid=P_" + selBillsList.get(0).getSchoolid() + "&staffid=" + selBillsList.get(0).getChildid() + "&ids=" + ids;

            // The selection is cleared after the URL is built, so the next download starts from an
            // empty selection and the adapter shows none selected.
            selBillsList.clear();
            billListAdapter.setData(selBillsList);
            // The token is passed to FileOpen separately from the URL; the file is saved as
            // Fee_Receipt.pdf with a PDF MIME type.
            FileOpen.download(getActivity(), myUrl, "Fee_Receipt.pdf", token, "application/pdf");

        }

    }
}
