// Stand-in for the class's hidden-string decoder: it decodes nothing and hands back what it is given.
package es.zensavia.transport.util.a;

final class dg {

    /**
     * A null argument comes back as null, with no check or exception.
     */
    static String k(String s) {
        return s;
    }
}
