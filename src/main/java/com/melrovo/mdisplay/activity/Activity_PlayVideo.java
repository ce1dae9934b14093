/*
 * Plays the video named by the "video_url" intent extra full-screen in a VideoView, with a
 * tap-to-show control bar (play button, seek bar, elapsed and total time) and a guide overlay that
 * appears on Wi-Fi until it is dismissed once. onCreate wires the listeners and then branches on
 * AppUtil.getNetType(): type 0 offers to exit, type 1 loads the video, and any other type asks
 * before using mobile data. Four Runnables share one Handler: a 5 s control-bar hider, a 1 s
 * progress timer, a 1.5 s network poll that pauses playback once the type leaves 0 and 1, and a
 * finisher. duration, set when the player is prepared, scales every seek and progress calculation.
 */
package com.melrovo.mdisplay.activity;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.util.AppUtil;
import com.melrovo.mdisplay.util.LogUtil;
import com.melrovo.mdisplay.util.SpTool;

import net.lemonsoft.lemonhello.LemonHello;
import net.lemonsoft.lemonhello.LemonHelloAction;
import net.lemonsoft.lemonhello.LemonHelloInfo;
import net.lemonsoft.lemonhello.LemonHelloView;
import net.lemonsoft.lemonhello.interfaces.LemonHelloActionDelegate;

public class Activity_PlayVideo extends AppCompatActivity {

    private VideoView videoView;
    private ImageView imageView, iv_play,iv_guide;
    private RelativeLayout lay_con, lay_video;
    private SeekBar seekBar;
    private TextView textView, tv_total;
    /**
     * Position in ms saved by onPause only while playing; onResume resumes from it when it is
     * non-zero and then resets it to 0.
     */
    private int current_position;
    /**
     * Length in ms from onPrepared; it stays 0 until then, which timerRunnable treats as a
     * playback error.
     */
    private int duration;
    /**
     * Set only when onCreate starts on mobile data; it makes the confirm buttons load the video
     * with getVideoUrl instead of just resuming it.
     */
    private boolean is4gFirst;//选择流量播放
    private boolean is_wifi_open;
    private ProgressBar pb;
    private String video_url;
    private String video_id;

