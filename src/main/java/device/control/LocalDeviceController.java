/*
 * Process-wide store of Commands in a SparseArray keyed by computeKey(host). Each key's list can
 * hold several hosts whose keys coincide, so lookups and removals also compare the exact host.
 * Every method that touches the table does so under its lock. Reports device type 5 to the connect
 * rule.
 */
package device.control;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class LocalDeviceController extends DeviceController {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private volatile static LocalDeviceController instance;
    /**
     * Public; code outside this class that touches the table should synchronize on it as these
     * methods do.
     */
    public final SparseArray<List<Command>> commands = new SparseArray<List<Command>>();

    private LocalDeviceController() {}

    public static DeviceController getInstance() {
        if (null == instance) {
            synchronized (LocalDeviceController.class) {
                if (null == instance) {
                    instance = new LocalDeviceController();
                }
            }
        }

        return instance;
    }

    @Override
    public void clearCommands() {
        synchronized (this.commands) {
            this.commands.clear();
        }
    }

    @Override
    protected int getDeviceType() {
        return 5;
    }

    @Override
    public Command findCommand(final String host, final int commandType, final int customCount) {
        // Returns the first command of that type for the host in the key's list, or null if there is none.
        synchronized (this.commands) {
            List<Command> listData = this.commands.get(this.computeKey(host));
            if (null != listData) {
                for (Command c : listData) {
                    if (c.getType() == commandType && host.equals(c.getHost())) {
                        return c;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void removeCommand(final String host, final int commandType, final int customCount) {
        synchronized (this.commands) {
            final List<Command> list = this.commands.get(this.computeKey(host));

            if (null != list) {
                for (Command c : list) {
                    if (c.getType() == commandType && host.equals(c.getHost())) {
                        list.remove(c);
                        // The break is required: continuing the for-each after remove would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void addCommand(final Command command) {
        Command c = command;

        // Computed outside the lock because it depends only on the host string.
        final int key = this.computeKey(c.getHost());

        synchronized (this.commands) {
            List<Command> list = null;

            if (null == this.commands.get(key)) {
                list = new ArrayList<Command>();
                list.add(c);
                this.commands.put(key, list);
            } else {
                list = this.commands.get(key);
                boolean isNew = true;

                // A command of the same type for this host is updated and counted instead of added again
                for (Command cmd : list) {
                    // Every match gets the new data and a count of one more, while its other
                    // fields stay. For example, a second type 10 login keeps the first user and
                    // password.
                    if (cmd.getType() == c.getType() && c.getHost().equals(cmd.getHost())) {
                        cmd.setData(c.getData());
                        cmd.incrementCount();
                        isNew = false;
                    }
                }

                if (isNew) {
                    list.add(c);
                }
            }
        }
    }

    // Sum of the host's characters, used as the key into the command table
    public int computeKey(final String host) {
        // Different hosts can share a key; for example, "ab" and "ba" both sum to 195.
        final char[] data = host.toCharArray();
        int key = 0;

        for (char ch : data) {
            key += ch;
        }

        return key;
    }
}
