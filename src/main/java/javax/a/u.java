package javax.a;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

public interface u {
  
  public Object a(String name);
  
  public String a();

  /**
   * Implementations may throw IllegalStateException from n().
   */
  public a_2 n() throws IllegalStateException;

  public void a(String name, Object o);

  /**
   * b() may throw IOException.
   */
  public r b() throws IOException;
  
  public String b(String name);
  
  public Enumeration<String> c();

  public String[] c(String name);
  
  public Map<String, String[]> d();

  public j d(String name); 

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
