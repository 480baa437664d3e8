package javax.a;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

/**
 * Forwards every u method to the wrapped request, so subclasses override only the calls whose
 * behaviour they change.
 */
public class z implements u {

  /**
   * Set once in the constructor and never null.
   */
  private u a;
  
  /**
   * A null request is rejected here, so the forwarding methods need no null checks.
   */
  public z(u request) {
    if (request == null) {
      throw new IllegalArgumentException("Request cannot be null");
    }
    this.a = request;
  }

  @Override
  public Object a(String name) {
    return a.a(name);
  }

  @Override
  public String a() {
    return (a.a());
  }

  @Override
  public void a(String name, Object o) {
    a.a(name,o);
  }

  @Override
  public String b(String name) {
    return a.b(name);
  }

  @Override
  public r b() throws IOException {
    return a.b();
  }

  /**
   * Returns the same reference that was passed to the constructor.
   */
  public u b_() {
    return a;
  }

  @Override
  public Enumeration<String> c() {
    return a.c();
  }

  @Override
  public String[] c(String name) {
    return a.c(name);
  }

  @Override
  public Map<String, String[]> d() {
    return a.d();
  }

  @Override
  public j d(String name) {
    return a.d(name);
  }

  @Override
  public String e() {
    return a.e();
  }

  @Override
  public String f() {
    return a.f();
  }

  @Override
  public String g() {
    return a.g();
  }

  @Override
  public int h() {
    return a.h();
  }

  @Override
  public String i() {
    return a.i();
  }

  @Override
  public String j() {
    return a.j();
  }

  @Override
  public boolean k() {
    return a.k();
  }

  @Override
  public int l() {
    return a.l();
  }

  @Override
  public String m() {
    return a.m();
  }

/**
 * Forwards as well, so any IllegalStateException from the wrapped request propagates.
 */
@Override
public a_2 n() throws IllegalStateException {
	return a.n();
}
}
