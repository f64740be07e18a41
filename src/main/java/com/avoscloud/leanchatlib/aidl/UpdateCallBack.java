package com.avoscloud.leanchatlib.aidl;

/*
 * Class function: 回调接口
 * */
public interface UpdateCallBack
{
    /**
     * The meaning of state and data is left to each implementer.
     */
    public void callback(int state, String data);
}
