/*
 * Handles a push broadcast whose payload is a JSON string in the extra "com.avos.avoscloud.Data":
 * it shows the whole payload in a long toast, reads its "type", and for a "RemoveFriend" message
 * compares the "to" id with the logged-in user's object id.
 */
package com.android.dblside.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.avos.avoscloud.AVUser;
import com.avoscloud.leanchatlib.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCustomReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        // A payload that is not valid JSON, or that lacks "type", "from" or "to", throws
        // JSONException, which the catch swallows.
        try {
            JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
            ToastUtil.makeText(context, json.toString(), Toast.LENGTH_LONG).show();
            String type = json.get("type").toString();
            String fromuid = "";
            if("RemoveFriend".equalsIgnoreCase(type)){
                fromuid = json.get("from").toString();
                String touid = json.get("to").toString();
                AVUser curuser =AVUser.getCurrentUser();
                if(null != curuser){
                    if(touid.equalsIgnoreCase(AVUser.getCurrentUser().getObjectId())){
                    }
                }
            }

        } catch (JSONException e) {

        }
    }


}
