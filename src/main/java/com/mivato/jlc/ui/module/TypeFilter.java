/*
 * Shows a radio group of query types and records the chosen one in a map it installs into the
 * hosting context. After each change it calls the context's refresh method. Both the map field and
 * the method are reached by reflection, so the context class itself must declare a field named
 * conditions and a no-argument refresh.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.mivato.jlc.ui.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 查询类型过滤
 */
public class TypeFilter extends LinearLayout {

    private RadioGroup typeGroup;

    public TypeFilter(final Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.type_chooser, null);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(view);
        typeGroup = view.findViewById(R.id.rg_types);
        // The same map instance is captured by the listener, so the listener's writes are what the
        // context sees through its field.
        final Map conditions = new HashMap();
        Field field;
        try {
            // getDeclaredField searches only the context's own class, not its superclasses. If
            // that fails, the stack trace is printed and the map stays local.
            field = context.getClass().getDeclaredField("conditions");
            field.setAccessible(true);
            field.set(context, conditions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // rb_examp maps to "1" and rb_batch to "0"; any other id stores null under
                // filterType.
                String type = null;
                if (checkedId == R.id.rb_examp) {
                    type = "1";
                } else if (checkedId == R.id.rb_batch) {
                    type = "0";
                }
                conditions.put("filterType", type);
                Method refresh;
                try {
                    // getDeclaredMethod likewise searches only the context's own class; any
                    // failure is printed and ignored.
                    refresh = group.getContext().getClass().getDeclaredMethod("refresh");
                    refresh.invoke(group.getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
