/*
 * Tracks outgoing device jobs by job number and sends them as CGI commands through the inherited
 * DeviceController. runJob adds the fragment's device uid number to the job number to form the
 * port, and addCommand subtracts it again, so the map is keyed by the bare job number: uid number
 * 1000 and job 54 go out as port 1054 and are filed under 54. updateJobState records replies as
 * status 1 or 2. retryFailedJobs counts attempts on status-2 jobs, and resendPendingJobs sends
 * status-2 and status-3 jobs again from their stored data.
 */
package app.cgi;

import android.util.SparseArray;

import com.garmetra.sdk.LifeManager;

import device.control.DeviceController;
import feature.FeatureWrapper;
import app.mainframe.MainFragment;
import app.device.settings.ConfigEnvelope;
import app.device.settings.DeviceConfig;
import app.device.settings.NotificationConfig;
import app.device.settings.PowerConfig;
import app.device.settings.PushConfig;
import app.device.settings.ScheduleConfig;
import app.state.DeviceState;
import app.state.Log2;

public class CgiJobManager extends DeviceController
{
    private MainFragment device;

    /**
     * Commands keyed by job number without the uid offset; addCommand rewrites each command's port
     * to that same job number.
     */
    private SparseArray<Command> jobs;

    public CgiJobManager(MainFragment fragment)
    {
        jobs = new SparseArray<Command>();
        this.device = fragment;
    }

    @Override
    public void clearCommands()
    {
        jobs.clear();
    }

    @Override
    protected int getDeviceType()
    {
        LifeManager.getInstance();
        return 5;
    }

    /**
     * The lookup uses only jobNumber and ignores uid and code.
     */
    @Override
    public Command findCommand(String uid, int code, int jobNumber)
    {
        return jobs.get(jobNumber);
    }

    @Override
    public void removeCommand(String uid, int code, int jobNumber)
    {
        if( jobs.get(jobNumber) != null)
        {
            Log2.log("PlugCGIManager", "error", "JOB - " + ViewHelper.getJobName(jobNumber) + " REMOVED");
            jobs.remove(jobNumber);
        }
    }

    @Override
    public void addCommand(Command cmd)
    {
        int jobNum = cmd.getPort() - this.device.getDeviceUidNum();
        int type = cmd.getType();
        LifeManager.getInstance();
        if(type == 11)
        {
            Log2.log("PlugCGIManager", "error", "JOB - " + ViewHelper.getJobName(jobNum) + " SAVED");
        }
        // Job 200, the one requestPowerStatus sends, starts in status 3, so resendPendingJobs
        // always resends it. Every other job starts at 0 and is resent only after updateJobState
        // marks it failed.
        int jobStatus = (jobNum == 200 ? 3 : 0);

        if( jobs.get(jobNum) == null)
        {
            cmd.setStatus( jobStatus );
            cmd.setPort(jobNum);
            jobs.put(jobNum, cmd);
        }
        else
        {
            // An existing entry keeps its own data and count, and only its status and port are
            // reset; cmd itself is dropped.
            jobs.get(jobNum).setStatus( jobStatus );
            jobs.get(jobNum).setPort( jobNum );
        }
    }

    public void retryFailedJobs()
    {
        for(int i = 0; i < jobs.size(); i++)
        {
            // A status-2 job with a count of 3 or more is reported through onSetupFailed on every
            // call. Below that, its count is raised and logged. Nothing is sent here.
            if( jobs.valueAt(i).getStatus() == 2)
            {
                if(jobs.valueAt(i).getCount() >= 3)
                {
                    this.device.onSetupFailed( jobs.valueAt(i).getPort() );
                }
                else
                {
                    jobs.valueAt(i).incrementCount();
                    Log2.log("PlugCGIManager", "error", "JOB - " + ViewHelper.getJobName( jobs.valueAt(i).getPort() ) + " RETRY : " + jobs.valueAt(i).getCount());
                }
            }
        }
    }

