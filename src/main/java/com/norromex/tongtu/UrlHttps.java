/*
 * Static HTTP helpers with no shared state. post sends a JSON body and returns the reply text, get
 * returns a GET reply as text, and getBitmapFromURL decodes an image; these three block the
 * calling thread, so on Android they must run off the main thread. downloadFile instead hands the
 * request to OkHttp and writes the body to a file on a background thread, then reports success on
 * the main thread. Failures are not thrown to callers: they come back as "{}", null, or just a log
 * line.
 */
package com.norromex.tongtu;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UrlHttps {
    /**
     * Returns the body only when the status is exactly 200; any other status, such as 201 or 404,
     * and any exception return the literal "{}", which looks the same as an empty JSON object
     * reply.
     */
    public static String post(String urlPath, JSONObject jsonData) {
        try {
            URL url = new URL(urlPath);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            // 15 * 1000 = 15000 ms to connect; the read timeout below allows the same time while
            // waiting for reply data.
            con.setConnectTimeout(15 * 1000);// 15秒的超时时间

            con.setReadTimeout(15 * 1000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-type", "application/json");
            con.setRequestProperty("accept", "*/*");
            // 允许输入输出流
            con.setDoInput(true);
            con.setDoOutput(true);

            Log.d("aaaa",con.getURL().toString());
            con.connect();
            // 设置文件字符集:
            OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
            // A null jsonData throws NullPointerException here, which the catch below turns into
            // "{}".
            String json = jsonData.toString();
            osw.write(json);
            osw.flush();
            osw.close();

            // Reading the status waits for the server's reply to the body written above.
            int status = con.getResponseCode();
            if (status == 200) {
                InputStream is = con.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuffer response = new StringBuffer();
                char[] readBytes = new char[1024];
                int readed = 0;
                // readed is the count of chars actually read, so a short last chunk is appended
                // only up to that count.
                while ((readed = reader.read(readBytes)) != -1) {
                    response.append(readBytes, 0, readed);
                }
                reader.close();

                con.disconnect();
                Log.d("aaaa", "ok http");
                return response.toString();
            } else {
                con.disconnect();
                return "{}";
            }

        } catch (Exception e) {

            e.printStackTrace();
            Log.d("aaaa", e.toString());
            return "{}";
        }

    }

    /**
     * Returns null on any IOException, which includes a bad URL, a timeout and an error status,
     * since getInputStream throws for 4xx and 5xx replies; decodeStream also returns null when the
     * bytes are not an image. The finally block disconnects on every path, after the bitmap is
     * decoded.
     */
    public static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10 * 1000);
            connection.setConnectTimeout(10 * 1000);
            connection.setDoInput(true);
            connection.connect();
            Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());

            Log.e("aaaa", "returned " + src);
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Synchronous GET with 10 s timeouts; a status other than 200 is thrown as
     * NetworkErrorException and, like every other exception, ends in a null return.
     */
    public static String get(final String fullurl) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(fullurl);
            urlConnection = (HttpURLConnection) url.openConnection();
            //设置请求方式
            urlConnection.setRequestMethod("GET");
            //设置读取超时
            urlConnection.setReadTimeout(10000);
            //设置连接超时
            urlConnection.setConnectTimeout(10000);

            int code = urlConnection.getResponseCode();

            if (code != 200) {
                throw new NetworkErrorException("response status is "+code);
            }

            // The body is read and decoded before the finally block disconnects, because the
            // return value is computed first.
            return getStringFromInputStream(urlConnection.getInputStream());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();

            }
        }
        return null;
    }

    private static String getStringFromInputStream(InputStream is) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = is.read(buf)) != -1) {

                byteArrayOutputStream.write(buf, 0, len);
            }
            is.close();
            // Converts the bytes with the platform default charset, which is UTF-8 on Android.
            String result = byteArrayOutputStream.toString();

            byteArrayOutputStream.close();

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs asynchronously and returns at once. The file name is the text after the last '/' in
     * url, so a query string stays in the name. callback is called on the main thread and only on
     * success; failures, an error status among them, are just logged and write no file.
     */
    public static void downloadFile(Context context, String url, String savePath, DownloadCallback callback) {
            long start=System.currentTimeMillis();
            OkHttpClient client = new OkHttpClient();
            Log.i("aaaa", "download start, save path: " + savePath);
            // If savePath is not an existing writable directory, opening the file in onResponse
            // fails and the error is only logged.
            final File file = new File(savePath, url.substring(url.lastIndexOf("/") + 1));
            Request request = new Request.Builder().url(url).build();
            // enqueue returns at once; OkHttp calls onFailure or onResponse on its own worker
            // thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    Log.i("aaaa", "download failed");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;
                    try {
                        is = response.body().byteStream();
                        // The stream is taken before the status check so that the finally block
                        // closes it even when the status is an error.
                        if (!response.isSuccessful()) {
                            throw new IOException("response status is " + response.code());
                        }
                        fos = new FileOutputStream(file);
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();
                        // onResponse runs on an OkHttp thread, so the callback is moved to the
                        // main looper, where it may update views.
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(file);
                            }
                        });
                        Log.i("aaaa", "download success,totalTime="+(System.currentTimeMillis()-start));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i("aaaa", "download failed");
                    }finally {
                        // Close errors are ignored so that one failure does not stop the other
                        // stream from closing.
                        if (is != null){
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                        if (fos != null){
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            });
    }

    /**
     * Receives the finished file after it has been fully written and flushed; it is called on the
     * main thread.
     */
    public interface DownloadCallback {
        void onSuccess(File file);
    }
}
