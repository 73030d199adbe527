/*
 * Validates the name and pairing code typed into the pair form, then starts pairing. An 8-digit
 * code goes through the service via PairStore. Any other non-empty code cancels a running verify
 * flow and submits a ReportTask on the settings worker. The submit button is disabled before work
 * starts.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;

public final class PairClickListener implements View.OnClickListener {
    public final TalkActivity activity;
    public final EditText nameInput;
    public final EditText codeInput;
    public final TextView statusView;
    public final Button submitButton;

    public PairClickListener(TalkActivity a, EditText n, EditText c, TextView s, Button b) {
        activity = a;
        nameInput = n;
        codeInput = c;
        statusView = s;
        submitButton = b;
    }

    @Override
    public final void onClick(View v) {
        String name = TalkUtils.sanitizeDisplayName(nameInput.getText().toString());
        String norm = CryptoUtil.normalizeCode(codeInput.getText().toString());
        // Digits are counted on the raw text, separately from the normalized code used for
        // lookups.
        int digits = CryptoUtil.digitCount(codeInput.getText().toString());
        if (name == null) {
            statusView.setText(R.string.err_need_name);
            nameInput.requestFocus();
            return;
        }
        if (digits == 0) {
            statusView.setText(R.string.err_need_code2);
            codeInput.requestFocus();
            return;
        }
        statusView.setText("");
        submitButton.setEnabled(false);
        TalkActivity a = activity;
        a.saveDisplayName(name);
        // Exactly 8 digits selects the service path; every other non-zero count takes the report
        // path below.
        if (digits == 8) {
            a.withService(new PairStore(this, norm, (byte) 0));
            return;
        }
        String token = null;
        // A code matching a stored pending code or last lookup carries that entry's invite token
        // along.
        if (norm.equals(a.pendingCode)) token = a.pendingToken;
        else if (norm.equals(a.pastedCode)) token = a.pastedToken;
        JoinSession vf = a.joinFlow;
        if (vf != null) {
            vf.scheduler.postDelayed(0L, new JoinTask(vf, (byte) 5));
            a.joinFlow = null;
        }
        a.network.queue.post(new ReportTask(a, submitButton, statusView, norm, name, token, (byte) 0));
    }
}
