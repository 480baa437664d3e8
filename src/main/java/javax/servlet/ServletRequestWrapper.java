/*
 * Holds the ServletRequest given at construction and returns each of its results unchanged. The
 * field is set only in the constructor and has no setter, so one wrapper always delegates to the
 * same request. getRequest gives subclasses and callers access to that underlying object.
 */
package javax.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

/**
 * Forwards every method to the wrapped request, so subclasses override only the calls whose
 * behaviour they change.
 */
public class ServletRequestWrapper implements ServletRequest {

  private ServletRequest request;
  
  /**
   * Null is rejected here with IllegalArgumentException, so the forwarding methods can call the
   * wrapped request without checks and never fail later on a missing target.
   */
  public ServletRequestWrapper(ServletRequest request) {
    if (request == null) {
      throw new IllegalArgumentException("Request cannot be null");
    }
    this.request = request;
  }

  @Override
  public Object a(String name) {
    return request.a(name);
  }

  @Override
  public String a() {
    return (request.a());
  }

  @Override
  public void a(String name, Object o) {
    request.a(name,o);
  }

  @Override
  public String b(String name) {
    return request.b(name);
  }

  @Override
  public ServletInputStream b() throws IOException {
    return request.b();
  }

  /**
   * Returns exactly the object passed to the constructor, letting callers unwrap one layer.
   */
  public ServletRequest getRequest() {
    return request;
  }

  @Override
  public Enumeration<String> c() {
    return request.c();
  }

  @Override
  public String[] c(String name) {
    return request.c(name);
  }

  @Override
  public Map<String, String[]> d() {
    return request.d();
  }

  @Override
  public RequestDispatcher d(String name) {
    return request.d(name);
  }

  @Override
  public String e() {
    return request.e();
  }

  @Override
  public String f() {
    return request.f();
  }

  @Override
  public String g() {
    return request.g();
  }

  @Override
  public int h() {
    return request.h();
  }

  @Override
  public String i() {
    return request.i();
  }

  @Override
  public String j() {
    return request.j();
  }

  @Override
  public boolean k() {
    return request.k();
  }

  @Override
  public int l() {
    return request.l();
  }

  @Override
  public String m() {
    return request.m();
  }

/**
 * Any IllegalStateException thrown by the wrapped request's n() reaches the caller unchanged.
 */
@Override
public AsyncContext n() throws IllegalStateException {
	return request.n();
}
}
