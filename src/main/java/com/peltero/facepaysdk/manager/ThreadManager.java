/*
 * Runs tasks on one shared cached thread pool created on first use and sends a GET statistics ping
 * about a payment-way selection. execute always queues the task, while execute2 drops it unless
 * the current environment is 0 or lower. sendRequest does its network work on the calling thread,
 * so it blocks whichever thread calls it.
 */
package com.peltero.facepaysdk.manager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.peltero.auth.DeviceIdUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 *
 * 线程管理
 */
public class ThreadManager {
    /**
     * Created on first use by either execute method and then reused; a cached pool adds threads as
     * needed and reuses idle ones.
     */
    private static Executor s_executor = null;

    public static void execute(Runnable run) {
        if (s_executor == null) {
            s_executor = Executors.newCachedThreadPool();
        }

        s_executor.execute(run);
    }

    public static void execute2(Runnable run) {
        // Under any positive environment the task is dropped without running and without notice.
        if (EnvironmentManager.getInstance().getCurrentEnvironment() > 0) {
            return;
        }
        if (s_executor == null) {
            s_executor = Executors.newCachedThreadPool();
        }

        s_executor.execute(run);
    }

    public static void sendRequest(Context context, String parentMerchantNo, String payWay,String requestNo) {
        HttpURLConnection conn = null;
        try {
            String requestUrl = "https://stats.paygate.example/two.png";
            // 时间、品牌、机型按 URL 编码，其中的空格、斜杠、冒号不破坏请求
            String param = "deviceId="+ DeviceIdUtil.getDeviceId(context)+
                    "&requestTime="+URLEncoder.encode(currentTime(), "UTF-8")+
                    "&parentMerchantNo=" + parentMerchantNo+
                    "&type=type_pay_select&payWay="+ payWay+
                    "&brand="+ URLEncoder.encode(Build.BRAND, "UTF-8")+
                    "&model="+URLEncoder.encode(Build.MODEL, "UTF-8") + "&requestNo="+requestNo+
                    "&sdkVer="+"1.0.0&osVer="+Build.VERSION.SDK_INT+"&platform=android";
            // The parameters are sent as a query string on the GET URL, since no request body is
            // written.
            requestUrl+="?"+param;
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);// 设置连接超时时间
            conn.setRequestMethod("GET");// 设置请求方式
            // getResponseCode sends the request; the body is never read, and only the status code
            // is logged.
            int responseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) { //网络连接成功
                Log.i("PostGetUtil", "请求成功");
            }else {
                Log.i("PostGetUtil", "请求失败");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String currentTime(){
        try {
            long usetime = System.currentTimeMillis();
            // Short date with medium time in the device's default locale, so the text varies
            // between devices and may contain spaces, slashes and colons.
            DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM);
            return format.format(usetime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty string is returned if formatting fails.
        return "";
    }
}