    /**
     * One Handler for all four Runnables, so each stop method can cancel its pending post with
     * removeCallbacks.
     */
    private Handler handler = new Handler();
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any other queued copy, since completion and several dialogs can each post a
            // finish.
            handler.removeCallbacks(this);
            finish();
        }
    };
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 5 s after the last startHideTask call, putting the window back in immersive
            // mode as the controls disappear.
            hideNavigationBar();
            lay_con.setVisibility(View.GONE);
        }
    };
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself before updating, so while duration is non-zero the labels refresh
            // about once a second until stopTimerTask; with duration 0 it shows the error toast
            // and is not rescheduled.
            try {
                if (duration == 0) {
                    Toast.makeText(Activity_PlayVideo.this, "视频播放出错", Toast.LENGTH_SHORT).show();
                } else {
                    startTimerTask();
                    textView.setText(AppUtil.secToTime(videoView.getCurrentPosition() / 1000));
                    // Converts the position to the seek bar's 0 to 100 scale: at 50000 ms of
                    // 200000 ms, 50000*100/200000 = 25.
                    seekBar.setProgress(videoView.getCurrentPosition() * 100 / duration);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Runnable netRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself first so the check repeats every 1.5 s; a video that is already
            // paused is not prompted again.
            startNetTask();
            if (AppUtil.getNetType() != 0 && AppUtil.getNetType() != 1) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    iv_play.setImageResource(R.mipmap.puase);
                    showPlayDialog("正在使用流量观看视频，是否继续观看", 1);
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.play_video);
        hideNavigationBar();
        videoView = findViewById(R.id.videoView);
        imageView = findViewById(R.id.iv);
        seekBar = findViewById(R.id.progress_bar);
        lay_con = findViewById(R.id.lay_con);
        lay_video = findViewById(R.id.lay_video);
        iv_play = findViewById(R.id.play_button);
        textView = findViewById(R.id.time);
        iv_guide=findViewById(R.id.iv_guide);
        tv_total = findViewById(R.id.total_time);
        pb = findViewById(R.id.round_pb);
        video_id = getIntent().getStringExtra("video_id");
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls ControlScreenGrating with false before closing, matching the true passed
                // when playback starts.
                AppUtil.ControlScreenGrating(Activity_PlayVideo.this, false);
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Type 0 means confirming finishes the activity after 1.5 s; returning false
                // leaves the error unhandled, so VideoView's own error handling still runs.
                showPlayDialog("视频播放出错", 0);
                return false;
            }
        });
        lay_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing the bar arms the 5 s auto-hide; hiding it by tap leaves any pending hide
                // post, which then only hides it again.
                if (lay_con.getVisibility() == View.VISIBLE) {
                    lay_con.setVisibility(View.GONE);
                } else {
                    lay_con.setVisibility(View.VISIBLE);
                    startHideTask();
                }
            }
        });
        lay_con.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lay_con.setVisibility(View.GONE);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only drags by the user seek, because progress set by timerRunnable arrives
                    // with fromUser false. With duration 200000 ms, progress 25 seeks to
                    // 200000*25/100 = 50000 ms.
                    videoView.seekTo((duration * progress) / 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback pauses and auto-hide is cancelled while dragging, so the bar stays
                // visible; the puase icon marks the paused state and the play icon the playing one
                // throughout the class.
                videoView.pause();
                iv_play.setImageResource(R.mipmap.puase);
                stopHideTask();

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.start();
                iv_play.setImageResource(R.mipmap.play);
                startHideTask();
            }
        });
        iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap restarts the 5 s hide countdown; pausing also stops the timer so the
                // labels freeze.
                startHideTask();
                if (videoView.isPlaying()) {
                    videoView.pause();
                    iv_play.setImageResource(R.mipmap.puase);
                    stopTimerTask();
                } else {
                    videoView.start();
                    iv_play.setImageResource(R.mipmap.play);
                    startTimerTask();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Closes the activity 3 s after the video ends.
                handler.postDelayed(finishRunnable,3000);
            }
        });
        iv_guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves is_first as true, which onCreate reads to keep the guide hidden on later
                // Wi-Fi launches.
                SpTool.setParam(Activity_PlayVideo.this,"is_first",true);
                iv_guide.setVisibility(View.GONE);
            }
        });
        LogUtil.e("nettype", AppUtil.getNetType());
        // Only the Wi-Fi branch loads the video and starts the network poll here; the other two
        // branches wait for the dialog's buttons.
        if (AppUtil.getNetType() == 0) { //无网络
            showPlayDialog("当前无网络连接，是否退出", 0);
        } else {
            if (AppUtil.getNetType() != 1) {    //流量
                is4gFirst = true;
                showPlayDialog("正在使用流量观看视频，是否继续观看", 1);
            } else {   //wifi
                // Defaults to false, so the guide shows until the user has tapped it once.
                boolean isFirst = (boolean)SpTool.getParam(this, "is_first",false);
                Log.e("****",""+isFirst);
                if(!isFirst){
                    iv_guide.setVisibility(View.VISIBLE);
                }else {
                    iv_guide.setVisibility(View.GONE);
                }
                getVideoUrl();
                startNetTask();
            }
        }
    }

    /**
     * Shows the spinner; with a non-empty URL it sets the URI, seeks to 10 ms, starts playback,
     * resets the elapsed label, raises brightness and arms the hide task, and with a missing or
     * empty URL it only hides the spinner again.
     */
    private void getVideoUrl() {
        pb.setVisibility(View.VISIBLE);
        if (getIntent() != null) {
            video_url = getIntent().getStringExtra("video_url");
            if (!TextUtils.isEmpty(video_url)) {
                AppUtil.ControlScreenGrating(Activity_PlayVideo.this, true);
                videoView.setVideoURI(Uri.parse(video_url));
                videoView.seekTo(10);
                videoView.start();
                textView.setText("00:00:00");
                pb.setVisibility(View.GONE);
                hideNavigationBar();
                changeAppBrightness();
                startHideTask();
            }else{
                pb.setVisibility(View.GONE);
            }
        } else{
            pb.setVisibility(View.GONE);
        }
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Stores the length in ms, shows it in seconds as the total time, and starts the
                // progress timer that depends on it.
                duration = mp.getDuration();
                LogUtil.e("----------", duration);
                tv_total.setText(AppUtil.secToTime(duration / 1000));
                startTimerTask();
            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // While the player buffers, the spinner shows and the timer stops, so the elapsed
                // time does not advance; buffering end reverses both.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    pb.setVisibility(View.VISIBLE);
                    stopTimerTask();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    pb.setVisibility(View.GONE);
                    startTimerTask();
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels the three repeating tasks so none of them run after the activity is destroyed.
        is4gFirst = false;
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        stopHideTask();
        stopTimerTask();
        stopNetTask();
        AppUtil.ControlScreenGrating(this, false);
        super.onDestroy();
    }

    private void startHideTask() {
        // Removes the pending post first, so repeated calls restart the 5 s delay instead of
        // queueing extra hides; the other start methods follow the same pattern.
        stopHideTask();
        handler.postDelayed(hideRunnable, 5000);
    }

    private void stopHideTask() {
        handler.removeCallbacks(hideRunnable);
    }

    private void startTimerTask() {
        stopTimerTask();
        handler.postDelayed(timerRunnable, 1000);
    }

    private void stopTimerTask() {
        handler.removeCallbacks(timerRunnable);
    }

    private void startNetTask() {
        stopNetTask();
        handler.postDelayed(netRunnable, 1500);
    }

    private void stopNetTask() {
        handler.removeCallbacks(netRunnable);
    }


    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        // IMMERSIVE keeps the system bars hidden until the user swipes from a screen edge, and the
        // LAYOUT flags let the content extend under them.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;

        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A video the user has already paused leaves current_position at 0, so onResume does not
        // restart it.
        if (videoView.isPlaying()) {
            current_position = videoView.getCurrentPosition();
            videoView.pause();
            AppUtil.ControlScreenGrating(Activity_PlayVideo.this, false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A position of exactly 0 is read as nothing to resume.
        if (current_position != 0) {
            videoView.seekTo(current_position);
            videoView.start();
            AppUtil.ControlScreenGrating(Activity_PlayVideo.this, true);
            current_position = 0;
        }
    }

    /**
     * Warning popup with one button that hides it and closes the activity 1.5 s later.
     */
    private void showNonet() {
        LemonHello.getWarningHello("提示", "当前无网络连接或者网络连接较差，请检查网络连接")
                .addAction(new LemonHelloAction("确定", new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                        helloView.hide();
                        handler.postDelayed(finishRunnable, 1500);
                    }
                })).show(Activity_PlayVideo.this);
    }

    /**
     * Offers the same choices as the mobile-data prompt of showPlayDialog: continue stops the poll
     * and either resumes or loads the video depending on is4gFirst, and exit finishes after 1.5 s.
     */
    private void show4GAlarm() {
        LemonHello.getWarningHello("提示", "您正在使用手机流量观看视频")
                .addAction(new LemonHelloAction("继续观看", new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                        helloView.hide();
                        stopNetTask();
                        if (!is4gFirst) {
                            videoView.start();
                        } else {
                            getVideoUrl();
                        }
                    }
                }))
                .addAction(new LemonHelloAction("退出", new LemonHelloActionDelegate() {
                    @Override
                    public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo, LemonHelloAction helloAction) {
                        helloView.hide();
                        handler.postDelayed(finishRunnable, 1500);
                    }
                })).show(Activity_PlayVideo.this);
    }

    /*播放时将当前窗口亮度调到最大*/
    public void changeAppBrightness() {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 1f is full brightness; it is a window attribute, so it applies only while this window is
        // shown and leaves the system setting unchanged.
        lp.screenBrightness = 1f;
        window.setAttributes(lp);
    }

    /**
     * Type 1 is the mobile-data prompt and type 0 the exit prompt; setCancelable(false) forces a
     * choice with the buttons.
     */
    private void showPlayDialog(String msg, final int type) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming mobile data stops the poll so the prompt does not return
                        // every 1.5 s; if the activity started on mobile data the video is loaded
                        // now, otherwise the poll paused it and it resumes.
                        if (type == 1) {
                            stopNetTask();
                            if (!is4gFirst) {
                                videoView.start();
                                iv_play.setImageResource(R.mipmap.play);
                            } else {
                                getVideoUrl();
                            }
                        }
                        if (type == 0) {
                            handler.postDelayed(finishRunnable, 1500);
                        }
                        dialog.cancel();
                    }
                }).setNegativeButton(type == 1 ? "取消" : "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        handler.postDelayed(finishRunnable, 1500);
                    }
                }).setCancelable(false);
        dialog.show();
    }


}
