/*
 * Shows a list of sub-albums fetched from the server and opens one on tap. The first onCreateView
 * posts a sub_album_list request on a worker thread, and the reply text reaches the handler as
 * message 1. The handler replaces subAlbumList and rebuilds the rows. Each row then downloads its
 * cover on its own thread and sends it back as message 2 with the row index, so the handler can
 * set the image on the matching child. A tap on a cover opens the login screen or the tutor
 * screen, depending on whether a user_id is stored.
 */
package com.norromex.tongtu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FmTwoView extends Fragment {
    private View view = null;
    /**
     * Changed only in the handler from the latest reply; its positions match the child order of
     * sub_album_list_view, which message 2 relies on.
     */
    List<JSONObject> subAlbumList = new ArrayList<>();

    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // A reply that arrives after the page was destroyed has no screen to fill.
            if(getActivity() == null){
                return false;
            }
            if(msg.what == 1){
                String msg_info = (String)msg.obj;      // list
                try {
                    JSONObject recObj = new JSONObject(msg_info);
                    JSONArray subAlbumArray = recObj.getJSONArray("sub_album_list");

                    // Cleared only after the reply parsed and held the array, so a malformed reply
                    // leaves the old entries and rows in place.
                    subAlbumList.clear();
                    for(int idx = 0; idx < subAlbumArray.length(); ++idx){
                        JSONObject obj =  (JSONObject) subAlbumArray.get(idx);
                        subAlbumList.add(obj);
                    }

                    refreshAlbumList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(msg.what == 2){
                try {
                    JSONObject recObj = (JSONObject)msg.obj;

                    LinearLayout ll = view.findViewById(R.id.sub_album_list_view);
                    // idx is the position the row was added at in refreshAlbumList, so it picks
                    // that row's cover view.
                    View v = ll.getChildAt(recObj.getInt("idx"));
                    ImageView iv = v.findViewById(R.id.sub_album_iv);
                    // JSONObject.put drops a null value on the sender side, so for a null bitmap
                    // get throws here and the cover stays as inflated.
                    iv.setImageBitmap((Bitmap) recObj.get("bitmap"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }
    });

    /**
     * 刷新专辑列表
     */
    private void refreshAlbumList(){
        LinearLayout ll = view.findViewById(R.id.sub_album_list_view);
        // All rows are rebuilt from scratch; a cover still in flight from an earlier build lands
        // on whichever row now has its index.
        ll.removeAllViews();

        for(int idx = 0; idx < subAlbumList.size(); ++idx){
            // Copied to a final local so the download thread and the click listener each keep
            // their own position.
            final int index = idx;

            View newItemView = LayoutInflater.from(getActivity()).inflate(R.layout.ai_sub_album_view, null);
            ll.addView(newItemView);

            // 专辑封面刷新
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        JSONObject subAlbum = subAlbumList.get(index);
                        String urlPath = subAlbum.getString("cover_image_url");
                        Bitmap bitmap = UrlHttps.getBitmapFromURL(urlPath);

                        Message msg = new Message();
                        msg.what = 2;

                        JSONObject sendObj = new JSONObject();
                        // The JSONObject only carries the values: put stores the Bitmap and the
                        // index as plain objects for the handler to read back.
                        sendObj.put("bitmap", bitmap);
                        sendObj.put("idx", index);

                        msg.obj = sendObj;

                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // 专辑选择打开
            View iv = newItemView.findViewById(R.id.sub_album_iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 读取userId
                    SharedPreferences preferences = getActivity().getSharedPreferences("setting", 0);
                    // Read at tap time, so a login made after the list loaded takes effect without
                    // a refresh.
                    String user_id = preferences.getString("user_id", "");

                    Intent intent = new Intent();
                    if(user_id.equals("")){
                        intent.setClass(getActivity(), LogIn.class);
                    }else{
                        try {
                            intent.putExtra("sub_album_id", subAlbumList.get(index).getString("album_id"));
                            intent.setClass(getActivity(), AITutor.class);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    startActivity(intent);
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view == null){
            view = inflater.inflate(R.layout.fm_two_view, container, false);

            // Runs only when the view is first created, since it is cached. The request asks for
            // album S00H with an empty user_id, and a failure only prints a stack trace, leaving
            // the list empty.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try{
                        JSONObject data = new JSONObject();
                        data.put("user_id", "");
                        data.put("album_id", "S00H");

                        JSONObject json = new JSONObject();
                        json.put("type", "sub_album_list");
                        json.put("data", data);

                        String json_res = UrlHttps.post("https://api.app-service.example/tongtu", json);

                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = json_res;

                        handler.sendMessage(msg);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        return view;
    }
}
