/*
 * Runs as an unbound Android service that on each start checks whether XHClient is online. If it
 * is not, the service makes sure a user id exists, initializes storage, starts a background
 * offline-message sync, registers event listeners and logs in through MLOC.initStarrtc. The sync
 * thread fetches the user's group ids, then repeatedly builds per-group queries from locally
 * stored create times and pulls pages of messages. It writes them as history entries, reader
 * updates or stored messages until a page comes back empty, 50 pages have been handled, or a
 * request fails. The static isSyncDate flag marks the sync, and every path that ends it clears the
 * flag, sends AEVENT_UPDATE_MSG_LIST, flushes MLOC's temp lists and marks sending messages as
 * failed.
 */
package com.elbefen.imstarrtc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.bean.MessageBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.AppFileSystem;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;
import com.elbefen.imstarrtc.helper.NumAddSubMulDiv;
import com.elbefen.imstarrtc.utils.AEvent;
import com.elbefen.imstarrtc.utils.IEventListener;
import com.starrtc.starrtcsdk.api.XHClient;
import com.starrtc.starrtcsdk.apiInterface.IXHResultCallback;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台service
 * 作用：同步离线消息，掉线或被踢时重新登录
 */

public class KeepLiveService extends Service implements IEventListener{
    /**
     * Static, so it is shared by every instance and by the sync thread; it is set true when a sync
     * thread starts, read as the loop condition, and cleared on each path that ends the sync.
     */
    public static boolean isSyncDate;//用于标记是否正在同步离线数据
    public KeepLiveService() {
    }
    /**
     * Set from XHClient's online state in initFree and set true after a successful re-login in
     * dispatchEvent; only initFree can set it back to false.
     */
    public boolean isLoginStarrtc=false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this instance from the events addListener registered.
        removeListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request; when the client already reports online, initFree does
        // nothing further, so repeated starts only re-run MLOC.init.
        initSDK();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // requests.
        return null;
    }

    private void initSDK(){
        // MLOC.init is called before initFree, which reads MLOC.userId and MLOC.appContext.
        MLOC.init(this);
        initFree();
    }

    private void initFree(){
        //判断是否在线，不在线就登录
        isLoginStarrtc = XHClient.getInstance().getIsOnline();
        Log.e("uni交互:","isLogin"+isLoginStarrtc);
        if(!isLoginStarrtc){//登录StarRTC
            // A new id is generated only when the stored id is the empty string; an existing id is
            // kept, and in that case the cache paths below are not rebuilt here.
            if(MLOC.userId.equals("")) {
                //没有用户id时生成一个随机id
                MLOC.userId = ""+(new SecureRandom().nextInt(900000) + 100000);
                MLOC.saveUserId(MLOC.userId);
                // Each cache path includes the new id, so every generated user id gets its own
                // video, image and voice folders; createFileDir is called only after all three
                // paths are set.
                AppFileSystem.videoCache = "/video/videocache"+MLOC.userId+"/";
                AppFileSystem.imgCache = "/img/imgcache"+MLOC.userId+"/";
                AppFileSystem.voiceCache = "/voice/voicecache"+MLOC.userId+"/";
                AppFileSystem.createFileDir(MLOC.appContext);
            }
            // initDB runs before getOnlineMsgData, whose thread reads and writes through CoreDB.
            MLOC.initDB(MLOC.appContext);
            //获取离线消息 第一次登录获取离线数据
            getOnlineMsgData();
            // The sync thread is already running by now, so registering listeners and the login in
            // MLOC.initStarrtc proceed alongside the sync rather than after it.
            addListener();
            MLOC.initStarrtc();
        }
    }

    /**
     * Start of the current sync; reset on each getOnlineMsgData call and used only to log the
     * total duration.
     */
    long syncStartTime=System.currentTimeMillis();
    /**
     * Runs the whole sync on a new thread so the service's start call returns at once; the caller
     * gets no result, only the AEVENT_UPDATE_MSG_LIST notifications at the start and end.
     */
    public void getOnlineMsgData(){
        syncStartTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                isSyncDate=true;
                // The first notification is sent with isSyncDate already true, so listeners that
                // read the flag can see that a sync is under way.
                AEvent.notifyListener("AEVENT_UPDATE_MSG_LIST", true, null);
                Log.e("KeepLiveService获取数据 ", "同步状态 isSyncDate=" + isSyncDate+" 时间："+System.currentTimeMillis());

                // The group-id reply must carry code 200 and a data string that decodes to a JSON
                // array of group ids; anything else ends the sync through the else branch or the
                // catch.
                String res = NetInterfaceLayer.http_getUserGroupId(MLOC.userId);
                try {
                    JSONObject groupReplyJO = new JSONObject(res);
                    if(groupReplyJO.optInt("code")==200){
                        String groupIdData = NetInterfaceLayer.des3.decode(groupReplyJO.optString("data"));
                        JSONArray groupIdJA = new JSONArray(groupIdData);
                        JSONArray c2cIdJA = new JSONArray();

                        /**
                         * 结合本地历史消息的创建时间，循环查询服务器的新消息
                         */
                        int resCount=0;
                        Log.e("KeepLiveService获取数据 ","该用户所加的群:"+groupIdJA);
                        // Each round reads CoreDB.getCreateTimeById again before building its
                        // query; the loop ends only when a path below clears isSyncDate or breaks
                        // out.
                        while(isSyncDate){
                            resCount++;
                            long dataTime = System.currentTimeMillis();
                            //已经在本地创建表的群
                            JSONArray localCreateTimeJA = CoreDB.getCreateTimeById();
                            Log.e("KeepLiveService获取数据 ","该用户本地存在的群:"+localCreateTimeJA);
                            JSONArray queryMsgJA = new JSONArray();
                            // Example: server groups ["g1","g2"] and one local entry
                            // {conversation_id:"g2", createtime:"170"} give g1 with createtime 0
                            // (no match, added at the last index) and g2 with createtime "170".
                            for (int i=0;i<groupIdJA.length();i++){
                                String groupIdChild = groupIdJA.optString(i);
                                // For each server group exactly one query entry is added. A match
                                // in the local list breaks out, and the else-if fires only at the
                                // last index when nothing matched.
                                if(localCreateTimeJA.length()!=0){
                                    //取本地最近创建时间作为同步条件
                                    for(int j=0;j<localCreateTimeJA.length();j++){
                                        JSONObject queryMsg = new JSONObject();
                                        String conversation_id = localCreateTimeJA.optJSONObject(j).optString("conversation_id");
                                        String createtime = localCreateTimeJA.optJSONObject(j).optString("createtime");
                                        if(conversation_id.equals(groupIdChild)){
                                            queryMsg.put("conversation_id",groupIdChild);
                                            queryMsg.put("user_id",MLOC.userId);
                                            queryMsg.put("createtime",createtime);
                                            queryMsgJA.put(queryMsg);
                                            break;
                                            //数据库存在其它群，但不存该群
                                        }else if(j==localCreateTimeJA.length()-1){
                                            queryMsg.put("conversation_id",groupIdChild);
                                            queryMsg.put("user_id",MLOC.userId);
                                            queryMsg.put("createtime",0);
                                            queryMsgJA.put(queryMsg);
                                        }
                                    }
                                }else{
                                    JSONObject queryMsg = new JSONObject();
                                    queryMsg.put("conversation_id",groupIdChild);
                                    queryMsg.put("user_id",MLOC.userId);
                                    queryMsg.put("createtime",0);
                                    queryMsgJA.put(queryMsg);
                                }
                            }
                            Log.e("KeepLiveService获取数据 ","查询消息的传值:"+queryMsgJA);
                            // The query array holds one entry per server group, each with
                            // conversation_id, user_id and createtime; with no server groups it is
                            // sent empty.
                            String res2 = NetInterfaceLayer.http_query_msg(queryMsgJA);
                            JSONObject pageReplyJO = new JSONObject(res2);
                            // A page reply without code 200 ends the sync in the else branch
                            // below; with 200 its data decodes to an array of conversations.
                            if(pageReplyJO.optInt("code")==200){
                                String pageData = NetInterfaceLayer.des3.decode(pageReplyJO.optString("data"));
                                JSONArray pageJA = new JSONArray(pageData);
                                Log.e("KeepLiveService获取数据 ","返回的数据data2JA"+pageJA);
                                // resCount is checked after its increment and after this round's
                                // request, so in round 51 the request is still made but its page
                                // is not processed; at most 50 pages are written.
                                if(pageJA.length()==0||resCount>50){//返回为空或次数过多就停止，不然死循环
                                    Log.e("KeepLiveService获取数据 ","总共耗时："+NumAddSubMulDiv.divStr(String.valueOf(System.currentTimeMillis()-syncStartTime),"1000",2));
                                    isSyncDate=false;
                                    AEvent.notifyListener("AEVENT_UPDATE_MSG_LIST",true,null);
                                    // Temp messages are written before sending messages are marked
                                    // failed, on this and every other end path.
                                    saveTempMessages();
                                    CoreDB.setSendingMsgToFail();
                                    break;
                                }

                                // Each page entry is one conversation with a msg array; a missing
                                // array makes msg null, and the exception that follows ends the
                                // sync through the catch.
                                for(int j=0;j<pageJA.length();j++){
                                    JSONObject conversationJO = pageJA.optJSONObject(j);
                                    String conversation_id = conversationJO.optString("conversation_id");
                                    JSONArray msg = conversationJO.optJSONArray("msg");
                                    JSONObject msgJO = new JSONObject();
                                    for(int k=0;k<msg.length();k++){
                                        msgJO = msg.optJSONObject(k);
                                        // This encoded form of the whole message JSON is what
                                        // saveMessage stores as content in the final branch.
                                        String msgEncode = NetInterfaceLayer.des3.encode(msgJO.toString());
                                        String session_id = msgJO.optString("session_id");
                                        //不是C2C
                                        if(!CoreDB.isExistenceC2C(msgJO.optString("session_id"))&&(msgJO.optString("type").equals("isRead")||(msgJO.optString("type").equals("group_kickout"))||msgJO.optString("type").equals("group_exit"))){

                                            //系统消息不创建消息表
                                            HistoryBean historyBean = new HistoryBean();
                                            historyBean.setType("group");
                                            historyBean.setGroupInfo(msgJO.optString("group_info"));
                                            // nick_name is preferred for the display name, with
                                            // name as the fallback when it is empty; the avatar
                                            // comes from group_avatar unless group_info is empty,
                                            // then from avatar.
                                            if(msgJO.optString("nick_name").isEmpty()){
                                                historyBean.setGroupName(msgJO.optString("name"));
                                            }else{
                                                historyBean.setGroupName(msgJO.optString("nick_name"));
                                            }
                                            if(msgJO.optString("group_info").isEmpty()){
                                                historyBean.setGroup_avatar(msgJO.optString("avatar"));
                                            }else{
                                                historyBean.setGroup_avatar(msgJO.optString("group_avatar"));
                                            }
                                            historyBean.setSessionID(msgJO.optString("session_id"));//聊天id
                                            historyBean.setGroupId(msgJO.optString("session_id"));//真实id
                                            // For group_kickout the conversation id is taken from
                                            // session_id; other types use the message's own
                                            // conversation_id field.
                                            if(msgJO.optString("type").equals("group_kickout")){
                                                historyBean.setConversation_id(msgJO.optString("session_id"));//真实id
                                            }else{
                                                historyBean.setConversation_id(msgJO.optString("conversation_id"));//真实id
                                            }
                                            historyBean.setLastTimeLong(msgJO.optLong("createtime"));
                                            historyBean.setLastMsg(NetInterfaceLayer.des3.encode(msgJO.toString()));
                                            // Each bean carries a new-message count of 1 for this
                                            // single message.
                                            historyBean.setNewMsgCount(1);

                                            MLOC.addHistory(historyBean,false);
                                            MLOC.updateHistory(historyBean);//更新群聊
                                            CoreDB.updateHistoryAvatar(historyBean);
                                        }else if(msgJO.optString("type").equals("isRead")){
                                            String session_id1=msgJO.optString("session_id");
                                            String content = msgJO.optString("content");
                                            String msg_uid = msgJO.optString("msg_uid");
                                            // content holds one reader id or several joined by
                                            // commas, each marked as a reader of msg_uid.
                                            if(content.indexOf(",")!=-1){
                                                String[] readId_s = content.split(",");
                                                for(int h=0;h<readId_s.length;h++){
                                                    CoreDB.updateReader(session_id1,readId_s[h],msg_uid);
                                                }
                                            }else{
                                                CoreDB.updateReader(session_id1,content,msg_uid);
                                            }
                                            HistoryBean his = new HistoryBean();
                                            his.setSessionID(msgJO.optString("session_id"));
                                            his.setLastTime(msgJO.optString("createtime"));
                                            // After the readers are marked, only the session's
                                            // last time is updated from the message's createtime;
                                            // no history text changes.
                                            CoreDB.updateHistoryTime(his);
                                        }else if(msgJO.optString("type").equals("group_kickout") && !msgJO.optString("real_session_id").isEmpty()){
                                            // For a C2C group_kickout carrying real_session_id,
                                            // the history row keyed by msg_uid gets its time
                                            // updated; without real_session_id the message falls
                                            // to the final branch and is stored.
                                            HistoryBean his = new HistoryBean();
                                            his.setSessionID(msgJO.optString("msg_uid"));
                                            his.setLastTime(msgJO.optString("createtime"));
                                            CoreDB.updateHistoryTime(his);
                                        }else if(msgJO.optString("type").equals("group_exit")){
                                            // A C2C group_exit updates only avatar, group info and
                                            // last time; no last message or new-message count is
                                            // set.
                                            HistoryBean historyBean = new HistoryBean();
                                            historyBean.setSessionID(msgJO.optString("session_id"));//真实id
                                            historyBean.setGroupId(msgJO.optString("session_id"));
                                            historyBean.setGroup_avatar(msgJO.optString("group_avatar"));
                                            historyBean.setGroupInfo(msgJO.optString("group_info"));
                                            historyBean.setLastTime(msgJO.optString("createtime"));
                                            MLOC.updateHistory(historyBean);//更新群聊
                                            CoreDB.updateHistoryAvatar(historyBean);
                                            CoreDB.updateHistoryTime(historyBean);
                                        }else{
                                /**
                                 * 写入本地消息
                                 */
                                            HistoryBean historyBean = new HistoryBean();
                                            // Any other type, including group_kickout without
                                            // real_session_id on a C2C session, gets the same
                                            // history update as the first branch plus a stored
                                            // message.
                                            historyBean.setType("group");
                                            historyBean.setGroupInfo(msgJO.optString("group_info"));
                                            if(msgJO.optString("nick_name").isEmpty()){
                                                historyBean.setGroupName(msgJO.optString("name"));
                                            }else{
                                                historyBean.setGroupName(msgJO.optString("nick_name"));
                                            }
                                            if(msgJO.optString("group_info").isEmpty()){
                                                historyBean.setGroup_avatar(msgJO.optString("avatar"));
                                            }else{
                                                historyBean.setGroup_avatar(msgJO.optString("group_avatar"));
                                            }
                                            historyBean.setSessionID(msgJO.optString("session_id"));//聊天id
                                            historyBean.setGroupId(msgJO.optString("session_id"));//真实id
                                            if(msgJO.optString("type").equals("group_kickout")){
                                                historyBean.setConversation_id(msgJO.optString("session_id"));//真实id
                                            }else{
                                                historyBean.setConversation_id(msgJO.optString("conversation_id"));//真实id
                                            }
                                            historyBean.setLastTimeLong(msgJO.optLong("createtime"));
                                            historyBean.setLastMsg(NetInterfaceLayer.des3.encode(msgJO.toString()));
                                            historyBean.setNewMsgCount(1);

                                            MLOC.addHistory(historyBean,false);
                                            MLOC.updateHistory(historyBean);//更新群聊
                                            CoreDB.updateHistoryAvatar(historyBean);
                                            // createMsgTable is called for the session before
                                            // saveMessage stores into it.
                                            CoreDB.createMsgTable(session_id);
                                            // Arguments follow the order used in saveTempMessages:
                                            // msg id, session, conversation, time, encoded
                                            // content, msg_uid in the fromId position, then 1
                                            // where saveTempMessages passes 0, type, an empty own
                                            // avatar, the sender's avatar, an empty own name,
                                            // user_name and send status "2".
                                            MLOC.saveMessage(true,msgJO.optString("msg_id"),msgJO.optString("session_id"),msgJO.optString("conversation_id"),
                                                    msgJO.optLong("createtime"),msgEncode,msgJO.optString("msg_uid"),1,msgJO.optString("type"),"", msgJO.optString("avatar"),"",msgJO.optString("user_name"),"2");
                                        }
                                    }
                                }
                            }else{
                                // A failed page query ends the sync the same way as a failed
                                // group-id query: clear the flag, notify, save the messages kept
                                // during the sync, and mark sending messages as failed.
                                isSyncDate=false;
                                AEvent.notifyListener("AEVENT_UPDATE_MSG_LIST", true, null);
                                saveTempMessages();
                                CoreDB.setSendingMsgToFail();
                            }
                            // Logged every round, including one that ended by a failed query; the
                            // round's time is measured from dataTime, set at the round's start.
                            Log.e("KeepLiveService获取数据 ","第 "+resCount+"次大循环100条数据耗时："+ NumAddSubMulDiv.divStr(String.valueOf(System.currentTimeMillis()-dataTime),"1000",2));
                        }


                    }else{
                        // A group-id reply without code 200 ends the sync before any page query is
                        // made.
                        isSyncDate=false;
                        AEvent.notifyListener("AEVENT_UPDATE_MSG_LIST", true, null);
                        saveTempMessages();
                        CoreDB.setSendingMsgToFail();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that is not JSON or lacks a part ends the sync like a failed query.
                    isSyncDate=false;
                    AEvent.notifyListener("AEVENT_UPDATE_MSG_LIST", true, null);
                    saveTempMessages();
                    CoreDB.setSendingMsgToFail();
                }
            }
        }).start();
    }

    /**
     * 保存同步期间暂存的消息
     */
    private void saveTempMessages(){
        // Each content bean is saved with 0 in the position where sync-stored messages pass 1,
        // then each history bean is added and updated.
        for(int i=0;i<MLOC.tempMessageContentBeanList.size();i++){
            MessageBean m=MLOC.tempMessageContentBeanList.get(i);
            MLOC.saveMessage(true,m.getMsgId(),m.getSessionID(),m.getConversation_id(),m.getTimeLong(),m.getMsg(),m.getFromId(),
                    0,m.getType(),m.getMyAvatar(), m.getOtherAvatar(),m.getMyName(),m.getOtherName(),m.getSendStatus());
        }
        for(int i=0;i<MLOC.tempMessageHistoryBeanList.size();i++){//保存聊天列表
            HistoryBean h=MLOC.tempMessageHistoryBeanList.get(i);
            MLOC.addHistory(h,false);
            MLOC.updateHistory(h);
        }
        // Clearing comes after both loops, so an entry is dropped only once it has been passed to
        // saveMessage or addHistory.
        MLOC.tempMessageContentBeanList.clear();
        MLOC.tempMessageHistoryBeanList.clear();
    }

    @Override
    public void dispatchEvent(String aEventID, boolean success, Object eventObj) {
        // Handles the events this instance registered in addListener; AEVENT_VOIP_REV_CALLING and
        // its audio variant are registered but fall to the default case and do nothing.
        switch (aEventID){
            case "AEVENT_VOIP_P2P_REV_CALLING":
                if(MLOC.canPickupVoip){
                    //来电在这里不做处理
                }
                break;
            case "AEVENT_VOIP_P2P_REV_CALLING_AUDIO":
                if(MLOC.canPickupVoip){
                    //来电在这里不做处理
                }
                break;
            case "AEVENT_C2C_REV_MSG":
                // C2C and system messages both set the same C2C flag; group messages set the group
                // flag.
                MLOC.hasNewC2CMsg = true;
                break;
            case "AEVENT_REV_SYSTEM_MSG":
                MLOC.hasNewC2CMsg = true;
                break;
            case "AEVENT_GROUP_REV_MSG":
                MLOC.hasNewGroupMsg = true;
                break;
            case "AEVENT_LOGOUT":
                // Listeners are removed before stopSelf, and onDestroy calls removeListener again
                // when the service is destroyed.
                removeListener();
                stopSelf();
                break;
            case "AEVENT_USER_KICKED":
            case "AEVENT_CONN_DEATH":
                //重新登录星云
                MLOC.d("KeepLiveService","AEVENT_USER_KICKED OR AEVENT_CONN_DEATH");
                // On success only isLoginStarrtc is set; on failure the error text is shown and no
                // retry is made from here.
                XHClient.getInstance().getLoginManager().loginFree(new IXHResultCallback() {
                    @Override
                    public void success(Object data) {
                        MLOC.d("KeepLiveService","loginSuccess");
                        isLoginStarrtc=true;
                    }

                    @Override
                    public void failed(String errMsg) {
                        MLOC.d("KeepLiveService","loginFailed "+errMsg);
                        MLOC.showMsg(KeepLiveService.this,errMsg);
                    }
                });
                break;
            case "AEVENT_VOIP_REV_CALLING"://视频呼叫
            case "AEVENT_VOIP_REV_CALLING_AUDIO"://语音呼叫
            default:
                break;
        }
    }

    private void addListener() {
        //带结果的监听放在这里，做离线监听
        AEvent.addListener("AEVENT_LOGOUT", this);
        AEvent.addListener("AEVENT_VOIP_REV_CALLING", this);
        AEvent.addListener("AEVENT_VOIP_REV_CALLING_AUDIO", this);
        AEvent.addListener("AEVENT_VOIP_P2P_REV_CALLING", this);
        AEvent.addListener("AEVENT_C2C_REV_MSG", this);
        AEvent.addListener("AEVENT_REV_SYSTEM_MSG", this);
        AEvent.addListener("AEVENT_GROUP_REV_MSG", this);
        AEvent.addListener("AEVENT_USER_KICKED",this);
        AEvent.addListener("AEVENT_CONN_DEATH",this);
    }
    private void removeListener() {
        // Unregisters the same nine events; called from onDestroy and on logout.
        AEvent.removeListener("AEVENT_LOGOUT",this);
        AEvent.removeListener("AEVENT_VOIP_REV_CALLING", this);
        AEvent.removeListener("AEVENT_VOIP_REV_CALLING_AUDIO", this);
        AEvent.removeListener("AEVENT_VOIP_P2P_REV_CALLING", this);
        AEvent.removeListener("AEVENT_C2C_REV_MSG",this);
        AEvent.removeListener("AEVENT_REV_SYSTEM_MSG",this);
        AEvent.removeListener("AEVENT_GROUP_REV_MSG",this);
        AEvent.removeListener("AEVENT_USER_KICKED",this);
        AEvent.removeListener("AEVENT_CONN_DEATH",this);
    }
}
