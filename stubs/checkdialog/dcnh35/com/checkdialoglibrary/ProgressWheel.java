/*
 * Stand-in for the check-mark library's progress wheel (dcnh35.com.checkdialoglibrary), which is
 * not served: a plain view.
 */
package dcnh35.com.checkdialoglibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