    public String buildDoCommand(Object data)
    {
        String uid = this.device.getDeviceUid();
        String token = DeviceState.getInstance().deviceMac;
        LifeManager.getInstance();
        // The three builders differ only in the verb handed to JsonUtils. Each one stamps the
        // fragment's device uid and the MAC held in DeviceState.
        return JsonUtils.buildCommandJson( "GARMETRA", uid, token, "do", data );
    }

    public String buildGetCommand(Object data)
    {
        String uid = this.device.getDeviceUid();
        String token = DeviceState.getInstance().deviceMac;
        LifeManager.getInstance();
        return JsonUtils.buildCommandJson( "GARMETRA", uid, token, "get", data );
    }

    public String buildSetCommand(Object data)
    {
        String uid = this.device.getDeviceUid();
        String token = DeviceState.getInstance().deviceMac;
        LifeManager.getInstance();
        return JsonUtils.buildCommandJson( "GARMETRA", uid, token, "set", data );
    }

    public void runJob(int which, String value, int state)
    {
        Log2.log("PlugCGIManager", "error", "JOB - " + ViewHelper.getJobName(which) + " COMMANDED");

        sendCustomCgi(
                this.device.getDeviceUid(),
                (which + this.device.getDeviceUidNum()), //offset the job number by the device uid number
                value);

        this.device.setWaitingMessage(state);
    }

    public void requestAdvanceInfo()
    {
        runJob(54, buildGetCommand(new DeviceConfig()), 1);
    }

    public void requestBudgetInfo()
    {
        runJob(53, buildGetCommand(new ConfigEnvelope()), 1);
    }

    public void requestMailNotifyInfo()
    {
       runJob(51, buildGetCommand(new NotificationConfig()), 1);
    }

    public void requestPowerStatus()
    {
        runJob(200, buildGetCommand(new PowerConfig()), 3);
    }

    public void requestPushNotifyInfo()
    {
        runJob(52, buildGetCommand(new PushConfig()), 1);
    }

    public void requestScheduleInfo(String model)
    {
        // A null model sends nothing. One model string selects a FeatureWrapper query instead of
        // ScheduleConfig, both under job 50.
        if(model != null)
        {
            if(model.equals("SP-2110W"))
                runJob(50, buildGetCommand(new FeatureWrapper()), 1);
            else
                runJob(50, buildGetCommand(new ScheduleConfig()), 1);
        }
    }

    public void resendPendingJobs()
    {
        for(int i = 0; i < jobs.size(); i++)
        {
            // Failed jobs are resent while their count is at most 3, with waiting state 0, and
            // status-3 jobs are resent every time with state 3. The stored port already holds the
            // bare job number, so runJob applies the offset only once.
            if( jobs.valueAt(i).getStatus() == 2)
            {
                if( jobs.valueAt(i).getCount() <= 3)
                {
                    this.runJob(
                            jobs.valueAt(i).getPort(),
                            jobs.valueAt(i).getData(),
                            0);
                }
            }
            else if( jobs.valueAt(i).getStatus() == 3)
            {
                this.runJob(
                    jobs.valueAt(i).getPort(),
                    jobs.valueAt(i).getData(),
                    3);
            }
        }
    }

    public void updateJobState(int jobNumber, int status)
    {
        // A reply for an unknown or removed job is logged and changes nothing.
        if( jobs.get(jobNumber) == null)
        {
            Log2.log("PlugCGIManager", "error", "JOB - CAN'T FIND JOB : " + ViewHelper.getJobName(jobNumber));
            return;
        }
        // Only statuses 1 and 2 are acted on, and any other value leaves the job unchanged.
        // Success also passes the job number to the fragment.
        switch(status)
        {
            case 1: //success
                jobs.get(jobNumber).setStatus(1);

                this.device.onSetupSucceeded(jobNumber);
                break;

            case 2: //fail
                jobs.get(jobNumber).setStatus(2);
                break;
        }
    }
}
