/*
 * Blocking HTTP helpers that turn a URL into text and never throw. sendPost writes a raw body and
 * returns the response. getURLContent performs a plain read decoded as GBK. Both join response
 * lines with no separator and close their streams in finally blocks. A failure yields an empty or
 * partial string rather than an exception, so callers must treat "" as failure. Because they do
 * network I/O on the calling thread, Android requires them to run off the main thread.
 */
package in.britedex.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

public class HttpTools {
    public static final String LOGTAG = HttpTools.class.getSimpleName();

    /**
     * param is written verbatim as the request body, so the caller must encode it first;
     * startCrawling passes an already percent-encoded key=value string. The method returns "" if
     * the request fails before any line is read.
     */
    public static String sendPost(String url, String param) {
        PrintWriter out = null;
        BufferedReader in = null;
        String result = "";
        try {
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            // 发送请求参数
            out.print(param);
            // flush输出流的缓冲
            out.flush();
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String line;
            // readLine strips line terminators, so a response of "a\nb" comes back as "ab".
            while ((line = in.readLine()) != null) {
                result += line;
            }
            Log.i(LOGTAG,"sendPost result:"+result);
        } catch (Exception e) {
            // Any failure, including a bad URL or an HTTP error while opening the input stream,
            // keeps whatever result was read so far and only logs the message.
            Log.e(LOGTAG,"sendPost:"+e.getMessage());
        }
        //使用finally块来关闭输出流、输入流
        finally{
            // Each stream is closed only if it was opened, since an early failure leaves one or
            // both null.
            try{
                if(out!=null){
                    out.close();
                }
                if(in!=null){
                    in.close();
                }
            }catch(IOException ex){
                Log.e(LOGTAG,"sendPost CLOSE:"+ex.getMessage());
            }
        }
        return result;
    }

    /**
     * The body is decoded as GBK whatever charset the server declares. It returns "" when nothing
     * could be read, which startCrawling treats as a missing rule.
     */
    public static String getURLContent(String url){
        StringBuffer content = new StringBuffer();
        BufferedReader reader = null;
        try {
            URL urlObj = new URL(url);
            // 打开URL连接
            reader = new BufferedReader(new InputStreamReader(
                    urlObj.openStream(), "GBK"));
            String line;
            // 读取
            while ((line = reader.readLine()) != null) {
                // Lines are appended without newlines, so a multi-line JSON rule still parses but
                // line structure is lost.
                content.append(line);
            }
        } catch (Exception e) {
            // errors yield whatever content was read so far
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return content.toString();
    }
}
