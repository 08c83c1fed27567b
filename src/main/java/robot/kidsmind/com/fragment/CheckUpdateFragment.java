/*
 * Displays the app version name from the package manager and, when the application reports one,
 * the main board version. A button lets the user start an update check through UpgradeUtil after a
 * click sound. Everything is read once in onViewCreated, which relies on onAttach having stored
 * the host SettingsActivity.
 */
package robot.kidsmind.com.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import robot.kidsmind.com.upgrade.UpgradeUtil;
import robot.kidsmind.com.utils.GlobalUtil;

public class CheckUpdateFragment extends Fragment {
    private static final String TAG = "CheckUpdateFragment";
    private SettingsActivity mAct;

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be a SettingsActivity; any other activity throws
        // ClassCastException here.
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
        View v = inflater.inflate(R.layout.fragment_check_update, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Logger.d(TAG, "onViewCreated");
        TextView appVersionView = v.findViewById(R.id.app_version);
        TextView mainBoardVersionView = v.findViewById(R.id.main_board_version);
        String mainVersion = ((RobotApplication)mAct.getApplication()).getMainBoardVersion();
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when
        // there is no board version.
        if(!GlobalUtil.isEmpty(mainVersion)) {
            mainBoardVersionView.setVisibility(View.VISIBLE);
            mainBoardVersionView.setText(String.format(getResources().getString(R.string.main_board_version),mainVersion));
        } else {
            mainBoardVersionView.setVisibility(View.INVISIBLE);
        }
        try{
            PackageManager manager = mAct.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(mAct.getPackageName(), 0);
            appVersionView.setText(String.format(getResources().getString(R.string.app_version),packageInfo.versionName));
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication)mAct.getApplication()).playAudio("click.mp3");
                // Each click builds a new UpgradeUtil and runs a fresh check.
                UpgradeUtil mUpgrade = new UpgradeUtil(mAct,true);
                mUpgrade.checkUpgrade();
            }
        };
        v.findViewById(R.id.btn_check_update).setOnClickListener(listener);
    }
}
