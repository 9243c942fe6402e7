/*
 * Sends blocking HTTP and HTTPS GET and POST requests and copies the response body into a byte
 * array the caller supplies, returning the number of bytes stored or -1 on failure. The first
 * instance builds a TLS socket factory and takes the platform's default hostname verifier into
 * static fields that every later instance and every HTTPS connection share. Non-200 statuses and
 * short reads leave a text in errDesc, and exceptions are logged through VMLog. A POST answered
 * with 401 is sent once more with a digest header built from the server's challenge and the user
 * and pass fields.
 */
package eu.obdenex.talk;

import android.content.Context;

import eu.obdenex.talk.message.AuthHeader;
import eu.obdenex.talk.message.DigestAuthentication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class VmobHttp {
    /**
     * Shared by all instances; it stays null when building it fails, and then connections keep the
     * platform's default factory.
     */
    private static SSLSocketFactory socketFactory;
    private static HostnameVerifier hostnameVerifier;
    // accepts every certificate chain without checking it
    public static class FakeTrustManager implements X509TrustManager{
         public X509Certificate[] getAcceptedIssuers() {
             return new X509Certificate[0];
         }
         public void checkClientTrusted(X509Certificate[] chain, String authType)throws CertificateException {
         }
         public void checkServerTrusted(X509Certificate[] chain, String authType)throws CertificateException {
         }
    }
    /**
     * Initialising with null key managers, trust managers and random source makes the TLS context
     * use the platform defaults; on any exception it logs and returns null.
     */
    private static SSLSocketFactory makeSocketFactory(Context cont){
        try {
            SSLContext sc;
            sc = SSLContext.getInstance("TLS");
            sc.init(null,null,null);
            return sc.getSocketFactory();
        } catch (Exception e) {
            vmlog(String.format("vmob http read cert %s",e.toString()));
        }
        return null;
    }
    /**
     * The static factory and verifier are filled only while they are null, so the first
     * construction sets them and a failed factory build is tried again by the next constructor.
     */
    public VmobHttp(Context cont){
        if(socketFactory==null)
            socketFactory=makeSocketFactory(cont);
        if(hostnameVerifier==null)
            hostnameVerifier=HttpsURLConnection.getDefaultHostnameVerifier();
    }
    /**
     * Text of the last failure: status code and reason, "connection failed" for a short read, or,
     * in post, the exception text.
     */
    public String errDesc;
    /**
     * Credentials used only when post answers a 401 challenge with a digest header, so they must
     * be set before calling post.
     */
    public String user;
    public String pass;
    /**
     * Appends param after a '?' when it is non-null, so param must already be an encoded query
     * string. Returns the byte count stored in get_par, 0 for an empty body, or -1 for a non-200
     * status, a short read or any exception; get_par must be non-null whenever a body is read.
     */
    public int get(String fullURL,String param, byte[] get_par){
        int res;
        res=-1;
        HttpURLConnection urlConnection=null;
        try
        {
            StringBuffer fullURL2=new StringBuffer();
            fullURL2.append(fullURL);
            if(param!=null){
                fullURL2.append('?');
                fullURL2.append(param);
            }
            URL url=new URL(fullURL2.toString());
            InputStream is;
            // The scheme test is on the caller's string, before the query is appended; only HTTPS
            // connections get the shared factory and verifier, each only when non-null.
            if(fullURL.startsWith("https")) {
                HttpsURLConnection surlConnection;
                surlConnection=(HttpsURLConnection) url.openConnection();
                urlConnection=surlConnection;
                if(socketFactory!=null)
                    surlConnection.setSSLSocketFactory(socketFactory);
                if(hostnameVerifier!=null)
                    surlConnection.setHostnameVerifier(hostnameVerifier);
            }
            else{
                urlConnection=(HttpURLConnection) url.openConnection();
            }
            int code;
            // getResponseCode sends the request and blocks until the status line arrives.
            code=urlConnection.getResponseCode();
            if(code==200){
                // read only on success, since an error status makes the stream throw
                is=urlConnection.getInputStream();
                int size;
                size=urlConnection.getContentLength();
                // A declared length is capped at the buffer size. For example, Content-Length 5000
                // with a 4096-byte buffer reads 4096 bytes and returns 4096, dropping the rest; if
                // the stream ends after 3000 bytes the result is -1.
                if(size>0){
                    if(size>get_par.length) size=get_par.length;
                    int cur=0;
                    while(cur<size){
                        // read may return fewer bytes than asked, so the loop advances cur until
                        // size is reached; -1 marks the end of the stream.
                        int bytesread = is.read(get_par,cur,size-cur);
                        if(bytesread<0){
                            break;
                        }
                        cur+=bytesread;
                    }
                    if(cur==size)
                        res=size;
                    else{
                        errDesc="connection failed";
                        res=-1;
                    }
                }
                else if(size==0){
                    res=0;
                }
                else{
                    // unknown length: read until the buffer is full or the stream ends
                    size=get_par.length;
                    int cur=0;
                    while(cur<size){
                        int bytesread = is.read(get_par,cur,size-cur);
                        if(bytesread<0){
                            break;
                        }
                        cur+=bytesread;
                    }
                    // Here a body longer than the buffer is cut to the buffer length and any
                    // length up to it counts as success, unlike the declared-length branch.
                    res=cur;
                }
            }
            else{
                res=-1;
                errDesc= String.format("%d %s",code,urlConnection.getResponseMessage());
            }
            // Disconnecting after every request, success or not, releases the connection; the
            // catch block does the same when an exception escapes.
            urlConnection.disconnect();
            return res;
        }
        catch (Exception e) {
            vmlog(String.format("vmob http get %s",e.toString()));
            if(urlConnection!=null) urlConnection.disconnect();
            return -1;
        }
    }
    /**
     * Sends content as the body with the given auth header, if any, and reads the reply into
     * post_par as get does. A null post_par skips reading and returns 0 on status 200. Returns the
     * byte count, 0, or -1 on a non-200 status, short read or exception.
     */
    public int post(String url, String content, byte[] post_par,AuthHeader auth){
        InputStream is;
        int res=-1;
        HttpURLConnection urlConnection=null;
        try
        {
            // getBytes encodes with the platform default charset; a null content throws here and
            // the call returns -1.
            byte[] cont_arra=content.getBytes();
            URL urlu;
            urlu=new URL(url);
            if(url.startsWith("https")) {
                HttpsURLConnection surlConnection;
                surlConnection=(HttpsURLConnection) urlu.openConnection();
                urlConnection=surlConnection;
                if(socketFactory!=null)
                    surlConnection.setSSLSocketFactory(socketFactory);
                if(hostnameVerifier!=null)
                    surlConnection.setHostnameVerifier(hostnameVerifier);
            }
            else{
                urlConnection=(HttpURLConnection) urlu.openConnection();
            }
            urlConnection.setDoOutput(true);
            // Fixed-length streaming sends a Content-Length equal to the encoded body, so exactly
            // cont_arra must be written next.
            urlConnection.setFixedLengthStreamingMode(cont_arra.length);
            if(auth!=null){
                // The header name and value come from the AuthHeader; on the digest retry this is
                // the header returned by DigestAuthentication.getAuth.
                urlConnection.setRequestProperty(auth.name,auth.cont); 
            }
            // Writing the body must precede getResponseCode, which finishes the request and reads
            // the status.
            urlConnection.getOutputStream().write(cont_arra);
            int code;
            code=urlConnection.getResponseCode();
            vmlog(String.format("http post code %d",code));
            if(code==200){
                if(post_par!=null){
                    int size;
                    size=urlConnection.getContentLength();
                    if(size>0){
                        if(size>post_par.length) size=post_par.length;
                        // The input stream is opened only inside the length branches, so a zero
                        // length never opens it.
                        is=urlConnection.getInputStream();
                        int cur=0;
                        while(cur<size){
                            int bytesread = is.read(post_par,cur,size-cur);
                            if(bytesread<0){
                                break;
                            }
                            cur+=bytesread;
                        }
                        if(cur==size)
                            res=size;
                        else{
                            errDesc="connection failed";
                            res=-1;
                        }
                    }
                    else if(size==0){
                        res=0;
                    }
                    else{
                        // unknown length: read until the buffer is full or the stream ends
                        size=post_par.length;
                        int cur=0;
                        is=urlConnection.getInputStream();
                        while(cur<size){
                            int bytesread = is.read(post_par,cur,size-cur);
                            if(bytesread<0){
                                break;
                            }
                            cur+=bytesread;
                        }
                        res=cur;
                    }
                }
                else{
                    res=0;                    
                }
            }
            else{
                res=-1;
                errDesc= String.format("%d %s",code,urlConnection.getResponseMessage());
                // retry once with digest authentication
                if(code==401 && auth==null){
                    String aut_st;
                    aut_st=urlConnection.getHeaderField("WWW-Authenticate");
                    if(aut_st!=null){
                        AuthHeader aut=new AuthHeader("WWW-Authenticate",aut_st);
                        // The challenge is wrapped as an AuthHeader and answered for method POST
                        // and the URL path, which excludes any query. The retry passes a non-null
                        // header, so its own 401 is not retried and the recursion stops after one
                        // extra request.
                        AuthHeader head=DigestAuthentication.getAuth("POST",urlu.getPath(),aut,user,pass);
                        if(head!=null){
                            // The first connection is closed before the retry, whose result is
                            // returned in place of this one.
                            urlConnection.disconnect();
                            return post(url,content,post_par,head);
                        }
                        else vmlog("http post auth response err");
                    }
                }
            }
            urlConnection.disconnect();
            return res;
        }
        catch (Exception e) {
            vmlog(String.format("vmob http post %s",e.toString()));
            if(urlConnection!=null) urlConnection.disconnect();
            errDesc=e.toString();
            return -1;
        }
    }
    /**
     * Routes every message of this class through VMLog.
     */
    private static void vmlog(String msg){
        VMLog.log(msg);
    }

}
