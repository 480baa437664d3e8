// Stand-in for the dispatcher type returned by u.d(String) (javax/a/u.java, z.java); no code uses its members.
package javax.a;

public interface j {
}
