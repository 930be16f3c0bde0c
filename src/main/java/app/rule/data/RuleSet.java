/*
 * Gson-mapped rule list: "max" holds a count with no getter here, and "rules" starts as an empty
 * list that the getter returns directly.
 */
package app.rule.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RuleSet {
    @Expose
    @SerializedName("max")
    private int maxRules = 0;

    @Expose
    @SerializedName("rules")
    private List<EventRule> rules = new ArrayList<>();

    public List<EventRule> getRules() {
        return rules;
    }
}
