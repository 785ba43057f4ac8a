/*
 * Computes the fabric size a cross-stitch design needs from its stitch width and height, the
 * fabric's thread count, whether each stitch spans one or two threads, and an overlap margin. Each
 * tap on a unit, stitch-span or calculate button goes through onClick, which updates the selection
 * state and button highlighting, then recomputes the result. Switching unit first rewrites the
 * count and overlap fields into the new unit through measurePushed, so calculateResult reads them
 * in the selected unit. The heading, the left button, strings and the keyboard helper are reached
 * through the hosting MainActivity.
 */
package com.bellara.xstitchplus.fragments.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;

import java.util.Locale;

public class FragCalculator extends Fragment implements View.OnClickListener {

    private MainActivity mMainActivity;

    private TextView mInchButton;
    private TextView mCentiButton;
    private TextView mOverOneButton;
    private TextView mOverTwoButton;
    private TextView mCalucateButton;
    private TextView mCountLabel;
    private TextView mResultView;
    private EditText mWidthEditText;
    private EditText mHeightEditText;
    private EditText mCountEditText;
    private EditText mOverlapEditText;
    /**
     * Selected unit: 1 means inches, 2 means centimeters. It decides which way measurePushed
     * converts and which unit word the result shows.
     */
    private int mSelectedIndex;
    /**
     * Threads each stitch spans, 1 or 2. calculateResult divides the thread count by it to get
     * stitches per unit.
     */
    private int mSelectedStitchIndex;

    /**
     * Both parameters are ignored, and the fragment gets an empty argument bundle.
     */
    public static FragCalculator newInstance(String param1, String param2) {
        FragCalculator fragment = new FragCalculator();
        fragment.setArguments(new Bundle());
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a MainActivity. onResume and onClick reach its header
        // views, strings and keyboard helper through this reference.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);

        //HEADING NAME
        mMainActivity.mHeadingText.setText(R.string.fabric_cal);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.frag_calculator, container, false);

        //GET VIEWS
        mInchButton= v.findViewById(R.id.btn_inches);
        mCentiButton= v.findViewById(R.id.btn_centi);
        mOverOneButton = v.findViewById(R.id.btn_1);
        mOverTwoButton = v.findViewById(R.id.btn_2);
        mCalucateButton = v.findViewById(R.id.calculate);
        mCountLabel = v.findViewById(R.id.textView1);
        mResultView = v.findViewById(R.id.result);
        mResultView.setText("");

        //EDIT TEXT VIEWS
        mWidthEditText = v.findViewById(R.id.editText1);
        mHeightEditText = v.findViewById(R.id.editText2);
        mCountEditText = v.findViewById(R.id.editText3);
        mOverlapEditText = v.findViewById(R.id.editText4);

        //SET LISTENERS
        mInchButton.setOnClickListener(this);
        mCentiButton.setOnClickListener(this);
        mOverOneButton.setOnClickListener(this);
        mOverTwoButton.setOnClickListener(this);
        mCalucateButton.setOnClickListener(this);

