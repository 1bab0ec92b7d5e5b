package base;

/**
 * Base of the compatibility helper classes.
 */
public class BaseComponent {
}
