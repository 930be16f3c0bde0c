/*
 * Lists rules for editing in a RecyclerView and mirrors row moves and delete answers into the
 * shared RuleManager rule list. The constructor copies the given rules and hooks up the page as a
 * tap and drag listener when it implements those interfaces. A delete tap stores the row in
 * selectedPosition, and a confirm dialog is shown with this adapter as its callback. A positive
 * answer passes that rule to RuleManager and asks the page to contact the rule's device.
 * onProgress swaps two rows in RuleManager's list and in the local list with the same indices, so
 * the two lists must start in the same order.
 */
package selvato;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;
import com.garmetra.edilife.main.page.selvato.page.SelvaToEditPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.mainframe.ActionListener;
import app.mainframe.DialogButtonListener;
import app.mainframe.MessageDialog;
import app.rules.util.RuleUtils;
import app.device.rule.SelvaTo;
import rulestore.RuleManager;
import device.control.ListPageCallback;
import device.control.PairListener;
import device.control.ProgressListener;

public class RuleEditAdapter extends RecyclerView.Adapter<RuleEditAdapter.RuleEditViewHolder> implements
        ProgressListener, DialogButtonListener,  ActionListener
{

    /**
     * Row data, indexed by adapter position; onProgress and selectedPosition rely on it matching
     * RuleManager's list index for index.
     */
    private final ArrayList<SelvaTo> rules = new ArrayList<SelvaTo>();
    private ListPageCallback dragListener;
    private Context context;

    /**
     * This is written by showDeleteDialog and read later by onDialogButtonClick and
     * removeSelectedItem. It must still point at the same row when the dialog answers.
     */
    public int selectedPosition = 0;

    private SelvaToEditPage page;

    /**
     * Stays null when the page does not implement PairListener, and then event and action taps do
     * nothing.
     */
    private PairListener listener;

    /**
     * ruleList must not be null, since size() is called on it; only its elements are copied, so
     * later changes to it show up only through updateRules.
     */
    public RuleEditAdapter(SelvaToEditPage page, Context context, List<SelvaTo> ruleList)
    {
        this.page = page;
        this.context = context;
        for (int i = 0; i < ruleList.size(); i++)
        {
            rules.add(ruleList.get(i));
        }

        bindListeners(page);
    }

    /**
     * Callers pass the adapter itself as parent, so dialog answers come back to
     * onDialogButtonClick. The "yesno" tag must match the tag checked there.
     */
    private void showDeleteDialog(int pos, Object parent, View view)
    {
        selectedPosition = pos;
        // The bundle carries string resource IDs, not text, for the dialog's title, message and
        // two button labels.
        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.dialog_del_rule_title);
        bundle.putInt("message", R.string.dialog_del_rule_message);
        bundle.putInt("label_positive", R.string.m_ok);
        bundle.putInt("label_negative", R.string.cancel);

        MessageDialog scanDialog = MessageDialog.newInstance(parent);
        scanDialog.setArguments(bundle);
        scanDialog.show(page.hostPage.getFragmentManager(), "yesno");

    }

    private boolean handleDragTouch(View v, MotionEvent event)
    {
        MotionEventCompat.getActionMasked(event);
        return false;
    }

    /**
     * Sends the rule's event type and row index to the listener; onBindViewHolder attaches this
     * only for rows with status 0.
     */
    private void onEventClick(SelvaTo rule, int pos, View v)
    {
        if (listener != null)
            listener.onDeselected(rule.getEventType(), pos);
    }

    /**
     * Same as onEventClick, but sends the action type to onSelected.
     */
    private void onActionClick(SelvaTo rule, int pos, View v)
    {
        if (listener != null)
            listener.onSelected(rule.getActionType(), pos);
    }

    /**
     * Each interface is checked separately, so the page may fill both fields, one, or neither.
     */
    private void bindListeners(Object page)
    {
        if (page instanceof PairListener)
            listener = (PairListener) page;
        if (page instanceof ListPageCallback)
            dragListener = (ListPageCallback) page;
    }

    /**
     * Example: fromPosition 2, toPosition 3 exchanges entries 2 and 3 in both lists, then moves
     * the row view; an index outside either list makes Collections.swap throw
     * IndexOutOfBoundsException.
     */
    @Override
    public void onProgress(int fromPosition, int toPosition)
    {
        // keep the shared rule list in the same order as the adapter
        Collections.swap(RuleManager.getInstance().getRules(), fromPosition, toPosition);
        Collections.swap(rules, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onDialogButtonClick(String oid, Dialog dialog, int which)
    {
        // deal with the result from the dialog
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
            {
                // Only the "yesno" dialog is handled; a positive answer from any other tag leaves
                // the dialog open.
                if (oid.equals("yesno"))
                {
                    // Reads the row stored by showDeleteDialog; it is not removed from the local
                    // list here, which removeSelectedItem does separately.
                    SelvaTo rule = rules.get(selectedPosition);

                    RuleManager.getInstance().updateRule(rule, selectedPosition);

                    // A device with an IP is requested by name, MAC, IP and port; without one it
                    // goes through the bridge with its username and password.
                    if (rule.getDevice().getIp() != null)
                        page.requestDevice(rule.getDevice().getName(), rule.getDevice().getMac(), rule.getDevice().getIp(), rule.getDevice().getPort());
                    else
                        page.requestBridgeDevice(rule.getDevice().getName(), rule.getDevice().getMac(), rule.getDevice().getUsername(), rule.getDevice().getPassword());
                    dialog.cancel();
                }
                break;
            }
            // Cancel only closes the dialog; selectedPosition keeps its value until the next
            // delete tap.
            case DialogInterface.BUTTON_NEGATIVE:
            {
                dialog.cancel();
                break;
            }
        }
    }

    @Override
    public void onDialogShow(String oid, Dialog dialog)
    {
        oid.equals("yesno");
    }

    @Override
    public int getItemCount()
    {
        return rules.size();
    }

    @Override
    public void onBindViewHolder(RuleEditViewHolder holder, int position)
    {
        // Holders are recycled, so every listener and view state is set again on each bind.
        SelvaTo rule = rules.get(position);

        int status = rule.getStatus();

        // position is captured when the row is bound and stays fixed until the row is bound again.
        holder.deleteButton.setOnClickListener((view) -> showDeleteDialog(position, this, view));

        holder.dragHandle.setOnTouchListener((v, event) -> handleDragTouch(v, event));

        // Setting null for other statuses clears a listener left from the row this recycled holder
        // showed before.
        if (status == 0)
            holder.eventBack.setOnClickListener((view) -> onEventClick(rule, position, view));
        else
            holder.eventBack.setOnClickListener(null);

        if (status == 0)
            holder.actionBack.setOnClickListener((view) -> onActionClick(rule, position, view));
        else
            holder.actionBack.setOnClickListener(null);

        // Status 1 is grey and 0 is white; any other status sets no color, so the row keeps the
        // background from its last bind.
        if (status == 1)
        {
            holder.rowBackground.setBackgroundColor(Color.parseColor("#bebebe"));
        } else if (status == 0)
        {
            holder.rowBackground.setBackgroundColor(Color.WHITE);
        }

        holder.eventIcon.setImageResource(RuleUtils.getEventIcon(rule.getEventType()));
        String condition_text;

        // Event types 4 and 204 get text built from condition, value and unit; all others show the
        // stored label.
        if (rule.getEventType() == 4 || rule.getEventType() == 204)
            condition_text = RuleUtils.buildConditionText(rule.getEventType(), rule.getEventCondition(), rule.getValueText(), rule.getUnit());
        else
            condition_text = rule.getLabel();
        holder.eventConditionText.setText(condition_text);
        holder.eventOwnerText.setText(rule.getDevice().getName());

        // The action icon comes from the same getEventIcon lookup, keyed by action type.
        holder.actionIcon.setImageResource(RuleUtils.getEventIcon(rule.getActionType()));
        holder.actionText.setText(RuleUtils.getTypeName(context, rule.getActionType()));
        holder.actionOwnerText.setText(rule.getActionTarget().getName());

        if (status == 0)
            holder.statusInfo.setVisibility(View.GONE);
        else
            holder.statusInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public RuleEditAdapter.RuleEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.m_selvato_rulelist_edit_content, parent, false);
        return new RuleEditViewHolder(v);
    }

    // API to remove the rule
    public void removeSelectedItem()
    {
        rules.remove(selectedPosition);
        notifyItemRemoved(selectedPosition);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the same list object and redraws all rows.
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
    public class RuleEditViewHolder extends RecyclerView.ViewHolder
    {

        RelativeLayout rowBackground;
        ImageButton deleteButton;

        LinearLayout eventBack;
        LinearLayout actionBack;

        ImageView eventIcon;
        TextView eventOwnerText;
        TextView eventConditionText;
        ImageView actionIcon;
        TextView actionOwnerText;
        TextView actionText;
        ImageView dragHandle;
        TextView statusInfo;

        public RuleEditViewHolder(View itemView)
        {
            super(itemView);

            rowBackground = (RelativeLayout) itemView.findViewById(R.id.rule_lay_background);
            deleteButton = (ImageButton) itemView.findViewById(R.id.rule_list_edit_item_btn_delete);

            eventBack = (LinearLayout) itemView.findViewById(R.id.event_back);
            actionBack = (LinearLayout) itemView.findViewById(R.id.action_back);
            eventIcon = (ImageView) itemView.findViewById(R.id.event_icon);
            eventOwnerText = (TextView) itemView.findViewById(R.id.event_owner_txt);
            eventConditionText = (TextView) itemView.findViewById(R.id.event_condition_txt);
            actionIcon = (ImageView) itemView.findViewById(R.id.action_icon);
            actionOwnerText = (TextView) itemView.findViewById(R.id.action_owner_txt);
            actionText = (TextView) itemView.findViewById(R.id.action_txt);
            dragHandle = (ImageView) itemView.findViewById(R.id.rule_list_edit_item_imv_drag);
            statusInfo = (TextView) itemView.findViewById(R.id.rule_status_info);
        }
    }
}
