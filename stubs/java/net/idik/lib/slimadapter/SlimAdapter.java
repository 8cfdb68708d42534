// Stand-in for SlimAdapter: a RecyclerView adapter whose rows are chosen by the class of each data
// item, as named by the type argument of the SlimInjector registered for it.
package net.idik.lib.slimadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import net.idik.lib.slimadapter.viewinjector.DefaultViewInjector;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SlimAdapter extends RecyclerView.Adapter<SlimAdapter.SlimViewHolder> {

    private final List<Class<?>> dataTypes = new ArrayList<>();
    private final List<Integer> layouts = new ArrayList<>();
    private final List<SlimInjector<Object>> injectors = new ArrayList<>();
    private List<?> data = Collections.emptyList();

    public static SlimAdapter create() {
        return new SlimAdapter();
    }

    @SuppressWarnings("unchecked")
    public <T> SlimAdapter register(int layoutRes, SlimInjector<T> injector) {
        dataTypes.add(dataTypeOf(injector));
        layouts.add(layoutRes);
        injectors.add((SlimInjector<Object>) injector);
        return this;
    }

    public SlimAdapter attachTo(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
        return this;
    }

    public SlimAdapter updateData(List<?> data) {
        this.data = data == null ? Collections.emptyList() : data;
        notifyDataSetChanged();
        return this;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** The view type is the index of the registration for the item's class (exact, else a supertype). */
    @Override
    public int getItemViewType(int position) {
        Class<?> type = data.get(position).getClass();
        int index = dataTypes.indexOf(type);
        for (int i = 0; index < 0 && i < dataTypes.size(); i++) {
            if (dataTypes.get(i).isAssignableFrom(type)) {
                index = i;
            }
        }
        if (index < 0) {
            throw new IllegalStateException("no SlimInjector registered for " + type.getName());
        }
        return index;
    }

    @Override
    public SlimViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layouts.get(viewType), parent, false);
        return new SlimViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SlimViewHolder holder, int position) {
        injectors.get(holder.getItemViewType()).onInject(data.get(position), holder.injector);
    }

    private static Class<?> dataTypeOf(SlimInjector<?> injector) {
        for (Class<?> c = injector.getClass(); c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == SlimInjector.class) {
                    Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                    if (argument instanceof ParameterizedType) {
                        argument = ((ParameterizedType) argument).getRawType();
                    }
                    if (argument instanceof Class) {
                        return (Class<?>) argument;
                    }
                }
            }
        }
        throw new IllegalArgumentException("cannot tell the data type of " + injector.getClass().getName()
                + "; register an anonymous SlimInjector<Type> subclass");
    }

    public static class SlimViewHolder extends RecyclerView.ViewHolder {

        final DefaultViewInjector injector;

        SlimViewHolder(View itemView) {
            super(itemView);
            injector = new DefaultViewInjector(itemView);
        }
    }
}
