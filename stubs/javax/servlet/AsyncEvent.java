// Stand-in for the event type passed to AsyncListener (src/main/java/javax/servlet); no code uses its members.
package javax.servlet;

public class AsyncEvent {
}
