/*
 * Sends device requests through the LifeManager singleton: each method serializes a request model
 * with JsonUtils and passes the JSON to LifeManager. connect, connectByIp, sendCustomCgi and login
 * then record a Command through the abstract addCommand, so that a subclass can track work by host
 * and command type. disconnect and requestDeviceList record nothing. Subclasses supply the command
 * storage and the device type that connect places in its rule.
 */
package device.control;

import com.garmetra.sdk.LifeManager;

import app.device.model.CgiRequest;
import app.device.model.ConnectByIpParams;
import app.device.model.DeviceIdRequest;
import app.device.model.DeviceRule;
import app.device.model.JsonUtils;
import app.device.model.LoginRequest;

public abstract class DeviceController {
    /**
     * Record with chaining setters. Strings default to empty, commandId and status to -1, and the
     * other numbers to 0. mac, commandId, user and password can be set but have no getter here.
     */
    public static class Command {
        private String host = "";
        private String label = "";
        private String mac = "";
        private int commandId = -1;
        private String password = "";
        private String user = "";
        private int type = 0;
        private int port = 0;
        private String data = "";
        private int status = -1;

        /**
         * Incremented by the store when a command with the same type and host is added again.
         */
        private int count = 0;

        public Command incrementCount() {
            this.count++;
            return this;
        }

        public int getPort() {
            return this.port;
        }

        public String getHost() {
            return this.host;
        }

        public int getType() {
            return this.type;
        }

        public String getData() {
            return this.data;
        }

        public int getCount() {
            return this.count;
        }

        public int getStatus() {
            return this.status;
        }

        public Command setPort(final int port) {
            this.port = port;
            return this;
        }

        public Command setHost(final String host) {
            this.host = host;
            return this;
        }

        public Command setMac(final String mac) {
            this.mac = mac;
            return this;
        }

        public Command setType(final int type) {
            this.type = type;
            return this;
        }

        public Command setData(final String data) {
            this.data = data;
            return this;
        }

        public Command setUser(final String user) {
            this.user = user;
            return this;
        }

        public Command setCommandId(final int id) {
            this.commandId = id;
            return this;
        }

        public Command setStatus(final int status) {
            this.status = status;
            return this;
        }

        public Command setPassword(final String password) {
            this.password = password;
            return this;
        }
    }

    public abstract void clearCommands();

    protected abstract int getDeviceType();

    public abstract Command findCommand(final String host, final int commandType, final int customCount);
    public abstract void removeCommand(final String host, final int commandType, final int customCount);
    public abstract void addCommand(final Command command);

    /**
     * Builds a rule from fixed strings, the credentials and getDeviceType, hands it to
     * LifeManager, then records a type 1 command holding only the host.
     */
    public void connect(final String host, final String mac, final String username, final String password) {
        final String ruleJson = JsonUtils.toJson(new DeviceRule(host, "GARMETRA", "www.myedimax.com", mac, username, password, this.getDeviceType()));
        LifeManager.getInstance().connect(ruleJson);
        this.addCommand(new Command().setType(1).setHost(host));
    }

    /**
     * Records type 1 like connect, so the two share one entry per host. The mac is kept, and the
     * port value is stored in commandId.
     */
    public void connectByIp(final String host, final String mac, final String ip, final int port) {
        final String params = JsonUtils.toJson(new ConnectByIpParams(host, "GARMETRA", mac, ip, port));
        LifeManager.getInstance().connectByIP(params);
        this.addCommand(new Command().setType(1).setHost(host).setMac(mac).setCommandId(port));
    }

    /**
     * Records type 11, with the request type stored in the port field and the payload in data.
     */
    public void sendCustomCgi(final String host, final int type, final String data) {
        final String params = JsonUtils.toJson(new CgiRequest(host, type, "/edilife.cgi"));
        LifeManager.getInstance().customCGI(params, data);
        this.addCommand(new Command().setType(11).setHost(host).setPort(type).setData(data));
    }

    /**
     * Sends the request only; no recorded command is removed here.
     */
    public void disconnect(final String host) {
        final String params = JsonUtils.toJson(new DeviceIdRequest(host));
        LifeManager.getInstance().disconnect(params);
    }

    /**
     * Records type 10 with the user, password and relay JSON. A repeated login for the same host
     * updates only data.
     */
    public void login(final String host, final String u, final String p, final String relayInfoJson) {
        final String params = JsonUtils.toJson(new LoginRequest(host, u, p, "/edilife.cgi"));
        LifeManager.getInstance().login(params, relayInfoJson);
        this.addCommand(new Command().setType(10).setHost(host).setUser(u).setPassword(p).setData(relayInfoJson));
    }

    public void requestDeviceList() {
        LifeManager.getInstance().search();
    }
}
