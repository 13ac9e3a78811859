package app.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The debug panel's log list: keeps the newest entries up to the limit, and updates the list only
 * while the panel is visible.
 */
public class LogAdapter extends RecyclerView.Adapter<LogAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<String> entries = new ArrayList<>();
    /**
     * No cap until setLimit is called.
     */
    private int limit = Integer.MAX_VALUE;
    /**
     * Hidden by default, so adds only store entries until the panel is shown.
     */
    private boolean debugVisible = false;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    public LogAdapter(Context context) {
        this.context = context;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setDebugVisible(boolean visible) {
        debugVisible = visible;
        if (visible) {
            // Showing the panel redraws everything, which covers entries added while it was
            // hidden.
            notifyDataSetChanged();
        }
    }

    /**
     * Adds "tag: message" (the message alone without a tag), dropping the oldest past the limit;
     * true when the shown list changed.
     */
    public boolean addEntry(String tag, String message) {
        synchronized (entries) {
            entries.add(tag == null ? message : tag + ": " + message);
            // setLimit trims nothing by itself; the next add drops every excess entry, oldest
            // first.
            while (entries.size() > limit) {
                entries.remove(0);
            }
        }
        if (debugVisible) {
            notifyDataSetChanged();
        }
        return debugVisible;
    }

    public int getCount() {
        synchronized (entries) {
            return entries.size();
        }
    }

    public void clearLogs() {
        synchronized (entries) {
            entries.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The newest count entries, oldest first; -1 gives all.
     */
    public String[] exportLogs(int count) {
        synchronized (entries) {
            // Example: with 10 entries, count 3 gives entries 7 to 9; a count above the size gives
            // all of them.
            int from = count < 0 ? 0 : Math.max(0, entries.size() - count);
            // Copied to an array inside the lock, because subList is a view of the live list.
            return entries.subList(from, entries.size()).toArray(new String[0]);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        // 0xffffffff is opaque white; the size is in sp.
        textView.setTextColor(0xffffffff);
        textView.setTextSize(10);
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        synchronized (entries) {
            // Read under the same lock as every other access to entries.
            holder.textView.setText(entries.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return getCount();
    }
}
