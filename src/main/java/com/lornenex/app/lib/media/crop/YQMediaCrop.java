/*
 * Singleton bridge to native FFmpeg libraries that exposes command runs and video trimming as
 * RxJava Observables. Native code reports progress through the static onProgressCallback, which
 * posts a Message to an EventHandler bound to the calling thread's looper, or the main looper if
 * that thread has none. The handler forwards the message to the singleton's single ffmpegListener
 * field. ffmpegCmd installs that listener for its run and clears it afterwards, so only the latest
 * subscription receives callbacks. trimVideo builds an ffmpeg argument list from millisecond
 * times, installs no listener, and reports only the output path.
 */
package com.lornenex.app.lib.media.crop;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.IntDef;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

final class YQMediaCrop implements MediaCropApi {

    static { // 载入库文件
        // The native methods below resolve from these libraries when the class loads; if a library
        // is absent, UnsatisfiedLinkError is thrown before any instance exists.
        System.loadLibrary("yqffmpeg");
        System.loadLibrary("yqvideo_crop");
    }

    public static final String TAG = "FFMPEG";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile YQMediaCrop instance;

    /**
     * Source-only check for ints passed as a state; the values are the same what codes that
     * EventHandler switches on.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_INIT, STATE_RUNNING, STATE_FINISH, STATE_ERROR, STATE_CANCEL})
    public @interface FFmpegState {
    }

    // 当前执行状态
    private static final int STATE_INIT = 0X00;
    private static final int STATE_RUNNING = 0X01;
    private static final int STATE_FINISH = 0X02;
    /**
     * STATE_ERROR, like any code not listed for progress in EventHandler, is routed to setError
     * rather than setProgress.
     */
    private static final int STATE_ERROR = 0X03;
    private static final int STATE_CANCEL = 0X04;

    // 事件回调处理
    private static EventHandler mEventHandler;

    // 回调接口
    public interface IFFmpegListener {

        // 进度回调
        void onProgress(int progress, long progressTime, int state);

        // 错误回调
        void onError();
    }

    /**
     * Delivers native progress messages on the chosen looper and holds the singleton weakly, so a
     * queued message does not keep it reachable.
     */
    private static class EventHandler extends Handler {

        private final WeakReference<YQMediaCrop> mWeakReference;

        public EventHandler(YQMediaCrop mc, Looper looper) {
            super(looper);
            mWeakReference = new WeakReference<>(mc);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            YQMediaCrop receiver = mWeakReference.get();
            // Once the singleton has been collected, pending messages are dropped.
            if (receiver == null)
                return;
            // RUNNING, FINISH and CANCEL become progress callbacks; INIT, ERROR and any other code
            // become an error callback.
            switch (msg.what) {
                case STATE_RUNNING:
                case STATE_FINISH:
                case STATE_CANCEL:
                    receiver.setProgress(msg.arg1, msg.arg2, msg.what);
                    break;
                default:
                    receiver.setError();
                    break;
            }
        }

    }

    // 获取默认线程事件句柄
    private static Handler getHandler() {
        // Each call replaces mEventHandler with a new handler, so the target looper follows
        // whichever thread invoked the native callback.
        synchronized (YQMediaCrop.class) {
            //  初始化 mEventHandler 事件
            Looper looper;
            if ((looper = Looper.myLooper()) != null) {
                mEventHandler = new EventHandler(instance, looper);
            } else if ((looper = Looper.getMainLooper()) != null) {
                mEventHandler = new EventHandler(instance, looper);
            } else {
                mEventHandler = null;
            }
            return mEventHandler;
        }
    }

    // 进度处理回调
    private IFFmpegListener ffmpegListener;

    private MediaScannerConnection mScannerConnection;

    private final Context mContext;

    private YQMediaCrop(Context context) {
        // Native setup runs before the context is stored; if it throws IllegalStateException,
        // getInstance propagates it and instance stays null.
        native_setup(context);
        mContext = context;
    }

