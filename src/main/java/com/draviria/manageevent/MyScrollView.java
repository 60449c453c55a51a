/*
 * A scroll view that flows text items left to right in horizontal rows, stacked inside one
 * vertical LinearLayout, with an EditText kept after the last item on the last row. addItem
 * inflates an item, sizes it from the measured text (capped at maxItemWidth, truncated with "..."
 * when capped), and then either appends it to the current row or opens a new row when too little
 * width remains. currLineWidth, lastLinearLayout, subLayoutList and lineLayoutIndex are shared by
 * addItem, reAddAllItem and removeAllItem and must stay in step. onItemClick adds the EditText's
 * text as an item and then clears the box.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.List;

public class MyScrollView extends ScrollView implements AdapterView.OnItemClickListener {

  private LayoutInflater mInflater;
  private LinearLayout mainLayout;
  private LinearLayout lastLinearLayout; // last Sub Linear Layout in ScrollView
  private List<LinearLayout> subLayoutList = new ArrayList<LinearLayout>();
  private int itemLayoutResourceId; // layout id of a object in ScrollView
  private Context mContext;

  private Typeface typefaceLight;

  int numOfGuest = 0;

  /**
   * Pixel width passed to the edit box's setWidth in init.
   */
  private int autoCompleteTvWidth = 1000;

  public EditText autoCompleteTv;

  /**
   * Counts rows created by newSubLinearLayout, so it is 0 after init; removeAllItem does not reset
   * it.
   */
  private int lineLayoutIndex = -1;

  private int defaultLineWidth = 649;
  /**
   * Usable row width; addItem overwrites it with screenwidth - spaceWidth, and reAddAllItem reads
   * the last value set.
   */
  private int lineWidth = 649;

  final int marginWidth = 20;
  final int margin_10dp = 10;
  final int maxItemWidth = 500;
  final int minAutoWidth = 50;

  /**
   * Running width of the items on the last row; each item adds its width plus margin_10dp.
   */
  private int currLineWidth = 0;

  /**
   * Set true when the last placed item opened a new row, false when it joined the current one.
   */
  public boolean haveNewLine = true;
  int currLayoutIndex = 0; // the index of current lineLayout
  private int spaceWidth;
  private int screenwidth;

  public MyScrollView(Context context) {
    super(context);
    init(context);
  }

  public MyScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public void init(Context context) {
    //设置典雅字体
    typefaceLight = ViewUtils.getLightTypeface();

    mContext = context;
    mInflater = LayoutInflater.from(context);
    mainLayout = new LinearLayout(mContext);
    mainLayout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams mainLyParam = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    mainLayout.setLayoutParams(mainLyParam);
    addView(mainLayout);

    // init add the first sub layout
    LinearLayout subLayout = newSubLinearLayout();
    subLayoutList.add(subLayout);
    lastLinearLayout = subLayout;
    lastLinearLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));

    // add a AutoComplete textview in the last sub layout
    autoCompleteTv = new EditText(mContext);
    autoCompleteTv.setWidth(autoCompleteTvWidth);
    autoCompleteTv.setBackgroundColor(Color.WHITE);
    autoCompleteTv.setHeight(111);
    autoCompleteTv.setTypeface(typefaceLight);
    autoCompleteTv.setSingleLine();
    autoCompleteTv.setImeOptions(EditorInfo.IME_ACTION_DONE);
    subLayout.addView(autoCompleteTv);
    mainLayout.addView(subLayout);

    screenwidth = SysUtils.WIDTH;
    // Horizontal space kept out of each row: four normal margins plus 30 px. For example, if
    // normal_margin resolves to 10 px, spaceWidth is 70, and a 1080 px screen gives lineWidth
    // 1010.
    spaceWidth = 4 * (int)getResources().getDimension(R.dimen.normal_margin) + 30;
  }

  // create a new sub linear layout
  private LinearLayout newSubLinearLayout() {
    LinearLayout subLayout = new LinearLayout(mContext);
    LinearLayout.LayoutParams subLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    subLayout.setOrientation(LinearLayout.HORIZONTAL);
    subLayout.setLayoutParams(subLayoutParams);
    subLayout.setGravity(Gravity.CENTER_VERTICAL);
    lineLayoutIndex++;
    return subLayout;
  }

  public void setHeight(int height) {

  }

  public void setItemLayout(int layoutId) {
    itemLayoutResourceId = layoutId;
  }

  public void setDefaultWidth(int defaultWidth) {
    defaultLineWidth = defaultWidth;
  }

  /**
   * Rebuilds the rows from already-created item views, starting with a fresh row. Widths come from
   * getWidth, so the views should already have been laid out. Each view must have been detached
   * from its old row first, because Android's addView rejects a child that already has a parent.
   */
  private void reAddAllItem(List<View> removedList) {
    LinearLayout subLayout = newSubLinearLayout();
    subLayoutList.add(subLayout);
    lastLinearLayout = subLayout;
    mainLayout.addView(subLayout);

    currLineWidth = 0;
    for (View newObj : removedList) {

      int currNum = lastLinearLayout.getChildCount();
      int currObjWidth = newObj.getWidth();

      if (currNum == 0) {
        lastLinearLayout.addView(newObj, 0);
        newObj.setTag(lastLinearLayout);
        currLineWidth += (currObjWidth + margin_10dp);
        continue;
      } else if (lineWidth - currLineWidth >= currObjWidth + minAutoWidth) {
        lastLinearLayout.addView(newObj, currNum);
        newObj.setTag(lastLinearLayout);
        currLineWidth += (currObjWidth + margin_10dp);
        haveNewLine = false;
      } else {
        lastLinearLayout = newSubLinearLayout();
        lastLinearLayout.addView(newObj);
        newObj.setTag(lastLinearLayout);
        mainLayout.addView(lastLinearLayout);
        subLayoutList.add(lastLinearLayout);

        currLineWidth = currObjWidth + margin_10dp;
        haveNewLine = true;
      }
    }
    // The edit box goes after the last re-added item, and it must have no parent at this point.
    lastLinearLayout.addView(autoCompleteTv);
  }

  /**
   * Every row is emptied before mainLayout is cleared, which detaches the edit box so it can be
   * re-added at the end. The cast holds because mainLayout only ever receives LinearLayout rows
   * here.
   */
  public void removeAllItem() {
    //只需要把mainLayout里所有子的全部删除即可

    //得到子view数量
    int count = mainLayout.getChildCount();
    //将子view删除
    for (int i = 0; i < count; i++) {
      LinearLayout ly = (LinearLayout) mainLayout.getChildAt(i);
      ly.removeAllViews();
    }

    mainLayout.removeAllViews();

    subLayoutList.clear();
    LinearLayout subLayout = newSubLinearLayout();
    subLayoutList.add(subLayout);
    lastLinearLayout = subLayout;
    mainLayout.addView(subLayout);

    //再次添加文本框

    currLineWidth = 0;
    lastLinearLayout.addView(autoCompleteTv);

  }

  void addItem(String newString) {
    // Recomputed on every add, so any change to screenwidth takes effect on the next item.
    lineWidth = screenwidth - spaceWidth;

    // setItemLayout must be called first. The layout's root must be a LinearLayout that contains
    // delete_iv and itemTv.
    final LinearLayout newObj = (LinearLayout) mInflater.inflate(itemLayoutResourceId, null);

    ImageView ivDelete = (ImageView) newObj.findViewById(R.id.delete_iv);
    ivDelete.setVisibility(View.GONE);

    TextView tv = (TextView) newObj.findViewById(R.id.itemTv);
    tv.setTypeface(typefaceLight);

    tv.setTextColor(Color.WHITE);
    int curLength = newString.length();//得到文字长度

    TextPaint paint = tv.getPaint();

    // Item width is the measured text plus 30 px of padding, capped at 500. For example, text
    // measuring 120 px gives 150.
    int currObjWidth = (int) (paint.measureText(newString) + 30);
    //计算的时候核计上文字的左右边缘值 
    if (currObjWidth >= maxItemWidth) {
      currObjWidth = maxItemWidth;
    }
    LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(currObjWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    itemLp.setMargins(10, 10, 10, 10);
    newObj.setLayoutParams(itemLp);

    String showName = newString;

    // A capped item keeps the longest prefix that, together with "..." and 20 px, stays within 500
    // px; j is the first prefix length that overflows, so j - 1 characters are kept.
    if (currObjWidth >= maxItemWidth) {
      // truncate the text so that it fits together with "..."
      int posIndex = 0;
      for (int j = 0; j < newString.length(); j++) {

        if (paint.measureText(newString.substring(0, j)) + paint.measureText("...") + 20 > maxItemWidth) {
          posIndex = j - 1;

          LogUtils.d("dddddddddddddddddddddddd i=%d", Integer.valueOf(j));
          break;
        }
      }
      tv.setText(newString.substring(0, posIndex) + "...");
    } else {
      tv.setText(showName);
    }
    tv.setSingleLine();

    // The text view is narrower than the item by both 10 px margins and 2 px more, so 150 becomes
    // 128.
    LinearLayout.LayoutParams lpTv = new LinearLayout.LayoutParams(currObjWidth - 2 * margin_10dp - 2,
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    tv.setLayoutParams(lpTv);

    // The count includes the edit box, so 1 means the row holds only the edit box.
    int currNum = lastLinearLayout.getChildCount();

    // The first item on a row goes in before the edit box, whatever its width.
    if (currNum == 1) {
      lastLinearLayout.addView(newObj, 0);
      currLineWidth += (currObjWidth + margin_10dp);
    } else if (lineWidth - 2 * marginWidth - currLineWidth >= currObjWidth
        + minAutoWidth) {
      lastLinearLayout.addView(newObj, currNum - 1);
      currLineWidth += (currObjWidth + margin_10dp);
      haveNewLine = false;
    } else {
      // The edit box moves to the new row and sits after the item there.
      lastLinearLayout.removeView(autoCompleteTv);
      lastLinearLayout = newSubLinearLayout();
      lastLinearLayout.addView(newObj);
      lastLinearLayout.addView(autoCompleteTv);
      mainLayout.addView(lastLinearLayout);
      subLayoutList.add(lastLinearLayout);

      currLineWidth = currObjWidth + margin_10dp;
      haveNewLine = true;
    }

    // The row is tagged with its creation index, and the item is tagged with its row, so a caller
    // can get from an item to its row.
    lastLinearLayout.setTag(lineLayoutIndex);
    newObj.setTag(lastLinearLayout);

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // position is ignored; the item comes from the edit box's text, and an empty string is added
    // the same way.
    String newString = autoCompleteTv.getText().toString();
    addItem(newString);
    autoCompleteTv.setText("");
  }
}
