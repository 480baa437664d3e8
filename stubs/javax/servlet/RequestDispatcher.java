// Stand-in for the dispatcher type returned by ServletRequest.d(String) (src/main/java/javax/servlet); no code uses its members.
package javax.servlet;

public interface RequestDispatcher {
}
