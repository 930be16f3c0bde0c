/*
 * Device rule whose result callback ignores every value it receives.
 */
package app.rule.data;

import config.DeviceRule;
import app.rule.model.RuleValue;

public class NoopSync extends DeviceRule {
    @Override
    public void onResult(RuleValue value) {
        // do nothing
    }
}
