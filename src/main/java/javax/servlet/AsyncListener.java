package javax.servlet;

import java.io.IOException;
import java.util.EventListener;

/**
 * Callback interface notified about the stages of an asynchronous operation.
 */
public interface AsyncListener extends EventListener {

  /**
   * Called when the asynchronous operation has completed.
   */
  public void onComplete(AsyncEvent event) throws IOException;


  /**
   * Called when the asynchronous operation has been started.
   */
  public void onStartAsync(AsyncEvent event) throws IOException;


  /**
   * Called when the asynchronous operation has timed out.
   */
  public void onTimeout(AsyncEvent event) throws IOException;
  
  /**
   * Called when the asynchronous operation has failed.
   */
  public void onError(AsyncEvent event) throws IOException;

}
