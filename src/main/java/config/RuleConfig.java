package config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class RuleConfig {
    @Expose
    @SerializedName("selvato")
    public RuleBody selvaTo;

    /**
     * Starting with an empty body makes "selvato" serialize as an empty object rather than a
     * null field.
     */
    public RuleConfig() {
        selvaTo = new RuleBody();
    }

    private static class RuleBody {

    }

}
