/*
 * Stand-in for the check-mark library's dialog (dcnh35.com.checkdialoglibrary), which is not
 * served: only its two callbacks are used.
 */
package dcnh35.com.checkdialoglibrary;

public class CheckDialog {

    public interface OnFinishListener {
        void onFinish();
    }

    public interface OnResultListener {
        void onResult();
    }
}
