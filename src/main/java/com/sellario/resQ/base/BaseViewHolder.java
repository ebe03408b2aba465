package com.sellario.resQ.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private int position;


    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The position is stored before clear() runs, so subclasses can read getCurrentPosition()
     * while resetting their views.
     */
    public void onBind(int position) {
        this.position = position;
        clear();
    }

    public int getCurrentPosition() {
        return position;
    }

    /**
     * This will be implememted by any viewholder
     * that extends this base class.
     */
    protected abstract void clear();
}
