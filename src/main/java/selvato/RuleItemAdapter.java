/*
 * Shows a list of ActionItem cards, each with the owner device's name, a type name and an icon
 * taken by position from a parallel drawable array. A card tap sends only its row index to the
 * page when the page implements StatusListener; getItem or getExtraItem then turns that index back
 * into data. The row count follows items, so the drawables list must have at least as many
 * entries.
 */
package selvato;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.R;

import java.util.ArrayList;
import java.util.List;

import app.rules.util.RuleUtils;
import app.rule.model.ActionItem;
import app.rule.model.Device;
import device.control.StatusListener;

public class RuleItemAdapter extends RecyclerView.Adapter<RuleItemAdapter.RuleItemViewHolder>
{

    private final List<ActionItem> items = new ArrayList<ActionItem>();
    /**
     * Matched to items by position only: drawables.get(n) is the icon for items.get(n).
     */
    private final List<Drawable> drawables = new ArrayList<Drawable>();
    private final List<Device> extras = new ArrayList<Device>();
    private Context context;

    /**
     * Null unless the page implements StatusListener; card taps are then ignored.
     */
    private StatusListener listener;

    /**
     * itemlist and dlist must both be non-null, since addAll and the for-each loop would throw on
     * null.
     */
    public RuleItemAdapter(Object page, Context context, List<ActionItem> itemlist, Drawable[] dlist)
    {
        this.context = context;

        this.items.addAll(itemlist);

        for (Drawable i: dlist)
        {
            this.drawables.add(i);
        }

        bindListener(page);
    }

    private void onItemClick(int pos, View v)
    {
        if (listener != null)
            listener.onStatus(pos);
    }

    private void bindListener(Object page)
    {
        if (page instanceof StatusListener)
            listener = (StatusListener) page;
    }

    /**
     * Throws IndexOutOfBoundsException unless pos is within extras.
     */
    public Device getExtraItem(int pos)
    {
        return this.extras.get(pos);
    }

    /**
     * Lets the page map the index from onStatus to its ActionItem; pos must be within items.
     */
    public ActionItem getItem(int pos)
    {
        return this.items.get(pos);
    }

    @Override
    public int getItemCount()
    {
        // items is final and set at construction, so the count is items.size().
        if (items != null)
        {
            return items.size();
        }
        else if (extras != null)
        {
            return extras.size();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RuleItemViewHolder holder, int position)
    {

        // Each bind replaces the click listener, so the captured position belongs to the row now
        // shown.
        holder.getCardLayout().setOnClickListener((view) -> onItemClick(position, view));

        // Indexed by the row position, so a non-empty drawables list shorter than items throws
        // here.
        if (this.drawables != null && this.drawables.size() > 0)
        {
            holder.getIcon().setImageDrawable(this.drawables.get(position));
        }

        if (this.items != null && this.items.size() > 0)
        {
            holder.getOwnerText().setText(this.items.get(position).getDevice().getName());
            holder.getEventText().setText(RuleUtils.getTypeName(context, this.items.get(position).getTypeCode()));
        }

        // When extras has entries, its icon and name replace the ones set above for the same
        // position.
        if (this.extras != null && this.extras.size() > 0)
        {
            holder.getIcon().setImageDrawable(this.extras.get(position).getIcon());
            holder.getEventText().setText(this.extras.get(position).getName());
        }
    }

    @Override
    public RuleItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.m_selvato_itemlist_content, parent, false);

        return new RuleItemViewHolder(v);
    }

    public class RuleItemViewHolder extends RecyclerView.ViewHolder
    {

        private TextView ownerText;
        private TextView eventText;
        private ImageView icon;
        private RelativeLayout cardLayout;

        public RuleItemViewHolder(View itemView)
        {
            super(itemView);

            this.ownerText = (TextView) itemView.findViewById(R.id.selvato_owner_text);
            this.eventText = (TextView) itemView.findViewById(R.id.selvato_event_text);
            this.icon = (ImageView) itemView.findViewById(R.id.smart_rule_card_item_icon);
            this.cardLayout = (RelativeLayout) itemView.findViewById(R.id.selvato_card_item_lay);
            // In touch mode, a tap on an unfocused card does not take focus, so the click
            // is delivered on the first tap.
            this.cardLayout.setFocusableInTouchMode(false);
        }

        public ImageView getIcon()
        {
            return icon;
        }

        public TextView getOwnerText()
        {
            return ownerText;
        }

        public TextView getEventText()
        {
            return eventText;
        }

        private RelativeLayout getCardLayout()
        {
            return cardLayout;
        }
    }
}
