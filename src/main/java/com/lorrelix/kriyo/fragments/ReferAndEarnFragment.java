/*
 * Shows the signed-in user's reward coin summary and a list of claim items, and lets the user
 * share a referral code or remind a school admin through SMS, WhatsApp or email. onCreate loads
 * the token, current child and profile from Shared. onViewCreated then adjusts the MainActivity
 * chrome, binds views and, on the first pass only, posts the rewards request. VolleyService
 * answers through notifySuccess or notifyError, keyed by a request-type string. Tapping a claim
 * item runs remindUser, then sendReminderForAdmin, then setSelection; SMS is gated by a stored
 * consent flag that displayAlert sets.
 */
package com.lorrelix.kriyo.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.FeeTypeListAdapter;
import com.lorrelix.kriyo.adapters.ReferAndEarnAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.ClaimItemModel;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.FeeTagSelectDialog;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.RecyclerTouchListener;
import com.lorrelix.kriyo.views.swinnerLib.MaterialSpinner;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IResult so that VolleyService calls back here with the tag "rewardsNclaims" for the
 * summary fetch or "getReferral" for the coupon fetch.
 */
public class ReferAndEarnFragment extends Fragment implements IResult {

    private TextView tvCoinsEarned, tvClaimCoins, tvRedeemedCins;
    private RecyclerView recyclerView;
    private CardView referCardView;
    private ReferAndEarnAdapter referAndEarnAdapter;
    /**
     * This same list instance is handed to ReferAndEarnAdapter in initView, so notifySuccess
     * clears and refills it in place instead of assigning a new list, and the adapter keeps seeing
     * current data.
     */
    private ArrayList<ClaimItemModel> claimItemsList = new ArrayList<>();
    private TextView claim_header, claimHint, goBtn;
    /**
     * String copies of the last summary values are kept on the instance so that setData can
     * repaint them when the view is rebuilt without a new request.
     */
    private String stCoinsEarned, stRedeemedCoins, stclaimCoins, token;
    /**
     * Stays at 0 until the first onViewCreated fires the request, then becomes 1, so later view
     * recreations on the same instance only call setData.
     */
    private int loadCount = 0;
    private Shared sp;
    private UserProfile userProfile;
    private Details currentChild;
    private Dialog remindViaDialog, alertDialog;
    private FeeTagSelectDialog dialog;
    /**
     * First names shown in the admin picker, filled in the same order as itemModel.getAdmins(), so
     * a name's index in this list also indexes that admin.
     */
    ArrayList<String> staff = new ArrayList<>();
    private MaterialSpinner spinner;
    /**
     * Spinner selection forwarded to RewardsHistoryFragment; it keeps this default until the user
     * picks another item.
     */
    private String selFilterValue = "Life time";
    private RelativeLayout claimCoinsLay;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Add this line to display the menu items
        setHasOptionsMenu(true);
        // Prefs are read only while an activity is attached; otherwise token, currentChild and
        // userProfile stay null.
        sp = new Shared();
        if(getActivity()!=null) {
            token = sp.getUserToken(getActivity());
            currentChild = sp.getCurrentChiled(getActivity());
            userProfile = sp.getuserProfile(getActivity());
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_refer_and_earn, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every chrome change casts the host to MainActivity, so this fragment assumes it is
        // hosted there.
        if(getActivity()!=null) {
            ((MainActivity)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity)getActivity()).lockDrawer();
            ((MainActivity)getActivity()).hideKeyboard(getActivity());
            ((MainActivity)getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity)getActivity()).childImage.setVisibility(View.GONE);
            TextView titleTextView = ((MainActivity)getActivity()).toolbar.findViewById(R.id.center_title);
            titleTextView.setText("Kriyo Rewards");
            ((MainActivity)getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);
        }
        // Must run before calApi or setData, because both reach view fields that initView assigns.
        initView(view);
        // The first creation fetches from the server; a recreated view reuses the cached strings
        // and list.
        if (loadCount == 0) {
            calApi();
            loadCount = loadCount + 1;
        } else {
            setData();
        }

        referCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                referApp();
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // RecyclerTouchListener can report -1 when the touch is not over a row, so such
                // taps are ignored.
                if (position != -1) {
                    final ClaimItemModel itemModel = claimItemsList.get(position);
                    remindUser(itemModel);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // Only records the choice; nothing is loaded until goBtn is tapped.
        spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                selFilterValue = item;
            }
        });

        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter travels under the key "selFilter" to the history screen, which
                // replaces this one through MainActivity.
                Bundle bundle=new Bundle();
                bundle.putString("selFilter",selFilterValue);
                RewardsHistoryFragment frag = new RewardsHistoryFragment();
                frag.setArguments(bundle);
                if(getActivity()!=null) {
                    ((MainActivity)getActivity()).replaceFragment(frag);
                }
            }
        });
    }

    /**
     * Does nothing for an item without admins. The school string is cut at commas and its first
     * part is used as the name, so "Green Valley, North Road" gives "Green Valley". Several admins
     * open a picker; exactly one goes straight to the channel dialog.
     */
    private void remindUser(final ClaimItemModel itemModel) {
        if (itemModel.getAdmins().size() > 0) {
            final String[] adrArray = itemModel.getSchool().split(",");
            final String stSchoolName = adrArray[0];
            if (itemModel.getAdmins().size() > 1) {
                staff.clear();
                for (ClaimItemModel.Admins admins : itemModel.getAdmins())
                    staff.add(admins.getFirstname());
                dialog = new FeeTagSelectDialog(getActivity(), new FeeTagSelectDialog.SelectTag() {
                    @Override
                    public void setTag(String tag) {
                        // Maps the chosen name back to an admin by position; with repeated first
                        // names, indexOf resolves to the earliest match.
                        final int index = staff.indexOf(tag);
                        if (index != -1) {
                            final ClaimItemModel.Admins selAdmin = itemModel.getAdmins().get(index);
                            sendReminderForAdmin(selAdmin, stSchoolName);
                        }
                    }
                }, staff, false);
                // Showing a dialog on a finishing activity raises a window token error, so it is
                // shown only while the host is alive.
                if(getActivity()!=null && !getActivity().isFinishing()){
                    dialog.show();
                }
                dialog.setTitle("Select Admin");
            } else {
                sendReminderForAdmin(itemModel.getAdmins().get(0), stSchoolName);
            }
        }
    }

    /**
     * Builds an untitled dialog with a transparent background from the fee-tag layout to list
     * channels. SMS and WhatsApp are always offered; Email appears only when the admin has a
     * non-empty address, so positions 0 and 1 are fixed and 2 exists only with an email.
     */
    private void sendReminderForAdmin(final ClaimItemModel.Admins selAdmin, final String stSchoolName) {
        remindViaDialog = new Dialog(getContext());
        remindViaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        remindViaDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        remindViaDialog.setCanceledOnTouchOutside(true);
        remindViaDialog.setContentView(R.layout.feetag_dialog);
        TextView textView = remindViaDialog.findViewById(R.id.select_age_group);
        textView.setText("Remind via");
        RecyclerView remindOptionsView = remindViaDialog.findViewById(R.id.fee_tag);
        remindOptionsView.setLayoutManager(new LinearLayoutManager(getContext()));
        final ArrayList<String> inviteOptionsList = new ArrayList<>();
        inviteOptionsList.add("SMS");
        inviteOptionsList.add("Whatsapp");
        if (selAdmin.getEmail() != null && !selAdmin.getEmail().isEmpty())
            inviteOptionsList.add("Email");

        FeeTypeListAdapter feeTypeListAdapter = new FeeTypeListAdapter(getActivity(), inviteOptionsList, null, remindOptionsView);
        remindOptionsView.setAdapter(feeTypeListAdapter);
        feeTypeListAdapter.notifyDataSetChanged();
        remindOptionsView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), remindOptionsView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (position != -1) {
                    // The dialog is dismissed before the external app is launched so that it is
                    // not left open behind it.
                    final String selectedItem = inviteOptionsList.get(position);
                    remindViaDialog.dismiss();
                    setSelection(selectedItem, selAdmin, stSchoolName);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        if(getActivity()!=null && !getActivity().isFinishing()){
            remindViaDialog.show();
        }
    }

    /**
     * Builds one message and sends it over the chosen channel: as the sms_body extra for SMS, as a
     * URL-encoded text query parameter for WhatsApp, and as EXTRA_TEXT for email. A label that
     * matches no case does nothing.
     */
    private void setSelection(String selectedItem, ClaimItemModel.Admins selAdmin, String stSchoolName) {
        String message = "\nHello " + selAdmin.getFirstname() + ", am sure " + stSchoolName + " is also benefiting from Kriyo School App! You can now add all your children profiles on the app for FREE. Make the most of awesome features of Kriyo!!\n";
        message = message + "http://school-app-invite.example/\n\n";
        message = message + "For any queries, reach out to 'Kriyo Support' from the app itself or drop an email to help@school-app.example";
        switch (selectedItem) {
            case "SMS": //for sending text message
                // SMS is launched only after stored consent; otherwise displayAlert asks, and its
                // Yes button saves true and calls this method again, which then takes this branch.
                if (sp.getSMSAccess(getActivity())) {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    // Country code and mobile are joined with no separator, so "+91" and
                    // "9876543210" give "sms:+919876543210".
                    smsIntent.setData(Uri.parse("sms:" + selAdmin.getCountryCode() + selAdmin.getMobile()));
                    smsIntent.putExtra("sms_body", message);
                    try {
                        // If no app handles the intent, the exception is caught and a toast is
                        // shown; the progress dialog is dismissed too.
                        startActivityForResult(smsIntent, 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppController.getInstance().setToast("Your default messaging app was not found!");
                        MyProgressDialog.dismiss();
                    }
                } else {
                    displayAlert(selectedItem, selAdmin, stSchoolName);
                }
                break;
            case "Whatsapp": {
                //for sending whatsapp message
                Uri uri = Uri.parse("whatsapp://send?phone=" + selAdmin.getCountryCode() + selAdmin.getMobile() + "&text=" + URLEncoder.encode(message));
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // An uninstalled target surfaces as an exception here and becomes a toast.
                    startActivityForResult(sendIntent, 11);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppController.getInstance().setToast("Whatsapp is not installed in your device");
                }
                break;
            }
            case "Email": { // for sending e-mail
                Intent intent = new Intent(Intent.ACTION_SEND);
                // setPackage limits the send to the one named app; if it is absent,
                // startActivityForResult throws and the catch shows a toast.
                intent.setPackage("com.google.android.gm");
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{selAdmin.getEmail()});
                // The type message/rfc822 marks the intent as an email for the receiving app.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Kriyo Free School App - Make the most of awesome features");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                try {
                    startActivityForResult(intent, 12);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppController.getInstance().setToast("No activity found to send mail.");
                }
                break;
            }
        }
    }

    /**
     * Each value is checked for null because these fields are set only after a successful rewards
     * response. The claim row is shown only for a non-empty value other than "0": a claim of 25
     * shows "25", while a claim of 0 hides the row.
     */
    private void setData() {
        if (stCoinsEarned != null)
            tvCoinsEarned.setText(stCoinsEarned);
        if (stRedeemedCoins != null)
            tvRedeemedCins.setText(stRedeemedCoins);
        if (stclaimCoins != null && !stclaimCoins.isEmpty() && !stclaimCoins.equals("0")) {
            tvClaimCoins.setText(stclaimCoins);
            claimCoinsLay.setVisibility(View.VISIBLE);
        } else
            claimCoinsLay.setVisibility(View.GONE);
        // An empty claim list hides the header, the hint and the list together.
        if (claimItemsList.size() > 0)
            showViews();
        else
            hideViews();
    }

    /**
     * Also called from notifyError, so a failed request leaves no stale claim section visible.
     */
    private void hideViews() {
        claim_header.setVisibility(View.GONE);
        claimHint.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    private void showViews() {
        claim_header.setVisibility(View.VISIBLE);
        claimHint.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
    }


    /**
     * Sends the profile fields as a POST body, with the staff id built as "p_" plus the profile
     * id. The progress dialog is shown just before the request and dismissed in either callback. A
     * JSONException from put skips both the dialog and the request.
     */
    private void calApi() {
        JSONObject object = new JSONObject();
        try {
            object.put("staffId", "p_" + userProfile.get_id());
            object.put("firstname", userProfile.getFirstname());
            object.put("mobile", userProfile.getMobile());
            object.put("countryCode", userProfile.getCountryCode());
            object.put("coupon", userProfile.getCoupon());
            MyProgressDialog.show(getActivity(), R.string.wait_message);
            VolleyService mVolleyService = new VolleyService(this);
            final String serverUrl = "https://api.school-rewards.example/Prod/api/RewardsNClaims/";
            // The last-but-one argument is the tag that notifySuccess and notifyError use to tell
            // this response apart.
            mVolleyService.tokenBase(Request.Method.POST, serverUrl, object, "rewardsNclaims", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView(View v) {
        tvCoinsEarned = v.findViewById(R.id.value1);
        tvClaimCoins = v.findViewById(R.id.value2);
        tvRedeemedCins = v.findViewById(R.id.value3);
        recyclerView = v.findViewById(R.id.recycler_view);
        referCardView = v.findViewById(R.id.refer_card_view);
        claim_header = v.findViewById(R.id.claim_header);
        claimHint = v.findViewById(R.id.claim_hint);
        claimCoinsLay = v.findViewById(R.id.claim_coins_lay);
        spinner = v.findViewById(R.id.spinner);
        // Fills the spinner with the three filter labels from getSpinnerItemList, passing 1 as the
        // second argument.
        spinner.setItems(getSpinnerItemList(), 1);
        goBtn = v.findViewById(R.id.text_go);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter shares claimItemsList, so later in-place updates only need
        // notifyDataSetChanged.
        referAndEarnAdapter = new ReferAndEarnAdapter(getActivity(), claimItemsList);
        recyclerView.setAdapter(referAndEarnAdapter);
    }


    @Override
    public void notifySuccess(String requestType, Object response) {
        // The response is cast to JSONObject, so VolleyService is expected to deliver parsed
        // objects for these tags.
        if (requestType.equals("rewardsNclaims")) {
            MyProgressDialog.dismiss();
            final JSONObject obj = (JSONObject) response;
            JSONObject details;
            try {
                // A false status changes nothing on screen; a missing key throws JSONException,
                // which is printed and ignored.
                if (obj.getBoolean("status")) {
                    details = obj.getJSONObject("details");
                    JSONObject summary = details.getJSONObject("Summary");
                    // Integer counts become strings for the text views, so a rewards value of 120
                    // is stored as "120".
                    stCoinsEarned = String.valueOf(summary.getInt("rewards"));
                    stclaimCoins = String.valueOf(summary.getInt("claim"));
                    stRedeemedCoins = String.valueOf(summary.getInt("redeem"));

                    JSONArray jsonArray = details.getJSONArray("claimThese");
                    //Gson converts the receiving json into custom model
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass captures the generic List<ClaimItemModel>
                    // type that Gson needs to build typed elements.
                    Type listType = new TypeToken<List<ClaimItemModel>>() {
                    }.getType();
                    ArrayList<ClaimItemModel> claimItemModelList = gson.fromJson(jsonArray.toString(), listType);
                    // Refills the shared list in place, keeping the adapter's reference valid.
                    claimItemsList.clear();
                    claimItemsList.addAll(claimItemModelList);
                    // Visibility is decided from the new list size first, then the adapter redraws
                    // its rows.
                    setData();
                    referAndEarnAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (requestType.equals("getReferral")) {
            // The fetched coupon is stored only on the in-memory profile; referApp runs again and
            // now takes the share branch. Any failure is silently dropped.
            MyProgressDialog.dismiss();
            final JSONObject obj = (JSONObject) response;
            try {
                Boolean status = obj.getBoolean("status");
                if (status) {
                    JSONObject details = obj.getJSONObject("details");
                    String stCoupon = details.getString("coupon");
                    userProfile.setCoupon(stCoupon);
                    referApp();
                }

            } catch (Exception e) {

            }
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        // Runs for either request tag, so a failed coupon fetch also hides the claim section.
        MyProgressDialog.dismiss();
        hideViews();
        // A connection-level failure shows MainActivity's snackbar; only server errors are parsed
        // further, and other error types only dismiss the dialog and hide views.
        if (error instanceof NetworkError) {
            if(getActivity()!=null) {
                ((MainActivity)getActivity()).showSnack();
            }
        } else if (error instanceof ServerError) {
            try {
                // The body is decoded as UTF-8 and must be JSON with a "message" key; otherwise
                // the JSONException is swallowed and nothing is shown.
                String responseBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                final int code = error.networkResponse.statusCode;
                JSONObject res = new JSONObject(responseBody);
                String message = res.getString("message");
                if(getActivity()!=null) {
                    // Status 498 hands control to MainActivity's logout call with this fragment as
                    // its callback; other codes toast the server message.
                    if (code == 498) {
                        ((MainActivity)getActivity()).calAPILogout(this);
                    } else {
                        if (message != null)
                            AppController.getInstance().setToast(message);
                    }
                }
            } catch (JSONException e1) {

            }
        }
    }

    /**
     * With a coupon, opens a chooser for a plain-text share containing the code. Without one, it
     * requests the code using the stored mobile and country code as URL path segments;
     * notifySuccess stores the code and calls back here. With no network, only the snackbar is
     * shown.
     */
    private void referApp() {
        if (userProfile.getCoupon() != null) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Happy to refer Kriyo - Free School Management App");
                String shareText = "\nHello, I get all the updates from my child's school through Kriyo app and loving it. I am sure your school will also benefit from Kriyo!!!\n\n";
                shareText += "Use my referral code " + userProfile.getCoupon() + " to get a 12-month FREE TRIAL of Kriyo App\n\n";
                shareText += "http://school-app-invite.example/\n\n";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                try {
                    // The chooser is wrapped so that a missing handler becomes a toast rather than
                    // a crash.
                    startActivity(Intent.createChooser(shareIntent, "choose one"));
                } catch (ActivityNotFoundException ex) {
                    AppController.getInstance().setToast("No activity found");
                }
            } catch (Exception e) {

            }
        } else {
            try {
                if (((MainActivity)getActivity()).haveNetworkConnection()) {
                    Shared sp = new Shared();
                    String mobile = sp.getUserMobile(getActivity());
                    String ccp = sp.getCcp(getActivity());
                    MyProgressDialog.dismiss();
                    VolleyService mVolleyService = new VolleyService(this);
                    final String serverUrl = "https://api.school-rewards.example/Prod/api/myReferral_code_parent/" + mobile + "/" + ccp;
                    // Tagged "getReferral" so that notifySuccess routes the reply to the coupon
                    // branch.
                    mVolleyService.tokenBase(Request.Method.GET, serverUrl, null, "getReferral", token);
                } else {
                    ((MainActivity)getActivity()).showSnack();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Asks for SMS consent in a custom dialog. Yes saves true, retries the send and closes. No
     * saves false, so every later SMS tap shows this alert again.
     */
    private void displayAlert(final String selectedItem, final ClaimItemModel.Admins selAdmin, final String stSchoolName) {
        alertDialog = new Dialog(getContext());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(
            new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setContentView(R.layout.sms_charge_alert);
        TextView headertext = alertDialog.findViewById(R.id.headertext);
        headertext.setText("Alert");
        TextView textView = alertDialog.findViewById(R.id.txview);
        textView.setText(getContext().getResources().getString(R.string.sms_alert_msg));
        Button yes = alertDialog.findViewById(R.id.buttonok);
        Button no = alertDialog.findViewById(R.id.buttonexit);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sp.saveSMSAccess(true, getActivity());
                setSelection(selectedItem, selAdmin, stSchoolName);
                alertDialog.dismiss();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sp.saveSMSAccess(false, getActivity());
                alertDialog.dismiss();
            }
        });
        if(getActivity()!=null && !getActivity().isFinishing()){
            alertDialog.show();
        }
    }

    /**
     * Dismisses the progress dialog and each of the three dialogs if showing, so that none
     * outlives the fragment's view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyProgressDialog.dismiss();
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        if (remindViaDialog != null && remindViaDialog.isShowing())
            remindViaDialog.dismiss();
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }


    /**
     * Label order is lifetime, this month, this year; the spinner receives them in this order.
     */
    public List<String> getSpinnerItemList() {
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.lifeTime));
        items.add(getString(R.string.thismonth));
        items.add(getString(R.string.thisyear));
        return items;
    }


    /**
     * Menu callbacks reach this fragment because onCreate called setHasOptionsMenu(true). This
     * relies on R.id.menu_rewards existing with an action view; its click opens
     * RewardsDetailsFragment through MainActivity.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_rewards);
        item.setVisible(true);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity()!=null) {
                        ((MainActivity)getActivity()).replaceFragment(new RewardsDetailsFragment());
                    }
                }
            });
    }
}
