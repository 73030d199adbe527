/*
 * Makes a text field's keyboard Done or Go action press the given button, so submitting from the
 * keyboard matches tapping it.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

public final class EditorActionClickListener implements TextView.OnEditorActionListener {
    public final Button button;

    public EditorActionClickListener(Button button) {
        this.button = button;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Actions other than 6 and 2 return false, which leaves them to default handling.
        if (i != 6 && i != 2) return false;
        this.button.performClick();
        return true;
    }
}
