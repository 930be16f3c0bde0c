package cloud;

/**
 * A command without a body (the reset after a logout, custom ID 100).
 */
public class EmptyRequest {
}
