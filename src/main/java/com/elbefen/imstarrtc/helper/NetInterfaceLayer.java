/*
 * Builds requests for the server API and returns each raw response body as a string. The two
 * upload methods post files as multipart to MLOC.imgIP plus the upload path. Before sending,
 * pictures are swapped for a compressed copy in the image cache, and progress goes to an
 * Upload_Progress as a percentage of bytes. The group, user and message calls put MLOC.projectTag
 * and ids into a JSON object and encode it with the shared des3 instance. They then send it either
 * URL-encoded as the "parameter" query value of a GET, or wrapped as {"parameter": ...} in a JSON
 * body for POST, PUT or DELETE. Caught exceptions are printed and turn into "" for uploads and
 * null for the GET helpers, http_sendMsg and http_get_user_lists.
 */
package com.elbefen.imstarrtc.helper;

import android.util.Log;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.utils.DateUtil;

import java.io.File;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主要是说接口层和底层接口
 * 
 */
public class NetInterfaceLayer {
	////////////////////////////////上传文件时的进度回调
	public static interface Upload_Progress {
		/**
		 * Receives the value computed in the transfer listener: values above 100 become 99, so 100
		 * itself can still arrive.
		 */
		void Progress(final int progress);
	}
	/**
	 * One static instance serves every encoding call in this class.
	 */
	public static DES3 des3 = new DES3();
	/**
	 * Returns the server's body, or "" when any exception is caught; the client's connection
	 * manager is shut down in the finally block after the body has been read.
	 */
	public static String http_upload_file(String filepath,Upload_Progress uploadProgress){
		String url;
		try {
			// A new client is made per call and closed in the finally block.
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(MLOC.imgIP+"api/app/v0/upload");
			try {
				// Only paths that getFileType reports as "pic" take the compression step; other
				// files are sent unchanged.
				if(AppHelperBase.getFileType(filepath).equals("pic")){
					//压缩的图片没有压缩过
					String filepath_z = AppFileSystem.savePath+AppFileSystem.imgCache + DataDispose.getStringMD5(filepath)+"1.jpg";
					File file_z = new File(filepath_z);
					// A zero-length cache file counts as missing, so it is compressed again.
					if(file_z.exists() && file_z.length()>0){
						filepath = filepath_z;
					}else{
						//进行压缩的图片上传，这样得更快
						filepath = FileDispose.compressImageToFile(filepath, filepath_z, 400);
					}
				}
				// The file is opened after the swap, so progress is measured against the
				// compressed size.
				final File file = new File(filepath);
				CustomMultipartEntity famultipartEntity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						if(uploadProgress!=null){
							// Example: 2048 bytes sent of a 4096-byte file gives (2048 / 4096.0) *
							// 100 = 50.
							int progress = (int) ((num / (double) file.length()) * 100);
							if(progress > 100){
								progress = 99;
							}
							uploadProgress.Progress(progress);
						}
					}
				});
				Log.e("filename", "filename="+file.getName());
				// Two parts per upload: "file" carries the bytes and "mobile_file_post_name"
				// carries the file name.
				famultipartEntity.addPart("file", new FileBody(file));
				famultipartEntity.addPart("mobile_file_post_name", new StringBody(file.getName()));
				httpPost.setEntity(famultipartEntity);
				HttpResponse response = httpClient.execute(httpPost, localContext);
				HttpEntity reEntity = response.getEntity();
				// The whole body is read here, before the finally block shuts the connection down.
				url = EntityUtils.toString(reEntity);
				return url;
			} catch (Exception exception) {
				exception.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception was caught.
		return "";
	}

	/**
	 * Sends all paths in one multipart request and returns the body, or "" on a caught exception.
	 */
	public static String upload_files(JSONArray filepaths,Upload_Progress uploadProgress) {
		String url;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(MLOC.imgIP+"api/app/v0/upload");
			try {
				// An array, so the anonymous listener can read the total; len[1] holds the sum of
				// the file sizes.
				final long len[] = new long[2];
				len[0] = 0;
				len[1] = 0;
				for (int i = 0; i < filepaths.length(); i++) {
					// The sizes come from the original paths, before any picture is replaced by
					// its compressed copy.
					len[1] += new File(filepaths.optString(i)).length();
				}

				CustomMultipartEntity famultipartEntity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						if(uploadProgress!=null){
							// Example: with a total of 2000 and 500 bytes sent, the listener
							// reports 25.
							int progress = (int) ((num / (double) len[1]) * 100);
							if(progress > 100){
								progress = 99;
							}
							uploadProgress.Progress(progress);
						}
					}
				});
				for (int i = 0; i < filepaths.length(); i++) {
					String filepath = filepaths.optString(i);
					if(AppHelperBase.getFileType(filepath).equals("pic")){
						//压缩的图片没有压缩过
						String filepath_z = AppFileSystem.savePath+AppFileSystem.imgCache + DataDispose.getStringMD5(filepath)+"1.jpg";
						File file_z = new File(filepath_z);
						if(file_z.exists() && file_z.length()>0){
							filepath = filepath_z;
						}else{
							//进行压缩的图片上传，这样得更快
							filepath = FileDispose.compressImageToFile(filepath, filepath_z, 400);
						}
					}
					File file = new File(filepath);
					// Parts are indexed by position: file0, mobile_file_post_name0, file1, and so
					// on.
					famultipartEntity.addPart("file"+i, new FileBody(file));
					famultipartEntity.addPart("mobile_file_post_name"+i, new StringBody(file.getName()));
				}
				
				httpPost.setEntity(famultipartEntity);
				HttpResponse response = httpClient.execute(httpPost, localContext);
				HttpEntity reEntity = response.getEntity();
				url = EntityUtils.toString(reEntity);
				return url;
			} catch (Exception exception) {
				exception.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	////////////////获取群信息
	public static String http_getGroupInfo(String group_id) {
		// Builds {project, group_id} and encodes it; a caught exception returns null.
		JSONObject jsonObject = new JSONObject();
		try{
			jsonObject.put("project", MLOC.projectTag);
			jsonObject.put("group_id", group_id);
			String str  = des3.encode(jsonObject.toString());
			// URL-encoding in UTF-8 keeps any characters reserved in a query string intact in the
			// parameter value.
			str = HttpHelper.get_Https_Get(MLOC.ipAdd+"api/v0/group"+ "?parameter="+ URLEncoder.encode(str, "utf-8"));
			return str;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	////////////////创建群
	public static String http_createGroup(String group_id,String avatar,JSONArray user) {
		// The inner object holds the fields; the outer object carries only the encoded inner text
		// under "parameter".
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonObject2 = new JSONObject();
		try{
			jsonObject.put("project", MLOC.projectTag);
			jsonObject.put("group_id", group_id);
			jsonObject.put("avatar", avatar);
			jsonObject.put("users", user);
			jsonObject2.put("parameter", des3.encode(jsonObject.toString()));
		}catch(Exception e){
			e.printStackTrace();
		}
		// This call sits outside the try, so an exception thrown by it reaches the caller.
		String str  = HttpHelper.get_Https_Post_JSON(MLOC.ipAdd+"api/v0/group",jsonObject2.toString());
		return str;
	}
	
	
	/////////////////添加群成员
	public static String http_addGroupMember(String group_id,JSONArray user) {
		// Same shape as group creation, posted to the group/user path without an avatar.
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonObject2 = new JSONObject();
		try{
			jsonObject.put("project", MLOC.projectTag);
			jsonObject.put("group_id", group_id);
			jsonObject.put("users", user);
			jsonObject2.put("parameter", des3.encode(jsonObject.toString()));
		}catch(Exception e){
			e.printStackTrace();
		}
		String str  = HttpHelper.get_Https_Post_JSON(MLOC.ipAdd+"api/v0/group/user",jsonObject2.toString());
		return str;
	}
	
	/////////////////删除群成员
	public static String http_delGroupMember(String group_id,String user_id) {
		// Sends the encoded body with the DELETE helper on the group/user path.
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonObject2 = new JSONObject();
		try{
			jsonObject.put("project", MLOC.projectTag);
			jsonObject.put("group_id", group_id);
			jsonObject.put("user_id", user_id);
			jsonObject2.put("parameter", des3.encode(jsonObject.toString()));
		}catch(Exception e){
			e.printStackTrace();
		}
		String str  = HttpHelper.get_Https_Delete_JSON(MLOC.ipAdd+"api/v0/group/user",jsonObject2.toString());
		return str;
	}
	
	////////////////修改群成员
	public static String http_updateGroupMember(String group_id,String user_id) {
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonObject2 = new JSONObject();
		try{
			jsonObject.put("project", MLOC.projectTag);
			jsonObject.put("group_id", group_id);
			jsonObject.put("user_id", user_id);
			// Stamps last_read_at with the device clock at call time, in "yyyy-MM-dd HH:mm:ss"
			// format.
			jsonObject.put("last_read_at", DateUtil.getDateToString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
			jsonObject2.put("parameter", des3.encode(jsonObject.toString()));
		}catch(Exception e){
			e.printStackTrace();
		}
		return HttpHelper.get_Https_Put_JSON(MLOC.ipAdd+"api/v0/group/user",jsonObject2.toString());
	}
	
	////////////////获得用户
	public static String http_getUserInfo(String user_id) {
		// Same GET pattern as the group lookup, on the user path with user_id.
		JSONObject jsonObject = new JSONObject();
		try{
			jsonObject.put("project", MLOC.projectTag);
			jsonObject.put("user_id", user_id);
			String str  = des3.encode(jsonObject.toString());
			str = HttpHelper.get_Https_Get(MLOC.ipAdd+"api/v0/user"+ "?parameter="+ URLEncoder.encode(str, "utf-8"));
			return str;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	//获得用户所在的群id
	public static String http_getUserGroupId(String user_id) {
		// Same GET pattern, on the user/group_id path.
		JSONObject jsonObject = new JSONObject();
		try{
			jsonObject.put("project", MLOC.projectTag);
			jsonObject.put("user_id", user_id);
			String str  = des3.encode(jsonObject.toString());
			str = HttpHelper.get_Https_Get(MLOC.ipAdd+"api/v0/user/group_id"+ "?parameter="+ URLEncoder.encode(str, "utf-8"));
			return str;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	//查询消息
	public static String http_query_msg(JSONArray query) {
		// The caller's array is nested under "query" next to the project tag.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("project", MLOC.projectTag);
			jsonObject.put("query", query);
			String str  = des3.encode(jsonObject.toString());
			str = HttpHelper.get_Https_Get(MLOC.ipAdd+"api/v0/message"+ "?parameter="+ URLEncoder.encode(str, "utf-8"));
			return str;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	//发送消息
	public static String http_sendMsg(JSONObject query){
		// The caller's object is encoded as given; no project tag is added here.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("parameter", des3.encode(query.toString()));
			String str  = HttpHelper.get_Https_Post_JSON(MLOC.ipAdd+"api/v0/message",jsonObject.toString());
			return str;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 
	 * @param type 0 用户列表 1 群组用户 2 角色用户 -1 使用url
	 * @param parameter 请求参数
	 * @param url type为-1时请求的地址
	 * @return 请求结果，type未知或出错时为null
	 */
	public static String http_get_user_lists(int type,String parameter,String url) {
		// Selects the endpoint by type; for example, type 1 calls MLOC.wnURl + "/get_group_users".
		// Any other type returns null.
		try {
			if(type==0){
				return HttpHelper.get_Https_Get_Ican(MLOC.wnURl+"/get_user_lists", parameter);
			}else if(type==1){
				return HttpHelper.get_Https_Get_Ican(MLOC.wnURl+"/get_group_users", parameter);
			}else if(type==2){
				return HttpHelper.get_Https_Get_Ican(MLOC.wnURl+"/get_role_users", parameter);
			}else if(type==-1){
				// Only type -1 uses the caller's url; for the other types url is ignored.
				return HttpHelper.get_Https_Get_Ican(url, parameter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
