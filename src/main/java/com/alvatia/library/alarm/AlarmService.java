/*
 * Turns a start command carrying a phone number and an alarm time into an alarm display. When the
 * keyguard is showing, it looks up the stored alarm whose time matches, falls back to the
 * profile's caller video, and starts AlarmLockscreenActivity with the label, video and alarm id as
 * extras. When the screen is unlocked it shows a VideoAlarmView floating window instead. The
 * matched label, video and id are kept in instance fields, which each lookup clears first.
 */
package com.alvatia.library.alarm;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.alvatia.library.db.ContactItem;
import com.alvatia.library.util.SessionManager;

import java.util.List;

public class AlarmService extends Service {

    private String _lblAlarm;
    private String _urlVideo;
    private int _idAlarm;
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String msisdn = extras.getString("msisdn");
                // The "id" extra is compared with each alarm's time in milliseconds, not its id;
                // Bundle.getLong gives 0 when the key is absent.
                long idAlarm = extras.getLong("id");
                if (!TextUtils.isEmpty(msisdn)) {
                    // Start commands always pass false, so they never reach the initVideoView
                    // branch.
                    inCommingProcess(msisdn, idAlarm, false);
                }
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks a secure lock first, then any showing keyguard, then falls through to the floating
     * window. A null KeyguardManager, a missing profile or an empty alarm list ends the call with
     * nothing shown.
     */
    public void inCommingProcess(String msisdn, final long idAlarm, boolean initVideoView) {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
        if (keyguardManager.isDeviceLocked()) {
            ContactItem contactItem = SessionManager.getProfile(this);
            if (contactItem == null) {
                return;
            }
            List<AlarmListModel> list = SessionManager.getAlarmArrayList(getApplicationContext());
                    if (list != null && list.size() > 0) {
                        // There is no break, so the last alarm with a matching time wins. With no
                        // match, the fields stay cleared.
                        _urlVideo = null;
                        _lblAlarm = null;
                        _idAlarm = 0;
                        for (int y = 0; y < list.size(); y++) {
                            if (list.get(y).getTimeInMs() == idAlarm) {
                                _urlVideo = list.get(y).getVideo();
                                _lblAlarm = list.get(y).getLabel();
                                _idAlarm = list.get(y).getId_alarm();
                            }
                        }
                        String urlSendToAct = _urlVideo;
                        if(TextUtils.isEmpty(urlSendToAct)) {
                            // The profile's caller video is used when no alarm matched or the
                            // matched alarm has no video; with no match the label stays null and
                            // id_alarm 0.
                            urlSendToAct = contactItem.video_caller;
                        }

                        try {
                            Intent lockscreenIntent = new Intent(getApplicationContext(), AlarmLockscreenActivity.class);
                            // NEW_TASK is needed to start an activity from a service context;
                            // CLEAR_TASK with it clears any task the activity already has, so a
                            // second alarm restarts the screen rather than stacking.
                            lockscreenIntent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("label", _lblAlarm)
                                    .putExtra("video", urlSendToAct).putExtra("id_alarm", _idAlarm);
                            startActivity(lockscreenIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

        } else if (keyguardManager.isKeyguardLocked()) {
            ContactItem contactItem = SessionManager.getProfile(this);
            if (contactItem == null) {
                return;
            }
            List<AlarmListModel> list = SessionManager.getAlarmArrayList(getApplicationContext());
                    if (list != null && list.size() > 0) {
                        _urlVideo = null;
                        _lblAlarm = null;
                        _idAlarm = 0;
                        for (int y = 0; y < list.size(); y++) {
                            if (list.get(y).getTimeInMs() == idAlarm) {
                                _urlVideo = list.get(y).getVideo();
                                _lblAlarm = list.get(y).getLabel();
                                _idAlarm = list.get(y).getId_alarm();
                            }
                        }
                        String urlSendToAct = _urlVideo;
                        if(TextUtils.isEmpty(urlSendToAct)) {
                            urlSendToAct = contactItem.video_caller;
                        }

                        try {
                            Intent lockscreenIntent = new Intent(getApplicationContext(), AlarmLockscreenActivity.class);
                            lockscreenIntent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("label", _lblAlarm)
                                    .putExtra("video", urlSendToAct).putExtra("id_alarm", _idAlarm);
                            startActivity(lockscreenIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (initVideoView) {
            // "16:9" matches no case in VideoAlarmView, so the window takes the default position
            // and 0.8 width scale; the empty url and label are non-null, so they are passed on as
            // fallbacks.
            VideoAlarmView.showDummyFloatingWindow(getApplicationContext(),
                    msisdn,
                    idAlarm,
                    "16:9", true, false, true, true, "", "", false, false, false);
        } else {
            // Unlocked path from start commands: an incoming preview window, so music volume is
            // left as is while the ring volume is above zero, and url and label are cleared.
            VideoAlarmView.showDummyFloatingWindow(getApplicationContext(), msisdn, idAlarm, "16:9", false, true, true, false, false, false);
        }
        }
    }

}
