package device.control;

/**
 * Marks a page that RuleEditAdapter keeps as its drag listener.
 */
public interface ListPageCallback {
}
