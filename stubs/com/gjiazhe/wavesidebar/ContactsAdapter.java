/*
 * Stand-in for the list adapter that goes with the index side bar (com.gjiazhe.wavesidebar),
 * which no reachable registry serves. It lists the rows of a TreeNode (one row per child, in
 * order); a row shows its "name" or, when the row's widget config under the given path names a
 * "field", that field. A tap reports the row's position to an AdapterView.OnItemClickListener.
 */
package com.gjiazhe.wavesidebar;

import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivenex.Utils.TreeNode;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.Holder> {
    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView v) {
            super(v);
        }
    }

    private final TreeNode data = new TreeNode();
    private final String field;
    private AdapterView.OnItemClickListener listener;

    public ContactsAdapter(TreeNode widget, String rowPath) {
        String f = widget == null ? "" : widget.get(rowPath + ".field");
        field = f.isEmpty() ? "name" : f;
    }

    public void setData(TreeNode rows) {
        data.replace(rows);
        notifyDataSetChanged();
    }

    public TreeNode getData() {
        return data;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        listener = l;
    }

    public String getItemText(int position) {
        List<String> keys = data.enumerator(-1);
        if (position < 0 || position >= keys.size()) return "";
        return data.node(keys.get(position)).get(field);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView tv = new TextView(parent.getContext());
        tv.setPadding(32, 24, 32, 24);
        tv.setTextSize(16);
        tv.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(tv);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        ((TextView) holder.itemView).setText(getItemText(position));
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null) listener.onItemClick(null, v, pos, pos);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
