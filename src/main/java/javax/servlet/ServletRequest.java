/*
 * Declares the request calls that ServletRequestWrapper forwards one to one, mostly under
 * single-letter names. The names a, b, c and d each come both with no arguments and with a String
 * name, and a has a third form that takes a name and an object.
 */
package javax.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

public interface ServletRequest {
  
  public Object a(String name);
  
  public String a();

  /**
   * Implementations may throw IllegalStateException from n().
   */
  public AsyncContext n() throws IllegalStateException;

  public void a(String name, Object o);

  /**
   * b() may throw IOException.
   */
  public ServletInputStream b() throws IOException;
  
  public String b(String name);
  
  public Enumeration<String> c();

  public String[] c(String name);
  
  public Map<String, String[]> d();

  public RequestDispatcher d(String name); 

  public String e();

  public String f();

  public String g();
  
  public int h();

  public String i();

  public String j();

  public boolean k();
  
  public int l();

  public String m();
}
