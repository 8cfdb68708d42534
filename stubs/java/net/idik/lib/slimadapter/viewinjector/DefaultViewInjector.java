// Stand-in for SlimAdapter's DefaultViewInjector: looks views up in a row view, caching them by id.
package net.idik.lib.slimadapter.viewinjector;

import android.util.SparseArray;
import android.view.View;

public class DefaultViewInjector implements IViewInjector {

    private final View itemView;
    private final SparseArray<View> views = new SparseArray<>();

    public DefaultViewInjector(View itemView) {
        this.itemView = itemView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (V) view;
    }
}
