/*
 * Adds a selection mode to a list of identifiable items. In that mode each row's checkbox is
 * shown, and ticking it adds the item to a set of selected items or removes it. Subclasses call
 * bindCheckBox from getView so the checkbox reflects the set after recycling. By default every
 * tick updates the enabled state of the host activity's delete view, which needs the context to be
 * an Activity. setOnCheckedChangeListener replaces that behavior.
 */
package cn.dordator.lbs.widget.list.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.base.Identifiable;

import com.androidquery.AQuery;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SelectableListAdapter<T extends Identifiable<?>> extends BaseListAdapter<T> {

    public interface OnCheckedChangeListener<T extends Identifiable<?>> {
        void onCheckedChanged(T t, CompoundButton buttonView, boolean isChecked);
    }

    private boolean selectionMode;
    /**
     * Holds items rather than positions, so membership depends on the items' equals and hashCode.
     */
    private final Set<T> selected;
    private OnCheckedChangeListener<T> checkListener;

    public SelectableListAdapter(List<T> items, Context context) {
        super(context, items);
        selectionMode = false;
        selected = new HashSet<T>();
        checkListener = new OnCheckedChangeListener<T>() {
            @Override
            public void onCheckedChanged(T t, CompoundButton buttonView, boolean isChecked) {
                Q.query((Activity) getContext3()).find(R.id.delete)
                        .enabled(getSelected().size() > 0);
            }
        };
    }

    public Set<T> getSelected() {
        return selected;
    }

    /**
     * Checks the given row's box and adds the item without notifying the adapter or the listener,
     * so the delete view's state is not updated here.
     */
    public void selectPosition(int position, View convertView) {
        T t = getItems().get(position);
        ((CheckBox) convertView.findViewById(R.id.checkbox)).setChecked(true);
        selected.add(t);
    }

    public void selectAll() {
        selected.addAll(getItems());
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    /**
     * Switching mode either way empties the selection and redraws, so the checkboxes appear or
     * hide on all rows.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        selected.clear();
        notifyDataSetChanged();
    }

    protected void bindCheckBox(View convertView, final T item) {
        AQuery query = Q.query(convertView);
        query.find(R.id.checkbox).visibility(selectionMode ? View.VISIBLE : View.GONE)
                .checked(selected.contains(item)).clicked(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The click has already toggled the checkbox by the time onClick runs, so
                        // this reads the new state.
                        boolean checked = Q.query(v).isChecked();
                        if (checked) {
                            selected.add(item);
                        } else {
                            selected.remove(item);
                        }
                        if (checkListener instanceof OnCheckedChangeListener) {
                            checkListener.onCheckedChanged(item, (CheckBox) v, checked);
                        }
                    }
                });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener<T> listener) {
        checkListener = listener;
    }
}
