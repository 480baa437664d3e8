// Stand-in for the event type passed to the c listener (javax/a/c.java); no code uses its members.
package javax.a;

public class b {
}
