// Stand-in for the class's hidden-string decoder: it decodes nothing and hands back what it is given.
package es.zensavia.transport.util.a;

final class u {

    /**
     * Null passes straight through; callers get exactly the reference they passed.
     */
    static String g(String s) {
        return s;
    }
}
