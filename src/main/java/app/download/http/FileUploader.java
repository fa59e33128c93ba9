/*
 * Uploads one file as a multipart/form-data POST and reports progress to an optional callback. The
 * shorter overloads fill in the form field name and the file's own name, then delegate to the full
 * upload. The full upload validates its inputs, writes a boundary header, streams the file in
 * bufferSize chunks, writes the closing boundary and, only when a callback is given, reads the
 * response and checks its status. Exceptions after validation become a false return, plus onError
 * when a callback exists.
 */
package app.download.http;

import android.text.TextUtils;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;

import errors.CodeException;

import listeners.UploadCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * 使用http方式上传文件
 * 
 */
public class FileUploader {
	 /**
     * buffer size
     */
	public int bufferSize = 512*1024;

    /**
     * 
     * @param url 上传地址
     * @param file 需要上传的文件
     * @param uploadCallback 进度和结果回调, 可为null
     * @return 上传完成返回true, 出现异常返回false
     * @throws CodeException 参数无效时抛出
     */
    public boolean upload(String url,File file,UploadCallback uploadCallback)throws CodeException {
    	// Passes a null key, which the full overload replaces with "*".
    	return upload(url, null, file.getName(), file, uploadCallback);
    }
    
	public boolean upload(String url,String f1_key,File file, UploadCallback uploadCallback)throws CodeException {
		return upload(url, f1_key, file.getName(), file, uploadCallback);
	}
    
    /**
     * 
     * @param url 上传地址
     * @param f1_key 需要和服务器约定的标识符
     * @param fileName 上传时候所起的文件名
     * @param file 需要上传的文件
     * @param uploadCallback 进度和结果回调, 可为null
     * @return 上传完成返回true, 出现异常返回false
     * @throws CodeException 参数无效时抛出
     */
    public boolean upload(String url,String f1_key,String fileName,File file, UploadCallback uploadCallback)throws CodeException {
    	String end = "\r\n";
        String Hyphens = "--";
        // A random UUID string is 36 characters, which makes it unlikely to occur inside the file
        // bytes it delimits.
        String boundary = UUID.randomUUID().toString();
        FileInputStream ising = null;
        OutputStream os = null;
        BufferedReader br = null;
        if(f1_key == null){
        	f1_key = "*";
        }
        // This check runs before the try block, so the CodeException reaches the caller instead of
        // onError; a null url, a missing file or an empty name all land here.
        if(TextUtils.isEmpty(url)||file == null||!file.exists()||TextUtils.isEmpty(fileName)){
        	throw new CodeException("param invalid.");
        }
        HttpURLConnection conn = null;
        try {
            //创建连接
            conn = (HttpURLConnection) new URL(url).openConnection();
            //设置连接信息
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);//向服务器写数据
            conn.setUseCaches(false);
            conn.setRequestProperty("Charset", "utf-8");//设置字符集
            conn.setRequestProperty("connection", "keep-alive");//设置不断开
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setConnectTimeout(30000);
            StringBuffer stringBufferForm = new StringBuffer();//如果表单形式提交，则字段用这个
            stringBufferForm.append(Hyphens).append(boundary).append(end);
            stringBufferForm.append("Content-Disposition: form-data; name=\""+f1_key+"\"; filename=\""+fileName+"\""+end);
            stringBufferForm.append("Content-Type: application/octet-stream").append(end);
            stringBufferForm.append(end);
            
            
            // The closing delimiter is CRLF, then --boundary--, then CRLF; with a 36-character
            // UUID that is 2+2+36+2+2 = 44 bytes.
            StringBuffer stringBufferEnd = new StringBuffer();
            stringBufferEnd.append(end);
            stringBufferEnd.append(Hyphens+boundary+Hyphens+end);//最后一row加两个--
            
            // Fixed-length streaming sends the body without buffering it all. The declared length
            // is header bytes + file bytes + trailer bytes and must equal what is written.
            conn.setFixedLengthStreamingMode((int) (stringBufferForm.toString().getBytes().length+file.length()+stringBufferEnd.toString().getBytes().length));
            //建立连接
            conn.connect();
            os = conn.getOutputStream();
            os.write(stringBufferForm.toString().getBytes());
            long totalSize = 0;
            ising = new FileInputStream(file);
            // onStart receives the total file size before any file bytes are sent, and onProgress
            // later reports the running total, so a caller can compute a fraction.
            if(uploadCallback != null){
                uploadCallback.onStart(file.length());
            }
            byte[] buffer = new byte[bufferSize];
            int count ;
             // Each chunk is flushed and then counted, so with a 512 KiB buffer a 1,200,000-byte
             // file reports totals of 524288, 1048576 and finally 1200000.
             while((count = ising.read(buffer)) != -1){ 
                os.write(buffer,0,count);
                os.flush();
                totalSize += count;
                if(uploadCallback != null){
                    uploadCallback.onProgress(totalSize);
                }
            }
             os.write(stringBufferEnd.toString().getBytes());
             os.flush();
             // Closing the request stream completes the body before the response is requested.
             IoUtils.closeSilently(os);
             IoUtils.closeSilently(ising);
             
             // Without a callback the response is never read, and the method returns true as soon
             // as the body is written.
             if(uploadCallback != null){
                 final int responseCode = conn.getResponseCode();
                 // For error statuses such as 404, getInputStream throws, so those responses end
                 // in the catch block with 4113 rather than in the 4112 branch below.
                 br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                 String bline = "";
                 while((bline = br.readLine()) != null){
                     VLog.v("FileUploader", "upload--"+bline);
                 }
                 IoUtils.closeSilently(br);
                 VLog.v("FileUploader", "upload response code:" + responseCode);
                 // Any status other than 200 or 201 reports 4112 through onError and returns
                 // false.
                 if(HttpURLConnection.HTTP_OK != responseCode&&HttpURLConnection.HTTP_CREATED != responseCode){
                   uploadCallback.onError(new CodeException("conn.getResponseCode()"+conn.getResponseCode(),4112));
                   return false;
                 }
                 uploadCallback.onSuccess(file.getCanonicalPath());
             }
             return true;
		} catch (Exception e) {
			 if(uploadCallback != null){
		         uploadCallback.onError(new CodeException(4113,e));
			 }
	         VLog.e("FileUploader", "file upload exception: "+e);
	      	return false;
		}finally {
			IoUtils.closeSilently(os);
			IoUtils.closeSilently(ising);
			IoUtils.closeSilently(br);
			if(conn != null){
				conn.disconnect();
			}
		}
    }
    
    
}
