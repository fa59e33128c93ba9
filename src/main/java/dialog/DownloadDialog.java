/*
 * Downloads one file over HTTP while showing a progress dialog with a 180-second timeout. The
 * download runs in an AsyncTask background thread. The downloader's listener callbacks post
 * messages 4097 to 4100 to the handler, which starts, advances, finishes or fails the progress
 * display. fileSize is shared state: the listener sets it on start, and the progress math and size
 * checks read it. On a verified finish the file path reaches FileCallback and the file is passed
 * to the media scan manager.
 */
package dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.text.MessageFormat;

import app.core.AppServices;
import app.device.Device;
import listeners.DownloadListener;
import app.download.http.HttpDownloader;
import app.welneria.ToastUtils;
import app.ui3.WeakOwnerHandler;
import errors.CodeException;

public class DownloadDialog extends ProgressDialogBase {
    /**
     * Total size reported by the downloader's onStart; zero until then.
     */
    private long fileSize = 0;
    /**
     * Copied into the downloader's bufferMode; change it with setThreadCount before calling
     * download.
     */
    private int threadCount = 2;

    protected WeakOwnerHandler<DownloadDialog> handler = new WeakOwnerHandler<DownloadDialog>(this) {
        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {
                    case 4097:{
                        onDownloadStart();
                    }
                        break;
                    case 4098:{
                        // obj holds the boxed long that the listener's onProgress stores.
                        onProgress((long)msg.obj);
                    }
                        break;
                    case 4099:{
                        onFinished((String)msg.obj);
                    }
                        break;
                    case 4100:{
                        onFailed((String)msg.obj);
                    }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    };
    public FileCallback callback;
    public DownloadDialog(Context context, int theme, String title) {
        super(context, theme, title);
    }

    private void onDownloadStart(){
        setProgress(0, formatProgress(fileSize, 0));
    }

    private void onFailed(String filename){
        dismiss();
        ToastUtils.showLong(MessageFormat.format(ownerContext.getString(R.string.down_remote_file_failed), filename));
    }

    private void onFinished(String filename){
        setProgress(100, formatProgress(fileSize, fileSize));
        if(callback != null){
            // The callback fires only when a file exists at the reported path.
            if(new File(filename).exists()){
                callback.onComplete(filename);
            }
        }
        dismiss();
    }

    public void download(String url, String filename, boolean isBurst, Device device ){
        showWithTimeout(180);
        HttpDownloader downloader = new HttpDownloader(true, 25);
        downloader.bufferMode = threadCount;
        // The bare file name is what the failure toast shows.
        String name = FileUtils.getFileName(filename);
        final File file = new File(filename);
        DownloadListener listener = new DownloadListener() {

            @Override
            public void onStart(long totalSize) {
                fileSize = totalSize;
                handler.sendEmptyMessage(4097);
            }

            @Override
            public void onProgress(long currentSize) {
                Message message = Message.obtain();
                message.what = 4098;
                message.obj = currentSize;
                handler.sendMessage(message);
            }

            @Override
            public void onStatus(String message) {
            }

            @Override
            public void onError(CodeException ce) {
                Message message = Message.obtain();
                message.what = 4100;
                message.obj = name;
                handler.sendMessage(message);
            }

            @Override
            public void onSuccess(String path) {
                // Treated as failure when fewer than 1000 bytes were reported, or when the file on
                // disk differs from the reported size; for example, 5000 reported and 4800 written
                // posts 4100 and deletes the file.
                if (fileSize < 1000 || (file.exists() && file.length() != fileSize)) {
                    onError(null);
                    if(file.exists()){
                        file.delete();
                    }
                }else{
                    Message message = handler.obtainMessage(4099, path);
                    handler.sendMessage(message);
                    // Media scanning starts here, on the download thread, right after the finish
                    // message is queued.
                    AppServices.getInstance().mediaScanManager.saveMediaFile(file, isBurst, device);
                }
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };

        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    downloader.download(url, file,listener,false);
                } catch (Exception e) {
                    VLog.e("VDialog", e);
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dismiss();
                // Deletes the file and shows the failure toast when the download threw with fewer
                // than 1000 bytes reported, or whenever the file on disk differs from the reported
                // size.
                if (!result && fileSize < 1000 || (file.exists() && file.length() != fileSize)) {
                    file.delete();
                    ToastUtils.showLong(MessageFormat.format(ownerContext.getString(R.string.down_remote_file_failed), name));
                }
            }
        });

    }

    protected void onProgress(long currentSize){
        // Multiplies in long before dividing to keep precision; 500,000 of 2,000,000 bytes gives
        // 50.
        int progress = (int) ((currentSize * 100) / fileSize);
        setProgress(progress, formatProgress(fileSize, currentSize));
    }

    public void setThreadCount(int count) {
        this.threadCount = count;
    }

    public interface FileCallback{
        void onComplete(String filePath);
    }
}
