/*
 * Lets the user edit the reminders handed in through the launching intent and returns the edited
 * list as the activity result. onCreate reads the reminders and a Google flag from the extras and
 * works out a default delivery type from the settings manager. It then fills an expandable list
 * through the inner adapter. The adapter keeps groupList as the rows on screen: row 0 is a fixed
 * add row, and row k mirrors reminders entry k-1, so every edit changes both lists together.
 * Expanding a row shows fixed lead-time options; picking one adds or retimes a reminder, the two
 * icons toggle its delivery type, a sideways swipe deletes it, and the save action sends the list
 * back.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiReminder;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemindersActivity extends BaseActivity
{
    /**
     * Working list of reminders and the list the save action returns. Entry k is shown as adapter
     * group k+1, because group 0 is the add row.
     */
    ArrayList<KiwiReminder> reminders;
    ExpandableListView expandableListView;
    ReminderExpandableListAdapter myAdapter;
    private int reminderFlag1 = 0;
    /**
     * Type produced by the last phone or mail icon tap. Each tap writes it into the tapped
     * reminder straight away, so it only carries a value between those two steps.
     */
    private KiwiReminder.ReminderType type = KiwiReminder.ReminderType.ReminderTypePopup;
    /**
     * Delivery type given to reminders created from the add row. It starts as All and is
     * recomputed from the settings in onCreate before any row can be tapped.
     */
    private KiwiReminder.ReminderType defaultType = KiwiReminder.ReminderType.ReminderTypeAll;
    /**
     * Lead-time unit chosen from the option rows. Together with advance, it is set just before a
     * new KiwiReminder is built from them.
     */
    private KiwiReminder.TimeUnit unit = KiwiReminder.TimeUnit.TimeUnitMin;
    private String strResultForEvent1;
    private int advance = 0;
    private Typeface typefaceLight;
    /**
     * True when the caller's extras mark the event with the "google" flag; such events accept at
     * most two reminders from the add row.
     */
    private boolean mIsGoogleEvent = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders);

        typefaceLight = ViewUtils.getLightTypeface();

        this.strResultForEvent1 = new String();

        setRight(getString(R.string.activity_save));
        setLeft(getString(R.string.reminder_activity_name));

        // get data from intent
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            // Bundle.getBoolean yields false when the key is absent, so a caller that sends no
            // flag gets the unlimited path.
            mIsGoogleEvent = bundle.getBoolean("google");

            // Unchecked cast of the serialized list; it stays null when the extra is missing.
            reminders = (ArrayList<KiwiReminder>) bundle.getSerializable("reminders");
        }

        // Replaces a list that LangUtils reports as empty with a fresh one, so the adapter and
        // later adds always have a list to work on.
        if(LangUtils.isEmpty(reminders)){
            reminders = new ArrayList<KiwiReminder>();
        }

        // A single default reminder sets the type directly. Lists of any size other than one or
        // two keep the initial value All.
        if (KiwiManager.settingManager != null && KiwiManager.settingManager.getDefaultReminder() != null)
        {
            if (KiwiManager.settingManager.getDefaultReminder().size() == 1)
            {
                if (KiwiManager.settingManager.getDefaultReminder().get(0) != null)
                {
                    defaultType = KiwiManager.settingManager.getDefaultReminder().get(0).getType();
                }
            }
            else if (KiwiManager.settingManager.getDefaultReminder().size() == 2)
            {
                // With two defaults, both active gives All, otherwise the first active one wins,
                // and None results only when both are None; e.g. defaults (None, Email) give
                // Email.
                if (KiwiManager.settingManager.getDefaultReminder().get(0).getType() != KiwiReminder.ReminderType.ReminderTypeNone && KiwiManager.settingManager.getDefaultReminder().get(1).getType() != KiwiReminder.ReminderType.ReminderTypeNone)
                {
                    defaultType = KiwiReminder.ReminderType.ReminderTypeAll;
                }
                else if (KiwiManager.settingManager.getDefaultReminder().get(0).getType() != KiwiReminder.ReminderType.ReminderTypeNone)
                {
                    defaultType = KiwiManager.settingManager.getDefaultReminder().get(0).getType();
                }
                else if (KiwiManager.settingManager.getDefaultReminder().get(1).getType() != KiwiReminder.ReminderType.ReminderTypeNone)
                {
                    defaultType = KiwiManager.settingManager.getDefaultReminder().get(1).getType();
                }
                else
                {
                    defaultType = KiwiReminder.ReminderType.ReminderTypeNone;
                }
            }
        }
        else
        {
            // Without a settings manager or a default list, new reminders get both channels.
            defaultType = KiwiReminder.ReminderType.ReminderTypeAll;
        }

        expandableListView = (ExpandableListView) this.findViewById(R.id.expendlist);

        // The adapter builds its rows from reminders inside its constructor, so it must be created
        // after reminders has been filled above.
        myAdapter = new ReminderExpandableListAdapter(this);
        expandableListView.setAdapter(myAdapter);

        // Removes the built-in expand arrows; each row draws its own phone and mail icons instead.
        expandableListView.setGroupIndicator(null);
        expandableListView.setChildIndicator(null);
        expandableListView.setChildDivider(this.getResources().getDrawable(R.color.background_list_gray));
        expandableListView.setDivider(this.getResources().getDrawable(R.color.background_list_gray));
        expandableListView.setDividerHeight(2);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {

            // Returning false lets the list expand or collapse the tapped group in the usual way.
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                return false;
            }
        });

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {

            // Keeps at most one group open: once a group expands, every other group is collapsed.
            public void onGroupExpand(int groupPosition)
            {
                int count = expandableListView.getExpandableListAdapter().getGroupCount();
                for (int i = 0; i < count; i++)
                {
                    if (groupPosition != i)
                    {
                        expandableListView.collapseGroup(i);
                    }
                }

            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {

                return false;
            }
        });
        // horizontal swipe on a row removes that reminder
        expandableListView.setOnTouchListener(new View.OnTouchListener()
        {
            // Coordinates of the last ACTION_DOWN. They are fields, so they survive between calls
            // and the matching ACTION_UP can measure the swipe.
            float x, y;
            float upx, upy;

            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    x = event.getX();
                    y = event.getY();
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    upx = event.getX();
                    upy = event.getY();
                    // The row is found from the down point, not the up point, so the swipe acts on
                    // the row where the finger started.
                    int position1 = ((ListView)v).pointToPosition((int)x, (int)y);
                    // Counts as a swipe when the finger moved more than 10 px sideways and less
                    // than 80 px vertically; e.g. down at (200,300) and up at (60,320) give dx 140
                    // and dy 20, which qualifies.
                    if (Math.abs(x - upx) > 10 && Math.abs(y - upy) < 80)
                    {
                        View rowView = ((ListView)v).getChildAt(position1);
                        long packed = expandableListView.getExpandableListPosition(position1);
                        // pointToPosition gives -1 when no row is under the point, so the > 0 test
                        // rules that out along with the add row at flat position 0. The
                        // packed-type test keeps option rows from being removed.
                        if (position1 > 0 && rowView != null && ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
                        {
                            removeListItem(rowView, ExpandableListView.getPackedPositionGroup(packed));

                        }
                    }
                }

                // Returns false so the list still gets the touch for scrolling and clicks.
                return false;
            }
            // Plays the removal animation on the row and deletes the data only in onAnimationEnd,
            // so the row stays drawn until the animation has finished.
            protected void removeListItem(View rowView, final int positon)
            {
                Animation anim = AnimationUtils.loadAnimation(rowView.getContext(), R.anim.item_anim);
                final Animation additionalAnimation = anim;
                additionalAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationEnd(Animation animation)
                    {
                        // Group index positon maps to reminders index positon - 1 because group 0
                        // is the add row; e.g. swiping group 2 removes groupList[2] and
                        // reminders[1].
                        myAdapter.groupList.remove(positon);
                        reminders.remove(positon - 1);
                        reminderFlag1 = reminderFlag1 - 1;
                        // Redraws the list from the shortened groupList, so the remaining rows
                        // move up.
                        myAdapter.notifyDataSetChanged();
                        additionalAnimation.cancel();
                    }

                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    public void onAnimationStart(Animation animation)
                    {
                    }
                });
                rowView.startAnimation(additionalAnimation);

            }
        });
    }

    /**
     * Save action: drops every reminder whose type is None, stores the rest under "reminders" and
     * finishes with result code -1, the value of Activity.RESULT_OK.
     */
    @Override
    protected void onRightClick(View view)
    {
        Intent i = new Intent();
        Bundle b = new Bundle();
        // When the list is empty, no "reminders" extra is put, and the caller receives a bundle
        // without that key.
        if (LangUtils.isNotEmpty(reminders)){

            // After a removal, j-- keeps the loop on the same index, because the next item has
            // moved into it; e.g. types [None, None, Popup] leave only [Popup].
            for (int j = 0; j<reminders.size(); j++)
            if (reminders.get(j).getType() == KiwiReminder.ReminderType.ReminderTypeNone)
                {
                    reminders.remove(j);
                    j--;
                }
            b.putSerializable("reminders", reminders);
        }
        i.putExtras(b);
        setResult(-1, i);
        finish();
    }

    /**
     * Adapter behind the list. Each group map holds a "title" plus drawable ids under "img" for
     * the phone icon and "imgMail" for the mail icon, and childList holds one list of lead-time
     * labels per group.
     */
    public class ReminderExpandableListAdapter extends BaseExpandableListAdapter
    {
        /**
         * Counts reminders added from the add row; it starts at 1 and is incremented on each add.
         */
        int reminderFlag = 1;
        List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
        List<List<String>> childList = new ArrayList<List<String>>();
        Context context;
        String strResultForEvent;
        private StringBuilder stringBuilder;
        private StringBuilder strReminder;

        public ReminderExpandableListAdapter(Context context)
        {
            this.context = context;
            strReminder = new StringBuilder();
            // Group 0 is always this add row. Its phone id is stored, but getGroupView applies
            // only the mail-slot icon to row 0.
            Map<String, Object> map2 = new HashMap<String, Object>();
            map2.put("img", R.drawable.ic_phone);
            map2.put("imgMail", R.drawable.ic_add_reminders);
            map2.put("title", "Add another reminder");
            groupList.add(map2);
            if (LangUtils.isNotEmpty(reminders)){
                    for (int i = 0; i < reminders.size(); i++)
                    {
                        // A fresh builder for each reminder, so each row keeps its own title
                        // object.
                        strReminder = new StringBuilder();
                        // A lead time of zero always reads as the at-time-of-event text, whatever
                        // the unit is.
                        if(reminders.get(i).getAdvance()==0)
                        {
                            strReminder.append(getString(R.string.at_time_of_event));
                        }
                        else
                        {
                            if(reminders.get(i).getUnit().toString()=="TimeUnitSec")
                            {
                                strReminder.append(getString(R.string.at_time_of_event));
                            }
                            if(reminders.get(i).getUnit().toString()=="TimeUnitMin"){
                                strReminder.append("reminder: ").append((reminders.get(i).getAdvance()));
                                strReminder.append(" minutes");
                            }
                            // Hours and days switch to the singular when the lead time is 1; e.g.
                            // advance 1 gives "reminder: 1 hour" and advance 2 gives "reminder: 2
                            // hours".
                            if(reminders.get(i).getUnit().toString()=="TimeUnitHour")
                            {
                                strReminder.append("reminder: ").append(reminders.get(i).getAdvance());
                                if(reminders.get(i).getAdvance()==1)
                                {
                                    strReminder.append(" hour");
                                }
                                else
                                {
                                    strReminder.append(" hours");
                                }
                            }
                            if(reminders.get(i).getUnit().toString()=="TimeUnitDay")
                            {
                                strReminder.append("reminder: ").append(reminders.get(i).getAdvance());
                                if(reminders.get(i).getAdvance()==1)
                                {
                                    strReminder.append(" day");
                                }
                                else
                                {
                                    strReminder.append(" days");
                                }
                            }

                        }
                        // The type decides which icons show as selected: Popup lights the phone,
                        // Email the mail, All both, and None neither.
                        if (reminders.get(i).getType() == KiwiReminder.ReminderType.ReminderTypeNone)
                        {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("title", strReminder);
                            map.put("img", R.drawable.ic_phone);
                            map.put("imgMail", R.drawable.ic_mail);
                            groupList.add(map);
                        }
                        else if (reminders.get(i).getType() == KiwiReminder.ReminderType.ReminderTypeEmail)
                        {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("title", strReminder);
                            map.put("img", R.drawable.ic_phone);
                            map.put("imgMail", R.drawable.ic_mail_selected);
                            groupList.add(map);
                        }
                        else if (reminders.get(i).getType() == KiwiReminder.ReminderType.ReminderTypePopup)
                        {
                            Map<String, Object> map1 = new HashMap<String, Object>();
                            map1.put("title", strReminder);
                            map1.put("img", R.drawable.ic_phone_selected);
                            map1.put("imgMail", R.drawable.ic_mail);
                            groupList.add(map1);
                        }
                        else if (reminders.get(i).getType() == KiwiReminder.ReminderType.ReminderTypeAll)
                        {
                            Map<String, Object> map1 = new HashMap<String, Object>();
                            map1.put("title", strReminder);
                            map1.put("img", R.drawable.ic_phone_selected);
                            map1.put("imgMail", R.drawable.ic_mail_selected);
                            groupList.add(map1);
                        }
                    }
           }


            // Built only after groupList is complete, because init adds one option list for each
            // group that exists at that moment.
            init();
        }

        /**
         * Appends, for each current group, a list of the seven lead-time labels. getChildView maps
         * positions 0 to 6 of these lists to concrete lead times.
         */
        private void init()
        {

            for (int i = 0; i < groupList.size(); i++)
            {
                List<String> strings = new ArrayList<String>();
                strings.add(getString(R.string.reminder_ontime));
                strings.add(getString(R.string.reminder_5min));
                strings.add(getString(R.string.reminder_10min));
                strings.add(getString(R.string.reminder_30min));
                strings.add(getString(R.string.reminder_1hour));
                strings.add(getString(R.string.reminder_2hours));
                strings.add(getString(R.string.reminder_1day));
                childList.add(strings);
            }
        }

        @Override
        public int getGroupCount()
        {

            return groupList.size();
        }

        @Override
        public int getChildrenCount(int i)
        {
            // Every group offers the same seven options, so the size of the first list serves for
            // all groups.
            return childList.get(0).size();
        }

        @Override
        public Object getGroup(int i)
        {
            return groupList.get(i);
        }

        @Override
        public Object getChild(int i, int i2)
        {
            return childList.get(i).get(i2);
        }

        @Override
        public long getGroupId(int i)
        {
            // Group ids are plain positions, which shift when rows are added or removed; that is
            // why hasStableIds reports false.
            return i;
        }

        @Override
        public long getChildId(int i, int i2)
        {
            return i2;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        /**
         * Inflates a fresh row on each call and wires its two icons. For a reminder row, each tap
         * toggles one delivery channel of that reminder.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean b, View view, final ViewGroup viewGroup)
        {

            // The recycled view argument is not reused; every call inflates a new layout.
            View views = LayoutInflater.from(context).inflate(R.layout.reminder_setter, null);
            TextView textViewGroup = (TextView) views.findViewById(R.id.txtView_reminder);

            if (groupList.size() > 1)
            {
                strResultForEvent = new String();
                strResultForEvent = groupList.get(1).get("title").toString();
            }
            textViewGroup.setText(groupList.get(groupPosition).get("title").toString());
            textViewGroup.setTypeface(typefaceLight);

            final ImageView imageViewPhone = (ImageView) views.findViewById(R.id.imageView_phone);
            final ImageView imageViewMail = (ImageView) views.findViewById(R.id.imageView_mail);

            // The add row shows only its mail-slot icon and gets no click listeners.
            if (groupPosition == 0)
            {
                imageViewMail.setImageResource((Integer) groupList.get(groupPosition).get("imgMail"));
            }

            if (groupPosition != 0){
                imageViewMail.setImageResource((Integer) groupList.get(groupPosition).get("imgMail"));
                imageViewPhone.setImageResource((Integer) groupList.get(groupPosition).get("img"));

                // A phone tap toggles the popup channel: None becomes Popup, Popup becomes None,
                // All becomes Email and Email becomes All. The row map is rebuilt with the same
                // title text and the new icon ids.
                imageViewPhone.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        if (groupPosition != 0)
                        {
                            // The current type is read from reminders rather than from the row
                            // map, because group g stands for reminders entry g-1.
                            if (reminders.get(groupPosition - 1).getType() == KiwiReminder.ReminderType.ReminderTypeNone)
                            {
                                Map<String, Object> map1 = new HashMap<String, Object>();
                                map1.put("img", R.drawable.ic_phone_selected);
                                map1.put("imgMail", R.drawable.ic_mail);

                                stringBuilder = new StringBuilder();
                                stringBuilder.append(groupList.get(groupPosition).get("title").toString());
                                type = KiwiReminder.ReminderType.ReminderTypePopup;

                                map1.put("title", stringBuilder);
                                groupList.set(groupPosition, map1);
                                imageViewPhone.setImageResource((R.drawable.ic_phone_selected));
                            }
                            else if (reminders.get(groupPosition - 1).getType() == KiwiReminder.ReminderType.ReminderTypePopup)
                            {
                                Map<String, Object> map2 = new HashMap<String, Object>();
                                map2.put("img", R.drawable.ic_phone);
                                map2.put("imgMail", R.drawable.ic_mail);
                                stringBuilder = new StringBuilder();
                                stringBuilder.append(groupList.get(groupPosition).get("title").toString());
                                type = KiwiReminder.ReminderType.ReminderTypeNone;
                                map2.put("title", stringBuilder);
                                groupList.set(groupPosition, map2);
                                imageViewPhone.setImageResource((R.drawable.ic_phone));
                            }
                            else if (reminders.get(groupPosition - 1).getType() == KiwiReminder.ReminderType.ReminderTypeAll)
                            {
                                Map<String, Object> map3 = new HashMap<String, Object>();
                                map3.put("img", R.drawable.ic_phone);
                                map3.put("imgMail", R.drawable.ic_mail_selected);
                                stringBuilder = new StringBuilder();
                                stringBuilder.append(groupList.get(groupPosition).get("title").toString());
                                type = KiwiReminder.ReminderType.ReminderTypeEmail;
                                map3.put("title", stringBuilder);
                                groupList.set(groupPosition, map3);
                                imageViewPhone.setImageResource((R.drawable.ic_phone));
                            }
                            else if (reminders.get(groupPosition - 1).getType() == KiwiReminder.ReminderType.ReminderTypeEmail)
                            {
                                Map<String, Object> map4 = new HashMap<String, Object>();
                                map4.put("img", R.drawable.ic_phone_selected);
                                map4.put("imgMail", R.drawable.ic_mail_selected);
                                stringBuilder = new StringBuilder();
                                stringBuilder.append(groupList.get(groupPosition).get("title").toString());
                                type = KiwiReminder.ReminderType.ReminderTypeAll;
                                map4.put("title", stringBuilder);
                                groupList.set(groupPosition, map4);
                                imageViewPhone.setImageResource((R.drawable.ic_phone_selected));
                            }
                            // Writes the toggled type back to the reminder so the saved list
                            // carries it. The redrawn icon was already set directly on the image
                            // view above.
                            if (reminders.size() > 0)
                            {
                                reminders.get(groupPosition - 1).setType(type);

                            }
                        }
                    }
                });

                // A mail tap toggles the email channel: None becomes Email, Popup becomes All, All
                // becomes Popup and Email becomes None. It works like the phone tap on the other
                // channel.
                imageViewMail.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        if (reminders.get(groupPosition - 1).getType() == KiwiReminder.ReminderType.ReminderTypeNone)
                        {
                            Map<String, Object> mapFirst = new HashMap<String, Object>();
                            mapFirst.put("img", R.drawable.ic_phone);
                            mapFirst.put("imgMail", R.drawable.ic_mail_selected);
                            imageViewMail.setImageResource((R.drawable.ic_mail_selected));
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(groupList.get(groupPosition).get("title").toString());
                            type = KiwiReminder.ReminderType.ReminderTypeEmail;
                            mapFirst.put("title", stringBuilder);
                            groupList.set(groupPosition, mapFirst);
                        }
                        else if (reminders.get(groupPosition - 1).getType() == KiwiReminder.ReminderType.ReminderTypePopup)
                        {
                            Map<String, Object> map2 = new HashMap<String, Object>();
                            map2.put("img", R.drawable.ic_phone_selected);
                            map2.put("imgMail", R.drawable.ic_mail_selected);
                            imageViewMail.setImageResource((R.drawable.ic_mail_selected));
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(groupList.get(groupPosition).get("title").toString());
                            type = KiwiReminder.ReminderType.ReminderTypeAll;
                            map2.put("title", stringBuilder);
                            groupList.set(groupPosition, map2);
                        }
                        else if (reminders.get(groupPosition - 1).getType() == KiwiReminder.ReminderType.ReminderTypeAll)
                        {
                            Map<String, Object> map3 = new HashMap<String, Object>();
                            map3.put("img", R.drawable.ic_phone_selected);
                            map3.put("imgMail", R.drawable.ic_mail);
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(groupList.get(groupPosition).get("title").toString());
                            type = KiwiReminder.ReminderType.ReminderTypePopup;
                            map3.put("title", stringBuilder);
                            groupList.set(groupPosition, map3);
                            imageViewMail.setImageResource((R.drawable.ic_mail));
                        }
                        else if (reminders.get(groupPosition - 1).getType() == KiwiReminder.ReminderType.ReminderTypeEmail)
                        {
                            Map<String, Object> map4 = new HashMap<String, Object>();
                            map4.put("img", R.drawable.ic_phone);
                            map4.put("imgMail", R.drawable.ic_mail);
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(groupList.get(groupPosition).get("title").toString());
                            type = KiwiReminder.ReminderType.ReminderTypeNone;
                            map4.put("title", stringBuilder);
                            groupList.set(groupPosition, map4);
                            imageViewMail.setImageResource((R.drawable.ic_mail));
                        }

                        if(reminders.size()>0)
                        {
                            // The same write-back as the phone tap: reminders entry groupPosition
                            // - 1 takes the new type.
                            reminders.get(groupPosition -1).setType(type);
                        }
                    }
                });
            }

            return views;

        }

        /**
         * Each option row is a text label. Its click either adds a new reminder, under the add
         * row, or retimes the reminder of the group it belongs to.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean b, View views, ViewGroup viewGroup)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.reminder_setter_child, null);
            TextView textView = (TextView) view.findViewById(R.id.textView_time);
            textView.setText(childList.get(groupPosition).get(childPosition));
            textView.setTypeface(typefaceLight);
            textView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Collapses every group first, so the list folds back after a pick.
                    int count = expandableListView.getExpandableListAdapter().getGroupCount();
                    for (int i = 0; i < count; i++)
                    {
                        expandableListView.collapseGroup(i);
                    }
                    if (groupPosition == 0)
                    {
                        stringBuilder = new StringBuilder();
                        // The candidate title is built the same way as the stored ones, so
                        // checkinput can spot a repeat; e.g. option 0 yields the at-time-of-event
                        // text.
                        if (childPosition == 0)
                        {
                            stringBuilder.append(getString(R.string.at_time_of_event));
                        }
                        else
                        {
                            stringBuilder.append("reminder: ").append(childList.get(groupPosition).get(childPosition));
                        }
                        // When the title already appears on any row, nothing is added, so the same
                        // lead time cannot be added twice from the add row.
                        if (checkinput(stringBuilder.toString()) == false)
                        {
                            Map<String, Object> map4 = new HashMap<String, Object>();
                            // A new reminder takes its icons, and below its type, from
                            // defaultType.
                            if (defaultType == KiwiReminder.ReminderType.ReminderTypeNone)
                            {
                                map4.put("img", R.drawable.ic_phone);
                                map4.put("imgMail", R.drawable.ic_mail);
                            }
                            else if (defaultType == KiwiReminder.ReminderType.ReminderTypeEmail)
                            {
                                map4.put("img", R.drawable.ic_phone);
                                map4.put("imgMail", R.drawable.ic_mail_selected);
                            }
                            else if (defaultType == KiwiReminder.ReminderType.ReminderTypePopup)
                            {
                                map4.put("img", R.drawable.ic_phone_selected);
                                map4.put("imgMail", R.drawable.ic_mail);
                            }
                            else if (defaultType == KiwiReminder.ReminderType.ReminderTypeAll)
                            {
                                map4.put("img", R.drawable.ic_phone_selected);
                                map4.put("imgMail", R.drawable.ic_mail_selected);
                            }

                            // Maps the option index to a lead time: 0 is 0 seconds, 1 to 3 are 5,
                            // 10 and 30 minutes, 4 and 5 are 1 and 2 hours, and 6 is 1 day; e.g.
                            // option 4 stores advance 1 with TimeUnitHour.
                            if (childPosition == 0)
                            {
                                advance = 0;
                                unit = KiwiReminder.TimeUnit.TimeUnitSec;
                            }
                            else if (childPosition == 1)
                            {
                                advance = 5;
                                unit = KiwiReminder.TimeUnit.TimeUnitMin;
                            }
                            else if (childPosition == 2)
                            {
                                advance = 10;
                                unit = KiwiReminder.TimeUnit.TimeUnitMin;
                            }
                            else if (childPosition == 3)
                            {
                                advance = 30;
                                unit = KiwiReminder.TimeUnit.TimeUnitMin;
                            }
                            else if (childPosition == 4)
                            {
                                advance = 1;
                                unit = KiwiReminder.TimeUnit.TimeUnitHour;
                            }
                            else if (childPosition == 5)
                            {
                                advance = 2;
                                unit = KiwiReminder.TimeUnit.TimeUnitHour;
                            }
                            else if (childPosition == 6)
                            {
                                advance = 1;
                                unit = KiwiReminder.TimeUnit.TimeUnitDay;
                            }
                            KiwiReminder kiwiReminder = new KiwiReminder();
                            kiwiReminder.setAdvance(advance);
                            kiwiReminder.setUnit(unit);
                            kiwiReminder.setType(defaultType);
                            // Google events stop at two reminders. If two are already present, the
                            // pick only shows a toast, and neither list changes.
                            if (mIsGoogleEvent)
                            {
                                if (reminders != null && reminders.size() < 2)
                                {
                                    stringBuilder = new StringBuilder();
                                    if (childPosition == 0)
                                    {
                                        stringBuilder.append(getString(R.string.at_time_of_event));
                                    }
                                    else
                                    {
                                        stringBuilder.append("reminder: ").append(childList.get(groupPosition).get(childPosition));
                                    }
                                    map4.put("title", stringBuilder);
                                    groupList.add(map4);
                                    // The row and the reminder are appended together, which keeps
                                    // group k matched with reminders entry k-1.
                                    reminders.add(kiwiReminder);
                                }
                                else
                                {
                                    ViewUtils.showToast("You can only add 2 reminders", Toast.LENGTH_SHORT);
                                }
                            }
                            else
                            {
                                stringBuilder = new StringBuilder();
                                if (childPosition == 0)
                                {
                                    stringBuilder.append(getString(R.string.at_time_of_event));
                                }
                                else
                                {
                                    stringBuilder.append("reminder: ").append(childList.get(groupPosition).get(childPosition));
                                }
                                map4.put("title", stringBuilder);
                                groupList.add(map4);
                                if (reminders != null)
                                {
                                    reminders.add(kiwiReminder);
                                }
                            }

                            reminderFlag++;
                            // Redraws the list so the new row appears at the bottom.
                            notifyDataSetChanged();
                            init();
                        }
                    }
                    else if (groupPosition != 0)
                    {
                        // For a reminder row, the pick replaces the row's title and lead time and
                        // keeps its icons and type.
                        stringBuilder = new StringBuilder();
                        if (childPosition == 0)
                        {
                            stringBuilder.append(getString(R.string.at_time_of_event));
                        }
                        else
                        {
                            stringBuilder.append("reminder: ").append(childList.get(groupPosition).get(childPosition));
                        }
                        // The same repeat check as the add path: a title already shown on any row
                        // leaves this reminder unchanged.
                        if (checkinput(stringBuilder.toString()) == false)
                        {
                            Map<String, Object> mapFirst = new HashMap<String, Object>();
                            // The icon ids are copied from the old row map, so the row's channel
                            // display survives the retiming.
                            mapFirst.put("img", groupList.get(groupPosition).get("img"));
                            mapFirst.put("imgMail", groupList.get(groupPosition).get("imgMail"));
                            mapFirst.put("title", stringBuilder);
                            groupList.set(groupPosition, mapFirst);
                            if (childPosition == 0)
                            {
                                advance = 0;
                                unit = KiwiReminder.TimeUnit.TimeUnitSec;
                            }
                            else if (childPosition == 1)
                            {
                                advance = 5;
                                unit = KiwiReminder.TimeUnit.TimeUnitMin;
                            }
                            else if (childPosition == 2)
                            {
                                advance = 10;
                                unit = KiwiReminder.TimeUnit.TimeUnitMin;
                            }
                            else if (childPosition == 3)
                            {
                                advance = 30;
                                unit = KiwiReminder.TimeUnit.TimeUnitMin;
                            }
                            else if (childPosition == 4)
                            {
                                advance = 1;
                                unit = KiwiReminder.TimeUnit.TimeUnitHour;
                            }
                            else if (childPosition == 5)
                            {
                                advance = 2;
                                unit = KiwiReminder.TimeUnit.TimeUnitHour;
                            }
                            else if (childPosition == 6)
                            {
                                advance = 1;
                                unit = KiwiReminder.TimeUnit.TimeUnitDay;
                            }
                            KiwiReminder kiwiReminder = new KiwiReminder();
                            kiwiReminder.setAdvance(advance);
                            kiwiReminder.setUnit(unit);
                            // The type is copied from the old reminder, so retiming never changes
                            // how the reminder is delivered.
                            kiwiReminder.setType(reminders.get(groupPosition - 1).getType());
                            // Replaces the object at index groupPosition - 1 instead of editing
                            // the existing reminder.
                            reminders.set((groupPosition - 1), kiwiReminder);
                            notifyDataSetChanged();
                        }
                    }
                }
            });
            return view;
        }

        @Override
        public boolean isChildSelectable(int i, int i2)
        {
            return true;
        }

        /**
         * Returns true when any row, the add row included, already shows exactly this title.
         * Because the comparison is on text alone, the first match stops the scan, and an empty
         * groupList yields false.
         */
        public boolean checkinput(String barcode)
        {
            boolean isRepeat = false;
            for (int i = 0; i < groupList.size(); i++)
            {
                String temp = groupList.get(i).get("title").toString();
                if (barcode.equals(temp))
                {
                    isRepeat = true;
                    break;
                }
            }
            return isRepeat;
        }
    }
}
