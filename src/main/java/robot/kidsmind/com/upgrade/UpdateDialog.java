/*
 * Builds the dialog from update_dialog in onCreate and wires its two buttons to the BtnListener,
 * which may be set before or after show(). The text views are found only in onCreate, so
 * setVersion and setUpgradeDesc need onCreate to have run first; before that their fields are
 * still null.
 */
package robot.kidsmind.com.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import robot.kidsmind.com.R;

/**
 * Offers a newer app version with its change log. The texts are set after show(), so they go
 * straight into the views; cancel closes the dialog itself, OK leaves that to the BtnListener.
 */
public class UpdateDialog extends Dialog {

    private BtnListener btnListener;
    private TextView tvVersion, tvUpgradeDesc;

    public UpdateDialog(@NonNull Activity context, int themeResId) {
        super(context, themeResId);
    }

    public void setBtnListener(BtnListener btnListener) {
        this.btnListener = btnListener;
    }

    public void setUpgradeDesc(String upgradeDesc) {
        // The tvUpgradeDesc field is filled in onCreate, so this needs the dialog to have been
        // shown once.
        tvUpgradeDesc.setText(upgradeDesc);
    }

    public void setVersion(String version) {
        tvVersion.setText(version);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvUpgradeDesc = (TextView) findViewById(R.id.tvUpgradeDesc);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener is told, so cancelClick runs with
                // the dialog already closed.
                dismiss();
                if (btnListener != null) {
                    btnListener.cancelClick();
                }
            }
        });
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is dismissed here; the dialog stays up until the listener closes it.
                if (btnListener != null) {
                    btnListener.okClick();
                }
            }
        });
    }

    public interface BtnListener {
        void okClick();

        void cancelClick();
    }
}
