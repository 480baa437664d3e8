package javax.servlet;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base class that forwards every call to the wrapped response, so that
 * subclasses only override the methods whose behaviour they change.
 */
public class ServletResponseWrapper implements ServletResponse {

  /**
   * Set once in the constructor and never null.
   */
  private ServletResponse response;

  /**
   * A null response is rejected here, so the forwarding methods need no null checks.
   */
  public ServletResponseWrapper(ServletResponse response) {
    if (response == null) {
      throw new IllegalArgumentException("Response cannot be null");
    }
    this.response = response;
  }

  @Override
  public String a() {
    return (response.a());
  }

  @Override
  public void a(int value) {
    response.a(value);
  }

  @Override
  public void a(String value) {
    response.a(value);
  }

  @Override
  public ServletOutputStream b() throws IOException {
    return (response.b());
  }

  @Override
  public PrintWriter c() throws IOException {
    return (response.c());
  }

  @Override
  public void d() {
    response.d();
  }

  @Override
  public boolean e() {
    return response.e();
  }

  /**
   * Return the wrapped response.
   */
  public ServletResponse getResponse() {
    return response;
  }
}
