/*
 * Checks JsonUtils' command envelope: buildCommandJson puts customer name, uid and mac first, then
 * a cmd array holding the id and then the section, and parseResult and parseCommand read a reply's
 * cmd array back.
 */
package app.device.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import app.device.settings.FeatureSwitchConfig;

public class JsonUtilsTest {

    @Test
    public void commandEnvelopeCarriesIdThenSection() {
        // Only power.switch is set, and it alone appears under "feature" in the expected text.
        FeatureSwitchConfig config = new FeatureSwitchConfig();
        config.feature.powerSwitch = 1;
        assertEquals("{\"customer.name\":\"GARMETRA\",\"uid\":\"DUID\",\"mac\":\"02A0C1003140\","
                        + "\"cmd\":[{\"id\":\"set\"},{\"feature\":{\"power.switch\":1}}]}",
                JsonUtils.buildCommandJson("GARMETRA", "DUID", "02A0C1003140", "set", config));
    }

    @Test
    public void replyGivesResultAndPayload() {
        String ok = "{\"cmd\":[{\"id\":\"get\",\"cmd_result\":1},{\"cmd_result\":1,"
                + "\"feature\":{\"power.switch\":1}}]}";
        // parseResult takes cmd_result from the cmd array, and parseCommand maps the element
        // holding the section onto the given class.
        assertEquals(1, JsonUtils.parseResult(ok));
        assertEquals(1, JsonUtils.parseCommand(ok, FeatureSwitchConfig.class).feature.powerSwitch);

        // A mail test that fails to log in reports -2; a reply without cmd gives -99 and no payload.
        assertEquals(-2, JsonUtils.parseResult("{\"cmd\":[{\"id\":\"do\",\"cmd_result\":-2}]}"));
        assertEquals(-99, JsonUtils.parseResult("{\"result\":1}"));
        assertNull(JsonUtils.parseCommand("{\"result\":1}", FeatureSwitchConfig.class));
    }
}
