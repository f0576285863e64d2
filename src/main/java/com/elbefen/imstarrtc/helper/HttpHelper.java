/*
 * Sends GET, POST, PUT and DELETE requests over HTTP or HTTPS to a given URL and turns each reply
 * into a String. Each request method picks HttpsURLConnection or HttpURLConnection by whether the
 * path starts with "https". It then sets headers (mostly X-Api-Token from MLOC.token), timeouts
 * and the method, writes a body where there is one, and passes the status code and connection to
 * returnData or returnData_http. Those two return the body on status 200 and otherwise a fixed
 * JSON string with a code and message. Failures come back the same way, as code-400 JSON rather
 * than thrown exceptions, except where noted.
 */
package com.elbefen.imstarrtc.helper;

import android.annotation.SuppressLint;
import android.util.Log;

import com.elbefen.imstarrtc.MLOC;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * http请求处理
 *
 */
public class HttpHelper {

    /**
     * 请求返回处理
     */
    public static String returnData(int result, HttpsURLConnection connection) {
        // Takes a status code the caller has already read, plus the open connection. On 200 it
        // returns the raw body, otherwise a fixed JSON error string. Every branch, including the
        // catch, disconnects the connection before returning.
        try {
            if (200 == result) {
                InputStream in = connection.getInputStream();
                // 得到网络返回的输入流
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies the stream 1024 bytes at a time into memory until read returns -1 at end
                // of stream. A 2500-byte body takes reads of up to 1024, 1024 and 452 bytes.
                byte buf[] = new byte[1024];
                int len = 0;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                // The whole body is decoded as UTF-8 only after all bytes are collected, so a
                // multi-byte character split across two 1024-byte reads still decodes correctly.
                String data = new String(out.toByteArray(), "UTF-8");
                connection.disconnect();
                return data;
            } else if (result == 400) {
                connection.disconnect();
                // Each status listed here (400, 401, 403, 404, 405, 429, 500, 503) gives a JSON
                // object whose code equals that status, with a fixed message; the server's own
                // response body is not read.
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            } else if (result == 401) {
                connection.disconnect();
                return "{\"code\":401,\"message\":\"未登录!\"}";
            } else if (result == 403) {
                connection.disconnect();
                return "{\"code\":403,\"message\":\"禁止访问!\"}";
            } else if (result == 404) {
                connection.disconnect();
                return "{\"code\":404,\"message\":\"网络连接异常，请重试!\"}";
            } else if (result == 405) {
                connection.disconnect();
                return "{\"code\":405,\"message\":\"请求方法不允许!\"}";
            } else if (result == 429) {
                connection.disconnect();
                return "{\"code\":429,\"message\":\"超出规定时间内所允许的访问次数!\"}";
            } else if (result == 500) {
                connection.disconnect();
                return "{\"code\":500,\"message\":\"服务器通用错误!\"}";
            } else if (result == 503) {
                connection.disconnect();
                return "{\"code\":503,\"message\":\"服务器维护!\"}";
            } else {
                connection.disconnect();
                // Any other status gets the same JSON as a real 400. That includes other 2xx codes
                // such as 201 or 204 and redirects such as 302.
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        } catch (Exception e) {
            // A failure while reading or decoding the 200 body also ends as code 400, so callers
            // cannot tell it apart from an HTTP 400 reply.
            e.printStackTrace();
            connection.disconnect();
            return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
        }
    }


    /**
     * 请求返回处理（Http）
     */
    public static String returnData_http(int result, HttpURLConnection connection) {
        // Same mapping as returnData, for plain HttpURLConnection objects; the only difference is
        // the debug log on status 200.
        try {
            if (200 == result) {
                // Logged only on the 200 path; error statuses are returned without a log line
                // here.
                Log.d("result1231","result"+result);
                InputStream in = connection.getInputStream();
                // 得到网络返回的输入流
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte buf[] = new byte[1024];
                int len = 0;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                String data = new String(out.toByteArray(), "UTF-8");
                connection.disconnect();
                return data;
            } else if (result == 400) {
                connection.disconnect();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            } else if (result == 401) {
                connection.disconnect();
                return "{\"code\":401,\"message\":\"未登录!\"}";
            } else if (result == 403) {
                connection.disconnect();
                return "{\"code\":403,\"message\":\"禁止访问!\"}";
            } else if (result == 404) {
                connection.disconnect();
                return "{\"code\":404,\"message\":\"网络连接异常，请重试!\"}";
            } else if (result == 405) {
                connection.disconnect();
                return "{\"code\":405,\"message\":\"请求方法不允许!\"}";
            } else if (result == 429) {
                connection.disconnect();
                return "{\"code\":429,\"message\":\"超出规定时间内所允许的访问次数!\"}";
            } else if (result == 500) {
                connection.disconnect();
                return "{\"code\":500,\"message\":\"服务器通用错误!\"}";
            } else if (result == 503) {
                connection.disconnect();
                return "{\"code\":503,\"message\":\"服务器维护!\"}";
            } else {
                connection.disconnect();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        } catch (Exception e) {
            e.printStackTrace();
            connection.disconnect();
            return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
        }
    }


    /**
     * post请求调取api接口
     */
    @SuppressLint("DefaultLocale")
    public static String get_Https_Post(String bpath, String parameters) {
        // Posts the parameters string as the raw body. The try also covers the scheme check, so a
        // null bpath or null parameters yields the code-400 JSON instead of an exception.
        try {
            if (bpath.startsWith("https")) {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpsURLConnection conn = (HttpsURLConnection) url
                        .openConnection();
                // 设置允许输出
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // Only the two POST methods enable caches; the PUT, DELETE and GET methods leave
                // the default.
                conn.setUseCaches(true);
                // The token is read from MLOC.token on each call, so a value set later applies to
                // the next request. This method sends no Content-Type header.
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                // 设置传递方式
                conn.setRequestMethod("POST");
                // Connect and read time out after 20 s each.
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(20000);
                // Content-Length counts bytes, not characters: "a=1&b=2" encodes to 7 bytes,
                // giving "Content-Length: 7". getBytes uses the platform default charset.
                byte[] bs = parameters.getBytes();
                //设置请求长度
                conn.setRequestProperty("Content-Length", "" + bs.length);
                //开始传输
                conn.setDoOutput(true);
                // getOutputStream connects, so every header and the method must be set before
                // this. getResponseCode below then sends the request and reads the status line.
                // The stream is not closed here.
                conn.getOutputStream().write(bs);

                //获取请求返回码
                return returnData(conn.getResponseCode(), conn);
            } else {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // 设置允许输出
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(true);
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                // 设置传递方式
                conn.setRequestMethod("POST");
                // Same timeouts as the HTTPS branch: 20 s read, 20 s connect.
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(20000);
                byte[] bs = parameters.getBytes();
                //设置请求长度
                conn.setRequestProperty("Content-Length", "" + bs.length);
                //开始传输
                conn.setDoOutput(true);
                conn.getOutputStream().write(bs);

                //获取请求返回码
                return returnData_http(conn.getResponseCode(), conn);
            }
        } catch (Exception e) {
            // Covers a bad URL, a connect or read timeout and a failed write. The connection
            // reaches the response handler only when a status code was obtained.
            e.printStackTrace();
            return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
        }
    }

    /**
     * post请求调取api接口
     */
    @SuppressLint("DefaultLocale")
    public static String get_Https_Post_JSON(String bpath, String parameters) {
        // Unlike get_Https_Post, the scheme check sits outside the try. A null bpath therefore
        // throws NullPointerException to the caller instead of returning the JSON error.
        if (bpath.startsWith("https")) {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpsURLConnection conn = (HttpsURLConnection) url
                        .openConnection();
                // 设置允许输出
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(true);
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                // Marks the body as JSON; the parameters string is sent as given and is neither
                // built nor validated here.
                conn.setRequestProperty("Content-Type", "Application/json");
                // 设置传递方式
                conn.setRequestMethod("POST");
                // As in get_Https_Post, a read timeout (20 s) is set; the connect timeout is
                // shorter (10 s).
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(10000);


                byte[] bs = parameters.getBytes();
                //设置请求长度
                conn.setRequestProperty("Content-Length", "" + bs.length);
                //开始传输
                conn.setDoOutput(true);
                conn.getOutputStream().write(bs);

                //获取请求返回码
                return returnData(conn.getResponseCode(), conn);
            } catch (Exception e) {
                e.printStackTrace();
                // Reached on a malformed URL, a timeout (10 s connecting, 20 s reading) or a
                // failed write. It returns the same code-400 JSON as an HTTP 400.
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        } else {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // 设置允许输出
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(true);
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                // Same header set as the HTTPS branch; only the connection class and the response
                // handler differ.
                conn.setRequestProperty("Content-Type", "Application/json");
                // 设置传递方式
                conn.setRequestMethod("POST");
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(10000);


                byte[] bs = parameters.getBytes();
                //设置请求长度
                conn.setRequestProperty("Content-Length", "" + bs.length);
                //开始传输
                conn.setDoOutput(true);
                conn.getOutputStream().write(bs);

                //获取请求返回码
                return returnData_http(conn.getResponseCode(), conn);
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        }
    }

    /**
     * put请求调取api接口
     */
    @SuppressLint("DefaultLocale")
    public static String get_Https_Put_JSON(String bpath, String parameters) {
        // Sends parameters as a JSON body with PUT, using a 20 s read and 10 s connect timeout.
        // Unlike the POST methods, it does not enable caches, and it closes the output stream
        // before reading the status.
        if (bpath.startsWith("https")) {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpsURLConnection conn = (HttpsURLConnection) url
                        .openConnection();
                // 设置允许输出
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                conn.setRequestProperty("Content-Type", "Application/json");
                //设置传递方式
                conn.setRequestMethod("PUT");
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(10000);


                // bs only supplies Content-Length. The body written below comes from a second
                // getBytes call with the same default charset, so the header matches the bytes
                // sent.
                byte[] bs = parameters.getBytes();
                //设置请求长度
                conn.setRequestProperty("Content-Length", "" + bs.length);
                //开始传输
                OutputStream os = conn.getOutputStream();
                os.write(parameters.getBytes());
                os.flush();
                // Flushing and closing finish the body before getResponseCode asks for the reply.
                os.close();

                //获取请求返回码
                return returnData(conn.getResponseCode(), conn);
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        } else {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // 设置允许输出
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                conn.setRequestProperty("Content-Type", "Application/json");
                //设置传递方式
                conn.setRequestMethod("PUT");
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(10000);


                byte[] bs = parameters.getBytes();
                //设置请求长度
                conn.setRequestProperty("Content-Length", "" + bs.length);
                //开始传输
                OutputStream os = conn.getOutputStream();
                os.write(parameters.getBytes());
                os.flush();
                os.close();

                //获取请求返回码
                return returnData_http(conn.getResponseCode(), conn);
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        }
    }

    /**
     * put请求调取api接口
     */
    @SuppressLint("DefaultLocale")
    public static String get_Https_Put(String bpath, String parameters) {
        // PUT with no Content-Type header and 10 s for both timeouts. Headers are set before
        // setRequestMethod; both only need to happen before the connection opens.
        if (bpath.startsWith("https")) {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpsURLConnection conn = (HttpsURLConnection) url
                        .openConnection();
                // 设置允许输出
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                byte[] bs = parameters.getBytes();
                //设置请求长度
                conn.setRequestProperty("Content-Length", "" + bs.length);
                //设置传递方式
                conn.setRequestMethod("PUT");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);

                // Opening the output stream starts the connection; from here on the headers and
                // method can no longer be changed.
                OutputStream os = conn.getOutputStream();
                os.write(parameters.getBytes());
                os.flush();
                os.close();

                //获取请求返回码
                return returnData(conn.getResponseCode(), conn);
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        } else {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // 设置允许输出
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                byte[] bs = parameters.getBytes();
                //设置请求长度
                conn.setRequestProperty("Content-Length", "" + bs.length);
                //设置传递方式
                conn.setRequestMethod("PUT");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);

                OutputStream os = conn.getOutputStream();
                os.write(parameters.getBytes());
                os.flush();
                os.close();

                //获取请求返回码
                return returnData_http(conn.getResponseCode(), conn);
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        }
    }

