package javax.a;

import java.io.IOException;
import java.util.EventListener;

/**
 * Callback interface notified about the stages of an asynchronous operation.
 */
public interface c extends EventListener {

  /**
   * Called when the asynchronous operation has completed.
   */
  public void onComplete(b event) throws IOException;


  /**
   * Called when the asynchronous operation has been started.
   */
  public void onStartAsync(b event) throws IOException;


  /**
   * Called when the asynchronous operation has timed out.
   */
  public void onTimeout(b event) throws IOException;
  
  /**
   * Called when the asynchronous operation has failed.
   */
  public void onError(b event) throws IOException;

}
