/*
 * Runs a read-aloud dialogue lesson: it fetches a story from the server, lists its lines in two
 * roles, and lets the learner record the B-role lines for scoring. getNextStory works on a worker
 * thread and posts the reply to the handler; processStory parses it and refreshView rebuilds the
 * rows. A tap on the wave icon sends the recording through callAssessServer, and processAssess
 * applies the score that comes back through the handler. The shared state is story, pos_lock (the
 * first unscored B line; rows after it stay hidden), pos_curr (the selected row) and learn_second
 * (playback time sent with the next assessment).
 */
package com.norromex.tongtu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AITutor extends Activity {

    /**
     * Caps a recording at 60 seconds; onTick does nothing. On finish, if the recorder is still
     * running, it stops it and puts the record icon back on row pos_curr. The audio is not
     * submitted here; upload happens only from the wave icon's click.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            if(audioRecord.isRecording()) {
                Log.d("aaaa", "over 60s");
                LinearLayout sent_list_view = view.findViewById(R.id.sent_list_view);
                // Child indexes of sent_list_view match sent_list indexes, because refreshView
                // adds one row per line in order.
                sent_list_view.getChildAt(pos_curr).findViewById(R.id.record_iv).setVisibility(View.VISIBLE);
                sent_list_view.getChildAt(pos_curr).findViewById(R.id.wave_iv).setVisibility(View.GONE);
                audioRecord.stopRecord();

                Toast toast = Toast.makeText(AITutor.this, "录音时间超长", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    /**
     * The window's decor view, set in onCreate; every findViewById in this class goes through it.
     */
    private View view = null;
    private String user_id = "";
    private String sub_album_id = "";

    /**
     * Stays null until RECORD_AUDIO is granted, either at refreshView time or in
     * onRequestPermissionsResult; the record click handler checks for null.
     */
    private Recorder audioRecord = null;

    /**
     * Stories offered in the history dialog: entries of this sub-album from the review list, plus
     * finished stories that getNextStory adds when their title_en is not already present.
     */
    List<JSONObject> historyStories = new ArrayList<JSONObject>();

    StoryInfo story = null;
    /**
     * The raw server reply for the current story. processStory rewrites the objects it gets, so
     * callers hand it a copy and keep this one unchanged for re-study.
     */
    JSONObject bak_story = null;

    /**
     * Sum of Player durations for reference audio played since the last assessment upload;
     * callAssessServer sends it and resets it to 0.
     */
    double learn_second= 0;
    private ViewTreeObserver.OnGlobalLayoutListener scrollFollower = null;
    /**
     * pos_lock is the index of the first B line without a result, or -1 once every B line is done;
     * pos_curr is the selected row, or -1 for none.
     */
    int pos_lock = -1;
    int pos_curr = -1;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        close();
    }

    /**
     * Stops any recording, its timer and playback, and restores the record icon on row pos_curr.
     * It returns early before a story is loaded, when no rows exist yet; onDestroy and
     * processStory call it.
     */
    public void close(){
        if(story==null)
            return;
        Log.d("aaaa","close ai tutor");
        if(audioRecord!=null && audioRecord.isRecording()){
            audioRecord.stopRecord();
            countDownTimer.cancel();
        }

        if(pos_curr>=0) {
            LinearLayout sent_list_view = view.findViewById(R.id.sent_list_view);
            sent_list_view.getChildAt(pos_curr).findViewById(R.id.record_iv).setVisibility(View.VISIBLE);
            sent_list_view.getChildAt(pos_curr).findViewById(R.id.wave_iv).setVisibility(View.GONE);
        }

        Player.getInstance().stop();
    }

    /**
     * Uploads one recording for the sentence at pos_curr, not at the row that was tapped. The PCM
     * shorts become bytes and then Base64 without line breaks, so the text fits in a JSON string.
     * The sid joins the user id and the current millisecond time, e.g. user "u1" at 12345 gives
     * "u1__12345".
     */
    private void callAssessServer(short[] pcm) {
        String sid = this.user_id + "__" + System.currentTimeMillis();
        byte[] pcm_byte = Util.shortToByte(pcm);

        String audio_base64 = Base64.encodeToString(pcm_byte, Base64.NO_WRAP);

        try {
            JSONObject paramsObj = new JSONObject();

            String story_id = this.story.story_data.getString("story_id");
            String assess_ref = this.story.sent_list.get(pos_curr).getString("text_en");
            JSONObject data = new JSONObject();
            data.put("user_id",this.user_id);
            data.put("story_id", story_id);
            data.put("no", pos_curr);
            data.put("sid", sid);
            data.put("action_type", "15");
            data.put("idx", "-1");
            data.put("assess_ref", assess_ref);
            data.put("compress", "0");

            data.put("audio_base64", audio_base64+ "--PP**ASR**LIB_c");

            Log.d("aaaa", "learn_time:"+this.learn_second);
            data.put("learn_time", this.learn_second);
            // The counter is cleared once the request is built, so each stretch of playback time
            // is reported once, even if the post fails.
            this.learn_second = 0;

            paramsObj.put("type","speech_assess");
            paramsObj.put("data",data);

            // The post runs off the main thread. Only a reply containing asr_content is passed on,
            // as message 3; any other reply or a parse error is just logged.
            new Thread(new Runnable() {
                public void run() {
                    String resp = UrlHttps.post("https://backend.example/tongtu",paramsObj);
                    Log.d("aaaa",resp);
                    try {
                        JSONObject obj = new JSONObject(resp);
                        if (obj.has("asr_content")) {
                            // The reply is tagged with its story, so it is not applied to another one.
                            obj.put("story_id", story_id);
                            Message msg = new Message();
                            msg.what = 3;
                            msg.obj = obj;
                            handler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the report card page in DetailWeb. It builds a query string from the user, story id,
     * story number and sub-album, then wraps it as url_param in a small JSON text passed as the
     * h5param extra. The values are inserted exactly as they are.
     */
    void gotoReport() throws JSONException {

        String http_param = "reportcard?userID="+this.user_id;
        http_param += "&storyID="+this.story.story_data.getString("story_id");
        http_param += "&album_id=S00H";
        http_param += "&sub_album_id="+this.sub_album_id;
        http_param += "&from_type=2";
        http_param += "&update=1";
        http_param += "&story_no="+this.story.story_data.getString("story_no");
        http_param += "&os_type=android";

        String h5param = "{\"url_param\":\""+http_param+"\",\"title\":\"\"}";
        Log.d("aaaa", h5param);
        Intent intent = new Intent(this, DetailWeb.class);
        intent.putExtra("h5param",h5param);
        startActivity(intent);
    }

    /**
     * Rebuilds the whole sentence list from story, so it runs after every story change. B rows get
     * score, record, wave and select handlers; A rows get a play handler. Rows after pos_lock are
     * hidden, and a function row is appended last. If the microphone permission is missing it is
     * requested here, and the Recorder is created later in onRequestPermissionsResult.
     */
    void refreshView() throws JSONException {

        if(audioRecord==null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }else {
                audioRecord = new Recorder();
            }
        }

        Glide.with(this).load(this.story.story_data.getString("cover_image_url")).apply(RequestOptions.bitmapTransform(new RoundedCorners(20))).into((ImageView)view.findViewById(R.id.pic_iv));
        LinearLayout sent_list_view = view.findViewById(R.id.sent_list_view);
        sent_list_view.removeAllViews();
        // The row for sent_list index j is child j of sent_list_view, and the function row ends up
        // at index sent_list.size().
        for(int j=0;j<this.story.sent_list.size();j++){
            View sent_view = LayoutInflater.from(this).inflate(R.layout.ai_sent_view,null);
            if(this.story.sent_list.get(j).getString("role").equals("B")){
                sent_view.findViewById(R.id.sent_view_A).setVisibility(View.GONE);
                TextView tv = sent_view.findViewById(R.id.assess_ref_tvb);
                tv.setTag(j);
                // text_type 0 means the line has been assessed and shows its English text; 1 means
                // not yet, and the question's text_show is shown instead.
                if(this.story.sent_list.get(j).getInt("text_type")==0)
                    tv.setText(this.story.sent_list.get(j).getString("text_en"));

                if(this.story.sent_list.get(j).getInt("text_type") == 1){
                    tv.setText(this.story.sent_list.get(j).getJSONObject("question").getString("text_show"));
                }

                // processStory gives every B line a result object, but total_score is present only
                // after a scored attempt.
                if(this.story.sent_list.get(j).getJSONObject("result").has("total_score")){
                    int score = this.story.sent_list.get(j).getJSONObject("result").getInt("total_score");
                    ((TextView)sent_view.findViewById(R.id.score_tv)).setText(""+score);
                }

                sent_view.findViewById(R.id.record_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // audioRecord is null while the permission is denied or still unanswered,
                        // so recording cannot start.
                        if(audioRecord == null){
                            Toast toast = Toast.makeText(AITutor.this, "录音启动失败", Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        sent_view.findViewById(R.id.record_iv).setVisibility(View.GONE);
                        sent_view.findViewById(R.id.wave_iv).setVisibility(View.VISIBLE);

                        // Playback is stopped before the recorder starts, and the 60-second cap
                        // starts together with it.
                        Player.getInstance().stop();
                        audioRecord.startRecord();
                        countDownTimer.start();

                    }
                });

                sent_view.findViewById(R.id.wave_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sent_view.findViewById(R.id.record_iv).setVisibility(View.VISIBLE);
                        sent_view.findViewById(R.id.wave_iv).setVisibility(View.GONE);

                        audioRecord.stopRecord();
                        countDownTimer.cancel();

                        // Recordings of 8000 samples or fewer are dropped without upload, and the
                        // icons still switch back.
                        short[] pcm = audioRecord.getAllData();
                        if((pcm.length)>8000){
                            callAssessServer(pcm);
                        }
                    }
                });

                // Toggles the selection of this B row. Say pos_curr is 3: tapping row 3 hides its
                // icons, stops playback and sets pos_curr to -1. Tapping row 5 instead hides row
                // 3's icons, selects 5, plays the learner's last recording if one exists, and
                // shows row 5's record icon.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A recording in progress is stopped without upload when another line is
                        // tapped.
                        if(audioRecord!=null && audioRecord.isRecording()){
                            audioRecord.stopRecord();
                            countDownTimer.cancel();
                        }

                        if(pos_curr>=0) {
                            sent_list_view.getChildAt(pos_curr).findViewById(R.id.record_iv).setVisibility(View.GONE);
                            sent_list_view.getChildAt(pos_curr).findViewById(R.id.wave_iv).setVisibility(View.GONE);
                            Player.getInstance().stop();
                        }

                        if(pos_curr==(Integer)v.getTag()){
                            pos_curr = -1;
                            return;
                        }

                        pos_curr = (Integer)v.getTag();
                        JSONObject result = null;
                        try {
                            result = story.sent_list.get(pos_curr).getJSONObject("result");
                            // mp3url is set on the result by processAssess, or by the server
                            // history attached in processStory.
                            if(result.has("mp3url")) {
                                Player.getInstance().play(result.getString("mp3url"));
                            }
                            else{
                                Toast toast = Toast.makeText(AITutor.this, "你还没有录音哦", Toast.LENGTH_LONG);
                                toast.show();
                            }
                            sent_view.findViewById(R.id.record_iv).setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
            else{
                sent_view.findViewById(R.id.sent_view_B).setVisibility(View.GONE);
                TextView tv = sent_view.findViewById(R.id.assess_ref_tva);
                tv.setText(this.story.sent_list.get(j).getString("text_en"));
                tv.setTag(j);

                // Autoplays the A line directly before the pending B line. For example, with
                // pos_lock 4 and row 3 an A line, the optional guide_wav and then row 3's wav are
                // queued. When pos_lock is 0 or -1, no row matches.
                if(j==this.pos_lock-1){
                    List<String> wav_list = new ArrayList<String>();
                    if(this.story.story_data.has("guide_wav"))
                        wav_list.add(this.story.story_data.getString("guide_wav"));
                    wav_list.add(this.story.sent_list.get(j).getString("wav"));
                    Player.getInstance().playList(wav_list);
                    this.learn_second += Player.getInstance().duration();
                }

                // A-row taps stop any recording without uploading it, then play the line's
                // reference audio and add its duration to learn_second.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(audioRecord!=null && audioRecord.isRecording()){
                            audioRecord.stopRecord();
                            countDownTimer.cancel();
                        }

                        try {
                            Player.getInstance().play(story.sent_list.get((Integer)v.getTag()).getString("wav"));
                            learn_second += Player.getInstance().duration();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            sent_list_view.addView(sent_view);

            // With a pending line, only its row gets the record icon and the later rows are hidden
            // until processAssess reveals them. When pos_lock is -1 this block is skipped for
            // every row.
            if(pos_lock >= 0){
                if(j==pos_lock){
                    sent_view.findViewById(R.id.record_iv).setVisibility(View.VISIBLE);
                }
                if(j>pos_lock){
                    sent_view.setVisibility(View.GONE);
                }
            }
        }

        View func_view = LayoutInflater.from(this).inflate(R.layout.ai_func_view,null);
        sent_list_view.addView(func_view);
        // The function buttons appear only when no B line is pending.
        if(pos_lock<0)
            func_view.setVisibility(View.VISIBLE);
        else
            func_view.setVisibility(View.GONE);

        func_view.findViewById(R.id.check_report_iv).setOnClickListener(v -> {
            try {
                gotoReport();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        // Re-study rebuilds from a copy of bak_story with an empty assess_list, so every B line is
        // pending again, starting from the first. bak_story itself stays unchanged for later use.
        func_view.findViewById(R.id.re_study_iv).setOnClickListener(v -> {
            try {
                JSONObject newStory = new JSONObject(bak_story.toString());

                JSONObject history = (JSONObject)newStory.get("history");
                JSONArray assessList = new JSONArray();
                history.put("assess_list",assessList);
                processStory(newStory);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        // Passing an empty id asks the server for the next recommended story rather than a
        // specific one.
        func_view.findViewById(R.id.next_topic_iv).setOnClickListener(v -> {
            getNextStory("");
        });


        ScrollView scrollview = this.view.findViewById(R.id.sent_list_scrollview);
        // Each layout pass posts a scroll to the bottom, so the list follows newly revealed rows.
        // The last refresh's listener is removed first, so only one is ever registered.
        scrollview.getViewTreeObserver().removeOnGlobalLayoutListener(scrollFollower);
        scrollFollower = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Posting defers the scroll until the current layout pass has finished.
                scrollview.post(new  Runnable(){
                    @Override
                    public void run() {
                        scrollview.fullScroll(View.FOCUS_DOWN);
                    }
                });

            }
        };
        scrollview.getViewTreeObserver().addOnGlobalLayoutListener(scrollFollower);

    }

    /**
     * Turns a story reply into StoryInfo and resets the lesson position. Each text_en starts with
     * a role letter and one separator character, e.g. "B: Hello there" gives role "B" and text_en
     * "Hello there", so every text_en needs at least two characters. Every line first gets
     * text_type 1.
     */
    private void processStory(JSONObject resp) throws JSONException {

        JSONObject story_data = resp.getJSONObject("story_data");
        JSONObject gendu_data = resp.getJSONObject("gendu_data");
        JSONArray jsarr = gendu_data.getJSONArray("sent_list");

        List<JSONObject> sent_list = new ArrayList<JSONObject>();
        for(int j = 0;j< jsarr.length();j++){
            JSONObject jo = (JSONObject)jsarr.get(j);
            sent_list.add(jo);
        }

        JSONObject history = resp.getJSONObject("history");
        JSONArray assess_list0 = history.getJSONArray("assess_list");
        List<JSONObject> assess_list = new ArrayList<JSONObject>();
        for(int j=0;j<assess_list0.length();j++){
            JSONObject jo = (JSONObject)assess_list0.get(j);
            assess_list.add(jo);
        }

        for(int j=0;j<sent_list.size();j++){
            String text_en0 = sent_list.get(j).getString("text_en");
            sent_list.get(j).put("role",text_en0.substring(0,1));
            sent_list.get(j).put("text_en",text_en0.substring(2).trim());

            sent_list.get(j).put("text_type",1);
        }

        // Past assessments are matched to lines by their "no" index and kept only for B lines; a
        // later entry with the same no replaces an earlier one. Each no must be a valid index into
        // sent_list.
        for(int j=0;j<assess_list.size();j++){
            int no = assess_list.get(j).getInt("no");
            if(sent_list.get(no).get("role").equals("B")){
                sent_list.get(no).put("result",assess_list.get(j));
                sent_list.get(no).put("text_type",0);
            }
        }

        this.pos_lock = -1;
        this.pos_curr = -1;
        for(int j=0;j<sent_list.size();j++) {
            if(sent_list.get(j).getString("role").equals("B")){
                if(!sent_list.get(j).has("result")) {
                    sent_list.get(j).put("result", new JSONObject());

                    if(this.pos_lock==-1){
                        this.pos_lock = j;
                        this.pos_curr = j;
                    }
                }
                sent_list.get(j).getJSONObject("result").put("assess_num",0);
            }
        }

        // Recording and playback are stopped before the new story replaces the old one and the
        // rows are rebuilt.
        close();
        this.story = new StoryInfo(story_data,sent_list);
        refreshView();

        Log.d("aaaa","pos_lock="+this.pos_lock);
    }

    private void processAssess(JSONObject obj) throws JSONException {
        // A reply that arrives after the learner moved to another story belongs to that story's
        // lines, so it is dropped.
        if (!obj.getString("story_id").equals(this.story.story_data.getString("story_id"))) {
            return;
        }
        // The reply's no selects the line. Its attempt counter goes up by one, and the recording
        // URL and score are stored on that line's result.
        int no = obj.getInt("no");
        int total_score = obj.getJSONObject("asr_content").getInt("total_score");
        int assess_num = this.story.sent_list.get(no).getJSONObject("result").getInt("assess_num") + 1;

        story.sent_list.get(no).getJSONObject("result").put("mp3url", obj.getString("mp3url"));
        story.sent_list.get(no).getJSONObject("result").put("total_score", total_score);
        story.sent_list.get(no).getJSONObject("result").put("assess_num", assess_num);

        LinearLayout sent_list_view = view.findViewById(R.id.sent_list_view);

        ((TextView)sent_list_view.getChildAt(no).findViewById(R.id.score_tv)).setText(""+total_score);

        // If the learner has moved to another row while the upload was in flight, only the score
        // text changes; text and unlock state are not touched.
        if(no!=this.pos_curr){
            return;
        }

        story.sent_list.get(no).put("text_type",0);
        String assess_ref = story.sent_list.get(no).getString("text_en");
        ((TextView)sent_list_view.getChildAt(no).findViewById(R.id.assess_ref_tvb)).setText(assess_ref);

        // The pending line is passed when the score is at least 80 or on the third attempt. For
        // example, 75 on attempt 2 gives the failure sound, and then 60 on attempt 3 unlocks
        // without the success sound.
        if(no==this.pos_lock && (total_score>=80 || assess_num>=3)){
            if(total_score>=80){
                AssetManager assetManager = getAssets();
                MediaPlayer mp = new MediaPlayer();
                try {
                    AssetFileDescriptor fileDescriptor = assetManager.openFd("great.mp3");
                    mp.reset();
                    mp.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                    fileDescriptor.close();
                    // Each one-shot MediaPlayer releases itself when playback completes; prepare
                    // is synchronous, so start follows directly.
                    mp.setOnCompletionListener(player -> player.release());
                    mp.prepare();
                    mp.start();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            sent_list_view.getChildAt(this.pos_lock).findViewById(R.id.record_iv).setVisibility(View.GONE);
            // Reveals the rows after the passed line up to the next B line, which becomes both
            // pos_lock and pos_curr. A lines on the way have their wav played and its duration
            // added to learn_second.
            for(int j= this.pos_lock+1;j<story.sent_list.size();j++){
                sent_list_view.getChildAt(j).setVisibility(View.VISIBLE);
                if(this.story.sent_list.get(j).getString("role").equals("B")){
                    sent_list_view.getChildAt(j).findViewById(R.id.record_iv).setVisibility(View.VISIBLE);
                    pos_curr = j;
                    pos_lock = j;
                    break;
                }
                else{
                    if(this.story.sent_list.get(j).has("wav")){
                        Player.getInstance().play(this.story.sent_list.get(j).getString("wav"));
                        this.learn_second += Player.getInstance().duration();
                    }
                }
            }
            // If no later B line was found, pos_lock still equals no. Both positions are then
            // cleared and the function row appended by refreshView is shown.
            if(no==pos_lock){
                pos_curr = -1;
                pos_lock = -1;
                view.findViewById(R.id.sent_list_view).findViewById(R.id.func_button_view).setVisibility(View.VISIBLE);
            }

        }
        else if(no==this.pos_lock){
            AssetManager assetManager = getAssets();
            MediaPlayer mp = new MediaPlayer();
            try {
                AssetFileDescriptor fileDescriptor = assetManager.openFd("failure.mp3");
                mp.reset();
                mp.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                fileDescriptor.close();
                mp.setOnCompletionListener(player -> player.release());
                mp.prepare();
                mp.start();
            }catch(Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Runs on the thread that builds the activity, so worker replies reach the views through here.
     * Message 1 carries a new story, 3 an assessment reply, and 4 the raw review-list text.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            if(message.what==1){
                try {
                    bak_story = (JSONObject)message.obj;
                    // bak_story keeps the server object, and processStory gets a copy it can
                    // rewrite.
                    processStory(new JSONObject(bak_story.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(message.what==3){
                JSONObject obj = (JSONObject)message.obj;
                try {
                    processAssess(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(message.what==4){
                String resp = (String)message.obj;

                try {
                    JSONObject restmp = new JSONObject(resp);
                    JSONArray story_list = restmp.getJSONArray("story_list");
                    // Only stories of this activity's sub-album are kept. Each reply appends to
                    // the list without clearing it.
                    for(int j=0;j<story_list.length();j++){
                        JSONObject jo = (JSONObject)story_list.get(j);
                        if(jo.getString("sub_album_id").equals(sub_album_id))
                            historyStories.add(jo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }
    });

    /**
     * Requests a story on a worker thread. An empty id asks for a recommendation, while a history
     * id asks for that story. guide_wav is requested only on the first load, when story is null. A
     * reply with need_pay opens the market page; otherwise the story is passed to the handler only
     * when err_no is 0.
     */
    private void getNextStory(String history_story_id){
        new Thread(new Runnable() {
            public void run() {
                try {

                    JSONObject data = new JSONObject();
                    data.put("user_id", user_id);
                    data.put("album_id", "S00H");
                    data.put("sub_album_id", sub_album_id);
                    data.put("content_scope", 3);

                    if(history_story_id!="")
                        data.put("history_story_id", history_story_id);

                    if(story==null)
                        data.put("guide_wav", 1);

                    // When the current story is finished, its id and number are sent with update
                    // 1. It is added to the history list unless an entry with the same title_en is
                    // already there.
                    if(story!=null && pos_lock==-1){
                        data.put("story_id", story.story_data.getString("story_id"));
                        data.put("story_no", story.story_data.getString("story_no"));
                        data.put("update",1);

                        boolean in = false;
                        for(int j=0;j<historyStories.size();j++){
                            if(historyStories.get(j).getString("title_en").equals(story.story_data.getString("title_en"))){
                                in = true;
                                break;
                            }
                        }
                        if(!in)
                            historyStories.add(story.story_data);
                    }

                    JSONObject paramsObj = new JSONObject();

                    paramsObj.put("type","story_recommend");
                    paramsObj.put("data",data);

                    String resp = UrlHttps.post("https://backend.example/tongtu",paramsObj);

                    JSONObject restmp = new JSONObject(resp);
                    if(restmp.has("need_pay")){
                        String http_param = "marketshow?userID="+user_id+"&os_type=android&type=0";
                        String h5param = "{\"url_param\":\""+http_param+"\",\"title\":\"\"}";
                        Intent intent = new Intent(AITutor.this, DetailWeb.class);
                        intent.putExtra("h5param",h5param);
                        startActivity(intent);
                    }
                    else{
                        int err_no = restmp.getInt("err_no");
                        if(err_no==0){
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = restmp;
                            handler.sendMessage(msg);
                        }
                    }



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches the user's reviewed stories for the album on a worker thread. The raw reply goes to
     * the handler as message 4, which filters it by sub-album.
     */
    private void getHistoryStories(){
        new Thread(new Runnable() {
            public void run() {
                try {

                    JSONObject data = new JSONObject();

                    data.put("user_id", user_id);
                    data.put("album_id", "S00H");

                    JSONObject paramsObj = new JSONObject();

                    paramsObj.put("type","review_story_list");
                    paramsObj.put("data",data);

                    String resp = UrlHttps.post("https://backend.example/tongtu",paramsObj);

                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = resp;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows a dialog listing historyStories, or a toast when the list is empty. Tapping a title
     * loads that story through getNextStory and closes the dialog.
     */
    private void showHistoryList(){
        if(this.historyStories.size()==0){
            Toast toast = Toast.makeText(AITutor.this, "你还没有学习记录哦", Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        LinearLayout sub_menu = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.popup_ai_tutor_history,null);
        AlertDialog.Builder sub_menu_dlg = new AlertDialog.Builder(this).setView(sub_menu);
        final AlertDialog tDlg = sub_menu_dlg.show();

        // The window attributes are copied and resized after show. For example, a 1080x1920
        // display gives a 864x960 dialog, at 80% of the width and 50% of the height.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(tDlg.getWindow().getAttributes());

        tDlg.getWindow().setBackgroundDrawableResource(R.drawable.shape1);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        params.width = (int)(metrics.widthPixels*0.8);

        params.height = (int)(metrics.heightPixels*0.5);

        tDlg.getWindow().setAttributes(params);

        LinearLayout story_history_list_view = sub_menu.findViewById(R.id.story_history_list_view);
        story_history_list_view.removeAllViews();

        for(int j=0;j<historyStories.size();j++){
            try {
                View story_view = LayoutInflater.from(this).inflate(R.layout.ai_story_view, null);
                TextView tv = story_view.findViewById(R.id.story_title_tv);
                tv.setTag(j);
                tv.setText(this.historyStories.get(j).getString("title_en"));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String selectedID = historyStories.get((Integer)v.getTag()).getString("story_id");
                            getNextStory(selectedID);
                            tDlg.cancel();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                story_history_list_view.addView(story_view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sub_menu.findViewById(R.id.story_history_close_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tDlg.cancel();
            }
        });

    }

    /**
     * The title feature is requested before setContentView, as the platform requires. user_id
     * comes from the "setting" preferences and defaults to "". The history and first-story
     * requests run at the same time, and their replies can arrive in either order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.ai_tutor);

        this.sub_album_id = getIntent().getStringExtra("sub_album_id");

        view = getWindow().getDecorView();
        user_id = getSharedPreferences("setting",0).getString("user_id","");
        getHistoryStories();
        getNextStory("");

        view.findViewById(R.id.ai_tutor_history_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showHistoryList();
            }
        });
        view.findViewById(R.id.ai_tutor_close_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AITutor.this.finish();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Request code 1 matches the request made in refreshView. The Recorder is created only
        // when the first result is a grant.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("aaaa", "record permission is granted");
                audioRecord = new Recorder();
            }
            else {
                Toast toast = Toast.makeText(AITutor.this, "请先开启录音权限", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Pairs the story metadata with its processed line list; a line's index in sent_list is also
     * its row index and the "no" sent to the server.
     */
    class StoryInfo{
        public JSONObject story_data;
        public List<JSONObject> sent_list;

        public StoryInfo(JSONObject story_data,List<JSONObject> sent_list){
            this.story_data = story_data;
            this.sent_list = sent_list;
        }
    }

}
