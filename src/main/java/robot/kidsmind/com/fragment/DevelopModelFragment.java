/*
 * Shows a toggle for developer mode whose state is the int preference develop_model_control, where
 * 1 means on and any other value off. The stored value is loaded in onViewCreated, and each click
 * flips it. setState then redraws the button and tip, sets the application's dev-open flag and
 * writes the value back. This keeps the screen, the application flag and the preference in step.
 */
package robot.kidsmind.com.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.SettingsActivity;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;

public class DevelopModelFragment extends Fragment {
    private static final String TAG = "DevelopModelFragment";
    private SettingsActivity mAct;
    private TextView develop_model_btn,develop_model_btn_tips;
    private int develop_model_control = 0;

    @Override
    public void onAttach(Activity activity) {
        mAct = (SettingsActivity)activity;
        super.onAttach(activity);
        Logger.d(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d(TAG, "onDetach");
    }

    @Nullable
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_develop_model_manage, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Logger.d(TAG, "onViewCreated");
        develop_model_btn = v.findViewById(R.id.develop_model_btn);
        develop_model_btn_tips = v.findViewById(R.id.develop_model_btn_tips);
        // Defaults to 0, so developer mode starts off when nothing is stored.
        develop_model_control = GlobalUtil.getIntSharedPreferences(mAct.getApplication(),
                "develop_model_control",0);
        // Running setState on load also pushes the stored state into the application flag, even
        // before any click.
        setState();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 1 becomes 1, so a stored 2 turns on rather than off.
                develop_model_control = (develop_model_control == 1) ? 0 : 1;
                ((RobotApplication)mAct.getApplication()).playAudio("click.mp3");
                setState();
            }
        };
        develop_model_btn.setOnClickListener(listener);
    }

    private void setState() {
        if(develop_model_control == 1) {
            develop_model_btn.setBackgroundResource(R.drawable.toggle_button_open);
            develop_model_btn_tips.setText(R.string.btn_open);
            ((RobotApplication)mAct.getApplication()).setDevOpen(true);
        } else {
            develop_model_btn.setBackgroundResource(R.drawable.toggle_button_close);
            develop_model_btn_tips.setText(R.string.btn_close);
            ((RobotApplication)mAct.getApplication()).setDevOpen(false);
        }
        // Saved on every call, so a click is persisted as soon as it is shown.
        GlobalUtil.setIntSharedPreferences(mAct.getApplication(),
                "develop_model_control",develop_model_control);
    }
}
