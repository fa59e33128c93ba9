/*
 * Reports an outcome: success with a file path, a bare error, and finish.
 */
package app.download.callback;

public interface ResultListener {
   void  onSuccess(String filePath);
   void  onError();
   void  onFinish();
}
