// Stand-in for the asynchronous-context type returned by ServletRequest.n() (src/main/java/javax/servlet); no code uses its members.
package javax.servlet;

public interface AsyncContext {
}
