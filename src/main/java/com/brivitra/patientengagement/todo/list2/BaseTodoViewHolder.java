/*
 * Base row holder for the to-do list: subclasses show an item of type T in their view for a given
 * BindingState.
 */
package com.brivitra.patientengagement.todo.list2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.models.BindingState;

/**
 * A row of the to-do list.
 */
public abstract class BaseTodoViewHolder<T> extends RecyclerView.ViewHolder {
    public BaseTodoViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T item, BindingState state);
}
