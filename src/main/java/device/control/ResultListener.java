package device.control;

import app.device.rule.SelvaTo;

public interface ResultListener {
    /**
     * Called with a SelvaTo result.
     */
    void onResult(SelvaTo result);
}
