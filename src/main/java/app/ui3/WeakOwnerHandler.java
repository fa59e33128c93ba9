/*
 * Handler that holds its owner only weakly and records the what code of every message it sends or
 * dispatches. cancelAll can then remove each such pending message without the subclass listing its
 * codes.
 */
package app.ui3;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 带弱引用owner的handler，方便以模板方式规范化代码。
 */
public abstract class WeakOwnerHandler<T> extends Handler {  
	/**
	 * owner 弱引用
	 */
	private WeakReference<T> ownerRef;
	/**
	 * 发送 what set
	 */
	HashSet<Integer> sentWhats = new HashSet<Integer>();
	public WeakOwnerHandler(T owner) {
		ownerRef = new WeakReference<T>(owner);
	}
	
  /**
   * 取消所有发送的消息
   */
  public void cancelAll() {
	  removeMessages(0);
	  Iterator<Integer> whatIt = sentWhats.iterator();
	  while (whatIt.hasNext()) {
		  removeMessages(whatIt.next());
	  }
  }
  
  /**
   * Returns null once the owner has been garbage-collected, so subclasses must check before use.
   */
  public T getOwner(){
      return ownerRef.get();
  }

  @Override
  public void dispatchMessage(Message msg) {
	  sentWhats.add(msg.what);
	  super.dispatchMessage(msg);
  }

	@Override
	public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
		sentWhats.add(msg.what);
		return super.sendMessageAtTime(msg, uptimeMillis);
	}
}