    /**
     * The first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static YQMediaCrop getInstance(Context context) {
        if (instance == null) {
            synchronized (YQMediaCrop.class) {
                if (instance == null) {
                    instance = new YQMediaCrop(context);
                }
            }
        }
        return instance;
    }


    // 由本地代码调用，通过 mEventHandler 分发进度消息
    public static void onProgressCallback(int progress, int progressTime, int state) {
        // For states other than RUNNING, arg1 and arg2 stay 0, so FINISH or CANCEL reach the
        // listener as progress 0 and time 0.
        Message message = new Message();
        message.what = state;
        if (state == STATE_RUNNING) {
            message.arg1 = progress;
            message.arg2 = progressTime;
        }
        // Delivery is asynchronous; the listener runs later on the handler's looper thread.
        getHandler().sendMessage(message);
    }

    // 将时间进行格式化
    public static String unitFormat(int i) {
        String retStr;
        // Pads single digits: 7 gives "07" and 12 gives "12"; negatives are not padded, so -3
        // gives "-3".
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    // 执行FFMPEG 命令
    private native int runFFmpegCmd(String[] cmd);

    // 初始化FFMPEG 本地工程
    private native void native_setup(Context context) throws IllegalStateException;

    // 取消FFMPEG 命令的执行
    public native void cancelTask(int state);

    public void cancel() {
        // Passes STATE_RUNNING as the state argument to the native cancel.
        cancelTask(STATE_RUNNING);
    }

    // 执行FFMPEG 处理过程
    @Override
    public Observable<ExecuteProgress> ffmpegCmd(String[] cmd) {
        // The native command runs synchronously inside subscribe on the io scheduler, and results
        // are observed on the Android main thread.
        return Observable.<ExecuteProgress>create(emitter -> {
            // Serialized because listener callbacks arrive on the handler thread while onComplete
            // is called from the subscribe thread.
            ObservableEmitter<ExecuteProgress> serial = emitter.serialize();
            setExecuteListener(new IFFmpegListener() {
                @Override
                public void onProgress(int progress, long progressTime, int state) {
                    serial.onNext(new ExecuteProgress(state, progress, progressTime));
                }

                @Override
                public void onError() {
                    // tryOnError does not throw to the global error handler if the stream has
                    // already ended or been disposed.
                    serial.tryOnError(new Throwable("error"));
                }
            });
            // Blocks until the native run returns.
            runFFmpegCmd(cmd);
            // The 500 ms pause comes before onComplete, giving messages that are already posted a
            // window to reach onNext.
            Thread.sleep(500);
            serial.onComplete();
            // After the listener is cleared, later messages from this run reach no listener.
            onClean();
        }).subscribeOn(Schedulers.io())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void onClean() {
        if (ffmpegListener != null) {
            ffmpegListener = null;
        }
    }

    // 出现错误时执行回调
    public void setError() {
        // Read into a local once, so an onClean running between the check and the call cannot
        // cause a null dereference.
        IFFmpegListener listener = ffmpegListener;
        if (listener != null) {
            listener.onError();
        }
    }

    // 设置进度监听
    public void setExecuteListener(IFFmpegListener listener) {
        ffmpegListener = listener;
    }

    // 返回处理状态和进度
    public void setProgress(int progress, int progressTime, int state) {
        IFFmpegListener listener = ffmpegListener;
        if (listener != null) {
            listener.onProgress(progress, progressTime, state);
        }
    }

    // 获取进度时间 00:06:45
    public static String convertSecondsToTime(long seconds) {
        String timeStr;
        int hours;
        int minutes;
        int second;
        // Zero or negative input returns the short two-field "00:00" instead of three fields.
        if (seconds <= 0) {
            return "00:00";
        } else {
            // Under one hour, 405 s gives 6 minutes and 45 s, which formats as "00:06:45".
            minutes = (int) seconds / 60;
            if (minutes < 60) {
                second = (int) seconds % 60;
                timeStr = "00:" + unitFormat(minutes) + ":" + unitFormat(second);
            } else {
                hours = minutes / 60;

                // The cap applies from 360000 s upward, where hours exceed 99.
                if (hours > 99) {
                    return "99:59:59";
                }
                minutes = minutes % 60;
                // Remaining seconds: 3725 s gives 1 hour, 2 minutes and 3725 - 3600 - 120 = 5,
                // which formats as "01:02:05".
                second = (int) (seconds - hours * 3600 - minutes * 60);
                timeStr = unitFormat(hours) + ":" + unitFormat(minutes) + ":"
                        + unitFormat(second);
            }
        }
        return timeStr;
    }

    /**
     * 裁剪
     * @param start 开始时间
     * @param end 结束时间
     * @param inputPath 需要裁剪的文件路径
     * @param path 文件夹名称
     * @param name 文件名称
     */
    @Override
    public Observable<String> trimVideo(long start, long end, String inputPath, String path,
            String name) {
        return Observable.<String>create(emitter -> {
            try {
                File file = null;
                // On Android 10 and later the output goes under the app's external Downloads
                // directory and path is unused; earlier versions place path under the public DCIM
                // directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    file = new File(
                            mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                            File.separator +
                                    name);
                } else {
                    file = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DCIM),
                            path + File.separator + name);
                }
                // The path built from name is created as a directory along with its parents, and
                // the output file is placed inside it.
                if (!file.exists()) file.mkdirs();
                String folder = file.getAbsolutePath();
                List<String> commands = new ArrayList<>();
                commands.add("ffmpeg");
                commands.add("-y");
                //开始时间
                commands.add("-ss");
                // Millisecond bounds are truncated to whole seconds: 65500 ms becomes 65 s, which
                // formats as "00:01:05".
                commands.add(convertSecondsToTime(start / 1000));
                //结束时间
                commands.add("-to");
                commands.add(convertSecondsToTime(end / 1000));
                commands.add("-accurate_seek");
                commands.add("-i");
                commands.add(inputPath);
                // Audio and video streams are both copied, so no re-encoding takes place.
                commands.add("-acodec");
                commands.add("copy");
                commands.add("-vcodec");
                commands.add("copy");
                commands.add("-avoid_negative_ts");
                commands.add("1");

                // The file name is the timestamp, an underscore and a number from 0 to 999,
                // followed by "_crop.mp4".
                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss",
                        Locale.getDefault()).format(new Date()) + "_" + new Random().nextInt(1000);
                String irpName = timeStamp + "_crop.mp4";
                String outputPath = folder + File.separator + irpName;

                commands.add(outputPath);

                // Only STATE_FINISH counts as success; any other status completes the stream with
                // no item, so subscribers see failure as an empty completion.
                int status = runFFmpegCmd(commands.toArray(new String[0]));
                if (status == STATE_FINISH) {
                    emitter.onNext(outputPath);
                } else {
                    Log.e(TAG, "trimVideo: 裁剪失败 [" + status + "]");
                }
                emitter.onComplete();
            } catch (Exception e) {
                // After disposal onError has no one to deliver to, so the exception is only
                // printed.
                if (emitter.isDisposed()) {
                    e.printStackTrace();
                } else {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
