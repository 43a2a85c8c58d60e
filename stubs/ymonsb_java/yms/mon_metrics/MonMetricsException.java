// Stand-in for the Yamas client library (no registry serves it): only what the consumer calls.
package ymonsb_java.yms.mon_metrics;

/**
 * Thrown when the Yamas client cannot take what it is given.
 */
public class MonMetricsException extends Exception {
    private static final long serialVersionUID = 1L;

    public MonMetricsException(String message) {
        super(message);
    }
}
