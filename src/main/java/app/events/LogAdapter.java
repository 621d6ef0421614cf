package app.events;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.DateFormatter;

import com.evdaria.mqviewer.R;

import java.util.ArrayList;

/**
 * Rows of the check-in log: the thumbnail, tagged with its .simg path, and the entry's title,
 * date, rating and count.
 */
public class LogAdapter extends RecyclerView.Adapter<LogAdapter.ViewHolder> {
    /**
     * The caller's list is kept by reference, so later changes to it show here after a notify
     * call; null counts as no rows.
     */
    public ArrayList<LogEntry> entries;
    public OnItemClickListener itemClickListener = null;
    public ScrollListener itemScrollListener = null;

    public interface OnItemClickListener {
        void onItemClick(int position, int viewType);
    }

    public interface ScrollListener {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView picture;
        public TextView text;

        public ViewHolder(View view) {
            super(view);
            picture = (ImageView) view.findViewById(R.id.ivListholderLog1Picture);
            text = (TextView) view.findViewById(R.id.tvListholderLog1Text);
        }
    }

    public LogAdapter(ArrayList<LogEntry> entries) {
        this.entries = entries;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listholder_log1, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        LogEntry entry = entries.get(position);
        holder.picture.setImageBitmap(entry.thumbnail);
        // The .simg path rides on the picture as its tag, so it can be read from the view alone.
        holder.picture.setTag(entry.filePath);
        // Three lines: the title, the formatted date, then rating over count.
        holder.text.setText(entry.title + "\n" + DateFormatter.INSTANCE.formatDate(entry.date) + "\n" + entry.rating + " / " + entry.count);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // The position is read at click time rather than at bind time, since rows may
                    // move after binding; it can be NO_POSITION (-1) while a change is pending.
                    itemClickListener.onItemClick(holder.getAdapterPosition(), holder.getItemViewType());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (entries == null) ? 0 : entries.size();
    }
}