    /**
     * delete请求调取api接口
     */
    @SuppressLint("DefaultLocale")
    public static String get_Https_Delete(String bpath, String parameters) {
        // Sends DELETE with a request body taken from parameters, no Content-Type header and 10 s
        // timeouts. An empty parameters string gives Content-Length 0 and an empty body.
        if (bpath.startsWith("https")) {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpsURLConnection conn = (HttpsURLConnection) url
                        .openConnection();
                // 设置允许输出
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                byte[] bs = parameters.getBytes();
                //设置请求长度
                conn.setRequestProperty("Content-Length", "" + bs.length);
                //设置传递方式
                conn.setRequestMethod("DELETE");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);

                OutputStream os = conn.getOutputStream();
                os.write(parameters.getBytes());
                os.flush();
                os.close();

                //获取请求返回码
                return returnData(conn.getResponseCode(), conn);
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        } else {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // 设置允许输出
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                byte[] bs = parameters.getBytes();
                //设置请求长度
                conn.setRequestProperty("Content-Length", "" + bs.length);
                //设置传递方式
                conn.setRequestMethod("DELETE");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);

                OutputStream os = conn.getOutputStream();
                os.write(parameters.getBytes());
                os.flush();
                os.close();

                //获取请求返回码
                return returnData_http(conn.getResponseCode(), conn);
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        }
    }

    /**
     * delete请求调取api接口
     */
    @SuppressLint("DefaultLocale")
    public static String get_Https_Delete_JSON(String bpath, String parameters) {
        // Same as get_Https_Delete plus a JSON Content-Type header. In the plain branch the status
        // goes to returnData_http instead of returnData.
        if (bpath.startsWith("https")) {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpsURLConnection conn = (HttpsURLConnection) url
                        .openConnection();
                // 设置允许输出
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                byte[] bs = parameters.getBytes();

                //设置请求长度
                conn.setRequestProperty("Content-Length", "" + bs.length);
                // Set before the connection opens at getOutputStream, like the other headers in
                // this method.
                conn.setRequestProperty("Content-Type", "Application/json");
                //设置传递方式
                conn.setRequestMethod("DELETE");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);

                OutputStream os = conn.getOutputStream();
                os.write(parameters.getBytes());
                os.flush();
                os.close();

                //获取请求返回码
                return returnData(conn.getResponseCode(), conn);
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        } else {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // 设置允许输出
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                byte[] bs = parameters.getBytes();

                //设置请求长度
                conn.setRequestProperty("Content-Length", "" + bs.length);
                conn.setRequestProperty("Content-Type", "Application/json");
                //设置传递方式
                conn.setRequestMethod("DELETE");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);

                OutputStream os = conn.getOutputStream();
                os.write(parameters.getBytes());
                os.flush();
                os.close();

                //获取请求返回码
                return returnData_http(conn.getResponseCode(), conn);
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        }
    }

    /**
     * Get请求调取api接口
     */
    @SuppressLint("DefaultLocale")
    public static String get_Https_Get(String bpath) {
        // GET sends no body, so setDoOutput is left unset. Connect and read time out after 10 s
        // each.
        if (bpath.startsWith("https")) {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpsURLConnection conn = (HttpsURLConnection) url
                        .openConnection();

                // The request is sent when getResponseCode is called below; no connect call is
                // made explicitly.
                conn.setRequestMethod("GET");
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);

                //获取请求返回码
                return returnData(conn.getResponseCode(), conn);
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        } else {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();

                // Same setup as the HTTPS branch; returnData_http also logs a 200 reply.
                conn.setRequestMethod("GET");
                conn.setRequestProperty("X-Api-Token", MLOC.token);
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);

                //获取请求返回码
                return returnData_http(conn.getResponseCode(), conn);
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        }
    }

    /**
     * GET that authenticates with an Authorization header instead of X-Api-Token. The token
     * argument is wrapped as a Bearer value before either branch uses it.
     */
    @SuppressLint("DefaultLocale")
    public static String get_Https_Get_Ican(String bpath,String token) {
        // "abc" becomes "Bearer abc". A null token becomes "Bearer null" through string
        // concatenation, and that string is still sent.
        token="Bearer "+token;
        if (bpath.startsWith("https")) {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpsURLConnection conn = (HttpsURLConnection) url
                        .openConnection();

                conn.setRequestMethod("GET");
                // Only this header identifies the caller; MLOC.token is not sent by this method.
                conn.setRequestProperty("Authorization",token);

                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                //获取请求返回码
                return returnData(conn.getResponseCode(), conn);
            } catch (Exception e) {
                // Logs the exception text at debug level before returning the code-400 JSON.
                Log.d("result1","result"+e.toString());
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        } else {
            try {
                // 创建url资源
                URL url = new URL(bpath);
                // 建立http连接
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization",token);
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);

                //获取请求返回码
                int result=conn.getResponseCode();
                // Logs every status in the plain branch; on 200, returnData_http logs it a second
                // time under the same tag.
                Log.d("result1231","result"+result);
                return returnData_http(result, conn);
            } catch (Exception e) {
                Log.d("result123","result"+e.toString());
                e.printStackTrace();
                return "{\"code\":400,\"message\":\"网络错误,请重试!\"}";
            }
        }
    }
}
