/*
 * Lets the user pick event guests from the distinct contacts supplied by
 * KiwiManager.contactManager, filter them by typed text, and turn a typed email address into a new
 * contact. Contacts load in GetContactsAsyncTask, or later through a KiwiManager contact
 * notification, into mContacts. The filtered copy mData feeds CustomAdapter, while the chosen
 * guests live in mDataForChosen and are mirrored as name chips in MyScrollView. Tapping a row
 * toggles that contact in mDataForChosen by address, and each removal rebuilds every chip from
 * that list. The save button hands the chosen list and a guest count back to the caller as the
 * activity result.
 */
package com.draviria.manageevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviria.base.BaseActivity;
import com.draviria.contact.KiwiContact;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.LazyRingView;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.List;

public class GuestAddActivity extends BaseActivity {

    private LayoutInflater mInflater;

    private KiwiContact newContact;
    private CustomAdapter optionsAdapter;
    private ListView listView;

    /**
     * Raw result of getDistinctContacts, written by the background task or the notify listener;
     * addNewContact appends to it and checkNewIsRepeated searches it.
     */
    private ArrayList<KiwiContact> distinctContacts;

    /**
     * The full list that filtering searches; updateContacts replaces it with a fresh copy of
     * distinctContacts.
     */
    private ArrayList<KiwiContact> mContacts;
    /**
     * The list currently shown; it is reassigned on the main thread and on the filter thread, and
     * the adapter keeps the same object it was last given.
     */
    private ArrayList<KiwiContact> mData;
    /**
     * Chosen guests; onCreate assigns the incoming list itself rather than a copy, so toggles edit
     * that list object.
     */
    private ArrayList<KiwiContact> mDataForChosen;
    private ArrayList<KiwiContact> mDataForChosenOriginal;

    private MyScrollView mSrollView;

    private final int UPDATE_ADAPTER = 1;
    private final int SET_ADAPTER = 2;
    private final int UPDATE_CONTANCTS = 3;
    private final int ADD_NEW_CONTACT = 4;

    /**
     * Net change made on this screen, incremented on each add and decremented on each removal; it
     * starts at zero even when guests were passed in.
     */
    int numOfGuests = 0;

    private String strForWacher = "";

    private boolean initFlag = false;

    ProgressDialog pd;

    private Typeface typefaceLight;

    private String watcherString = "";

    private InputMethodManager imm;

    private boolean contactIsNew = true;

    /**
     * Counts consecutive delete presses on an empty input field; the key listener removes the last
     * guest when it reaches 2.
     */
    private int intForDel = 0;