        //SELECT INCHES BY DEFAULT
        mSelectedIndex = 1;
        mSelectedStitchIndex = 1;
        return v;
    }


    //*****************BUTTON CLICK LISTENER
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_inches:
                mInchButton.setBackgroundResource(R.drawable.btn_bg_orange_selected);
                mCentiButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mCountLabel.setText(mMainActivity.getString(R.string.threads_per_inch));
                // Converting only when the unit actually changes means repeated taps on the unit
                // already selected don't convert the fields a second time.
                if (mSelectedIndex != 1) {
                    mSelectedIndex = 1;
                    measurePushed();
                }
                calculateResult();
                break;

            case R.id.btn_centi:
                mInchButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mCentiButton.setBackgroundResource(R.drawable.btn_bg_orange_selected);
                mCountLabel.setText(mMainActivity.getString(R.string.threads_per_cm));
                if (mSelectedIndex != 2) {
                    mSelectedIndex = 2;
                    measurePushed();
                }
                calculateResult();
                break;

            case R.id.btn_1:
                // Over two, each stitch covers two threads, so in calculateResult a 14-count
                // fabric gives 7 stitches per unit.
                mSelectedStitchIndex = 1;
                mOverOneButton.setBackgroundResource(R.drawable.btn_bg_orange_selected);
                mOverTwoButton.setBackgroundResource(R.drawable.btn_bg_orange);
                calculateResult();
                break;

            case R.id.btn_2:
                mSelectedStitchIndex = 2;
                mOverOneButton.setBackgroundResource(R.drawable.btn_bg_orange);
                mOverTwoButton.setBackgroundResource(R.drawable.btn_bg_orange_selected);
                calculateResult();
                break;

            case R.id.calculate:
                // Only the calculate button hides the soft keyboard. The other buttons recalculate
                // and leave the keyboard as it is.
                mMainActivity.hideSoftKeyboard();
                calculateResult();
                break;
        }
    }




    //*****************FROM TOGGLE - MEASURE
    private void measurePushed(){

        // Width and height count stitches and stay as they are. The thread count (per unit) and
        // the overlap (a length) are rewritten in place for the newly selected unit. Empty fields
        // are left empty.
        double itemData;
        if (!mCountEditText.getText().toString().isEmpty()) {
            itemData = Double.parseDouble(mCountEditText.getText().toString());
            if (mSelectedIndex == 1) {
                // A count per centimeter becomes a count per inch by multiplying by 2.54; the
                // other way it is divided, so 14 per inch becomes 5.51 per centimeter.
                itemData = itemData * 2.54;
                // The stored text is rounded to two decimals each time. Toggling 14 to centimeters
                // and back gives 5.51 and then 14.00. It is written with a dot in every locale, as
                // the parsing above reads it.
                mCountEditText.setText(String.format(Locale.US, "%.2f",itemData));
            }
            else{
                itemData = itemData/2.54;
                mCountEditText.setText(String.format(Locale.US, "%.2f",itemData));
            }
        }

        // Overlap is a length, so it converts the opposite way to the count: 5.08 centimeters
        // becomes 2.00 inches when switching to inches.
        if (!mOverlapEditText.getText().toString().isEmpty()) {
            itemData = Double.parseDouble(mOverlapEditText.getText().toString());
            if (mSelectedIndex == 1) {
                itemData = itemData/2.54;
                mOverlapEditText.setText(String.format(Locale.US, "%.2f",itemData));
            }
            else{
                itemData = itemData * 2.54;
                mOverlapEditText.setText(String.format(Locale.US, "%.2f",itemData));
            }
        }
    }//measurePushed END

    //*****************CALCULATE RESULT

    private void calculateResult(){

        double space;
        double width;
        double height;
        double overlap;
        double spaceDivisor = (double) mSelectedStitchIndex;
        double widthPlusOverlapTotel;
        double heightPlusOverlapTotal;
        String unit;

        // An empty field reads as 0, and the check below then rejects it unless it is the overlap.
        if (!mWidthEditText.getText().toString().isEmpty()) {
            width = Double.parseDouble(mWidthEditText.getText().toString());
        }
        else
            width = 0;

        if (!mHeightEditText.getText().toString().isEmpty()) {
            height = Double.parseDouble(mHeightEditText.getText().toString());
        }
        else
            height = 0;

        if (!mCountEditText.getText().toString().isEmpty()) {
            space = Double.parseDouble(mCountEditText.getText().toString());
        }
        else
            space = 0;

        if (!mOverlapEditText.getText().toString().isEmpty()) {
            overlap = Double.parseDouble(mOverlapEditText.getText().toString());
        }
        else
            overlap = 0;

        // Width, height and count must be positive. Overlap alone may be zero, so an empty overlap
        // field still gives a result.
        if (width <= 0 || height <= 0 || space <= 0) {
            mResultView.setText("Missing input data");
        }
        else {
            space = space / spaceDivisor;
            // The margin is doubled so it is added on both sides of each dimension.
            overlap = overlap * 2;
            // Stitches divided by stitches per unit gives the design size, and the margins are
            // added to it. With width 140, count 14 over one thread and overlap 2, this is 140/14
            // + 4 = 14.00. Over two threads the count becomes 7, which gives 24.00.
            widthPlusOverlapTotel = width/space + overlap;
            heightPlusOverlapTotal = height/space + overlap;

            if(mSelectedIndex == 2)
                unit = "centimeters";
            else
                unit = "inches";
            // Both sizes are rounded to two decimals, using the device's default locale. For
            // height 70 with the same inputs the text is 14.00 x 9.00 inches.
            mResultView.setText( String.format("%.2f",widthPlusOverlapTotel) + " x " + String.format("%.2f",heightPlusOverlapTotal)+ " " + unit);
        }

    }//calculateResult END



}
