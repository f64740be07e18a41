/*
 * Collects shared constant values: social-login app identifiers and scope, image file names,
 * broadcast names and action codes, preference keys, camera modes and message self-destruct
 * options. The three DESTRUCT arrays are parallel with six entries each, so one index picks one
 * option across all three: index 0 gives title "0.5秒", name "0.5" and value 1, while index 5 gives
 * normal mode with an empty name and value 0. MODE_SINGLECAMERA is derived as MODE_DOUBLECAMERA
 * plus one, so it equals 1.
 */
package com.avoscloud.leanchatlib.config;

/*
 * Class function: 定义常量接口，实现类直接访问常量
 * */
public interface Constants
{
    /*自己申请的新浪微博AppKey*/
    public static final String WB_APP_ID="YOUR_WB_APP_ID";
    public static final String REDIRECT_URL="http://www.sina.com";
    /**
     * Concatenation yields one comma-separated list without spaces; each piece but the last ends
     * in a comma, so no two entries run together.
     */
    public static final String SCOPE="email,direct_messages_read,direct_messages_write,"
            +"friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            +"follow_app_official_microblog,"+"invitation_write";

    /*自己申请的微信AppKey*/
    public static final String WX_APP_ID="YOUR_WX_APP_ID";
    public static final String WX_APP_SECRET="YOUR_WX_APP_SECRET";

    /*自己申请的QQappId*/
    public static final String QQ_APP_ID="YOUR_QQ_APP_ID";


    /*前后摄像头等图片文件名*/
    public static final String FILENAME_FIGURE="figure.png";
    public static final String FILENAME_FRONTCAMERA="frontCamera.jpg";
    public static final String FILENAME_BACKCAMERA="backCamera.jpg";
    public static final String FILENAME_COMBINE="camera.jpg";
    public static final String FILENAME_WEBTEMP="webtemp.jpg";

    //聊天界面broadcast
    public static final String BROADCAST_CHATUI="ChatUI";
    //照片处理结束broadcast
    public static final String BROADCAST_CAMERA_FINISH="CameraFinish";
    //消息system broadcast
    public static final String BROADCAST_NEW_MESSAGE="NewMessage";
    public static final String BROADCAST_STORYCENTER="storyCenter";
    //主界面broadcast
    public static final String BROADCAST_MAINUI="MainUI";

    //broadcast动作类型
    public static final int BROADCAST_EXIT_APP=0;
    /**
     * Action codes run from 0 to 3 and are all distinct, so a receiver can tell the actions apart
     * by comparing the integer alone.
     */
    public static final int BROADCAST_REMOVE_FRIEND=1;
    public static final int BROADCAST_ADD_REQUEST=2;
    public static final int BROADCAST_SHOW_MAINUI=3;

    //对方拒绝
    public static final int AVIMMessageStatusRejected=100;
    public static final boolean FRIEND_DESTRUCT_MODE=true;

    public static final String PREFERENCESKEY_LASTUSER = "lastuser";
    public static final String PREFERENCESKEY_LASTBG = "lastbg";
    public static final String PREFERENCESKEY_ADMIN = "admin_pref";
    public static final String PREFERENCESKEY_SLIDINGMENU = "slidingmenu_pref";
    public static final String PREFERENCESKEY_AVOIDDIST = "avoiddist_pref";
    public static final String PREFERENCESKEY_FIRSTLOGIN = "first_login";//判断是否第一次登入

    /**
     * These strings differ from the PREFERENCESKEY_ values, for example "lastuser_pref" versus
     * "lastuser", so the two LASTUSER constants are not interchangeable.
     */
    public static final String SHAREDPREFERENCES_NAME="rapidchat_pref";
    public static final String SHAREDPREFERENCES_LASTUSER = "lastuser_pref";


    //双摄像头模式
    public static final int MODE_DOUBLECAMERA=0;
    //    单/前后摄像头模式
    public static final int MODE_SINGLECAMERA=MODE_DOUBLECAMERA+1;

    //消息销毁模式title
    public static final String[] DESTRUCT_TITLES=new String[]{"0.5秒","1秒","2秒","5秒","10秒","正常模式"};
    //消息销毁模式值
    public static final String[] DESTRUCT_NAMES=new String[]{"0.5","1","2","5","10",""};
    //消息销毁模式value
    public static final Integer[] DESTRUCT_VALUES=new Integer[]{1,1,2,5,10,0};
    //图片压缩质量
    public static final int COMPRESS_QUALITY=100;


}
