// Stand-in for the asynchronous-context type returned by u.n() (javax/a/u.java, z.java); no code uses its members.
package javax.a;

public interface a_2 {
}
