/*
 * Shows rules read-only, each row with an on/off switch that flips the rule and writes it back to
 * RuleManager. Each row shows an event icon with the rule label and device name, an action icon
 * with type name and target name, and a background and status line chosen by the rule's status. A
 * switch tap changes the shared SelvaTo object, passes it to RuleManager.updateRule with its bound
 * position, notifies the page as a ResultListener when it is one, and updates the button image in
 * place.
 */
package selvato;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;

import java.util.ArrayList;
import java.util.List;

import app.rules.util.RuleUtils;
import app.device.rule.SelvaTo;
import rulestore.RuleManager;
import device.control.ResultListener;

public class RuleListAdapter extends RecyclerView.Adapter<RuleListAdapter.RuleViewHolder>
{

    private List<SelvaTo> rules = new ArrayList<>();
    private Context context;
    /**
     * Null when the page is not a ResultListener; toggles then still update the rule and
     * RuleManager.
     */
    private ResultListener listener;

    /**
     * ruleList must not be null. Its elements are copied one by one, so later changes to the
     * caller's list show up only through updateRules. The same SelvaTo objects are shared,
     * though.
     */
    public RuleListAdapter(Object page, Context context, List<SelvaTo> ruleList)
    {
        this.context = context;
        for (int i = 0; i < ruleList.size(); i++)
        {
            rules.add(ruleList.get(i));
        }

        bindListener(page);
    }

    private void bindListener(Object page)
    {
        if (page instanceof ResultListener)
            listener = (ResultListener) page;
    }

    @Override
    public void onBindViewHolder(RuleViewHolder holder, int position)
    {
        SelvaTo rule = rules.get(position);
        int status = rule.getStatus();

        // Status 1 is grey and 0 is white; other values set no color, so a recycled row keeps its
        // previous background.
        if (status == 1)
        {
            holder.rowBackground.setBackgroundColor(Color.parseColor("#bebebe"));
        }
        else if (status == 0)
        {
            holder.rowBackground.setBackgroundColor(Color.WHITE);
        }

        holder.eventIcon.setImageResource(RuleUtils.getEventIcon(rule.getEventType()));
        // Unlike the edit list, this list always shows the stored label and never builds condition
        // text.
        String condition_text = rule.getLabel();
        holder.eventConditionText.setText(condition_text);
        holder.eventOwnerText.setText(rule.getDevice().getName());

        holder.actionIcon.setImageResource(RuleUtils.getEventIcon(rule.getActionType()));
        holder.actionText.setText(RuleUtils.getTypeName(context, rule.getActionType()));
        holder.actionOwnerText.setText(rule.getActionTarget().getName());

        // The image shows the enabled state as it is at bind time; ToggleClickListener changes it
        // after a tap.
        if(rule.isEnabled())
        {
            holder.switchButton.setImageResource(R.drawable.m_on);
        }
        else
        {
            holder.switchButton.setImageResource(R.drawable.m_off);
        }

        // A new listener per bind ties the button to this row's rule and position, replacing the
        // one from the holder's previous row.
        holder.switchButton.setOnClickListener(new ToggleClickListener(rule, position));

        // The status line is hidden only for status 0.
        if (status == 0)
            holder.statusInfo.setVisibility(View.GONE);
        else
            holder.statusInfo.setVisibility(View.VISIBLE);

    }

    @Override
    public RuleListAdapter.RuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.m_selvato_rulelist_content, parent, false);
        return new RuleViewHolder(v);
    }

    @Override
    public int getItemCount()
    {
        return rules.size();
    }

    /**
     * Clears and refills the same list, then redraws every row, so later changes to the caller's
     * list show here only through this call.
     */
    public void updateRules(List<SelvaTo> ruleList)
    {
        rules.clear();
        rules.addAll(ruleList);
        notifyDataSetChanged();
    }

    /**
     * Looks up each child view once; onBindViewHolder reads these fields directly.
     */
    public class RuleViewHolder extends RecyclerView.ViewHolder
    {

        RelativeLayout rowBackground;

        LinearLayout eventBack;
        LinearLayout actionBack;

        ImageView eventIcon;
        TextView eventOwnerText;
        TextView eventConditionText;
        ImageView actionIcon;
        TextView actionOwnerText;
        TextView actionText;
        ImageButton switchButton;
        TextView statusInfo;

        public RuleViewHolder(View itemView)
        {
            super(itemView);

            rowBackground = (RelativeLayout)itemView.findViewById(R.id.rule_lay_background);

            eventBack = (LinearLayout)itemView.findViewById(R.id.event_back);
            actionBack = (LinearLayout)itemView.findViewById(R.id.action_back);
            eventIcon = (ImageView)itemView.findViewById(R.id.event_icon);
            eventOwnerText = (TextView)itemView.findViewById(R.id.event_owner_txt);
            eventConditionText = (TextView)itemView.findViewById(R.id.event_condition_txt);
            actionIcon = (ImageView)itemView.findViewById(R.id.action_icon);
            actionOwnerText = (TextView)itemView.findViewById(R.id.action_owner_txt);
            actionText = (TextView)itemView.findViewById(R.id.action_txt);
            switchButton = (ImageButton)itemView.findViewById(R.id.rule_switch);
            statusInfo = (TextView)itemView.findViewById(R.id.rule_status_info);
        }
    }

    /**
     * Flips one rule, makes it the edit rule for the position captured at bind time, then tells the
     * page.
     */
    private class ToggleClickListener implements View.OnClickListener
    {
        /**
         * Both are fixed when the row is bound; a new bind makes a new listener.
         */
        private SelvaTo rule;
        private int position;

        public ToggleClickListener(SelvaTo rule, int position)
        {
            this.rule = rule;
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            // This changes the shared SelvaTo object, so the caller's list sees the new state
            // too.
            rule.setEnabled(!rule.isEnabled());

            // position is the row index at bind time and is passed as RuleManager's index for this
            // rule.
            RuleManager.getInstance().updateRule(rule, position);

            // The page hears about the change after RuleManager has the new state but before the
            // button image changes.
            if (listener != null) listener.onResult(rule);

            // The cast holds because this listener is set only on switchButton, an ImageButton;
            // the image changes without rebinding the row.
            if(rule.isEnabled())
            {
                ((ImageButton)v).setImageResource(R.drawable.m_on);
            }
            else
            {
                ((ImageButton)v).setImageResource(R.drawable.m_off);
            }
        }
    }
}
