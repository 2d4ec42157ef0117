/*
 * Sends one blocking HTTP request built from a ContentValues map and returns the response body as
 * text. The map's entries become a key=value string joined by &, which goes into the URL query or,
 * for POST, into a UTF-8 form body. Only status 200 yields text. A null map, any other status or
 * any exception yields null, so callers must treat null as failure.
 */
package kr.valdavia.todoc.model;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUrlConnectionReader {
    /**
     * GET과 POST 통신
     */
    public String request(String connectMode , String connectURL , ContentValues contentValues) {
        String responseText = "";
        HttpURLConnection httpURLConnection = null;
        StringBuffer stringBuffer = new StringBuffer();
        // A null map ends the call at once with null, and no connection is opened.
        if (contentValues != null) {
            boolean isAnd = false;
            String key;
            String value;
            for (Map.Entry<String , Object> stringObjectEntry : contentValues.valueSet()) {
                key = stringObjectEntry.getKey();
                // Values go in via toString(), URL-encoded as UTF-8, so a null value throws here.
                value = Uri.encode(stringObjectEntry.getValue().toString());
                // A separator goes before every entry but the first, in valueSet() order; e.g.
                // {a=1, b=x y} gives a=1&b=x%20y.
                if (isAnd) {
                    stringBuffer.append("&");
                }
                stringBuffer.append(key);
                stringBuffer.append("=");
                stringBuffer.append(value);
                if (!isAnd) {
                    if (contentValues.size() >= 2) {
                        isAnd = true;
                    }
                }
            }
            String parameter = stringBuffer.toString();
            if(!connectMode.equals("POST")){
                connectURL = connectURL + "?" + parameter;
            }
            try {
                URL url = new URL(connectURL);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod(connectMode);
                httpURLConnection.setRequestProperty("Accept-Charset" , "UTF-8");
                httpURLConnection.setRequestProperty("Content-Type" , "application/x-www-form-urlencoded;charset=UTF-8");
                if (connectMode.equals("POST")) {
                    httpURLConnection.setDoOutput(true);
                    String postData = parameter;
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    outputStream.write(postData.getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();
                }

                // The second getResponseCode call reuses the response already received instead of
                // sending the request again.
                Log.e("httpURLConnectionCode" , httpURLConnection.getResponseCode()+"");
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream() , "UTF-8"));
                    String inputStr;
                    // readLine drops line terminators, so a multi-line body comes back joined with
                    // no separators.
                    while ((inputStr = streamReader.readLine()) != null)
                        responseText += inputStr;
                    streamReader.close();
                }
                else {
                    return null;
                }
            }
            catch (Exception exception) {
                Log.e("HttpUrlConnection Error" , exception.toString());
                exception.printStackTrace();
                return null;
            }
            finally {
                // This runs on every exit from the try, including the early null returns, so an
                // opened connection is released each time.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }
        else {
            stringBuffer.append("");
            return null;
        }
        return responseText;
    }
}
