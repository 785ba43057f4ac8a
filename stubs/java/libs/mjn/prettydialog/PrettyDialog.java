/*
 * Stand-in for the PrettyDialog library (libs.mjn.prettydialog), which no registry here serves:
 * a plain dialog with a tinted icon, a title, a message and a column of coloured buttons, written
 * from the app's calls alone. Animation is not drawn.
 */
package libs.mjn.prettydialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

public class PrettyDialog extends AppCompatDialog {

    private final LinearLayout mLayout;
    private final ImageView mIcon;
    private final TextView mTitle;
    private final TextView mMessage;

    public PrettyDialog(Context context) {
        super(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mLayout.setPadding(pad, pad, pad, pad);
        mLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.pdlg_color_white));
        mIcon = new ImageView(context);
        mIcon.setImageResource(R.drawable.pdlg_icon_info);
        mTitle = new TextView(context);
        mTitle.setTextSize(18);
        mMessage = new TextView(context);
        mMessage.setGravity(Gravity.CENTER_HORIZONTAL);
        mLayout.addView(mIcon);
        mLayout.addView(mTitle);
        mLayout.addView(mMessage);
        setContentView(mLayout);
    }

    public PrettyDialog setTitle(String title) {
        mTitle.setText(title);
        return this;
    }

    public PrettyDialog setTitleColor(int colorRes) {
        mTitle.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        return this;
    }

    public PrettyDialog setMessage(String message) {
        mMessage.setText(message);
        return this;
    }

    public PrettyDialog setMessageColor(int colorRes) {
        mMessage.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        return this;
    }

    public PrettyDialog setIcon(int iconRes, int tintRes, final PrettyDialogCallback callback) {
        mIcon.setImageResource(iconRes);
        mIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), tintRes)));
        mIcon.setOnClickListener(v -> callback.onClick());
        return this;
    }

    public PrettyDialog addButton(String text, int textColorRes, int backgroundColorRes, final PrettyDialogCallback callback) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(ContextCompat.getColor(getContext(), textColorRes));
        button.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColorRes));
        button.setOnClickListener(v -> callback.onClick());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = mLayout.getPaddingTop() / 2;
        mLayout.addView(button, params);
        return this;
    }

    /**
     * The flag is ignored in this stub, so calling this changes nothing, whereas the PrettyDialog
     * library uses it to switch its icon animation on or off.
     */
    public PrettyDialog setAnimationEnabled(boolean enabled) {
        return this;
    }
}
