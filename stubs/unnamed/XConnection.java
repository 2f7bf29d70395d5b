package unnamed;

/**
 * Stand-in: empty marker type. GameMIDlet's resource loaders only test a String against it with
 * instanceof, which is never true.
 */
public interface XConnection {
}