    /**
     * Passed negated to getDistinctContacts, so the default of true asks for the contacts set with
     * false.
     */
    private boolean mIsGoogleEvent = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_add);
        typefaceLight = ViewUtils.getLightTypeface();

        listView = (ListView) findViewById(R.id.listView_guestAdd);

        setRight(getString(R.string.activity_save));
        setLeft(getString(R.string.guest_activity_name));


        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Intent intent = getIntent();
        // The extra key is read exactly as spelled here, and the field keeps its false default
        // when the extra is absent.
        initFlag = intent.getBooleanExtra("initGusetList", initFlag);

        mIsGoogleEvent = intent.getBooleanExtra("is_google_event", true);
        LogUtils.w("gggggggggggggggg  %s", mIsGoogleEvent);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Guests already on the event arrive wrapped under "guests_list", the same key
            // onRightClick uses for the result.
            ViewEventActivity.KiwiContactArrayListWrapper kcalw = (ViewEventActivity.KiwiContactArrayListWrapper) bundle.getSerializable("guests_list");
            if (kcalw != null && kcalw.getContacts() != null)
                mDataForChosenOriginal = kcalw.getContacts();

        }

        mContacts = new ArrayList<KiwiContact>();
        optionsAdapter = new CustomAdapter(this);



        listView.setAdapter(optionsAdapter);

        // Shows the progress dialog, fetches off the main thread, then calls updateContacts on the
        // main thread once the fetch ends.
        new GetContactsAsyncTask().execute();

        if (mDataForChosenOriginal != null)
            mDataForChosen = mDataForChosenOriginal;
        else
            mDataForChosen = new ArrayList<KiwiContact>();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                strForWacher = optionsAdapter.getItem(position).getName();

                // A match by address means the contact is already chosen, so the tap removes it
                // and rebuilds the chips; otherwise it is flagged as an invitee and gets a chip.
                int repeatedPos = checkIsRepeated(optionsAdapter.getItem(position));

                if (repeatedPos >= 0) {
                    mDataForChosen.remove(repeatedPos);
                    removeItem();
                    numOfGuests--;
                } else {
                    KiwiContact kc = optionsAdapter.getItem(position);
                    kc.setInvitee(true);
                    mDataForChosen.add(kc);
                    numOfGuests++;
                    addItem(strForWacher);
                }
                optionsAdapter.notifyDataSetChanged();
            }
        });


        // Must run before the chip loop and the watcher registration below, because both use
        // mSrollView.
        findViews();

        // Shows a chip for each guest passed in, so the chips match mDataForChosen from the start.
        if (mDataForChosen != null) {
            for (int j = 0; j < mDataForChosen.size(); j++) {
                String temp = mDataForChosen.get(j).getName();
                addItem(temp);
            }
        }

        mSrollView.autoCompleteTv.addTextChangedListener(watcher);

        imm = (InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

    }

    @Override
    protected void onRightClick(View view) {
        super.onRightClick(view);
        Intent i = new Intent();
        // Adds the scroll view's own count, then sends the total twice, as a string and as an int.
        // For example, two taps that add and one that removes leave numOfGuests at 1 before that
        // sum.
        numOfGuests += mSrollView.numOfGuest;
        i.putExtra("requestForGuestNum", numOfGuests + "");
        i.putExtra("requestForInviteFriends", numOfGuests);
        ViewEventActivity.KiwiContactArrayListWrapper contactsList = new ViewEventActivity.KiwiContactArrayListWrapper(mDataForChosen);
        i.putExtra("guests_list", contactsList);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected boolean onLeftClick(View view) {
        super.onRightClick(view);
        // Empties the working guest list before returning false.
        if (mDataForChosen != null) {
            mDataForChosen.clear();
        }
        return false;
    }

    public List<KiwiContact> getmDataForChosen() {
        return mDataForChosen;
    }

    /**
     * Looks up the two text views once per row view and caches them; guestPhoto and
     * imageViewChoose are looked up again on every getView.
     */
    private class ViewHolder {
        private TextView description = null;
        private TextView item = null;

        public LazyRingView guestPhoto;
        public RoundImageView imageViewChoose;

        private View mRow;

        public ViewHolder(View row) {
            mRow = row;
        }

        public TextView getDescription() {
            if (description == null) {
                description = (TextView) mRow.findViewById(R.id.description);
            }
            return description;
        }

        public TextView getItem() {
            if (item == null) {
                item = (TextView) mRow.findViewById(R.id.item);
            }
            return item;
        }
    }

    /**
     * Non-empty text is handed to updateAdapter through a posted runnable, and that method filters
     * on its own thread; empty text restores the full list at once.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            LogUtils.d("tttttttttttt onTextChanged is called! %s", s);
            watcherString = s.toString();

            if (watcherString != "" && watcherString != null && watcherString.length() != 0) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        updateAdapter(watcherString);
                    }
                });
            }
            if (watcherString.length() == 0 && watcherString != null) {
                mData = new ArrayList<KiwiContact>(mContacts);
                if (mData != null && optionsAdapter != null)
                    optionsAdapter.setData(mData);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            LogUtils.d("tttttttttttt beforTextChanged is called %s", s);
        }

        @Override
        public void afterTextChanged(Editable s) {
            LogUtils.d("tttttttttttt afterTextChanged is called! %s", s);
        }
    };

    /**
     * With no contacts yet, registers a listener that reloads when KiwiManager reports a contact
     * change; otherwise shows what is already loaded.
     */
    public void addContacts() {
        if (LangUtils.isEmpty(distinctContacts)) {
            KiwiManager.addNotifyListener(new KiwiManager.KiwiDataNotifyListener() {
                @Override
                public void notify(KiwiManager.KiwiDataNotifyType notifyType, Object... args) {
                    if (notifyType == KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeContact) {
                        distinctContacts = KiwiManager.contactManager.getDistinctContacts(!mIsGoogleEvent);
                        updateContacts();
                    }
                }
            });
        } else {
            updateContacts();
        }
    }

    /**
     * Copies distinctContacts into mContacts and mData so that later edits to either copy leave
     * the source list alone. When it is empty, it falls back to addContacts, whose empty branch
     * only registers a listener, so the two do not keep calling each other.
     */
    private void updateContacts() {
        if (LangUtils.isNotEmpty(distinctContacts)) {
            mContacts = new ArrayList<KiwiContact>(distinctContacts);
            mData = new ArrayList<KiwiContact>(mContacts);

            optionsAdapter.setData(mData);
        } else {
            addContacts();
        }
    }

    /**
     * Fetches the contacts off the main thread; the progress dialog is shown before the fetch and
     * dismissed after updateContacts has run.
     */
    private class GetContactsAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            distinctContacts = KiwiManager.contactManager.getDistinctContacts(!mIsGoogleEvent);
            return null;
        }

        @Override
        protected void onPreExecute() {
            showPd();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            updateContacts();
            dismissPd();
            super.onPostExecute(result);
        }
    }


    private void findViews() {
        mSrollView = (MyScrollView) findViewById(R.id.mScrollView);
        mSrollView.setItemLayout(R.layout.scroll_view_item);

        mSrollView.autoCompleteTv.setTypeface(typefaceLight);

        // Delete key on an empty field removes the last chosen guest
        mSrollView.autoCompleteTv.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean flagForDel = false;
                // 67 is KeyEvent.KEYCODE_DEL. While text is present, the counter resets and the
                // key is left to the field; on an empty field each press is consumed.
                if (keyCode == 67) {
                    if (watcherString.length() > 0) {
                        intForDel = 0;
                        flagForDel = false;
                    } else {
                        intForDel++;
                        flagForDel = true;

                        LogUtils.d("++++++++++++++++++++++intForDel:%d", intForDel);
                        // Example: chips [A, B], empty field, delete pressed twice: the count
                        // reaches 2, B is removed, the chips are rebuilt and the count resets to
                        // 0.
                        if (intForDel == 2) {
                            if (mDataForChosen.size() > 0) {
                                mDataForChosen.remove(mDataForChosen.size() - 1);
                                removeItem();
                                intForDel = 0;
                                numOfGuests--;
                            }
                            if (optionsAdapter != null) {
                                optionsAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return flagForDel;
            }
        });
    }

    /**
     * Filters on a new thread, matching the text case-insensitively against each contact's name or
     * address, then posts the result to the adapter.
     */
    private void updateAdapter(final String watcherString) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                List<KiwiContact> newList = new ArrayList<KiwiContact>();

                if (watcherString.length() > 0) {


                    String frd = "Facebook Friend";
                    contactIsNew = true;
                    for (int i = 0; i < mContacts.size(); i++) {
                        String name = mContacts.get(i).getName();


                        String email = mContacts.get(i).getAddress();


                        if (name.toLowerCase().contains(watcherString.toLowerCase()) ||
                                email.toLowerCase().contains(watcherString.toLowerCase())) {
                            newList.add(mContacts.get(i));
                            contactIsNew = false;
                        }

                        // Contacts whose address has no "@" are listed as Facebook friends, so
                        // typing part of "Facebook Friend", such as "face", also lists them.
                        if (!email.contains("@") && frd.toLowerCase().contains(watcherString.toLowerCase())) {
                            newList.add(mContacts.get(i));
                        }
                    }

                    if (contactIsNew) {
                        char c = watcherString.charAt(watcherString.length() - 1);

                        if ((c == ',' || c == ' ' || c == ';' || c == '#') &&
                                watcherString.toLowerCase().contains(".com") &&
                                watcherString.contains("@")) {

                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    addNewContact(watcherString);
                                }
                            });
                        }
                    }

                    // Assigned on this thread; the adapter picks it up only through the runnable
                    // posted below.
                    mData = new ArrayList<KiwiContact>(newList);
                } else {
                    mData = new ArrayList<KiwiContact>(mContacts);
                }

                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (optionsAdapter != null)
                            optionsAdapter.setData(mData);
                    }
                });
            }
        }).start();
    }

    /**
     * Adds a chip, resets mData to the full list, and clears the field, which fires the watcher
     * with empty text and restores the full list in the adapter.
     */
    private void addItem(String string) {
        mSrollView.addItem(string);
        if (watcherString.length() >= 0) {
            mData = new ArrayList<KiwiContact>(mContacts);
            mSrollView.autoCompleteTv.setText("");
            mSrollView.autoCompleteTv.requestFocus();
        }
    }

    private void addNewContact(String value) {

        if (value.contains("@")) {
            LogUtils.d("Index Of @:%d  valuelength:%d", value.indexOf("@"), value.length());

            String name = value.substring(0, value.indexOf("@"));

            String address = value.substring(0, value.length() - 1);

            addItem(name);

            newContact = new KiwiContact();
            newContact.setName(name);
            newContact.setAddress(address);
            newContact.setType(KiwiContact.KiwiContactType.KiwiContactTypeEmail);
            newContact.setAvatar("headpic_default");

            // An address unknown to distinctContacts is added to the chosen list, to
            // distinctContacts, and to the adapter's current list. A known address is added only
            // when it is not already chosen.
            if (checkNewIsRepeated(newContact) == -1) {

                mDataForChosen.add(newContact);
                distinctContacts.add(newContact);
                if (optionsAdapter != null)
                    optionsAdapter.addContacts(newContact);
            } else {
                if (checkIsRepeated(newContact) == -1) {
                    mDataForChosen.add(newContact);
                    if (optionsAdapter != null)
                        optionsAdapter.notifyDataSetChanged();
                }

            }

            // Also saves the contact through contactManager; the result passed to onFinish is not
            // used.
            KiwiManager.contactManager.addContact(newContact, new KiwiManager.KiwiSyncListener() {
                @Override
                public void onFinish(boolean result, String msg) {
                }
            });
        }
    }

    /**
     * Clears every chip and re-adds one per chosen guest, so the chips follow mDataForChosen in
     * order. It also clears any typed text and hides the keyboard once no guests remain.
     */
    private void removeItem() {
        mSrollView.removeAllItem();
        mSrollView.setItemLayout(R.layout.scroll_view_item);

        if (mDataForChosen != null) {
            for (int j = 0; j < mDataForChosen.size(); j++) {
                String temp = mDataForChosen.get(j).getName();
                addItem(temp);
            }

        }

        if (watcherString.length() > 0) {
            mData = new ArrayList<KiwiContact>(mContacts);
            mSrollView.autoCompleteTv.setText("");
        }
        if (mDataForChosen.size() == 0) {
            imm.hideSoftInputFromWindow(mSrollView.autoCompleteTv.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the watcher so text changes no longer reach this activity after it is
        // destroyed.
        mSrollView.autoCompleteTv.removeTextChangedListener(watcher);
    }

    /**
     * Returns true when some chosen guest has exactly this name; the comparison is by name, not
     * address.
     */
    public boolean checkinput(String barcode) {
        boolean isRepeat = false;
        for (int i = 0; i < mDataForChosen.size(); i++) {
            String temp = mDataForChosen.get(i).getName();
            if (barcode.equals(temp)) {
                isRepeat = true;
                break;
            }
        }
        return isRepeat;
    }

    /**
     * Guests are the same when their addresses are equal. It returns the first matching index in
     * mDataForChosen, or -1, and drives the row toggle, the check icons and addNewContact.
     */
    public int checkIsRepeated(KiwiContact contact) {
        int repeatedPos = -1;
        for (int i = 0; i < mDataForChosen.size(); i++) {
            KiwiContact kc = mDataForChosen.get(i);
            if (kc.getAddress().equals(contact.getAddress())) {
                repeatedPos = i;
                break;
            }
        }

        return repeatedPos;

    }

    /**
     * Same address search, but over distinctContacts, to tell whether a typed address is already a
     * known contact.
     */
    public int checkNewIsRepeated(KiwiContact contact) {
        int repeatedPos = -1;
        for (int i = 0; i < distinctContacts.size(); i++) {
            KiwiContact kc = distinctContacts.get(i);
            if (kc.getAddress().equals(contact.getAddress())) {
                repeatedPos = i;
                break;
            }
        }

        return repeatedPos;

    }

    /**
     * Shows whatever list setData last received; it keeps that reference rather than a copy, so
     * addContacts appends to the activity's current mData.
     */
    private class CustomAdapter extends BaseAdapter {
        ArrayList<KiwiContact> data;

        private Context mContext;

        public CustomAdapter(Context context) {
            if (context != null)
                mContext = context;
        }

        public void setData(ArrayList<KiwiContact> contacts) {
            if (contacts != null) {
                data = contacts;
                notifyDataSetChanged();
            }
        }

        public void addContacts(KiwiContact contact) {
            if (contact != null) {
                data.add(contact);
                notifyDataSetChanged();
            }
        }

        public void clear() {
            if (data != null) {
                data.clear();
                notifyDataSetChanged();
            }
        }


        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public KiwiContact getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_guest_add_list_item, null);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.layout_activity_guest_list_item);

            // Even positions get the tinted background and odd ones white, alternating the row
            // shading.
            if (position % 2 == 0) layout.setBackgroundColor(0xfff0f9f7);
            else layout.setBackgroundColor(0xffffffff);

            final KiwiContact currentContact = data.get(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            TextView item = holder.getItem();

            item.setTypeface(typefaceLight);

            item.setText(currentContact.getName());
            TextView description = holder.getDescription();

            description.setTypeface(typefaceLight);

            final String address = currentContact.getAddress();

            // An address with "@" is shown as is; anything else is labelled as a Facebook friend,
            // matching the rule used in filtering.
            if (address.contains("@")) {
                description.setText(address);
            } else {
                description.setText(getString(R.string.guest_is_facebook_friend));
            }

            holder.guestPhoto = (LazyRingView) convertView.findViewById(R.id.imgView_guest);

            holder.guestPhoto.needScaleBitmap(true);
            holder.guestPhoto.setImageKey(currentContact.getAvatar());
            holder.imageViewChoose = (RoundImageView) convertView
                    .findViewById(R.id.imgView_del);

            // The check icon reflects whether the row's address is in mDataForChosen, so
            // notifyDataSetChanged after a toggle refreshes the icons.
            if (checkIsRepeated(currentContact) >= 0) {
                holder.imageViewChoose.setImageResource(R.drawable.ic_ok);
            } else {
                holder.imageViewChoose.setImageResource(R.drawable.ic_ok_not);
            }

            return convertView;
        }
    }

    @Override
    public void showPd() {
        // Creates the dialog once, not cancelable by outside touches, and reuses it on later
        // calls.
        if (pd == null) {
            pd = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
            pd.setCanceledOnTouchOutside(false);
        } else if (!pd.isShowing()) {
            pd.show();
        }
    }

    @Override
    public void dismissPd() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

}
