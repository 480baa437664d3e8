/*
 * Declares an interface with three overloads named a and one method named b.
 */
package javax.servlet;

public interface ServletContext {

  public String a();
  
  public void a(String message);
  
  public void a(String message, Throwable throwable);

  public Object b(String name);
}
