package com.garveren.dvb.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A rounded button showing an icon beside its text: the country choice of the set-up pager.
 */
public class ImageTextButton extends LinearLayout {

    private final ImageView icon;
    private final TextView text;
    private final GradientDrawable background = new GradientDrawable();

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        background.setColor(Color.LTGRAY);
        setBackgroundDrawable(background);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(size, size));
        text = new TextView(context);
        text.setTextColor(Color.BLACK);
        text.setPadding(size / 4, 0, size / 4, 0);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMradius(int radius) {
        background.setCornerRadius(radius * getResources().getDisplayMetrics().density);
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setButtonText(String s) {
        text.setText(s);
    }

    public CharSequence getButtonText() {
        return text.getText();
    }
}
