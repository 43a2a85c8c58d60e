// Stand-in for the Yamas client library (no registry serves it): only what the consumer calls.
// Instead of reporting to Yamas, send() prints each batch as one line on standard output.
package ymonsb_java.yms.mon_metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects one batch of metrics under an application and a set of dimensions.
 */
public class MonMetrics {
    private final String application;
    private final Map<String, String> dimensions = new LinkedHashMap<String, String>();
    private final Map<String, Double> metrics = new LinkedHashMap<String, Double>();

    public MonMetrics(String application) throws MonMetricsException {
        if (application.isEmpty()) {
            throw new MonMetricsException("the application name is empty");
        }
        this.application = application;
    }

    public void resetDimensions() {
        dimensions.clear();
    }

    public void addDimension(String name, String value) {
        dimensions.put(name, value);
    }

    /**
     * This batch's value for the name becomes value. The last argument is not used here.
     */
    public void set(String name, double value, int unused) {
        metrics.put(name, value);
    }

    /**
     * Adds value to what this batch holds for the name. The last argument is not used here.
     */
    public void increment(String name, double value, int unused) {
        Double old = metrics.get(name);
        metrics.put(name, (old == null ? 0.0 : old) + value);
    }

    /**
     * Prints the batch and empties it; the dimensions stay until resetDimensions.
     */
    public void send() {
        System.out.println("yamas " + application + " " + dimensions + " " + metrics);
        metrics.clear();
    }
}
