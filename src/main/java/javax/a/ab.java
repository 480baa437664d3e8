package javax.a;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base class that forwards every call to the wrapped response, so that
 * subclasses only override the methods whose behaviour they change.
 */
public class ab implements aa {

  /**
   * Set once in the constructor and never null.
   */
  private aa a;

  /**
   * A null response is rejected here, so the forwarding methods need no null checks.
   */
  public ab(aa response) {
    if (response == null) {
      throw new IllegalArgumentException("Response cannot be null");
    }
    this.a = response;
  }

  @Override
  public String a() {
    return (a.a());
  }

  @Override
  public void a(int value) {
    a.a(value);
  }

  @Override
  public void a(String value) {
    a.a(value);
  }

  @Override
  public s b() throws IOException {
    return (a.b());
  }

  @Override
  public PrintWriter c() throws IOException {
    return (a.c());
  }

  @Override
  public void d() {
    a.d();
  }

  @Override
  public boolean e() {
    return a.e();
  }

  /**
   * Return the wrapped response.
   */
  public aa f() {
    return a;
  }
}
