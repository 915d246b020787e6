/*
 * Base list holder that wires its root view's click and long click to optional listeners, passing
 * the view along with its adapter and layout positions.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ClickableViewHolder extends RecyclerView.ViewHolder {
    protected OnItemClickListener clickListener;
    protected OnItemLongClickListener longClickListener;

    public ClickableViewHolder(View view) {
        super(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read when the click happens, so a listener set after construction
                // still takes effect; the adapter sets one in each bind.
                if (clickListener != null) {
                    clickListener.onItemClick(v, getAdapterPosition(), getLayoutPosition());
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(v, getAdapterPosition(), getLayoutPosition());
                }
                // Returns true even when no listener is set, so every long press is consumed and
                // no plain click follows it.
                return true;
            }
        });
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int adapterPosition, int layoutPosition);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int adapterPosition, int layoutPosition);
    }
}
