/*
 * Stand-in for the check-mark library's animated mark (dcnh35.com.checkdialoglibrary), which is
 * not served: start(1) draws a green tick, start(0) a red cross, then the completion listener runs.
 */
package dcnh35.com.checkdialoglibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CheckmarkView extends View {

    public interface OnAnimationCompleteListener {
        void onComplete();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnAnimationCompleteListener completeListener;
    private int result = -1;

    public CheckmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    public void setCompleteListener(OnAnimationCompleteListener listener) {
        completeListener = listener;
    }

    /**
     * 1 shows a tick, 0 a cross.
     */
    public void start(int type) {
        result = type;
        invalidate();
        post(new Runnable() {
            @Override
            public void run() {
                if (completeListener != null) {
                    completeListener.onComplete();
                }
            }
        });
    }

    public int getResult() {
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (result == 1) {
            paint.setColor(Color.rgb(0, 150, 0));
            canvas.drawLine(w * 0.2f, h * 0.5f, w * 0.45f, h * 0.75f, paint);
            canvas.drawLine(w * 0.45f, h * 0.75f, w * 0.8f, h * 0.25f, paint);
        } else if (result == 0) {
            paint.setColor(Color.rgb(200, 0, 0));
            canvas.drawLine(w * 0.25f, h * 0.25f, w * 0.75f, h * 0.75f, paint);
            canvas.drawLine(w * 0.75f, h * 0.25f, w * 0.25f, h * 0.75f, paint);
        }
    }
}
